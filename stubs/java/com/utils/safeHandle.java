// Stand-in for com.utils.safeHandle of the bundled safe-keyboard library (not served by any
// registry): it records whether the library's service com.milerex.catchInfo is running.
package com.utils;

public class safeHandle {
    private static volatile boolean serverState = false;

    public static boolean getServerState() {
        return serverState;
    }

    public static void setServerState(boolean state) {
        serverState = state;
    }
}
