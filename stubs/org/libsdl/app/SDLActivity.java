// Stand-in for SDL2's Java glue (org.libsdl.app), the engine's host. The engine itself is not part
// of this build: the natives below are no-ops, and only the members the app uses are present.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    /** The engine's render surface. */
    protected static SDLSurface mSurface;
    /** The content root holding the surface; a RelativeLayout, as in SDL2. */
    protected static ViewGroup mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSurface = new SDLSurface(getApplication());
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
    }

    public static void onNativeKeyDown(int keyCode) {
    }

    public static void onNativeKeyUp(int keyCode) {
    }

    public static void onNativeMouse(int button, int action, float x, float y, boolean relative) {
    }

    /** Not in stock SDL2 (the app's SDL fork): hides the text keyboard. */
    public static void dismissTextInput() {
    }

    /** Not in stock SDL2 (the app's SDL fork): shows the text keyboard for the given input rect. */
    public static void showTextInputExplicit(int x, int y, int w, int h) {
    }
}
