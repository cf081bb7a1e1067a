/*
 * Runs and draws a bubble-matching game screen: tapping a group of touching, same-colored bubbles
 * marks it, and tapping a marked bubble again clears the group for points and time. All drawing
 * goes into the off-screen bitmap mBitmap through mCanvas, and onDraw only copies that bitmap to
 * the screen. A MyTimer callback redraws the frame, while a one-second java.util.Timer posts to a
 * Handler that advances the countdown on the UI thread. mMode holds the game state (2 running, 4
 * level passed, 5 game over), and setMode reacts through mRefMain. setMain must come before
 * initBBView, which loads images, restores saved progress and starts a level; exitView stops the
 * timers, saves progress and frees bitmaps.
 */
package com.talvobex.game.bubble.jewels;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

public class BBView extends View implements MyTimer.CallBack {// 定义View类

	public static int mViewWidth; /* View宽度 */
	public static int mViewHeight;/* View高度 */
	public static final int mScoreBoardHeight = 80; /* 记分板高度 */
	public static final int mAdsHeight = 45;
	/**
	 * Starts at 1 on a new game and goes up by one when a level is passed; it picks the background
	 * and the score bonus.
	 */
	public int mLevel;
	public int mTotalScore;/*总的得分*/
	public int mScore;/*当前得分*/
	/**
	 * Game state, with values as used in this class: 2 running, 4 level passed, 5 game over.
	 */
	public int mMode = 1;

	public Timer mTimerJob = new Timer(); /*用于定时器实现倒数计数用的*/
	public final Paint mPaint = new Paint();
	public BBMatrix mBBMatrix;

	/**
	 * Set by loadLevelData from the saved "IsNewLevel" flag; true means the saved grid belongs to
	 * a finished level and must not be restored.
	 */
	private boolean mIsResumeNewLevel = false;

	/**
	 * Shared by every drawing method; newGame binds it to mBitmap, and RefeshDrawTime rebinds it
	 * to a fresh scoreboard bitmap.
	 */
	public Canvas mCanvas;
	public Bitmap[] mBubbleArray;
	private Bitmap mBmpMask;// 背景遮罩
	public Bitmap[] mBubble2Array;
	public Bitmap[] mBubble3Array;
	public int hitOkSfx;
	public int longhit;
	public int streamVolume;
	public SoundPool snd = null;
	public boolean bSound = true;

	public Bubble mRefMain;

	public Paint mpt;
	public MyTimer mTimerDraw = null;
	public Bitmap mSelectmp;
	public Bitmap mBitmap; /* 用于绘制所有信息 */
	public Bitmap[] mBmpBG;
	public Bitmap mBitmap1; /* 用于绘制记分板等 */
	public Bitmap mBitmap2; /* 用于当前背景图 */

	public View mOverView;

	private Drawable mBmpTop;
	private Bitmap mBmpTvWave;
	private Bitmap mBmpTimebar;/*时间剩余状态条*/
	private Bitmap mBmpTimebarFill;/*时间剩余状态条*/
	private Bitmap mBmpWellDone;

	/** 数字图片宽度. */
	private static final int NUMBER_IMAGE_WIDTH = 264;
	/** 数字图片高度. */
	private static final int NUMBER_IMAGE_HEITH = 38;

	/**
	 * The wave image is a strip of four frames, each TVWAVE_WIDTH wide.
	 */
	private static final int TVWAVE_IMAGE_WIDTH = 83 * 4;
	private static final int TVWAVE_IMAGE_HEITH = 59;

	private static final int NUMBER_WIDTH = 24;
	private static final int NUMBER_HEITH = 38;
	private static final int TVWAVE_WIDTH = 83;
	private static final int TVWAVE_HEITH = 59;

	private long mWaveChangeTime = 0;
	/**
	 * Current frame of the wave strip, 0 to 3; it moves on every 200 ms in drawTvWave.
	 */
	private int mWaveImgIdx = 0;

	private Bitmap imgNum;
	private Bitmap imgLevel;

	/**
	 * Cleared by exitView so that queued timer messages and draw callbacks stop doing work once
	 * the view is shut down.
	 */
	private boolean mAlive = true;
	private Typeface fontDefault;
	private Typeface fontGame;
	private ScoreBubble mScoreBubble;
	/**
	 * Seconds used in the current level; it counts up to MAX_GAME_TIME, and clearing bubbles
	 * lowers it.
	 */
	private int mTaskPassTime;

	/**
	 * mXOffset,mYOffset是绘制泡泡和背景坐标用的
	 */
	public static int mXOffset, mYOffset; /* 用于设置绘制信息偏移的 */

