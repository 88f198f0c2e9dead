/*
 * Runs one Runnable once after a delay, on the looper this Handler belongs to, and can cancel it
 * or post it again. start removes any pending run first, so at most one run of the task is queued
 * at a time.
 */
package com.syrovia.common;

import android.os.Handler;
import android.os.Message;

/**
 * 基本的定时器类
 */
@SuppressWarnings("UnusedDeclaration")
public class DzTimer extends Handler {

    private Runnable task = null;
    private long delay = 0;

    public DzTimer(Runnable runnable) {
        task = runnable;
    }

    public DzTimer(Runnable runnable, long newDelay) {
        task = runnable;
        delay = newDelay;
    }

    @Override
    public void handleMessage(Message msg) {
        // 不处理任何消息
    }

    public void start(long newDelay) {
        if (task != null) {
            cancel();

            delay = newDelay;
            postDelayed(task, newDelay);
        }
    }

    public void cancel() {
        if (task != null) {
            removeCallbacks(task);
        }
    }

    /**
     * Reuses the last delay given to start or the constructor, or 0 if neither set one.
     */
    public void restart() {
        start(delay);
    }
}
