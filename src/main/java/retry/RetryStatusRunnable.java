package retry;

import android.view.View;

import app.depot.DepotException;

import com.zennoro.csgo.CsnoLauncher;

import java.util.Locale;

/** Main-thread step: shows that a failed download is retried automatically in 5 s. */
public final class RetryStatusRunnable implements Runnable {
    public final CsnoLauncher launcher;
    public final int attempt;
    public final DepotException error;
    public final int kind;

    public RetryStatusRunnable(CsnoLauncher launcher, int attempt, DepotException error, int kind) {
        this.launcher = launcher;
        this.attempt = attempt;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public void run() {
        // The indicator (material 1.3.0) turns indeterminate only while it is hidden.
        launcher.progressBar.setVisibility(View.INVISIBLE);
        launcher.progressBar.setIndeterminate(true);
        launcher.progressBar.setVisibility(View.VISIBLE);
        launcher.statusView.setText(String.format(Locale.ROOT, "网络中断，5 秒后自动重试（%d/3）", attempt));
        launcher.hintView.setText("");
        launcher.messageView.setText(error.getUserMessage());
        // The retry button stays hidden while the automatic retry is pending.
        launcher.retryButton.setVisibility(View.GONE);
    }
}
