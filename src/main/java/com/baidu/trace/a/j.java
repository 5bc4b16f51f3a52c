/*
 * Mutable holder of two bytes and one long, with no methods.
 */
package com.baidu.trace.a;

public final class j {
    public byte a;
    public long b;
    public byte c;
}
