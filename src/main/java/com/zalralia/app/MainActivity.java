/*
 * Hosts the Capacitor WebView, registers the NFC and Google sign-in plugins, and routes incoming
 * VIEW links into the WebView. A link from the launch intent or a later intent is checked by
 * appLink and held in pendingLink. openPendingLink then loads it once and clears it. The back
 * button first walks the WebView history and only then falls through to the default handling.
 */
package com.zalralia.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  static final String APP_HOST = "app.courtlink.example";
  private Uri pendingLink;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Both plugins are registered before super.onCreate, so the bridge built in that call includes
    // them.
    registerPlugin(RacketNfcPlugin.class);
    registerPlugin(GoogleSignInPlugin.class);
    super.onCreate(savedInstanceState);
    // The link is read after super.onCreate because openPendingLink needs the bridge's WebView.
    pendingLink = appLink(getIntent());
    if (pendingLink != null) {
      openPendingLink();
    }
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        WebView webView = bridge == null ? null : bridge.getWebView();
        if (webView != null && webView.canGoBack()) {
          webView.goBack();
        } else {
          // Disabling this callback lets the dispatcher reach the next handler, normally the
          // default back behaviour. Re-enabling it restores WebView navigation for later presses.
          setEnabled(false);
          getOnBackPressedDispatcher().onBackPressed();
          setEnabled(true);
        }
      }
    });
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Uri link = appLink(intent);
    if (link != null) {
      // A newer accepted link replaces any link still pending.
      pendingLink = link;
      openPendingLink();
    }
  }

  private void openPendingLink() {
    WebView web = bridge == null ? null : bridge.getWebView();
    if (web == null || pendingLink == null) return;
    String url = pendingLink.toString();
    // pendingLink is cleared before loading so the same link is not loaded twice. The load is
    // posted to run on the WebView's thread.
    pendingLink = null;
    web.post(() -> web.loadUrl(url));
  }

  static Uri appLink(Intent intent) {
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return null;
    Uri data = intent.getData();
    // Only HTTPS links to a known host with an NFC or legacy racket path are accepted.
    if (data == null || !RacketLinkPolicy.accepts(data.getScheme(), data.getEncodedAuthority(), data.getEncodedPath())) return null;
    // Load the link under the app host, whichever accepted host it came from.
    return data.buildUpon().authority(APP_HOST).build();
  }
}
