/*
 * Filters taps so that a click within 600 ms of the last accepted one is dropped, and subclasses
 * receive only accepted clicks through onSingleClick.
 */
package com.dortebex.app.memtester;

import android.os.SystemClock;
import android.view.View;

public abstract class OnSingleClickListener implements View.OnClickListener {
    /**
     * 防连击时间间隔
     */
    private static final long ANTI_JITTER_INTERNAL = 600;
    /**
     * 上次点击时间
     */
    private long mLastClickTime;

    @Override
    public final void onClick(View v) {
        long currentClickTime = SystemClock.uptimeMillis();
        // The gap is measured from the last accepted click, not the last tap, so taps at 1000,
        // 1500 and 1700 ms pass, drop and pass.
        long elapsedTime = currentClickTime - mLastClickTime;
        if (elapsedTime <= ANTI_JITTER_INTERNAL) {
            // 双击事件被拦截
            return;
        }
        mLastClickTime = currentClickTime;
        onSingleClick(v);
    }

    public abstract void onSingleClick(View v);
}
