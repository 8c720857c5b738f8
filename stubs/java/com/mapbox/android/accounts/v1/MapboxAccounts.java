package com.mapbox.android.accounts.v1;

import java.util.UUID;

/**
 * Stand-in for com.mapbox.mapboxsdk:mapbox-android-accounts (not served): the two calls that
 * Mapbox Maps SDK 9.2.1 makes (AccountsManager, on Mapbox.getInstance), which keeps both in its
 * preferences: a random end-user id, and a maps token joining it with the time it was made.
 */
public final class MapboxAccounts {

  private MapboxAccounts() {
  }

  public static String obtainEndUserId() {
    return UUID.randomUUID().toString().replace("-", "");
  }

  public static String obtainMapsSkuUserToken(String endUserId) {
    return "maps-" + Long.toHexString(System.currentTimeMillis()) + "-" + endUserId;
  }
}
