package com.belravan.updatemanager;

import com.belravan.display.Display;
import com.belravan.display.Graphics;
import com.belravan.ui.ScrollLabel;

/**
 * Draws two one-pixel bars along the bottom edge: the current item on the second-to-last row and
 * the overall total on the last row. Each progress value is drawn as a fraction of its size.
 */
public class ProgressBar extends ScrollLabel {
	private long overallSize = 0;
	private long overallProgress = 0;
	private long currentSize = 0;
	private long currentProgress = 0;

	volatile boolean isShown = false;

	public void setOverallSize(int value) {
		this.overallSize = value;
	}

	public void setOverallProgress(int value) {
		this.overallProgress = value;
	}

	public void setCurrentSize(int value) {
		this.currentSize = value;
	}

	public void setCurrentProgress(int value) {
		this.currentProgress = value;
	}

	public long getOverallSize() {
		return this.overallSize;
	}

	public long getOverallProgress() {
		return overallProgress;
	}

	public long getCurrentSize() {
		return this.currentSize;
	}

	public long getCurrentProgress() {
		return currentProgress;
	}

	protected void notifyShown(Display display) {
		super.notifyShown(display);
		// we are visible here at last
		startTimer();
	}

	protected void notifyHidden(Display display) {
		super.notifyHidden(display);
		stopTimer();
	}

	protected void paint(Graphics g) {
		super.paint(g);
		// A zero total skips that bar, which also avoids dividing by zero.
		if (currentSize != 0) {
			int startX = 0;
			int y = Display.getHeight() - 2;
			// Multiplying before dividing keeps the fraction: 50 of 200 on a 96-pixel-wide display
			// draws to x=24, where dividing first would give 0.
			int length = (int) ((currentProgress * Display.getWidth()) / currentSize);
			g.moveTo(startX, y);
			g.lineTo(length, y);
		}
		if (overallSize != 0) {
			int startX = 0;
			int y = Display.getHeight() - 1;
			int length = (int) ((overallProgress * Display.getWidth()) / overallSize);
			g.moveTo(startX, y);
			g.lineTo(length, y);

		}
	}

	/**
	 * Each show starts a new thread that repaints about every 15 ms until isShown is cleared;
	 * interrupts are ignored.
	 */
	void startTimer() {
		isShown = true;
		Runnable refresh = new Runnable() {
			public void run() {
				while (isShown) {
					repaint();
					try {
						Thread.sleep(15);
					} catch (InterruptedException e) {
					}
				}
			}
		};

		new Thread(refresh).start();
	}

	void stopTimer() {
		isShown = false;
	}
}
