/*
 * A mutable holder with public fields; LayerGroupLoader reads loaders for loading and ranking, and
 * layerIndex only for logging.
 */
package com.milavia.sdk;

import com.milavia.ad.sdk.internal.api.PidLoader;

import java.util.List;

/**
 * One middle layer of SerialSlotLoader: its pid loaders and its place in the config.
 */
public class LayerGroupSpec {
    public List<PidLoader> loaders;
    public int layerIndex;
}
