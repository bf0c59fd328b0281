/*
 * Draws a flat two-part bar. The share of the width set by progress is drawn in the done or
 * inactive colour, chosen by the active flag, and the rest is drawn in a light fill.
 */
package com.TorvoVio.DroiDownloader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A task row's progress bar: the part done (0 to 100) is filled green while the task is active,
 * grey otherwise.
 */
public class TorrentProgressBar extends View {
	private int progress = 0;
	private boolean isActive = false;
	private final Paint notDonePaint = new Paint();
	private final Paint donePaint = new Paint();
	private final Paint inactivePaint = new Paint();

	public TorrentProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		notDonePaint.setColor(0xFFE0E0E0);
		donePaint.setColor(0xFF4CAF50);
		inactivePaint.setColor(0xFF9E9E9E);
	}

	/**
	 * Neither setter redraws; new values show at the next onDraw.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		// Progress is clamped to 0..100 and multiplied before dividing, so integer math keeps its
		// precision: a width of 200 at progress 37 gives 74, and at 150 gives 200.
		int doneWidth = width * Math.max(0, Math.min(100, progress)) / 100;
		canvas.drawRect(0, 0, doneWidth, height, isActive ? donePaint : inactivePaint);
		canvas.drawRect(doneWidth, 0, width, height, notDonePaint);
	}
}
