/*
 * A SeekBar that reports to its listener only the progress changes the user makes by dragging.
 * Changes made in code through setSelectProgress go unreported.
 */
package com.obbedor.wise.seller.activity.sync.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A seek bar in whole steps from 0 to the max progress that reports the step the user picks.
 */
public class NumTipSeekBar extends SeekBar {

    /** Told the new step whenever the user moves the bar. */
    public interface OnProgressChangeListener {
        /**
         * Receives the bar's progress, a whole number from 0 to the max set by setMaxProgress.
         */
        void onChange(int selectProgress);
    }

    private OnProgressChangeListener onProgressChangeListener;

    public NumTipSeekBar(Context context) {
        this(context, null);
    }

    public NumTipSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The SeekBar keeps a single change listener, so if outside code replaces this one,
        // onChange is never called again.
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser check filters out changes made by setProgress, so setting the
                // progress in code does not call the listener back.
                if (fromUser && onProgressChangeListener != null)
                    onProgressChangeListener.onChange(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void setMaxProgress(int maxProgress) {
        setMax(maxProgress);
    }

    public void setSelectProgress(int selectProgress) {
        setProgress(selectProgress);
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        // A null listener stops the reports without error, because of the null check above.
        this.onProgressChangeListener = listener;
    }
}
