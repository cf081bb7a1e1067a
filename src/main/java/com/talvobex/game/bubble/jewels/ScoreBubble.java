package com.talvobex.game.bubble.jewels;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;

/** The points won by a removed group, rising from the tap point and fading out. */
public class ScoreBubble {

	private static final long LIFE_TIME = 1000; /* ms */
	private static final int RISE = 60; /* px over the whole life */
	private static final int TEXT_SIZE = 24;

	private static class Label {
		final int x, y;
		final String text;
		final long start;

		Label(int x, int y, String text, long start) {
			this.x = x;
			this.y = y;
			this.text = text;
			this.start = start;
		}
	}

	private final int mWidth, mHeight;
	private Typeface mFont;
	final ArrayList<Label> mLabels = new ArrayList<Label>();

	public ScoreBubble(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public void setFont(Typeface font) {
		mFont = font;
	}

	public void Add(int x, int y, int count, int score) {
		// The uptime clock does not jump when the wall clock is changed.
		mLabels.add(new Label(x, y, "+" + score, SystemClock.uptimeMillis()));
	}

	/** Draws the live labels with the given Paint and leaves it as it was. */
	public void show(Canvas canvas, Paint paint) {
		if (mLabels.isEmpty()) {
			return;
		}
		int color = paint.getColor();
		float size = paint.getTextSize();
		Typeface font = paint.getTypeface();
		paint.setTypeface(mFont);
		paint.setTextSize(TEXT_SIZE);
		long now = SystemClock.uptimeMillis();
		for (Iterator<Label> it = mLabels.iterator(); it.hasNext();) {
			Label label = it.next();
			// t runs from 0 to 1 over the label's life. At 500 ms, t is 0.5, alpha is 127 and the
			// label has risen 30 px.
			float t = (float) (now - label.start) / LIFE_TIME;
			if (t >= 1) {
				// Removing through the iterator avoids a ConcurrentModificationException.
				it.remove();
				continue;
			}
			// setColor also sets alpha, so the fade must come after it.
			paint.setColor(Color.YELLOW);
			paint.setAlpha((int) (255 * (1 - t)));
			float w = paint.measureText(label.text);
			// The label is centred on x but kept inside the width. Text wider than the view starts
			// at 0.
			float left = Math.max(0, Math.min(label.x - w / 2, mWidth - w));
			// y is the baseline, so a floor of TEXT_SIZE keeps the text from going above the top.
			float top = Math.max(TEXT_SIZE, Math.min(label.y - RISE * t, mHeight));
			canvas.drawText(label.text, left, top, paint);
		}
		paint.setColor(color); /* also restores the alpha */
		paint.setTextSize(size);
		paint.setTypeface(font);
	}
}
