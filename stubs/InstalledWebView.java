/*
 * Gives Robolectric a WebView package and a service worker controller whose settings are null,
 * unlike Android's, which returns a settings object.
 */
package com.zalralia.app;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the phone's installed WebView, which Robolectric lacks: the WebView package whose
 * version Capacitor checks, and the service worker controller.
 */
@Implements(ServiceWorkerController.class)
public class InstalledWebView {
  /** Installs the WebView package before a launch; Robolectric resets it between tests. */
  static void install() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.google.android.webview";
    info.versionName = "131.0.6778.200";
    ShadowWebView.setCurrentWebViewPackage(info);
  }

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        return null;
      }
      @Override public void setServiceWorkerClient(ServiceWorkerClient serviceWorkerClient) {
      }
    };
  }
}
