/*
 * Mutable holder with no methods; the flag starts false and both int arrays start empty rather
 * than null.
 */
package com.baidu.trace.a;

public final class d {
    public boolean a = false;
    public byte b;
    public byte c;
    
    public short d;
    public short e;

    public int f;
    public int g;

    public int[] h = new int[0];
    public int[] i = new int[0];
}
