// Stand-in for the Baidu map SDK (a renderer: plain stand-in): the options an Overlay is made from.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay create();
}
