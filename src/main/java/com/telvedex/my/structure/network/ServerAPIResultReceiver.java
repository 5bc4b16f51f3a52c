/*
 * A ResultReceiver that forwards each result to one settable callback, on the thread of the
 * Handler it was built with.
 */
package com.telvedex.my.structure.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Relays each result of ServerAPIIntentService to its Receiver (SharedWorker), on the Handler's
 * thread.
 */
public class ServerAPIResultReceiver extends ResultReceiver {

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    private Receiver mReceiver;

    public ServerAPIResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // With no callback set, or after it is set to null, the result is dropped.
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }
}
