/*
 * Hosts the board view: it builds the sounds, finds the banner and the board, and hands the board
 * this activity before initialising it. Its public methods are how the game vibrates, shows or
 * hides the banner and ends with the score dialog.
 */
package com.talvobex.game.bubble.jewels;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;

/** The game's activity: it holds the BBView, its sounds, the ad banner and the dialogs. */
public class Bubble extends Activity {

	public SoundEffect mSoundEffect;
	private BBView mBBView;
	private View mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mSoundEffect = new SoundEffect(this);
		mAdView = findViewById(R.id.ad);
		mBBView = findViewById(R.id.bbview);
		mBBView.setMain(this);
		mBBView.initBBView(true);
	}

	@Override
	protected void onDestroy() {
		mBBView.exitView(); /* saves the game */
		super.onDestroy();
	}

	public void playVibrate() {
		((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(50);
	}

	public void showAd(boolean show) {
		mAdView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** Yes submits the total score; either button then starts a new game. */
	public void showSubmitScoreDlg(String title, String message) {
		// One listener serves both buttons, so the reset below runs whichever one is pressed.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					HighScores.submit(mBBView.mTotalScore);
				}
				// The total is cleared only after submit has read it; cleared first, 0 would be
				// submitted.
				mBBView.mTotalScore = 0;
				mBBView.mLevel = 1;
				mBBView.newGame(false);
			}
		};
		// Not cancelable, so the back key cannot close the dialog and skip the new game.
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.yes, listener)
				.setNegativeButton(R.string.no, listener)
				.setCancelable(false).show();
	}
}