	/* 定时参数 */
	private static final int MAX_GAME_TIME = 90; // 最大倒数用的

	/**
	 * Reads the full display size into the static mViewWidth and mViewHeight, which every layout
	 * calculation in this class then uses.
	 */
	public BBView(Context context, AttributeSet attrs) {/* 初始化结构 */
		super(context, attrs);
		mAlive = true;
		mCanvas = new Canvas();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		mViewWidth = d.getWidth();
		mViewHeight = d.getHeight();
	}

	/**
	 * Runs on the thread that created the view, so doJob changes game state on the UI thread
	 * rather than on the Timer thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1 && mAlive == true) {
				doJob();
			}
			super.handleMessage(msg);
		}
	};

	/* 定时器JOB */
	TimerTask mTask = new TimerTask() {
		@Override
		public void run() {
			// Runs on the java.util.Timer thread and only posts a message, leaving the game-state
			// work to the handler.
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	};

	private void doJob() {
		if (mMode == 2) { /* 运行中 */
			// The old value is compared before it goes up. Starting from 0, the check first passes
			// on the 92nd tick (old value 91); the counter is then held at 90 so the time bar
			// shows empty.
			if (mTaskPassTime++ > MAX_GAME_TIME) {
				mTaskPassTime = MAX_GAME_TIME;
				setMode(5); /* 游戏结束 */
			}
		}
	}

	/**
	 * Called by mTimerDraw. While running it redraws the whole playground into mBitmap; once the
	 * level is passed it draws the result screen over it. Other modes only invalidate.
	 */
	public void timerCallBack() /* 当已经打开定时器后，就会刷新应用程序的显示 */
	{
		if (mAlive == true) {
			if (mMode == 2) {
				refreshPlayground();
			} else if (mMode == 4) { /* 过关 */
				drawUpgradeImg(mCanvas);
			}
			invalidate(); /* 刷新,因为mCanvas已经保存了所有图片，所以刷新显示就够了 */
		}
	}

	/**
	 * Copies the prebuilt scoreboard image to the top, then draws the total score as digit images,
	 * the level icon at (28,31) and the level number as text.
	 */
	public void RefeshScoreAndLevel(Canvas canvas) {
		canvas.drawBitmap(mBitmap1, 0, 0, mPaint);
		mpt.setColor(Color.WHITE);
		mpt.setTextSize(14 );
		/* 刷新显示己经得到的得分 */
		drawNumber(canvas, mTotalScore);
		canvas.drawBitmap(imgLevel, 28, 31, mpt);
		/* 刷新显示当前级别 */
		canvas.drawText(Integer.toString(mLevel), 75, 50, mpt);
	}

	/**
	 * Makes a new scoreboard-sized bitmap and leaves mCanvas bound to it. Later drawing through
	 * mCanvas goes there instead of into mBitmap until newGame binds mCanvas again.
	 */
	public void RefeshDrawTime() /* 刷新显示剩余游戏时间 */
	{
		if (2 == mMode) {
			mBitmap1 = Bitmap.createBitmap(mViewWidth, mScoreBoardHeight,
					Bitmap.Config.ARGB_8888);
			mCanvas.setBitmap(mBitmap1);
			if (mBitmap1 != null) {
				mCanvas.drawBitmap(mBitmap1, 0, 0, null);
			}
			Paint pt = new Paint();
			pt.setColor(Color.RED);
			pt.setTextSize(14);
			mCanvas.drawText("Time:" + ((System.currentTimeMillis() - mStartTime) / 1000) + " second", 5, 40, pt);
			invalidate();
		}
	}

	/**
	 * Draws a see-through strip over the bottom ad area; on a 480 px high display it covers y 445
	 * to 480.
	 */
	public void RefeshDrawPush(Canvas canvas) {
		mpt.setARGB(77, 77, 128, 179);
		RectF rect = new RectF();
		rect.set(1, mViewHeight - mAdsHeight + 10, mViewWidth, mViewHeight);
		canvas.drawRect(rect, mpt);
	}

	private void drawTimeBar(Canvas canvas) {
		final int left = 6;
		final int top = 55;
		BitmapDrawable tp = new BitmapDrawable(mBmpTimebar);
		tp.setBounds(left, top, 308, 67);
		tp.draw(canvas);

		BitmapDrawable tpFill = new BitmapDrawable(mBmpTimebarFill);
		// The fill shrinks as time runs out: the right edge is 306 * (90 - t) / 90, so at t = 45
		// it ends at 153, and at t = 90 it is 0 and draws nothing.
		tpFill.setBounds(7, top, (int) (306.0f * (MAX_GAME_TIME - mTaskPassTime) / MAX_GAME_TIME), 67);
		tpFill.draw(canvas);
	}

	/**
	 * Order matters here: images must be loaded before newGame uses mBmpBG and mBmpTop, and
	 * mRefMain must already be set because loading saved data and playing music go through it.
	 */
	public void initBBView(boolean isResume) {
		setFocusable(true);
		loadResImage();
		snd = null;
		mpt = new Paint();
		mpt.setFlags(Paint.ANTI_ALIAS_FLAG);
		/* 设置文本的大小 */
		mpt.setTextSize(20);
        mpt.setColor(Color.GREEN);
        // Starts the redraw timer with this view as its callback; it begins calling timerCallBack
        // right away.
        mTimerDraw = new MyTimer(30, this);
        mTimerDraw.startTimer();
        mTimerJob.schedule(mTask, 1000, 1000); /* 开始1秒定时器 */

        // Grid origin: one pixel in from the left and just below the 80 px scoreboard.
        mXOffset = 1;
        mYOffset = 81;
		mBitmap = null;
		mBitmap1 = null;
		mBitmap2 = null;
		
		fontGame = Typeface.createFromAsset(getContext().getAssets(),
				"fonts/ARCENA.ttf");

		mScoreBubble = new ScoreBubble(320, 480);
		mScoreBubble.setFont(fontGame);
		boolean isLoadData = false;
		// On resume, the saved grid is restored only if saved data exists and it belongs to an
		// unfinished level; a finished level was saved with its level already raised, so it starts
		// on a fresh grid.
		if(!isResume){
			mTotalScore = 0;
			mLevel = 1;
		}else{
			boolean loaded = loadLevelData();
			if(loaded){
				if( mIsResumeNewLevel == false){
					isLoadData = true;
				}
			}else{
				mTotalScore = 0;
				mLevel = 1;
			}
		}
		// Height left for the grid: a 480 px screen gets 355, and for example an 800 px screen
		// gets 645.
		int h = 0;
		if(mViewHeight == 480){
			h = mViewHeight - 125;
		}else{
			h = mViewHeight - 125 - 30;
		}
		mBBMatrix = new BBMatrix(mViewWidth,h);
		if(isLoadData){
			loadBBMatrixData();
			newGame(true);
		}else
			newGame(false);
	}

	public void clearsound() {
		if (null != snd) {
			snd.release();
			snd = null;
		}
	}

	private void updateLevel() /* 升级 */
	{
		mLevel++;
	}

	/**
	 * Side effects only happen on a change into running, on passing a level or on game over.
	 * Entering running hides the ad; passing a level shows the ad, stops music and plays effect 8;
	 * game over stops music, plays effect 7 and asks whether to submit mTotalScore.
	 */
	public void setMode(int newMode) {

		int oldMode = mMode;
		mMode = newMode;
		if ((newMode == 2) && (oldMode != 2)) {
			//pause the ads.
			mRefMain.showAd(false);
			Log.v("BBView", "setMode():newMode = RUNNING");
		} else {
			if ((newMode == 0) || (newMode == 1)) {
				// do nothing
			}
			else if (newMode == 4) {
				mRefMain.showAd(true);
				mRefMain.mSoundEffect.musicStop();
				mRefMain.mSoundEffect.play(8);
			}
			else if (newMode == 5) {
				//stop the music
				mRefMain.mSoundEffect.musicStop();
				mRefMain.mSoundEffect.play(7);
				String sMsg = "Do you want to submit your score ("+ mTotalScore + ") to the global high scores list?";
				mRefMain.showSubmitScoreDlg("Game Over", sMsg);
			}
		}
	}

	/**
	 * Frees the bitmaps that newGame and loadResImage created, then asks for garbage collection.
	 * mBitmap2 points at one of the mBmpBG entries, so that entry is already recycled when the
	 * loop reaches it, and the isRecycled check skips it.
	 */
	private void freeAlloc() {
		if (!mBitmap2.isRecycled()) {
			mBitmap2.recycle();
			mBitmap2 = null;
		}
		if (!mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
		if (!mBitmap1.isRecycled()) {
			mBitmap1.recycle();
			mBitmap1 = null;
		}
		if (!mBmpWellDone.isRecycled()) {
			mBmpWellDone.recycle();
			mBmpWellDone = null;
		}
		if (null != mBmpBG) {
			for (int i = 0; i < mBmpBG.length; i++) {
				if (!mBmpBG[i].isRecycled()) {
					mBmpBG[i].recycle();
					mBmpBG[i] = null;
				}
			}
		}

		System.gc();
	}

	/**
	 * Alpha for the digit at position idx, where 0 is the ones digit; higher digits fade, from 225
	 * down to 100.
	 */
	private int getAplhaByIndex(int idx) {
		int r;
		switch (idx) {
		case 0:
			r = 225;
			break;
		case 1:
			r = 200;
			break;
		case 2:
			r = 190;
			break;
		case 3:
			r = 180;
			break;
		case 4:
			r = 170;
			break;
		case 5:
			r = 150;
			break;
		case 6:
			r = 140;
			break;
		case 7:
			r = 120;
			break;
		case 8:
			r = 100;
			break;
		default:
			r = 225;
			break;
		}
		return r;
	}

	Paint paint = new Paint();
	/**
	 * Always draws 8 digits, leading zeros included, because isDrawZero starts true. For 1234,
	 * numList is [4,3,2,1,0,0,0,0]; the ones digit 4 is cut from x 96 to 120 of imgNum and drawn
	 * at x 278 to 298, and position 7 is drawn at x 166. Digits of numbers above 99999999 are
	 * lost.
	 */
	private void drawNumber(Canvas canvas, int num) {
		int[] numList = new int[8];
		numList[0] = num % 10;
		numList[1] = (num / 10) % 10;
		numList[2] = (num / 100) % 10;
		numList[3] = (num / 1000) % 10;
		numList[4] = (num / 10000) % 10;
		numList[5] = (num / 100000) % 10;
		numList[6] = (num / 1000000) % 10;
		numList[7] = (num / 10000000) % 10;

		Rect sRect = new Rect();
		Rect dRect = new Rect();
		final int w = 20;
		final int h = 40;
		boolean isDrawZero = true;
		for (int i = numList.length - 1; i >= 0; i--) {
			int n = numList[i];
			if (n != 0 || isDrawZero) {
				isDrawZero = true;
				int x = n * NUMBER_WIDTH;
				int startX;

				sRect.set(x, 0, x + NUMBER_WIDTH, NUMBER_HEITH);
				// Neighboring digits are 16 px apart but 20 px wide, so they overlap by 4 px.
				startX = 150 + (8 - i) * (w - 4);
				dRect.set(startX, 10, startX + w, 10 + h);
				paint.setAlpha(getAplhaByIndex(i));
				canvas.drawBitmap(imgNum, sRect, dRect, paint);
			}
		}

		// paint is shared, so its alpha is reset for later use.
		paint.setAlpha(225);
	}

	public static long mStartTime;

	/**
	 * With isResume true the restored grid, score and time are kept, and only the buffers,
	 * background and music are set up. Otherwise the level gets a fresh grid and a reset clock.
	 */
	public void newGame(boolean isResume) {
		mStartTime = System.currentTimeMillis();
		if(!isResume){
			mScore = 0;
			gameTimeInit(mLevel);
			/* 初始分配存储空间 */
			mBBMatrix.clearBubbles();
			mBBMatrix.setTypeCountByLevel(mLevel);/*按级别设置泡泡的颜色个数*/
			mBBMatrix.fillBBMatrix();/* 填充泡泡背景 */
		}
		// Backgrounds repeat every three levels: level 4 uses index 0 and level 5 uses index 1. A
		// level below 1 gives an index of 0 or less, and the else branch falls back to index 0.
		int idx = ( mLevel - 1 ) % mBmpBG.length;
		if ((idx >= 0) && (idx < mBmpBG.length)) {
			mBitmap2 = mBmpBG[idx];
		} else {
			mBitmap2 = mBmpBG[0];
		}
		
		if (null == mBitmap){
			mBitmap = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
		}
		// The scoreboard is made once from the top drawable stretched to width x 80 and then
		// reused across levels.
		if (mBitmap1 == null){
			Bitmap bmp = Bitmap.createBitmap(mViewWidth, mScoreBoardHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			mBmpTop.setBounds(0, 0, mViewWidth, mScoreBoardHeight);
			mBmpTop.draw(canvas);
			mBitmap1 = bmp;
		}

		mCanvas.setBitmap(mBitmap);
		refreshPlayground();
		mRefMain.mSoundEffect.playMusic(2);

		// Zero makes drawTvWave start again from frame 0 the next time a level is passed.
		mWaveChangeTime = 0;
		setMode(2);
	}

	private void gameUpgrade() {

		mLevel++;
		this.newGame(false);
	}

	private void gameTimeInit(int level) {
		mTaskPassTime = 0;
	}

	/**
	 * Each cleared bubble gives back 5 seconds, so clearing 4 bubbles lowers the used time by 20,
	 * but never below 0.
	 */
	private void gameTimeAdd(int sameCount) {
		mTaskPassTime -= sameCount*5;
		if (mTaskPassTime < 0)/* 最大每局90秒 */
		{
			mTaskPassTime = 0;
		}
	}

	private int mScaleIdx = -1;
	private long mScaleLastTime = -1;

	/**
	 * Returns 1.0 while nothing is selected (index -1). Otherwise each call with change set moves
	 * one step through a shrink-and-grow cycle; at step 8 it returns 1.1 and wraps the index back
	 * to 0.
	 */
	private float getScaleSize(boolean change) {
		float r = 1.0f;
		if (mScaleIdx != -1) {
			if (change) {
				mScaleIdx++;
			}
			switch (mScaleIdx) {
			case 0:
				r = 1.0f;
				break;
			case 1:
				r = 0.9f;
				break;
			case 2:
				r = 0.8f;
				break;
			case 3:
				r = 0.7f;
				break;
			case 4:
				r = 0.5f;
				break;
			case 5:
				r = 0.7f;
				break;
			case 6:
				r = 0.8f;
				break;
			case 7:
				r = 0.9f;
				break;
			case 8:
				r = 1.1f;
				mScaleIdx = 0;
				break;
			default:
				break;
			}
		}

		return r;
	}

	/**
	 * Acts only on finger lift. In game over taps are ignored, and after a passed level any tap
	 * starts the next level. Otherwise the first tap marks a group and a second tap on a marked
	 * bubble clears it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 游戏结束时不响应。
		final int action = event.getAction();
		if (action == MotionEvent.ACTION_UP) {
			if (mMode == 5) {
				return true;
			}

			if (mMode == 4) {
				gameUpgrade();
				return true;
			}

			int curX = (int) Math.floor(event.getX());
			int curY = (int) Math.floor(event.getY());
			// Cells are 40 px on a side, measured from the grid offset. A tap at x=85 with
			// mXOffset=1 maps to column 2. A tap above or left of the grid gives a negative
			// index, and isMarked and findSameBubble have to cope with that.
			int bubbleX = Math.floorDiv(curX - mXOffset, 40);
			int bubbleY = Math.floorDiv(curY - mYOffset, 40);
			// Clearing needs both a marked cell and a group of at least two, so a lone bubble can
			// be selected but never cleared.
			if (mBBMatrix.isMarked(bubbleX, bubbleY) && mBBMatrix.mSameBubbleCount > 1) {
				// 清除所有被标识的泡泡，补充新的。
				mRefMain.mSoundEffect.play(9);
				int nScore = mBBMatrix.mSameBubbleCount;
				int nowScore = calculateScore(nScore);
				mScoreBubble.Add(curX, curY, nScore, nowScore);
				Log.v("BBView", "Add Score Bubble");
				
				gameTimeAdd(nScore);
				mScore += nowScore;
				mTotalScore += nowScore;
				// Marks are removed only after the grid is redrawn, and the solvability check runs
				// on the updated grid.
				mBBMatrix.removeMarkedBubbles();/*消除泡泡*/
				refreshPlayground();
				mBBMatrix.removeMark();
				invalidate();
				if (!mBBMatrix.isBBMatrixSolvable()) /* 泡泡不能再消除了，进入下一关 */
				{
					Log.v("BBView", "isBBMatrixSolvable() is false, Next Level now");
					setMode(4);
				}
			} else {
				// Any tap off the current selection clears the old marks and the count before
				// searching from the tapped cell.
				mBBMatrix.removeMark();
				mBBMatrix.mSameBubbleCount = 0;
				mBBMatrix.findSameBubble(bubbleX, bubbleY);
				if (mBBMatrix.mSameBubbleCount > 1) {

					// A group of two or more starts the selection scale cycle; anything smaller
					// turns it off.
					mScaleIdx = 0;

					mRefMain.mSoundEffect.play(1);
					mRefMain.playVibrate();
				} else {
					mScaleIdx = -1;
				}
			}
		}
		return true;

	}

