// A plain stand-in for SDL2's Java side (org.libsdl.app), the engine's host. The engine is not part
// of this build: this is a plain SurfaceView the engine would render into (see SDLActivity).
package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView {
    public SDLSurface(Context context) {
        super(context);
    }
}
