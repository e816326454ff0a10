/*
 * Stand-in for the GifView widget of the com.ant.liao GIF library (that jar is not served by any
 * registry here). A view that shows a GIF resource: setGifImage loads it, showCover shows its
 * first frame still, showAnimation plays it in a loop. The first frame comes from BitmapFactory,
 * the playing frames from android.graphics.Movie (where Movie can't decode, the cover stays).
 */
package com.ant.liao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class GifView extends View {
	private Bitmap cover;
	private Movie movie;
	private boolean playing;
	private long startTime;

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Movie draws on a software canvas only.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	public void setGifImage(int resId) {
		cover = BitmapFactory.decodeResource(getResources(), resId);
		movie = Movie.decodeStream(getResources().openRawResource(resId));
		requestLayout();
		invalidate();
	}

	/** Stops the animation on the first frame. */
	public void showCover() {
		playing = false;
		invalidate();
	}

	/** Plays the frames from the first, over and over. */
	public void showAnimation() {
		playing = true;
		startTime = SystemClock.uptimeMillis();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (cover == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		setMeasuredDimension(resolveSize(cover.getWidth(), widthMeasureSpec),
				resolveSize(cover.getHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (playing && movie != null && movie.duration() > 0) {
			movie.setTime((int) ((SystemClock.uptimeMillis() - startTime) % movie.duration()));
			movie.draw(canvas, 0, 0);
			postInvalidateDelayed(40);
		} else if (cover != null) {
			canvas.drawBitmap(cover, 0, 0, null);
		}
	}
}
