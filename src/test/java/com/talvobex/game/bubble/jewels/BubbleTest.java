/*
 * Launches the whole activity under Robolectric and plays it through taps, queued messages and
 * dialog clicks, checking the board, scores, sounds, vibration, banner and redraws. The looper is
 * paused, so each step is followed by idle to run what it posted. Several tests also relaunch the
 * activity to check what is saved and restored between runs.
 */
package com.talvobex.game.bubble.jewels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

/** The game as the user meets it: Bubble launched on a 320x480 screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BubbleTest {

	private ActivityController<Bubble> mController;

	private BBView launch() {
		// setup() takes the activity through create, start and resume, so the board is live when
		// the view is returned.
		mController = Robolectric.buildActivity(Bubble.class).setup();
		return mController.get().findViewById(R.id.bbview);
	}

	private void leave() {
		// Destroying the activity is what saves the game, so the next launch can read it back.
		mController.pause().stop().destroy();
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void tap(BBView view, int column, int row) {
		// The centre of the cell, offset by the board's origin: column 0, row 6 gives mXOffset +
		// 20 and mYOffset + 260.
		float x = BBView.mXOffset + column * 40 + 20;
		float y = BBView.mYOffset + row * 40 + 20;
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		}
		// Runs whatever the touch posted without moving the clock.
		idle(0);
	}

	/** No two neighbours match but the three bubbles at the bottom of column 0. */
	private static int[][] oneGroupOfThree(BBView view) {
		int[][] grid = view.mBBMatrix.mBubbleGrid;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				// A checkerboard of 0 and 1, so no two neighbours share a colour.
				grid[i][j] = (i + j) % 2;
			}
		}
		// Rows 5 to 7 of column 0 become the only matching group.
		grid[0][5] = grid[0][6] = grid[0][7] = 2;
		return grid;
	}

	private static void assertFullBoard(BBView view, int colours) {
		for (int[] column : view.mBBMatrix.mBubbleGrid) {
			assertEquals(8, column.length);
			for (int id : column) {
				assertTrue("id " + id, id >= 0 && id < colours);
			}
		}
	}

	@Test
	public void startsLevelOneAndKeepsRedrawing() {
		BBView view = launch();
		assertEquals(2, view.mMode);
		assertEquals(1, view.mLevel);
		assertEquals(0, view.mTotalScore);
		assertEquals(8, view.mBBMatrix.mXBubbleCount);
		assertFullBoard(view, 4);

		for (int frame = 0; frame < 2; frame++) {
			// Erasing first means a non-zero pixel after 100 ms can only come from a new frame;
			// the loop checks that drawing repeats, not that it happened once.
			view.mBitmap.eraseColor(0);
			idle(100);
			assertNotEquals(0, view.mBitmap.getPixel(21, 101)); /* a bubble drawn again */
		}
	}

	@Test
	public void tapsSelectThenRemoveAGroup() throws Exception {
		BBView view = launch();
		int[][] grid = oneGroupOfThree(view);
		ShadowSoundPool sounds = shadowOf(mController.get().mSoundEffect.mSoundPool);

		// The first tap on the group selects it; the second tap on the same group removes it.
		tap(view, 0, 6);
		assertEquals(3, view.mBBMatrix.mSameBubbleCount);
		assertTrue(view.mBBMatrix.isMarked(0, 5) && view.mBBMatrix.isMarked(0, 7));
		assertTrue(sounds.wasResourcePlayed(R.raw.select));
		Vibrator vibrator = (Vibrator) mController.get().getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());

		tap(view, 0, 6);
		assertEquals(view.calculateScore(3), view.mTotalScore);
		assertEquals(view.calculateScore(3), view.mScore);
		// Column 0 was 0, 1, 0, 1, 0, 2, 2, 2; removing the three 2s drops the rest by three rows
		// and leaves three empty cells on top.
		assertArrayEquals(new int[] { -1, -1, -1, 0, 1, 0, 1, 0 }, grid[0]);
		assertTrue(sounds.wasResourcePlayed(R.raw.remove));

		// The field is private in BBView, so it is read by reflection; mLabels itself is
		// package-visible.
		Field field = BBView.class.getDeclaredField("mScoreBubble");
		field.setAccessible(true);
		List<?> labels = ((ScoreBubble) field.get(view)).mLabels;
		idle(30); /* the next frame draws the label */
		assertEquals(1, labels.size());
		// The label faded the Paint's alpha while drawing; 255 here shows show() put it back.
		assertEquals(255, view.mPaint.getAlpha());
		// Past the 1000 ms life of a label, the next frame drops it from the list.
		idle(1000);
		assertEquals(0, labels.size());
	}

	@Test
	public void clearingTheLastGroupEndsTheLevel() {
		BBView view = launch();
		View banner = mController.get().findViewById(R.id.ad);
		SoundEffect sound = mController.get().mSoundEffect;
		assertEquals(View.GONE, banner.getVisibility());
		assertNotEquals(0, sound.mMusicStream);
		for (int[] column : view.mBBMatrix.mBubbleGrid) {
			Arrays.fill(column, -1);
		}
		// A lone pair on an empty board, so removing it leaves no group.
		view.mBBMatrix.mBubbleGrid[3][6] = view.mBBMatrix.mBubbleGrid[3][7] = 5;

		tap(view, 3, 7);
		tap(view, 3, 7);
		assertEquals(4, view.mMode);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(0, sound.mMusicStream);
		assertTrue(shadowOf(sound.mSoundPool).wasResourcePlayed(R.raw.level_done));

		// Any tap then starts level 2, which uses min(3 + 2, 7) = 5 colours.
		tap(view, 0, 0);
		assertEquals(2, view.mMode);
		assertEquals(2, view.mLevel);
		assertEquals(View.GONE, banner.getVisibility());
		assertFullBoard(view, 5);
	}

	@Test
	public void gameOverOffersToSubmitTheScoreThenStartsANewGame() {
		BBView view = launch();
		for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			// The button constants differ, so each round sends a different total and the check on
			// HighScores can tell them apart.
			int total = 40 + button;
			view.mTotalScore = total;
			for (int tick = 0; tick < 92; tick++) {
				// The messages queue up on the paused looper; idle(0) below delivers them all
				// before game over is checked.
				view.handler.sendEmptyMessage(1);
			}
			idle(0);
			assertEquals(5, view.mMode);
			assertTrue(shadowOf(mController.get().mSoundEffect.mSoundPool).wasResourcePlayed(R.raw.game_over));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Game Over", shadowOf(dialog).getTitle());
			assertTrue(shadowOf(dialog).getMessage().toString().contains("(" + total + ")"));

			dialog.getButton(button).performClick();
			idle(0);
			// HighScores keeps scores in memory across both rounds, so the "no" total must be
			// absent while the "yes" total is present.
			assertEquals(button == AlertDialog.BUTTON_POSITIVE, HighScores.getScores().contains(total));
			assertEquals(2, view.mMode);
			assertEquals(1, view.mLevel);
			assertEquals(0, view.mTotalScore);
		}
	}

	@Test
	public void leavingAndComingBackResumesTheGame() {
		/* from Android 7 on, a game saved where other apps could read it fails */
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 24;
		BBView view = launch();
		oneGroupOfThree(view);
		tap(view, 0, 6);
		tap(view, 0, 6);
		// Kept from the first activity, to compare with what the relaunched one loads.
		int[][] grid = view.mBBMatrix.mBubbleGrid;
		leave();

		BBView resumed = launch();
		assertEquals(view.mLevel, resumed.mLevel);
		assertEquals(view.mTotalScore, resumed.mTotalScore);
		assertEquals(view.mScore, resumed.mScore);
		assertArrayEquals(grid, resumed.mBBMatrix.mBubbleGrid);
	}

	@Test
	public void resumeRules() {
		BBView view = launch();
		view.mTotalScore = 7;
		for (int[] column : view.mBBMatrix.mBubbleGrid) {
			Arrays.fill(column, -1);
		}
		leave();
		view = launch(); /* no group was left: the next level, fresh */
		assertEquals(2, view.mLevel);
		assertEquals(7, view.mTotalScore);
		assertEquals(0, view.mScore);
		assertFullBoard(view, 5);
		leave();

		SharedPreferences prefs = mController.get().getSharedPreferences("com.monkeyfly.game.bubble.jewels", 0);
		// Out-of-range colours in the saved board are loaded as empty cells.
		prefs.edit().putInt("matrix_0_0", 9).putInt("matrix_1_0", -2).commit();
		view = launch();
		assertEquals(2, view.mLevel);
		assertEquals(-1, view.mBBMatrix.mBubbleGrid[0][0]);
		assertEquals(-1, view.mBBMatrix.mBubbleGrid[1][0]);
		leave();

		// Without this key the saved game is ignored and a fresh level-1 game starts.
		prefs.edit().remove("Time").commit();
		view = launch();
		assertEquals(1, view.mLevel);
		assertEquals(0, view.mTotalScore);
		assertFullBoard(view, 4);
	}
}
