/*
 * Mirrors each progress call onto one or two Android progress bars, skipping a bar that is null,
 * so callers can drive both together. Call setMax first, because incrementDownloadProgressBy
 * divides by the stored max. Download increments go to the secondary progress of a SeekBar and to
 * the main progress of a plain bar. While the bar setters are synchronized,
 * incrementDownloadProgressBy is not.
 */
package com.elvovia.ui;

import android.widget.ProgressBar;
import android.widget.SeekBar;

public class ProgressBarWrapper{

	private ProgressBar firstBar;

	private ProgressBar secondBar;

	/**
	 * Set in the constructor; a SeekBar shows download progress on its secondary track instead of
	 * its thumb position.
	 */
	private boolean firstIsSeek;

	private boolean secondIsSeek;

	private double max;

	/**
	 * Running total of increments held back until it is large enough to apply.
	 */
	private int pendingDiff = 0;

	public ProgressBarWrapper(ProgressBar firstBar){
		this.firstBar = firstBar;
		this.firstIsSeek = firstBar instanceof SeekBar;
	}

	public ProgressBarWrapper(ProgressBar firstBar, ProgressBar secondBar){
		this.firstBar = firstBar;
		this.secondBar = secondBar;

		this.firstIsSeek = firstBar instanceof SeekBar;
		this.secondIsSeek = secondBar instanceof SeekBar;
	}

	public synchronized void setMax(int max) {
		if(firstBar != null) firstBar.setMax(max);
		if(secondBar != null) secondBar.setMax(max);

		this.max = max;
	}

	public synchronized void setProgress(int progress) {
		if(firstBar != null) firstBar.setProgress(progress);
		if(secondBar != null) secondBar.setProgress(progress);
	}

	public synchronized void setSecondaryProgress(int progress) {
		if(firstBar != null) firstBar.setSecondaryProgress(progress);
		if(secondBar != null) secondBar.setSecondaryProgress(progress);
	}

	public void incrementDownloadProgressBy(int diff) {
		//accumulate small increments until they reach 0.5% of max
		if((pendingDiff + diff) / max < 0.005){
			pendingDiff = pendingDiff + diff;
		}else{
			diff = diff + pendingDiff;
			pendingDiff = 0;

			if(firstBar != null){
				if(firstIsSeek) {
					firstBar.incrementSecondaryProgressBy(diff);
				} else {
					firstBar.incrementProgressBy(diff);
				}
			}

			if(secondBar != null){
				if(secondIsSeek) {
					secondBar.incrementSecondaryProgressBy(diff);
				} else {
					secondBar.incrementProgressBy(diff);
				}
			}
		}

	}

	public synchronized void incrementProgressBy(int diff) {
		if(firstBar != null) firstBar.incrementProgressBy(diff);
		if(secondBar != null) secondBar.incrementProgressBy(diff);
	}

	public synchronized void incrementSecondaryProgressBy(int diff) {
		if(firstBar != null) firstBar.incrementSecondaryProgressBy(diff);
		if(secondBar != null) secondBar.incrementSecondaryProgressBy(diff);
	}


}
