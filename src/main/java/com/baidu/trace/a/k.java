/*
 * Mutable holder pairing byte arrays with bytes; the arrays stay null until assigned.
 */
package com.baidu.trace.a;

public final class k {
    public byte[] a;
    public byte b;
    public byte[] c;
    public byte d;
}
