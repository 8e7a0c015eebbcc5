/*
 * Accepts a link only when its scheme is https in any case, its authority is one of four host
 * forms, and its path fits one of two shapes.
 */
package com.zalralia.app;

import java.util.regex.Pattern;

final class RacketLinkPolicy {
  /**
   * An NFC path is /t/ followed by 21 URL-safe characters plus a final A, Q, g or w.
   */
  private static final Pattern NFC = Pattern.compile("^/t/[A-Za-z0-9_-]{21}[AQgw]$");
  /**
   * A legacy path is /r/ or /tennis/r/ followed by exactly 43 URL-safe characters.
   */
  private static final Pattern LEGACY = Pattern.compile("^/(?:tennis/)?r/[A-Za-z0-9_-]{43}$");
  private RacketLinkPolicy() {}

  static boolean accepts(String scheme, String authority, String path) {
    if (!"https".equalsIgnoreCase(scheme) || authority == null || path == null) return false;
    boolean allowedHost = authority.equalsIgnoreCase(MainActivity.APP_HOST)
      || authority.equalsIgnoreCase(MainActivity.APP_HOST + ":443")
      || authority.equalsIgnoreCase("courtlink.example")
      || authority.equalsIgnoreCase("courtlink.example:443");
    return allowedHost && (NFC.matcher(path).matches() || LEGACY.matcher(path).matches());
  }
}
