/*
 * Drives the RacketNfc plugin with NFC faked on. Each test sends a plugin call, may hold an NfcTag
 * stub to the adapter while reader mode is on, then reads the bridge's answer. A call that waits
 * for a tag shows a dialog and enters reader mode; ended checks that both are gone once the call
 * finishes by tag, cancel, timeout or pause. Before each test, launchWithNfc sets the hardware
 * flag and the NFC system feature, launches the app and enables the adapter.
 */
package com.zalralia.app;

import static com.zalralia.app.AppStart.answer;
import static com.zalralia.app.AppStart.call;
import static android.nfc.tech.TagTechnology.NDEF;
import static android.nfc.tech.TagTechnology.NDEF_FORMATABLE;
import static android.nfc.tech.TagTechnology.NFC_A;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RacketNfcPluginTest {
  private static final String URL = "https://courtlink.example/t/AAAAAAAAAAAAAAAAAAAAAA";
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private NfcAdapter adapter;

  @Before
  public void launchWithNfc() {
    // Both the hardware flag and the package feature are set before launch, so the plugin sees NFC
    // from its first call.
    ShadowNfcAdapter.setNfcHardwareExists(true);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    controller = AppStart.launch(null);
    activity = controller.get();
    adapter = NfcAdapter.getDefaultAdapter(activity);
    shadowOf(adapter).setEnabled(true);
  }

  private void start(String method, String url) throws Exception {
    call(activity, "RacketNfc", method, new JSONObject().put("url", url).toString());
  }

  /** Calls the method, holds the tag to the phone and gives the answer. */
  private JSONObject run(String method, String url, NfcTag tag) throws Exception {
    start(method, url);
    // With a null tag the call either keeps waiting or has already answered from a check made
    // before any dialog.
    if (tag != null) tag.touch(adapter);
    return answer(activity);
  }

  private static String code(JSONObject answer) throws Exception {
    return answer.getJSONObject("error").getString("code");
  }

  /** The error code of a call that has ended: its dialog is closed and reader mode left. */
  private String ended(JSONObject answer) throws Exception {
    // Reads the latest dialog, so it assumes the call opened one; calls refused early, such as
    // INVALID_URL, are checked with code instead.
    assertFalse(getLatestAlertDialog().isShowing());
    assertFalse(shadowOf(adapter).isInReaderMode());
    return answer.has("error") ? code(answer) : null;
  }

  private static String data(JSONObject answer) throws Exception {
    // JSONObject.toString writes / as \/, and undoing that lets URLs compare as plain text.
    return answer.getJSONObject("data").toString().replace("\\/", "/");
  }

  @Test
  public void isAvailable() throws Exception {
    assertEquals("{\"available\":true,\"enabled\":true}", data(run("isAvailable", null, null)));
  }

  @Test
  public void writeUrlThenReadUrl() throws Exception {
    // NDEF tech, capacity 137, writable and holding no message.
    NfcTag tag = new NfcTag(NDEF, 137, true, null);
    start("writeUrl", URL);
    assertTrue(getLatestAlertDialog().isShowing() && shadowOf(adapter).isInReaderMode());
    tag.touch(adapter);
    JSONObject written = answer(activity);
    ended(written);
    assertEquals("{\"written\":true,\"url\":\"" + URL + "\",\"bytes\":47,\"capacity\":137}", data(written));
    assertEquals("{\"url\":\"" + URL + "\",\"records\":1,\"capacity\":137,\"writable\":true}", data(run("readUrl", null, tag)));
  }

  @Test
  public void checksBeforeTheDialog() throws Exception {
    assertEquals("INVALID_URL", code(run("writeUrl", "http://courtlink.example/", null)));
    assertEquals("INVALID_URL", code(run("writeUrl", "https://courtlink.example/" + "a".repeat(487), null)));
    shadowOf(adapter).setEnabled(false);
    assertEquals("DISABLED", code(run("writeUrl", URL, null)));
    // DISABLED also opens the NFC settings screen.
    assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    shadowOf(adapter).setEnabled(true);
    start("readUrl", null);
    assertEquals("BUSY", code(run("writeUrl", URL, null)));
    assertTrue(getLatestAlertDialog().isShowing());
    ShadowNfcAdapter.setNfcHardwareExists(false);
    // With the hardware gone, UNAVAILABLE is answered even while that read is still waiting.
    assertEquals("UNAVAILABLE", code(run("writeUrl", URL, null)));
  }

  @Test
  public void writeOutcomes() throws Exception {
    assertEquals("READ_ONLY", ended(run("writeUrl", URL, new NfcTag(NDEF, 137, false, null))));
    JSONObject tooSmall = run("writeUrl", URL, new NfcTag(NDEF, 40, true, null));
    assertEquals("TOO_SMALL", ended(tooSmall));
    // The message names both the 47 bytes needed and the 40-byte capacity.
    assertTrue(tooSmall.toString().contains("47 字节，标签只有 40 字节"));
    NfcTag blank = new NfcTag(NDEF_FORMATABLE, 137, true, null);
    // A formatable blank tag is formatted and then written; this answer carries no capacity.
    assertEquals("{\"written\":true,\"url\":\"" + URL + "\",\"bytes\":47}", data(run("writeUrl", URL, blank)));
    assertEquals(URL, blank.message().getRecords()[0].toUri().toString());
    // A plain NFC_A tag with no NDEF gives NOT_NDEF.
    assertEquals("NOT_NDEF", ended(run("writeUrl", URL, new NfcTag(NFC_A, 0, false, null))));
    NfcTag gone = new NfcTag(NDEF, 137, true, null);
    gone.leave();
    // leave makes the stub's connect fail, so the write ends as WRITE_FAILED.
    assertEquals("WRITE_FAILED", ended(run("writeUrl", URL, gone)));
  }

  @Test
  public void readOutcomes() throws Exception {
    JSONObject empty = run("readUrl", null, new NfcTag(NDEF, 137, true, null)).getJSONObject("data");
    // An empty tag answers url as JSON null, not as a missing key, with 0 records.
    assertTrue(empty.has("url") && empty.isNull("url") && empty.getInt("records") == 0);
    NfcTag text = new NfcTag(NDEF, 137, true, new NdefMessage(NdefRecord.createTextRecord("en", "racket"), NdefRecord.createUri(URL)));
    JSONObject read = run("readUrl", null, text).getJSONObject("data");
    // The URI record is found after a text record, and records counts both.
    assertEquals(URL + " 2", read.getString("url") + " " + read.getInt("records"));
    // An unformatted tag is refused on a read rather than formatted.
    assertEquals("NOT_NDEF", ended(run("readUrl", null, new NfcTag(NDEF_FORMATABLE, 137, true, null))));
    text.leave();
    // After leave the read cannot connect and ends as READ_FAILED.
    assertEquals("READ_FAILED", ended(run("readUrl", null, text)));
  }

  @Test
  public void endsWithoutATag() throws Exception {
    start("readUrl", null);
    getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    assertEquals("CANCELLED", ended(answer(activity)));
    start("writeUrl", URL);
    getLatestAlertDialog().onBackPressed();
    assertEquals("CANCELLED", ended(answer(activity)));
    start("readUrl", null);
    // Sixty seconds of main-looper time with no tag reaches the plugin's timeout.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    assertEquals("TIMEOUT", ended(answer(activity)));
    start("writeUrl", URL);
    // Pausing the activity cancels a waiting write.
    controller.pause();
    assertEquals("CANCELLED", ended(answer(activity)));
  }
}
