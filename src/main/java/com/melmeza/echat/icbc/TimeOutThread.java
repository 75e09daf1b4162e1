/*
 * Runs a one-shot timeout on its own thread: run records the start time and waits on this object's
 * monitor, while cancel clears the active flag and wakes that wait. The callback fires only if the
 * flag is still set when the wait ends.
 */
package com.melmeza.echat.icbc;

/**
 * 超时计时器，超时且未取消时回调
 * 
 */
public class TimeOutThread implements Runnable {

	public interface TimeOutCallback {
		public void onTimeout();
	}

	private long startTime = 0;
	private long timeout = 0;
	private TimeOutCallback timeOutCallback = null;
	private boolean active = true;

	public TimeOutThread(long timeout, TimeOutCallback timeOutCallback) {
		this.timeout = timeout;
		this.timeOutCallback = timeOutCallback;
	}

	@Override
	public void run() {
		System.out.println(" time out start! ");
		this.startTime = System.currentTimeMillis();
		this.syncRun();
		System.out.println(" time out end! ");
	}

	public void cancel() {
		this.syncCancel();
	}

	private synchronized void syncRun() {
		long waitTime = this.startTime + this.timeout
				- System.currentTimeMillis();
		// A timeout of zero or less gives a non-positive waitTime, so the method returns at once
		// without calling back; with timeout 5000, waitTime starts at about 5000 ms.
		if (0 < waitTime) {
			if (this.active) {

				try {
					this.wait(waitTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Checked after the wait, so a cancel that notifies early leaves active false and
				// suppresses the callback, while an interrupt still falls through to this check.
				if (true == this.active && null != this.timeOutCallback) {
					this.timeOutCallback.onTimeout();
				}
			}
		}

	}

	private synchronized void syncCancel() {
		this.active = false;
		this.notify();
	}

	public static void main(String[] args) {

		for (int i = 0; i < 5; i++) {

			TimeOutThread test = new TimeOutThread(5000, null);
			Thread t = new Thread(test);
			t.start();

			test.cancel();

		}
	}

}
