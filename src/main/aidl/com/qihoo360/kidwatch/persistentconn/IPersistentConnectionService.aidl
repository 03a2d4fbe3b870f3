package com.qihoo360.kidwatch.persistentconn;

import com.qihoo360.kidwatch.persistentconn.IAckCallback;
import com.qihoo360.kidwatch.persistentconn.IConnectionCallback;
import com.qihoo360.kidwatch.persistentconn.IDataCallback;

interface IPersistentConnectionService {
    int sendData(in byte[] data, int repeatCount, long repeatInterval, int priority, IAckCallback callback, long timeout);
    int sendDataSync(in byte[] data, int priority, long timeout);
    boolean isConnected();
    int registerConnectionCallback(IConnectionCallback callback);
    int registerDataCallback(IDataCallback callback);
    void unregisterConnectionCallback(int id);
    void unregisterDataCallback(int id);
}