	/**
	 * Only copies the off-screen frame; all real drawing is done into mBitmap elsewhere.
	 */
	@Override
	protected void onDraw(Canvas canvas) /* 显示所有的内容，包括记分牌，背景，泡泡 */
	{
		super.onDraw(canvas);
		if (mAlive == true && mBitmap != null) {
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
	}

	private void drawTvWave(Canvas canvas) {
		if (mWaveChangeTime == 0) {
			mWaveImgIdx = 0;
			mWaveChangeTime = System.currentTimeMillis();
		} else {
			if ((System.currentTimeMillis() - mWaveChangeTime) >= 200) {
				mWaveImgIdx++;
				if (mWaveImgIdx >= 4) {
					mWaveImgIdx = 0;
				}

				mWaveChangeTime = System.currentTimeMillis();
			}
		}

		int x = mWaveImgIdx * TVWAVE_WIDTH;
		Rect sRect = new Rect(x, 0, x + TVWAVE_WIDTH, TVWAVE_HEITH);
		final int left = 83 + 37;
		final int top = 40;
		Rect dRect = new Rect(left, top, left + TVWAVE_WIDTH, top
				+ TVWAVE_HEITH);
		canvas.drawBitmap(mBmpTvWave, sRect, dRect, null);
	}

	/**
	 * Text is centered in a 320 px wide area shifted 20 px right; a string 10 px wide starts at 20
	 * + (320 - 10) / 2 = 175.
	 */
	private void drawUpgradeImg(Canvas canvas) {
		canvas.drawBitmap(mBmpWellDone, 0, 0, null);
        drawTvWave(canvas);
        mpt.setColor(Color.WHITE);
        mpt.setTextSize(18);
        float addLeft = 20f;
        final int top1 = 219;
        final int top2 = 260;
        float left;
        String s;

        final float areaWidth = 320;
        s = Integer.toString(mLevel);
        left = addLeft + (areaWidth - mpt.measureText(s)) / 2;
        canvas.drawText(s, left, top1, mpt);

        s = Integer.toString(mScore);
        left = addLeft + (areaWidth - mpt.measureText(s)) / 2;
        canvas.drawText(s, left, top2, mpt);
	}

	/**
	 * Returns a new filtered bitmap scaled by the same factor on both axes; the source is left
	 * unchanged.
	 */
	private Bitmap getScaleBmp(Bitmap bmp, float scale) {
		Matrix matrix = new Matrix();

		matrix.postScale(scale, scale);/* 长和宽放大缩小的比例 */

		Bitmap dstBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
				bmp.getHeight(), matrix, true);

		return dstBmp;
	}

