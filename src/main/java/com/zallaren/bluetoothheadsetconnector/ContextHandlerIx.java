package com.zallaren.bluetoothheadsetconnector;

import android.os.Message;

/**
 * Implemented by targets of ContextHandler. It is called on the handler's looper thread.
 */
public interface ContextHandlerIx {
    /** This method will contain
     * code that needs to be executed
     * in context of Handler object
     * @param msg
     */
    void handleContextMessage(Message msg);
}
