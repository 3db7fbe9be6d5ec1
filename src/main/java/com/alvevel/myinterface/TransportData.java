package com.alvevel.myinterface;

/**
 * Implemented by DeviceActivity; its fragments hand requests to it. type is the fragment id
 * (1 door lock, 2 keys, 3 authorize, 4 record, 5 settings) or 31 for a lock command, what is a
 * Webinterface request code or 0, and data is the request's payload (a command map, a KeyData,
 * an id) or null.
 */
public interface TransportData {
    void senddata(int type, int what, Object data);
}
