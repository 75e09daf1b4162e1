/*
 * Lazily created singleton for voice and video call control, holding one state-change listener and
 * an init flag. Its constructor disables IPv6 for the ice4j library through a system property.
 */
package com.melmeza.echat.icbc.services;

import com.melmeza.echat.icbc.exceptions.EMNetworkUnconnectedException;
import com.melmeza.echat.icbc.exceptions.EMNoActiveCallException;
import com.melmeza.echat.icbc.exceptions.EMServiceNotReadyException;

import java.util.Timer;

public class EMVoiceCallManager {
    private static final String TAG = EMVoiceCallManager.class.getSimpleName();
    private static EMVoiceCallManager instance = null;
    private EMCallStateChangeListener stateChangeListener = null;

    private boolean inited = false;

    /**
     * 50 * 1000 = 50,000 milliseconds, which is 50 seconds.
     */
    private static final long CALLING_TIMEROUT = 50 * 1000;
    private Thread makingCallThread = null;
    private Timer callingTimer = new Timer();

    private boolean callWasEnded = false;
    private EMVoiceCallManager() {
        // The constructor is private and runs only on the first getInstance call, so the property
        // is set once per process.
        System.setProperty("org.ice4j.ipv6.DISABLED", "true");
    }

    /**
     * Repeated calls have no further effect; the flag only changes from false to true.
     */
    synchronized void init() {
        if (!inited) {
            inited = true;
        }
    }

    synchronized static EMVoiceCallManager getInstance() {
        if (instance == null) {
            instance = new EMVoiceCallManager();
        }
        return instance;
    }

    boolean isActiveCallOngoing() {
        return false;
    }

    /**
     * Keeps a single listener; each call replaces the previous one.
     */
    void addStateChangeListener(EMCallStateChangeListener listener) {
        stateChangeListener = listener;
    }

    private void startListeningCall() throws EMServiceNotReadyException {
    }

    void makeVoiceCall(String username) throws EMServiceNotReadyException {
    }

    void makeVideoCall(String username) throws EMServiceNotReadyException {
    }

    private void startCallingTimer() {
    }

    void answerCall() throws EMNoActiveCallException, EMNetworkUnconnectedException {
    }

    void rejectCall() throws EMNoActiveCallException {
    }
}
