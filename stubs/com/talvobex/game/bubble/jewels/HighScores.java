package com.talvobex.game.bubble.jewels;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the online global high-score list, a game server that is not part of this app.
 * It keeps the scores it is sent in memory, best first, and logs each one.
 */
public final class HighScores {

	private static final List<Integer> sScores = new ArrayList<Integer>();

	private HighScores() {
	}

	public static synchronized void submit(int score) {
		int rank = 0;
		while (rank < sScores.size() && sScores.get(rank) >= score) {
			rank++;
		}
		sScores.add(rank, score);
		Log.i("HighScores", "score " + score + " submitted, rank " + (rank + 1));
	}

	public static synchronized List<Integer> getScores() {
		return new ArrayList<Integer>(sScores);
	}
}
