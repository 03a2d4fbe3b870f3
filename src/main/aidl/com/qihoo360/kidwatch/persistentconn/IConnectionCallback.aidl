package com.qihoo360.kidwatch.persistentconn;

interface IConnectionCallback {
    void onStateChanged(boolean isConnected);
}
