// A plain stand-in for SDL2's Java side (org.libsdl.app), the engine's host. The engine is not part
// of this build: this is a plain SurfaceView the engine would render into (see SDLActivity). Its holder
// reports the surface frame as a device does (the buffer size: the fixed size asked for, else the
// view's size), where Robolectric's SurfaceView holder reports none, and the surface the engine renders
// into (valid, as on a device once the window is up). With no engine nothing is rendered, so the
// surface shows black (what PixelCopy reads: the view as drawn) until drawFrame gives it a picture.
package org.libsdl.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView {
    private SurfaceHolder holder;
    private int fixedWidth, fixedHeight;
    private ImageReader buffer;
    private volatile int frame;

    public SDLSurface(Context context) {
        super(context);
    }

    /** What the engine renders: 0 (nothing: black) or a picture filled with the given ARGB colour. */
    public void drawFrame(int argb) {
        frame = argb;
        // The picture recorded for the last frame goes, so the view is drawn anew (Robolectric's PixelCopy
        // takes the recorded picture and would keep showing the old frame).
        post(() -> {
            updateDisplayListIfDirty().discardDisplayList();
            invalidate();
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        canvas.drawColor(frame != 0 ? frame : 0xFF000000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (buffer != null) buffer.close();
        buffer = null;
    }

    @Override
    public SurfaceHolder getHolder() {
        if (holder == null) holder = new BufferHolder(super.getHolder());
        return holder;
    }

    private final class BufferHolder implements SurfaceHolder {
        private final SurfaceHolder base;

        BufferHolder(SurfaceHolder base) {
            this.base = base;
        }

        @Override public Rect getSurfaceFrame() {
            Rect frame = base.getSurfaceFrame();
            if (frame != null) return frame;
            return new Rect(0, 0, fixedWidth > 0 ? fixedWidth : getWidth(), fixedHeight > 0 ? fixedHeight : getHeight());
        }
        @Override public void setFixedSize(int width, int height) {
            fixedWidth = width;
            fixedHeight = height;
            base.setFixedSize(width, height);
        }
        @Override public void setSizeFromLayout() {
            fixedWidth = 0;
            fixedHeight = 0;
            base.setSizeFromLayout();
        }
        @Override public void addCallback(Callback callback) { base.addCallback(callback); }
        @Override public void removeCallback(Callback callback) { base.removeCallback(callback); }
        @Override public boolean isCreating() { return base.isCreating(); }
        @Override @SuppressWarnings("deprecation") public void setType(int type) { base.setType(type); }
        @Override public void setFormat(int format) { base.setFormat(format); }
        @Override public void setKeepScreenOn(boolean screenOn) { base.setKeepScreenOn(screenOn); }
        @Override public Canvas lockCanvas() { return base.lockCanvas(); }
        @Override public Canvas lockCanvas(Rect dirty) { return base.lockCanvas(dirty); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { base.unlockCanvasAndPost(canvas); }
        @Override public Surface getSurface() {
            Surface surface = base.getSurface();
            if (surface != null) return surface;
            if (buffer == null) buffer = ImageReader.newInstance(Math.max(1, getWidth()), Math.max(1, getHeight()), PixelFormat.RGBA_8888, 2);
            return buffer.getSurface();
        }
    }
}
