/*
 * Stand-in for DFU's Lifecycle: only the stable marker that KJsonOps passes. Nothing in this
 * project reads a lifecycle, so DataResult does not keep one.
 */
package com.mojang.serialization;

public final class Lifecycle {
    private static final Lifecycle STABLE = new Lifecycle();

    private Lifecycle() {
    }

    public static Lifecycle stable() {
        return STABLE;
    }
}
