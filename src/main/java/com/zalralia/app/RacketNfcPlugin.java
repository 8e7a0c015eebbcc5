/*
 * Lets JavaScript check NFC support, read the first URI on a tag, or write one https URL to a tag.
 * Only one read or write runs at a time. On the main thread, start stores the call in pending,
 * enables reader mode, shows a cancel dialog and arms a 60-second timeout. onTag does the tag I/O
 * and reports through succeed or fail, which post to the main thread. There takePending hands the
 * call out once and tears down the timeout, dialog and reader mode, so whichever of success,
 * failure, cancel, timeout or pause comes first settles the call.
 */
package com.zalralia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "RacketNfc")
public class RacketNfcPlugin extends Plugin {
  private static final long TIMEOUT_MS = 60_000;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Kept as one Runnable instance so takePending can remove exactly this callback with
   * removeCallbacks.
   */
  private final Runnable timeout = () -> fail("等待超时，请重试。", "TIMEOUT");
  /**
   * A non-null value means an operation is in progress. writeTarget stays null for a read, and
   * that null is how onTag tells read from write.
   */
  private PluginCall pending;
  private Uri writeTarget;
  private AlertDialog dialog;

  @PluginMethod
  public void isAvailable(PluginCall call) {
    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getContext());
    JSObject out = new JSObject();
    out.put("available", adapter != null);
    out.put("enabled", adapter != null && adapter.isEnabled());
    call.resolve(out);
  }

  @PluginMethod
  public void writeUrl(PluginCall call) {
    String rawUrl = call.getString("url");
    Uri url = rawUrl == null ? null : Uri.parse(rawUrl);
    if (rawUrl == null
        || rawUrl.getBytes(StandardCharsets.UTF_8).length > 512
        || url == null
        || !"https".equals(url.getScheme())
        || url.getHost() == null
        || url.getHost().isEmpty()) {
      call.reject("网址无效，只能写入 https 网址。", "INVALID_URL");
      return;
    }
    start(call, url, "把手机背面贴近球拍上的 NFC 标签，保持到提示成功。");
  }

  @PluginMethod
  public void readUrl(PluginCall call) {
    start(call, null, "把手机背面贴近 NFC 标签。");
  }

  private void start(PluginCall call, Uri url, String instruction) {
    Activity activity = getActivity();
    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getContext());
    if (adapter == null) {
      call.reject("这台设备不支持读写 NFC 标签。", "UNAVAILABLE");
      return;
    }
    // The call is rejected before the settings screen is opened. A failure to open settings is
    // ignored because the call is already settled.
    if (!adapter.isEnabled()) {
      call.reject("NFC 未开启，请在系统设置中打开 NFC 后重试。", "DISABLED");
      main.post(() -> {
        try {
          activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        } catch (Exception ignored) {
        }
      });
      return;
    }

    // The busy check and all setup run on the main thread. A second start while one is pending is
    // rejected with BUSY and leaves the running operation untouched.
    main.post(() -> {
      if (pending != null) {
        call.reject("已有一个 NFC 操作在进行中。", "BUSY");
        return;
      }
      pending = call;
      writeTarget = url;
      Bundle options = new Bundle();
      // Check for tag presence every 250 ms.
      options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
      adapter.enableReaderMode(activity, this::onTag,
        NfcAdapter.FLAG_READER_NFC_A
          | NfcAdapter.FLAG_READER_NFC_B
          | NfcAdapter.FLAG_READER_NFC_F
          | NfcAdapter.FLAG_READER_NFC_V
          | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
        options);
      // Both the Cancel button and a dialog cancel route through fail. The first one to reach
      // takePending wins.
      dialog = new AlertDialog.Builder(activity)
        .setTitle(url != null ? "写入球拍标签" : "读取标签")
        .setMessage(instruction)
        .setNegativeButton("取消", (d, which) -> fail("已取消。", "CANCELLED"))
        .setOnCancelListener(d -> fail("已取消。", "CANCELLED"))
        .show();
      main.postDelayed(timeout, TIMEOUT_MS);
    });
  }

  private void onTag(Tag tag) {
    Uri url;
    // State is read under the same lock as takePending. A tag that arrives after the operation has
    // already ended is ignored.
    synchronized (this) {
      if (pending == null) return;
      url = writeTarget;
    }
    try {
      Ndef ndef = Ndef.get(tag);
      if (url == null) {
        if (ndef == null) {
          fail("这个标签不支持 NDEF 格式。", "NOT_NDEF");
          return;
        }
        ndef.connect();
        try {
          String value = null;
          int records = 0;
          // An empty tag can yield a null message, which is reported as url null with 0 records.
          NdefMessage message = ndef.getNdefMessage();
          if (message != null) {
            records = message.getRecords().length;
            // records counts every record, but only the first record that converts to a Uri
            // supplies url.
            for (NdefRecord record : message.getRecords()) {
              Uri u = record.toUri();
              if (u != null) {
                value = u.toString();
                break;
              }
            }
          }
          JSObject out = new JSObject();
          // JSONObject.NULL makes "url" appear as an explicit JSON null instead of a missing key.
          out.put("url", value != null ? value : JSONObject.NULL);
          out.put("records", records);
          out.put("capacity", ndef.getMaxSize());
          out.put("writable", ndef.isWritable());
          succeed(out);
        } finally {
          close(ndef);
        }
        return;
      }

      NdefMessage message = new NdefMessage(new NdefRecord[]{ NdefRecord.createUri(url) });
      // The encoded size of the single URI record is checked against the tag. With a 60-byte
      // message and a 48-byte capacity, the call fails with TOO_SMALL and both numbers.
      int bytes = message.toByteArray().length;
      if (ndef != null) {
        ndef.connect();
        try {
          if (!ndef.isWritable()) {
            fail("标签已锁定，不能写入。", "READ_ONLY");
          } else {
            int capacity = ndef.getMaxSize();
            if (bytes > capacity) {
              fail("标签容量不足（需要 " + bytes + " 字节，标签只有 " + capacity + " 字节）。", "TOO_SMALL");
            } else {
              ndef.writeNdefMessage(message);
              succeed(written(url, bytes, capacity));
            }
          }
        } finally {
          close(ndef);
        }
      } else {
        // A tag without NDEF support may still be formattable. Its capacity is unknown here, so -1
        // is passed and written leaves capacity out.
        NdefFormatable formatable = NdefFormatable.get(tag);
        if (formatable == null) {
          fail("这个标签不支持 NDEF 格式。", "NOT_NDEF");
          return;
        }
        formatable.connect();
        try {
          // Format the tag as NDEF and write the message in one step.
          formatable.format(message);
          succeed(written(url, bytes, -1));
        } finally {
          close(formatable);
        }
      }
    } catch (IOException | FormatException | RuntimeException error) {
      // Any I/O, format or runtime error becomes WRITE_FAILED or READ_FAILED, depending on whether
      // a write target was set.
      fail(url != null ? "写入失败，请保持手机贴近标签后重试。" : "读取失败，请保持手机贴近标签后重试。",
        url != null ? "WRITE_FAILED" : "READ_FAILED");
    }
  }

  private static JSObject written(Uri url, int bytes, int capacity) {
    JSObject out = new JSObject();
    out.put("written", true);
    out.put("url", url.toString());
    out.put("bytes", bytes);
    if (capacity >= 0) out.put("capacity", capacity);
    return out;
  }

  /**
   * Close errors are swallowed because the result has already been decided.
   */
  private static void close(Closeable closeable) {
    try {
      closeable.close();
    } catch (IOException ignored) {
    }
  }

  private void succeed(JSObject out) {
    // If takePending returns null, the operation was already settled, and this result is dropped.
    main.post(() -> { PluginCall call = takePending(); if (call != null) call.resolve(out); });
  }

  private void fail(String message, String code) {
    main.post(() -> { PluginCall call = takePending(); if (call != null) call.reject(message, code); });
  }

  /**
   * Returns the pending call at most once and clears every piece of operation state with it. Later
   * callers get null.
   */
  private synchronized PluginCall takePending() {
    PluginCall call = pending;
    if (call == null) return null;
    pending = null;
    writeTarget = null;
    main.removeCallbacks(timeout);
    if (dialog != null) {
      AlertDialog toClose = dialog;
      dialog = null;
      // The cancel listener is detached first so this teardown cannot start another fail.
      toClose.setOnCancelListener(null);
      if (toClose.isShowing()) toClose.dismiss();
    }
    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getContext());
    if (adapter != null) {
      try {
        adapter.disableReaderMode(getActivity());
      } catch (Exception ignored) {
      }
    }
    return call;
  }

  @Override
  protected void handleOnPause() {
    // Leaving the activity cancels an open operation. When none is pending, takePending returns
    // null and nothing else happens.
    fail("已取消。", "CANCELLED");
    super.handleOnPause();
  }
}
