package progress;

import android.util.Log;

import app.depot.DownloadProgress;
import app.depot.ProgressListener;
import app.task.ActionRunnable;

import com.zennoro.csgo.CsnoLauncher;

/** Download progress listener of the launcher's download screen. */
public final class LauncherHolder implements ProgressListener {
    public final CsnoLauncher owner;

    public LauncherHolder(CsnoLauncher owner) {
        this.owner = owner;
    }

    @Override
    public void onProgress(DownloadProgress progress) {
        // The views belong to the main thread, so the update is posted there (ActionRunnable kind 5).
        owner.mainHandler.post(new ActionRunnable(this, 5, progress));
    }

    @Override
    public void onMessage(String message) {
        Log.i("CsnoLauncher", message);
    }
}
