package com.qihoo360.kidwatch.persistentconn;

interface IAckCallback {
    void onReceiveAck(String ack);
    void onWaitAckTimeout();
}
