/*
 * Receives the progress of a SerialSlotLoader2 layer from LayerLoader.loadAndTell, which calls
 * onLoadStart before asking any loader.
 */
package com.milavia.sdk;

/**
 * Told when a layer of SerialSlotLoader2 starts loading and when all it asked have answered.
 */
public interface LayerCallback {
    void onLoadStart();

    /**
     * price: the layer's best cached price, -1 when it holds no ad.
     */
    void onLoaded(double price);
}
