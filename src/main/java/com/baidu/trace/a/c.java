/*
 * Plain holder with one byte and two byte-array public fields and no methods.
 */
package com.baidu.trace.a;

public final class c {
    public byte a;
    public byte[] b;
    public byte[] c;
}
