package com.qihoo360.kidwatch.persistentconn;

interface IDataCallback {
    void onReceiveData(in byte[] data);
    void onReceiveAck(String ackId);
}
