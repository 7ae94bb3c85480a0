/*
 * Receives a PixelCopy result and stores the code in slot 0 of the shared array before releasing
 * the latch, so a thread returning from await reads the finished code.
 */
package com.zennoro.csgo;

import android.view.PixelCopy;

import java.util.concurrent.CountDownLatch;

public final class PixelCopyResultListener implements PixelCopy.OnPixelCopyFinishedListener {

    public final int[] resultHolder;

    public final CountDownLatch latch;

    public PixelCopyResultListener(int[] resultHolder, CountDownLatch latch) {
        this.resultHolder = resultHolder;
        this.latch = latch;
    }

    @Override
    public final void onPixelCopyFinished(int result) {
        resultHolder[0] = result;
        latch.countDown();
    }
}
