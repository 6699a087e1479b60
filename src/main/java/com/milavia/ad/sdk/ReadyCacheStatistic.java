/*
 * Empty type; PidLoader's getCacheStatistic returns null instead of one.
 */
package com.milavia.ad.sdk;

public class ReadyCacheStatistic {
}
