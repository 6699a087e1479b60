/*
 * A mutable holder. Its builder fills loaders in place, and basePrice stays 0 until it is set.
 */
package com.milavia.sdk;

import com.milavia.ad.sdk.FunAdLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The loaders of one middle layer of SerialSlotLoader2 and the layer's base price.
 */
public class PriceGroup {
    public final List<FunAdLoader> loaders = new ArrayList<>();
    public double basePrice;
}
