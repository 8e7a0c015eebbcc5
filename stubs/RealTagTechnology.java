package com.zalralia.app;

import org.robolectric.annotation.Implements;

/**
 * Lets the app's Ndef and NdefFormatable calls reach NfcTag: Robolectric's own shadow of
 * BasicTagTechnology fakes connect() without asking the tag. This shadow has no methods, so
 * Android's real code runs.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class RealTagTechnology {
}
