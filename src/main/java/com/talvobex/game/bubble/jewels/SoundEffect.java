package com.talvobex.game.bubble.jewels;

import android.content.Context;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * The game's sounds, by number: 1 a group is selected, 2 the music, 7 game over, 8 level done,
 * 9 a group is removed. The music is short and loops in the same SoundPool.
 */
public class SoundEffect {

	final SoundPool mSoundPool = new SoundPool.Builder().setMaxStreams(4).build();
	private final SparseIntArray mSoundIds = new SparseIntArray();
	private int mMusicId; /* the music asked for, 0 for none */
	int mMusicStream; /* 0 while no music plays */

	public SoundEffect(Context context) {
		mSoundIds.put(1, mSoundPool.load(context, R.raw.select, 1));
		mSoundIds.put(2, mSoundPool.load(context, R.raw.music, 1));
		mSoundIds.put(7, mSoundPool.load(context, R.raw.game_over, 1));
		mSoundIds.put(8, mSoundPool.load(context, R.raw.level_done, 1));
		mSoundIds.put(9, mSoundPool.load(context, R.raw.remove, 1));
		// Loading is asynchronous: music asked for before its sound is ready starts once it is.
		mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool pool, int sampleId, int status) {
				// Status 0 is success. Only the music sample starts here, and only if no music
				// stream is playing yet. After musicStop, mMusicId is 0, so a late load stays
				// silent.
				if (status == 0 && sampleId == mMusicId && mMusicStream == 0) {
					// A loop count of -1 repeats until stopped.
					mMusicStream = pool.play(mMusicId, 1, 1, 1, -1, 1);
				}
			}
		});
	}

	public void play(int n) {
		// Loop 0 plays once. An n not loaded above gives id 0 from SparseIntArray.get.
		mSoundPool.play(mSoundIds.get(n), 1, 1, 1, 0, 1);
	}

	public void playMusic(int n) {
		musicStop();
		mMusicId = mSoundIds.get(n);
		// This is 0 while the sample is still loading; the load listener then starts it.
		mMusicStream = mSoundPool.play(mMusicId, 1, 1, 1, -1, 1);
	}

	public void musicStop() {
		if (mMusicStream != 0) {
			mSoundPool.stop(mMusicStream);
		}
		mMusicId = 0;
		mMusicStream = 0;
	}
}
