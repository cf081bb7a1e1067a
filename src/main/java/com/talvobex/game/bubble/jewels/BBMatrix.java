package com.talvobex.game.bubble.jewels;

import java.util.Arrays;
import java.util.Random;

/**
 * The board: mBubbleGrid[column][row] holds a bubble colour 0..6, or -1 for an empty cell. Cells
 * are 40 px square.
 */
public class BBMatrix {

	public int mXBubbleCount;
	public int mYBubbleCount;
	public int[][] mBubbleGrid;
	/* How many bubbles the last findSameBubble marked. */
	public int mSameBubbleCount;

	private final boolean[][] mMarked;
	private int mTypeCount = 4;
	private final Random mRandom = new Random();

	public BBMatrix(int width, int height) {
		// Any remainder under 40 px is dropped: 330 px gives 8 columns. Under 40 px gives no cells
		// at all.
		mXBubbleCount = width / 40;
		mYBubbleCount = height / 40;
		mBubbleGrid = new int[mXBubbleCount][mYBubbleCount];
		mMarked = new boolean[mXBubbleCount][mYBubbleCount];
		clearBubbles();
	}

	public void clearBubbles() {
		for (int[] column : mBubbleGrid) {
			Arrays.fill(column, -1);
		}
		removeMark();
	}

	/** Level 1 uses 4 colours, each level one more, 7 at most. */
	public void setTypeCountByLevel(int level) {
		// Level 1 gives 4 colours and level 4 or higher gives 7. A level of -3 or less makes the
		// count 0 or less, and nextInt then throws.
		mTypeCount = Math.min(3 + level, 7);
	}

	public void fillBBMatrix() {
		for (int[] column : mBubbleGrid) {
			for (int j = 0; j < column.length; j++) {
				if (column[j] == -1) {
					// Only empty cells get a bubble, with a colour from 0 to mTypeCount - 1;
					// bubbles already there stay.
					column[j] = mRandom.nextInt(mTypeCount);
				}
			}
		}
	}

	private boolean isInside(int x, int y) {
		return x >= 0 && x < mXBubbleCount && y >= 0 && y < mYBubbleCount;
	}

	/** Marks the bubble at x, y and every bubble of its colour joined to it, and counts them. */
	public void findSameBubble(int x, int y) {
		if (isInside(x, y)) {
			// The count adds to earlier marks, so call removeMark first for a fresh count.
			markSame(x, y, mBubbleGrid[x][y]);
		}
	}

	private void markSame(int x, int y, int id) {
		// Empty cells never join a group. The marked check ends the recursion, which can go as
		// deep as the number of cells.
		if (id == -1 || !isInside(x, y) || mMarked[x][y] || mBubbleGrid[x][y] != id) {
			return;
		}
		mMarked[x][y] = true;
		mSameBubbleCount++;
		markSame(x - 1, y, id);
		markSame(x + 1, y, id);
		markSame(x, y - 1, id);
		markSame(x, y + 1, id);
	}

	public boolean isMarked(int x, int y) {
		return isInside(x, y) && mMarked[x][y];
	}

	public void removeMark() {
		for (boolean[] column : mMarked) {
			Arrays.fill(column, false);
		}
		mSameBubbleCount = 0;
	}

	/** Empties the marked cells; in each column the bubbles above fall to close the gap. */
	public void removeMarkedBubbles() {
		for (int i = 0; i < mXBubbleCount; i++) {
			int bottom = mYBubbleCount - 1;
			// Scanning from the bottom keeps the order of the bubbles that stay. bottom never
			// drops below j, so no unread cell is overwritten. For example, column 1,2,0 with its
			// bottom cell marked becomes -1,1,2.
			for (int j = mYBubbleCount - 1; j >= 0; j--) {
				if (!mMarked[i][j] && mBubbleGrid[i][j] != -1) {
					mBubbleGrid[i][bottom--] = mBubbleGrid[i][j];
				}
			}
			// The cells left above the bubbles that stayed become empty.
			while (bottom >= 0) {
				mBubbleGrid[i][bottom--] = -1;
			}
		}
		removeMark();
	}

	/** True while two neighbouring bubbles share a colour. */
	public boolean isBBMatrixSolvable() {
		for (int i = 0; i < mXBubbleCount; i++) {
			for (int j = 0; j < mYBubbleCount; j++) {
				int id = mBubbleGrid[i][j];
				// Checking only the right and lower neighbours covers every pair once.
				if (id != -1 && ((i + 1 < mXBubbleCount && mBubbleGrid[i + 1][j] == id)
						|| (j + 1 < mYBubbleCount && mBubbleGrid[i][j + 1] == id))) {
					return true;
				}
			}
		}
		return false;
	}
}
