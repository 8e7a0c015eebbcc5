package com.zalralia.app;

import org.robolectric.annotation.Implements;

/**
 * Lets Ndef and NdefFormatable calls reach NfcTag: it replaces Robolectric's shadow, whose connect()
 * never asks the tag.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class RealTagTechnology {
}
