package androidx.emoji2.text;

import android.content.Intent;

import com.zennoro.csgo.CsnoLauncher;
import com.zennoro.csgo.CsnoRestart;
import com.zennoro.csgo.DownloadManager;
import com.zennoro.csgo.GpuDriverManager;
import com.zennoro.csgo.GraphicsDriverPicker;
import com.zennoro.csgo.LauncherStep;
import com.zennoro.csgo.MainActivity;

import java.io.File;

import selection.DriverSelectionState;

/**
 * The app's merged lambda class. Kind 1 (thread csno-driver-list): builds the graphics-driver
 * selection, then shows the picker on the main thread. Kind 2 (main thread): result of the boot
 * package copy; without a boot package the Java download screen is shown, otherwise the game starts
 * on the boot package, whose download page drives the download of the game root.
 */
public final class k_2 implements Runnable {
    public final Object a;
    public final Object b;
    public final Object c;
    public final int kind;

    public k_2(Object a, Object b, Object c, int kind) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                CsnoLauncher launcher = (CsnoLauncher) a;
                DriverSelectionState state = GpuDriverManager.buildSelection(launcher);
                // The picker continues with LauncherStep 0 (start the game) or 1 (exit).
                launcher.mainHandler.post(new GraphicsDriverPicker(launcher, state, (LauncherStep) b, (LauncherStep) c));
                return;
            }
            case 2: {
                CsnoLauncher launcher = (CsnoLauncher) a;
                File bootDir = (File) b;
                if (launcher.isFinishing() || launcher.isDestroyed()) return;
                if (bootDir == null) {
                    launcher.bindViews();
                    return;
                }
                // The download page in the game process (this process) downloads into the game root.
                synchronized (DownloadManager.class) {
                    DownloadManager.appContext = launcher.getApplicationContext();
                    DownloadManager.dataDir = (File) c;
                }
                Intent intent = new Intent(launcher, MainActivity.class);
                intent.putExtra(MainActivity.EXTRA_BOOT_DIR, bootDir.getAbsolutePath());
                CsnoRestart.launchOnDisplay(launcher, intent, CsnoRestart.currentDisplayId(launcher));
                launcher.finish();
                launcher.overridePendingTransition(0, 0);
                return;
            }
        }
    }
}
