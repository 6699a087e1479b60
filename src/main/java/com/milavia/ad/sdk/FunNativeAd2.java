/*
 * Empty type; PidLoader's getNativeAd2 returns null instead of one.
 */
package com.milavia.ad.sdk;

public class FunNativeAd2 {
}
