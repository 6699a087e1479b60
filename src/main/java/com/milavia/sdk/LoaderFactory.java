/*
 * It has a single method, so a lambda can serve as a factory, as the registrations in Slot do.
 */
package com.milavia.sdk;

import com.milavia.ad.sdk.FunAdLoader;

/**
 * Makes the loader of one pid; null when the params hold none.
 */
public interface LoaderFactory {
    FunAdLoader createLoader(LoadParams params);
}