	/**
	 * Frame 0 is the normal bubble; frames 1 and 2 are the two extra images used for the pulsing
	 * of marked bubbles.
	 */
	private Bitmap getCurBmp(int bubbleKey, int idx) {
		Bitmap bmp = mBubbleArray[bubbleKey];
		if (idx == 1) {
			bmp = mBubble2Array[bubbleKey];
		} else if (idx == 2) {
			bmp = mBubble3Array[bubbleKey];
		}
		return bmp;
	}

	/**
	 * Animation frame for marked bubbles, cycling 0, 1, 2.
	 */
	private int bubbleShowIdx = 0;

	/**
	 * Draws in fixed layers into mCanvas: background, scoreboard, mask, bubbles, floating score
	 * labels and time bar. It relies on mCanvas being bound to mBitmap, which newGame does.
	 */
	public void refreshPlayground() {
		int i, j;
		/* 绘制泡泡背景图 */
		mCanvas.drawBitmap(mBitmap2, 0, 0, mPaint);
		/* 绘制记分板及等级 */
		RefeshScoreAndLevel(mCanvas);
		mCanvas.drawBitmap(mBmpMask, 0, mScoreBoardHeight, mPaint);

		if (mBBMatrix.mSameBubbleCount > 1) {
			// The frame moves on at most every 130 ms, however often the draw timer fires.
			if ((mScaleLastTime == -1)
					|| ((System.currentTimeMillis() - mScaleLastTime) >= 130)) {
				mScaleLastTime = System.currentTimeMillis();

				if (bubbleShowIdx == 0) {
					bubbleShowIdx = 1;
				} else {
					if (bubbleShowIdx == 1) {
						bubbleShowIdx = 2;
					} else {
						bubbleShowIdx = 0;
					}
				}
			}

		} else {
			bubbleShowIdx = 0;
		}

		for (i = 0; i < mBBMatrix.mXBubbleCount; i++) {
			for (j = 0; j < mBBMatrix.mYBubbleCount; j++) {
				// -1 marks an empty cell and is skipped. Bubbles are 38 px inside 40 px cells, so
				// cell (2,3) is drawn at (81,201).
				if (mBBMatrix.mBubbleGrid[i][j] == -1){
					continue;
				}
				float left = mXOffset + i * 40;
				float top = mYOffset + j * 40;

				Bitmap bmp;
				if (mBBMatrix.isMarked(i,j) && (mBBMatrix.mSameBubbleCount > 1)) {
					bmp = getCurBmp(mBBMatrix.mBubbleGrid[i][j], bubbleShowIdx);
				} else {
					bmp = mBubbleArray[mBBMatrix.mBubbleGrid[i][j]];
				}

				mCanvas.drawBitmap(bmp, left, top, mPaint);
			}
		}
		
		mScoreBubble.show(mCanvas, mPaint);

		drawTimeBar(mCanvas);
	}

