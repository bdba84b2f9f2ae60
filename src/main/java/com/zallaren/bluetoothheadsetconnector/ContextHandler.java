/*
 * Handler that passes each message to a target held through a WeakReference, so pending messages
 * do not keep the target alive. Messages that arrive before setReference, or after the target has
 * been collected, are dropped.
 */
package com.zallaren.bluetoothheadsetconnector;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class ContextHandler<T extends ContextHandlerIx> extends Handler {
    private WeakReference<T> weakRef;
    public void setReference(T reference){
        weakRef = new WeakReference<T>(reference);
    }

    public T getReference(){
        return weakRef!=null ? weakRef.get() : null;
    }

    @Override
    public void handleMessage(Message msg) {
        T t = getReference();
        if (t!=null){
            t.handleContextMessage(msg);
        }
    }
}
