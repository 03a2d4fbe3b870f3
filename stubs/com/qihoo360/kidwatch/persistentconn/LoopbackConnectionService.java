// Stand-in for the watch's persistent connection service, whose server can't be had here: a
// loopback. While connected, a sent message comes back to every data callback as received data,
// with an ack id made for it, which its ack callback gets too. While disconnected, sending fails
// and the ack callback times out. The host switches the connection with setConnected.
package com.qihoo360.kidwatch.persistentconn;

import android.os.RemoteException;

import java.util.LinkedHashMap;
import java.util.Map;

public class LoopbackConnectionService extends IPersistentConnectionService.Stub {
    private final Map<Integer, IConnectionCallback> mConnectionCallbacks = new LinkedHashMap<>();
    private final Map<Integer, IDataCallback> mDataCallbacks = new LinkedHashMap<>();
    // The manager takes id 0 as "not registered".
    private int mNextId = 1;
    private int mMessageCount;
    private boolean mConnected = true;

    public synchronized void setConnected(boolean connected) throws RemoteException {
        mConnected = connected;
        for (IConnectionCallback callback : mConnectionCallbacks.values()) {
            callback.onStateChanged(connected);
        }
    }

    @Override
    public synchronized int sendData(byte[] data, int repeatCount, long repeatInterval, int priority, IAckCallback callback, long timeout) throws RemoteException {
        if (!mConnected) {
            if (callback != null) {
                callback.onWaitAckTimeout();
            }
            return PersistentConnManager.RESULT_FAIL_NOT_CONNECTED;
        }
        String ackId = "ack-" + (++mMessageCount);
        for (IDataCallback dataCallback : mDataCallbacks.values()) {
            dataCallback.onReceiveData(data);
            dataCallback.onReceiveAck(ackId);
        }
        if (callback != null) {
            callback.onReceiveAck(ackId);
        }
        return PersistentConnManager.RESULT_OK;
    }

    @Override
    public int sendDataSync(byte[] data, int priority, long timeout) throws RemoteException {
        return sendData(data, 0, 0L, priority, null, timeout);
    }

    @Override
    public synchronized boolean isConnected() {
        return mConnected;
    }

    @Override
    public synchronized int registerConnectionCallback(IConnectionCallback callback) {
        mConnectionCallbacks.put(mNextId, callback);
        return mNextId++;
    }

    @Override
    public synchronized int registerDataCallback(IDataCallback callback) {
        mDataCallbacks.put(mNextId, callback);
        return mNextId++;
    }

    @Override
    public synchronized void unregisterConnectionCallback(int id) {
        mConnectionCallbacks.remove(id);
    }

    @Override
    public synchronized void unregisterDataCallback(int id) {
        mDataCallbacks.remove(id);
    }
}
