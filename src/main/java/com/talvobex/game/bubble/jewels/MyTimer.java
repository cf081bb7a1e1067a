package com.talvobex.game.bubble.jewels;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls its CallBack on the main thread every period milliseconds between startTimer() and
 * stopTimer(), by posting itself again to a Handler on the main looper.
 */
public class MyTimer implements Runnable {

	public interface CallBack {
		void timerCallBack();
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final int mPeriod;
	private final CallBack mCallBack;

	public MyTimer(int period, CallBack callBack) {
		mPeriod = period;
		mCallBack = callBack;
	}

	public void startTimer() {
		// Removing first keeps repeated startTimer calls from running two chains at twice the
		// rate.
		mHandler.removeCallbacks(this);
		mHandler.postDelayed(this, mPeriod);
	}

	public void stopTimer() {
		mHandler.removeCallbacks(this);
	}

	@Override
	public void run() {
		mCallBack.timerCallBack();
		// The next run is posted after the callback returns, so each period counts from the end of
		// the callback.
		mHandler.postDelayed(this, mPeriod);
	}
}
