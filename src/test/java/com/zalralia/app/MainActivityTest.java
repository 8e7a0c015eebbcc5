/*
 * Checks MainActivity through AppStart: that both plugins register, which racket links the WebView
 * loads at cold start and from new intents, how back presses use the WebView history, and the
 * RacketLinkPolicy.accepts rules on scheme, host, port and path.
 */
package com.zalralia.app;

import static com.zalralia.app.AppStart.launch;
import static com.zalralia.app.AppStart.loadedUrl;
import static com.zalralia.app.RacketLinkPolicy.accepts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * A tag path is /t/ and 22 URL-safe characters; linkPolicyRules shows that 21 characters or 23
   * are refused, and so is a last character B, while g and w pass.
   */
  private static final String TAG = "/t/AAAAAAAAAAAAAAAAAAAAAg";
  private static final String LEGACY = "/r/" + "a-_9".repeat(10) + "abc";

  @Test
  public void startsTheBridgeWithBothPlugins() {
    MainActivity activity = launch(null).get();
    assertNotNull(activity.getBridge().getPlugin("RacketNfc"));
    assertNotNull(activity.getBridge().getPlugin("GoogleSignIn"));
    // Without a link the app opens at the root of its app host.
    assertEquals("https://app.courtlink.example/", loadedUrl(activity));
  }

  @Test
  public void racketLinkAtColdStart() {
    // Port 443 is the https default, so the link is accepted and its path moves onto the app host.
    assertEquals("https://app.courtlink.example" + TAG, loadedUrl(launch("https://courtlink.example:443" + TAG).get()));
    // Port 8443 is refused, so the app opens at its root instead.
    assertEquals("https://app.courtlink.example/", loadedUrl(launch("https://courtlink.example:8443" + TAG).get()));
  }

  @Test
  public void racketLinkWhileRunning() {
    ActivityController<MainActivity> controller = launch(null);
    // An upper-case host is still accepted.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://APP.courtlink.example" + TAG)));
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://courtlink.example" + LEGACY)));
    // The http link is refused, so the legacy link sent before it is what stays loaded.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://courtlink.example" + TAG)));
    // One idle after all three intents runs their loads in order, and only the last accepted one
    // shows in loadedUrl.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://app.courtlink.example" + LEGACY, loadedUrl(controller.get()));
  }

  @Test
  public void backGoesThroughWebViewHistoryThenFinishes() {
    MainActivity activity = launch(null).get();
    WebView web = activity.getBridge().getWebView();
    shadowOf(web).setCanGoBack(true);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(activity.isFinishing());

    shadowOf(web).setCanGoBack(false);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(activity.isFinishing());

    // The test expects the back handler to keep working after finish, using the history again for
    // a second goBack.
    shadowOf(web).setCanGoBack(true);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(2, shadowOf(web).getGoBackInvocations());
  }

  @Test
  public void linkPolicyRules() {
    assertTrue(accepts("HTTPS", "App.CourtLink.Example:443", TAG));
    assertFalse(accepts("http", "courtlink.example", TAG));
    assertFalse(accepts("https", "courtlink.example:8443", TAG));
    assertFalse(accepts("https", "www.courtlink.example", TAG));
    // The tag alphabet is letters, digits, - and _.
    assertTrue(accepts("https", "courtlink.example", "/t/-_09azAZ-_09azAZ-_09aw"));
    assertFalse(accepts("https", "courtlink.example", "/t/AAAAAAAAAAAAAAAAAAAAAB"));
    assertFalse(accepts("https", "courtlink.example", TAG + "g"));
    assertFalse(accepts("https", "courtlink.example", "/t/AAAAAAAAAAAAAAAAAAAAg"));
    // A legacy path may sit under /tennis but not under /squash.
    assertTrue(accepts("https", "courtlink.example", "/tennis" + LEGACY));
    assertFalse(accepts("https", "courtlink.example", "/squash" + LEGACY));
    assertFalse(accepts("https", "courtlink.example", LEGACY + "d"));
    assertFalse(accepts("https", "courtlink.example", LEGACY.substring(0, 45)));
  }
}
