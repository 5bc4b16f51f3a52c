// Stand-in for the Baidu trace SDK (plain stand-in): callbacks of track queries.
package com.baidu.trace;

import java.util.Map;

public abstract class OnTrackListener {

    public abstract void onRequestFailedCallback(String message);

    public void onQueryHistoryTrackCallback(String message) {
    }

    // Extra attributes to send with each track point: none by default.
    public Map<String, String> onTrackAttrCallback() {
        return null;
    }
}
