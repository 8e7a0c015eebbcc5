/*
 * Launches MainActivity under Robolectric, with or without a link, and drives its Capacitor bridge
 * as page JavaScript would. launch installs the WebView package, builds the activity and drains
 * the main looper. call posts a plugin message carrying a new id from the shared counter, and
 * answer reads the reply the bridge last evaluated. A call must be answered before the next call,
 * since answer checks the reply against the latest id.
 */
package com.zalralia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts MainActivity under Robolectric, plainly or from the racket link in the property "link", and
 * prints the URL that the WebView loads. The tests launch it so and call its plugins through the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  /**
   * Counter shared by every call; answer compares replies with it, so only the most recent call's
   * reply can be read.
   */
  private static int calls;

  static ActivityController<MainActivity> launch(String link) {
    InstalledWebView.install();
    // A null link gives a plain MAIN launch; a link gives a VIEW intent, as tapping it would.
    Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return controller;
  }

  /** The URL that the WebView loads last; a WebView gives a bare host the root path. */
  static String loadedUrl(MainActivity activity) {
    String url = shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
    return Uri.parse(url).getPath().isEmpty() ? url + "/" : url;
  }

  /** Sends a plugin call to the bridge as the page's JavaScript does. */
  static void call(MainActivity activity, String plugin, String method, String options) {
    MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    // The id is incremented first, so the first call sends 1. The options text is spliced in raw,
    // so it must already be JSON, such as {}.
    bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + ++calls + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    settle();
  }

  /** Runs what the plugin thread, then the main thread, have queued. */
  static void settle() {
    for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The answer that the bridge sent the page for the last call. */
  static JSONObject answer(MainActivity activity) throws Exception {
    settle();
    String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    // The evaluated script wraps the JSON reply in a function call; the text between the first (
    // and the last ) is that reply.
    JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    Assert.assertEquals(calls, answer.getInt("callbackId"));
    return answer;
  }

  @Test
  public void start() {
    System.out.println(loadedUrl(launch(System.getProperty("link")).get()));
  }
}
