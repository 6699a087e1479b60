/*
 * Empty type; PidLoader's showSplash returns null instead of one.
 */
package com.milavia.ad.sdk;

public class FunSplashAd {
}
