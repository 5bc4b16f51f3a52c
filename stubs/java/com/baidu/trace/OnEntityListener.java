// Stand-in for the Baidu trace SDK (plain stand-in): callbacks of entity requests.
package com.baidu.trace;

public abstract class OnEntityListener {

    public abstract void onRequestFailedCallback(String message);

    public void onAddEntityCallback(String message) {
    }

    public void onQueryEntityListCallback(String message) {
    }

    public void onReceiveLocation(TraceLocation location) {
    }
}
