/*
 * Keeps a process-wide set of package prefixes and matches activity class names against them.
 */
package com.milavia.ad.sdk.internal.api.utils;

import android.app.Activity;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tells an ad platform's own pages from the host app's pages.
 */
public class AdActivityUtils {
    private static final Set<String> AD_PACKAGES = new CopyOnWriteArraySet<>();

    /**
     * An ad platform names the package that its pages lie under.
     */
    public static void addAdPackage(String packageName) {
        // The added dot makes the match cover whole packages: registering com.ad matches
        // com.ad.Page but not com.adx.Page.
        AD_PACKAGES.add(packageName + ".");
    }

    /**
     * False for every activity until some package has been added.
     */
    public static boolean isAdActivity(Activity activity) {
        String name = activity.getClass().getName();
        for (String prefix : AD_PACKAGES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
