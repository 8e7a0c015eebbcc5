/*
 * Fakes an NFC tag held in memory that answers INfcTag calls; reader mode's flags decide which
 * tech the adapter reports for it.
 */
package com.zalralia.app;

import static android.nfc.tech.TagTechnology.NDEF;
import static android.nfc.tech.TagTechnology.NDEF_FORMATABLE;
import static android.nfc.tech.TagTechnology.NFC_A;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stand-in for an NFC tag, a device: an NDEF message in memory, a capacity, a writable flag and a
 * TagTechnology (NDEF, NDEF_FORMATABLE or another). touch() hands it to the app in reader mode, and
 * it answers Android's Ndef and NdefFormatable calls.
 */
public class NfcTag {
  private int tech;
  private final int capacity;
  private final boolean writable;
  private NdefMessage message;
  private boolean present = true;

  public NfcTag(int tech, int capacity, boolean writable, NdefMessage message) {
    this.tech = tech;
    this.capacity = capacity;
    this.writable = writable;
    this.message = message;
  }

  public NdefMessage message() {
    return message;
  }

  /** Holds the tag to the phone: the adapter hands it to the app as a discovered tag. */
  public void touch(NfcAdapter adapter) {
    // When reader mode skips the NDEF check, this stub reports only NFC_A and no extras, whatever
    // the tag's tech.
    int found = (((Service) shadowOf(adapter)).flags & NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK) == 0 ? tech : NFC_A;
    Bundle extras = new Bundle();
    if (found == NDEF) {
      extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, capacity);
      extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
      extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
      extras.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
    }
    INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class}, (proxy, method, args) -> answer(method, args));
    shadowOf(adapter).dispatchTagDiscovered(new Tag(new byte[] {4, 1, 2, 3}, new int[] {found}, new Bundle[] {extras}, 1, 1, service));
  }

  /** Takes the tag away: the phone can no longer reach it. */
  public void leave() {
    present = false;
  }

  private Object answer(Method method, Object[] args) {
    switch (method.getName()) {
      case "isTagUpToDate": return true;
      case "isPresent": return present;
      case "connect": return present ? ErrorCodes.SUCCESS : ErrorCodes.ERROR_IO;
      case "resetTimeouts": return null;
      case "isNdef": return present && tech == NDEF;
      case "ndefRead": return present ? message : null;
      case "ndefWrite":
        NdefMessage written = (NdefMessage) args[1];
        // A message longer than the capacity fails here with ERROR_IO.
        if (!present || !writable || written.toByteArray().length > capacity) return ErrorCodes.ERROR_IO;
        message = written;
        return ErrorCodes.SUCCESS;
      case "formatNdef":
        if (!present || tech != NDEF_FORMATABLE) return ErrorCodes.ERROR_IO;
        tech = NDEF;
        return ErrorCodes.SUCCESS;
      default: throw new UnsupportedOperationException(method.getName());
    }
  }

  /** The phone's NFC service: it checks each tag for NDEF unless reader mode's flags skip that. */
  @Implements(NfcAdapter.class)
  public static class Service extends ShadowNfcAdapter {
    private int flags;

    @Implementation
    protected void enableReaderMode(Activity activity, NfcAdapter.ReaderCallback callback, int flags, Bundle extras) {
      this.flags = flags;
      super.enableReaderMode(activity, callback, flags, extras);
    }
  }
}