	/**
	 * Level 1 pays 1 per bubble and every later level pays 5 per level above the first: level 2
	 * pays 5 and level 3 pays 10.
	 */
	private int getBonus() {
		if (mLevel != 1) {
			return (mLevel - 1) * 5;
		}

		return 1;
	}

	/**
	 * Clearing 4 bubbles at level 3 gives 10 * 4 = 40; groups of 0 or 1 give 0.
	 */
	public int calculateScore(int sameBubbleCount) {
		int result = 0;
		if (sameBubbleCount > 1) {
			result = getBonus() * sameBubbleCount;
		}

		return result;
	}

	public void setMain(Bubble newMain) {
		mRefMain = newMain;
	}

	/**
	 * mAlive is cleared first so queued handler messages and draw callbacks do nothing once timers
	 * stop and bitmaps are recycled.
	 */
	public void exitView() {
		mAlive = false;
		mTimerDraw.stopTimer();
		mTimerJob.cancel();
		saveResumeData();
		clearsound();
		freeAlloc();
	}

	private void loadResImage() {
		System.gc();
		// Seven bubble colors, each with three frames; grid values are used directly as indexes
		// here, so they must stay within 0 to 6.
		mBubbleArray = new Bitmap[7];
		mBubble2Array = new Bitmap[7];
		mBubble3Array = new Bitmap[7];

		Resources res = this.getContext().getResources();
		Log.v("BBView", "initResImg(): init....");
		mBmpWellDone = Bitmap.createBitmap(BitmapFactory.decodeResource(res, R.drawable.bg_welldone));
		mBmpTop = res.getDrawable(R.drawable.top);
		mBubbleArray[0] = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(res, R.drawable.a1),
				38, 38, true);
		mBubbleArray[1] = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(res, R.drawable.a2),
				38, 38, true);
		mBubbleArray[2] = Bitmap
				.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a3),
						38, 38, true);
		mBubbleArray[3] = Bitmap
				.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a4),
						38, 38, true);
		mBubbleArray[4] = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(res, R.drawable.a5),
				38, 38, true);
		mBubbleArray[5] = Bitmap
				.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a6),
						38, 38, true);
		mBubbleArray[6] = Bitmap
				.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a7),
						38, 38, true);

		/* 下面是用于闪动的动画泡泡 */
		mBubble2Array[0] = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(res, R.drawable.a1_1),
				38, 38, true);
		mBubble2Array[1] = Bitmap
				.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a2_1),
						38, 38, true);
		mBubble2Array[2] = Bitmap
				.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a3_1),
						38, 38, true);
		mBubble2Array[3] = Bitmap
				.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a4_1),
						38, 38, true);
		mBubble2Array[4] = Bitmap
				.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a5_1),
						38, 38, true);
		mBubble2Array[5] = Bitmap
				.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a6_1),
						38, 38, true);
		mBubble2Array[6] = Bitmap
				.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a7_1),
						38, 38, true);

		mBubble3Array[0] = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(res, R.drawable.a1_2),
				38, 38, true);
		mBubble3Array[1] = Bitmap
				.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a2_2),
						38, 38, true);
		mBubble3Array[2] = Bitmap
				.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a3_2),
						38, 38, true);
		mBubble3Array[3] = Bitmap
				.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a4_2),
						38, 38, true);
		mBubble3Array[4] = Bitmap
				.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a5_2),
						38, 38, true);
		mBubble3Array[5] = Bitmap
				.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a6_2),
						38, 38, true);
		mBubble3Array[6] = Bitmap
				.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a7_2),
						38, 38, true);

		/* 下面是timebar图片 */
		mBmpTimebar = Bitmap.createBitmap(BitmapFactory.decodeResource(res, R.drawable.timebar));
		mBmpTimebarFill = Bitmap.createBitmap(BitmapFactory.decodeResource(res, R.drawable.timebar_fill));

		// Only three backgrounds exist, which is why newGame takes the level modulo the array
		// length.
		mBmpBG = new Bitmap[3];
		mBmpBG[0] = Bitmap.createBitmap(BitmapFactory.decodeResource(res, R.drawable.bg1));
		mBmpBG[1] = Bitmap.createBitmap(BitmapFactory.decodeResource(res, R.drawable.bg2));
		mBmpBG[2] = Bitmap.createBitmap(BitmapFactory.decodeResource(res, R.drawable.bg3));/*只有3个背景可以用*/
		
		mBmpTvWave = Bitmap.createBitmap(BitmapFactory.decodeResource(res, R.drawable.tv_wave));

		
		imgNum = Bitmap.createBitmap(BitmapFactory.decodeResource(res, R.drawable.num));
		imgLevel = Bitmap.createBitmap(BitmapFactory.decodeResource(res, R.drawable.level));

		int resId;
		// Displays taller than 480 px get the second mask image.
		if( mViewHeight > 480)
			resId = R.drawable.bg_mask2;
		else
			resId = R.drawable.bg_mask;
		mBmpMask = Bitmap.createBitmap(BitmapFactory.decodeResource(res, resId));
		
	}

	
	/**
	 * A finished level is saved as the next level with score and time set to zero, so a resume
	 * starts it fresh. Each grid cell is stored under its own key "matrix_i_j".
	 */
	private void saveResumeData(){
		if(mBBMatrix != null){
			SharedPreferences gamePreferences = mRefMain.getSharedPreferences("com.monkeyfly.game.bubble.jewels", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = gamePreferences.edit();
			editor.putInt("TotalScore", mTotalScore);
			if( mBBMatrix.isBBMatrixSolvable() == false){
				editor.putBoolean("IsNewLevel", true);
				editor.putInt("Level", mLevel + 1);
				editor.putInt("CurScore", 0);
				editor.putInt("Time", 0);
			}else{
				editor.putBoolean("IsNewLevel", false);
				editor.putInt("Level", mLevel);
				editor.putInt("CurScore", mScore);
				editor.putInt("Time", mTaskPassTime);
			}
			//save the bubble martix data
			String keyName = "";
			int bId = 0;
			for(int i=0;i < mBBMatrix.mXBubbleCount; i++){
				for(int j=0;j< mBBMatrix.mYBubbleCount; j++ ){
					bId = mBBMatrix.mBubbleGrid[i][j];
					
					keyName = "matrix" + "_" + i +"_" + j;
					editor.putInt(keyName, bId);
				}
			}
			editor.commit();
			Log.v("BBView", "saveResumeData(): save finish.");
		}
	}
	
	/**
	 * Returns false if any of the four integer keys is missing, since the default -1 marks it
	 * absent; only then are fields left untouched. A missing new-level flag counts as true.
	 */
	public boolean loadLevelData(){
		boolean result = true;
		SharedPreferences gamePreferences = mRefMain.getSharedPreferences("com.monkeyfly.game.bubble.jewels", Context.MODE_PRIVATE);
		int totalScore = gamePreferences.getInt("TotalScore", -1);
		int curScore = gamePreferences.getInt("CurScore", -1);
		int curLevel = gamePreferences.getInt("Level", -1);
		boolean isNewLevel = gamePreferences.getBoolean("IsNewLevel",true);
		int passTime = gamePreferences.getInt("Time", -1);
		
		if ((totalScore== -1) || (curScore== -1) || (curLevel== -1) || (passTime== -1)) {
			result = false;
		}else{
			mTotalScore = totalScore;
			mScore = curScore;
			mLevel = curLevel;
			mIsResumeNewLevel = isNewLevel;
			mTaskPassTime = passTime; 
			Log.v("BBView", "loadLevelData(): passTime="+ mTaskPassTime);
		}
		
		return result;
	}
	
	/**
	 * Must run after mBBMatrix is created. Missing cells read as -1, and values outside -1 to 6
	 * are also set to -1, so every restored cell is either empty or a valid bubble index.
	 */
	public boolean loadBBMatrixData(){
		boolean result = false;
		if(mBBMatrix != null){
			Log.v("BBView", "loadBBMatrixData()....");
			SharedPreferences gamePreferences = mRefMain.getSharedPreferences("com.monkeyfly.game.bubble.jewels", Context.MODE_PRIVATE);
			
			//load the bubble martix data
			String keyName = "";
			int bId = 0;
			for(int i=0;i < mBBMatrix.mXBubbleCount; i++){
				for(int j=0;j< mBBMatrix.mYBubbleCount; j++ ){
					keyName = "matrix" + "_" + i +"_" + j;
					bId = gamePreferences.getInt(keyName, -1);
					if((bId < -1) || (bId >= 7))
					{
						bId = -1;
					}
					mBBMatrix.mBubbleGrid[i][j] = bId;
				}
			}
			result = true;
		}
		return result;
	}
}// End
