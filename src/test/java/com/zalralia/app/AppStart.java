package com.zalralia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric: MainActivity launched plainly, or from the racket link given as
 * the system property "link", printing the URL that the WebView loads. The tests launch it the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  static ActivityController<MainActivity> launch(String link) {
    InstalledWebView.install();
    Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return controller;
  }

  /** The URL that the WebView loads last, with the root path that a WebView adds to a bare host. */
  static String loadedUrl(MainActivity activity) {
    String url = shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
    return Uri.parse(url).getPath().isEmpty() ? url + "/" : url;
  }

  @Test
  public void start() {
    System.out.println(loadedUrl(launch(System.getProperty("link")).get()));
  }
}
