package com.qihoo360.kidwatch.persistentconn;

interface IDataCallback {
    void onReceiveData(in byte[] bytes);
    void onReceiveAck(String ackId);
}
