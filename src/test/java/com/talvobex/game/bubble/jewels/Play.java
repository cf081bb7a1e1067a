/*
 * Plays a script of steps taken from the play system property against the launched activity,
 * printing the mode, level, scores and board after launch and after each step. At the end it draws
 * the whole window into target/screen.png, so a run leaves both a text trace and a picture.
 */
package com.talvobex.game.bubble.jewels;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of a start: launches Bubble as the home screen would, on a 320x480 screen, then
 * carries out the steps of -Dplay ("tap X,Y", "wait N", "relaunch", "yes", "no"; separated by ';').
 * Run it with: mvn test -Dtest=Play -Dplay="wait 1; tap 20,100; tap 20,100"
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

	private ActivityController<Bubble> mController;

	@Test
	public void play() throws Exception {
		mController = Robolectric.buildActivity(Bubble.class).setup();
		print("start");
		// Without the property the split yields one empty step, which is skipped, so only the
		// launch is printed and the screen saved.
		for (String step : System.getProperty("play", "").split(";")) {
			// Splitting on spaces and commas turns "tap 20,100" into tap, 20 and 100.
			String[] words = step.trim().split("[\\s,]+");
			switch (words[0]) {
			case "":
				continue;
			case "tap":
				tap(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
				break;
			case "wait":
				// Waits in real time, moving the paused looper 30 ms per 30 ms sleep, so "wait 1"
				// runs about 33 rounds and timers and animations keep pace.
				long end = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
				while (System.currentTimeMillis() < end) {
					Thread.sleep(30);
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
				}
				break;
			case "relaunch":
				mController.pause().stop().destroy();
				mController = Robolectric.buildActivity(Bubble.class).setup();
				break;
			case "yes":
			case "no":
				AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
				dialog.getButton(words[0].equals("yes") ? AlertDialog.BUTTON_POSITIVE
						: AlertDialog.BUTTON_NEGATIVE).performClick();
				// Runs what the click posted, such as starting a new game.
				shadowOf(Looper.getMainLooper()).idle();
				break;
			default:
				throw new IllegalArgumentException("unknown step: " + step);
			}
			print(step.trim());
		}
		View screen = mController.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private void tap(float x, float y) {
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
			// Sent to the activity, so X and Y are window coordinates, not board cells.
			mController.get().dispatchTouchEvent(event);
			event.recycle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void print(String step) {
		BBView view = mController.get().findViewById(R.id.bbview);
		System.out.println(step + ": mode " + view.mMode + ", level " + view.mLevel + ", score "
				+ view.mScore + ", total " + view.mTotalScore);
		BBMatrix matrix = view.mBBMatrix;
		// The grid is indexed by column then row, so rows go outside to print the board as it
		// looks, with '.' for an empty cell.
		for (int j = 0; j < matrix.mYBubbleCount; j++) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < matrix.mXBubbleCount; i++) {
				int id = matrix.mBubbleGrid[i][j];
				row.append(id == -1 ? "." : Integer.toString(id));
			}
			System.out.println(row);
		}
	}
}
