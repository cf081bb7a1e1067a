/*
 * Unit tests of the board, mostly on 3 x 3 grids written as strings, checking flood marking, the
 * fall of bubbles after removal, the neighbour test and how many colours a level uses.
 */
package com.talvobex.game.bubble.jewels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BBMatrixTest {

	/** A 3 x 3 board; each string is a column from top to bottom, '.' an empty cell. */
	private static BBMatrix board(String... columns) {
		// 120 px each way gives 3 columns and 3 rows of 40 px cells.
		BBMatrix matrix = new BBMatrix(120, 120);
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				char c = columns[i].charAt(j);
				// A digit becomes its colour, so "120" is colours 1, 2 and 0 from top to bottom.
				matrix.mBubbleGrid[i][j] = c == '.' ? -1 : c - '0';
			}
		}
		return matrix;
	}

	@Test
	public void findsJoinedGroupsOnly() {
		BBMatrix matrix = board("110", "210", "201");
		matrix.findSameBubble(0, 0);
		assertEquals(3, matrix.mSameBubbleCount); /* (0,0), (0,1) and, through it, (1,1) */
		assertTrue(matrix.isMarked(1, 1));
		assertFalse(matrix.isMarked(2, 2)); /* same colour, not joined */

		matrix.removeMark();
		matrix.findSameBubble(2, 2);
		assertEquals(1, matrix.mSameBubbleCount);
	}

	@Test
	public void offTheBoardOrEmptyMarksNothing() {
		BBMatrix matrix = board("11.", "111", "111");
		// Four points lie off the board and (0,2) is the empty cell; the count must stay 0 after
		// each one.
		for (int[] xy : new int[][] { { -1, 0 }, { 0, -1 }, { 3, 0 }, { 0, 3 }, { 0, 2 } }) {
			matrix.findSameBubble(xy[0], xy[1]);
			assertEquals(0, matrix.mSameBubbleCount);
			assertFalse(matrix.isMarked(xy[0], xy[1]));
		}
	}

	@Test
	public void bubblesAboveFallIntoTheGap() {
		BBMatrix matrix = board("120", "300", "045");
		// The 0 at (0,2) joins the 0s at (1,2) and (1,1), so three cells go; the 0 at (2,0)
		// touches none of them and column 2 stays as it was.
		matrix.findSameBubble(0, 2);
		matrix.removeMarkedBubbles();
		assertArrayEquals(new int[] { -1, 1, 2 }, matrix.mBubbleGrid[0]);
		assertArrayEquals(new int[] { -1, -1, 3 }, matrix.mBubbleGrid[1]);
		assertArrayEquals(new int[] { 0, 4, 5 }, matrix.mBubbleGrid[2]);
		assertFalse(matrix.isMarked(0, 2));
	}

	@Test
	public void solvableOnlyWhileNeighboursMatch() {
		assertFalse(board("12.", "21.", "1.3").isBBMatrixSolvable()); /* empty cells match nothing */
		assertTrue(board("12.", "22.", "1.3").isBBMatrixSolvable()); /* side by side */
		assertTrue(board("121", "212", "133").isBBMatrixSolvable()); /* one above the other */
	}

	@Test
	public void colourCountFollowsTheLevel() {
		BBMatrix matrix = new BBMatrix(800, 800);
		// Indexed by level, so only slots 1, 2 and 8 are used.
		int[] highest = new int[9];
		for (int level : new int[] { 1, 2, 8 }) {
			// Needed because fillBBMatrix fills only empty cells; without it the level-1 colours
			// would stay for the later levels.
			matrix.clearBubbles();
			matrix.setTypeCountByLevel(level);
			matrix.fillBBMatrix();
			for (int[] column : matrix.mBubbleGrid) {
				for (int id : column) {
					assertTrue(id >= 0);
					highest[level] = Math.max(highest[level], id);
				}
			}
		}
		assertEquals(3, highest[1]);
		assertEquals(4, highest[2]);
		// Level 8 asks for 11 colours, capped at 7, so the highest id is 6; with 400 cells the top
		// colour is all but certain to appear.
		assertEquals(6, highest[8]);
	}
}
