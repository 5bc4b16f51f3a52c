/*
 * Mutable holder of byte, short and int fields, each set to zero at construction.
 */
package com.baidu.trace.a;

public final class g {
    public byte a = 0;
    public short b = 0;
    public byte c = 0;

    public short d = 0;
    public short e = 0;
    public int f = 0;
    public int g = 0;
}
