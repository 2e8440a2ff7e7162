package app.auth;

import android.content.Context;
import android.os.Handler;

import com.evrivo.developmentkit.ArcBlue;

import java.security.SecureRandom;

/**
 * The handlers use the no-argument constructor, so this must be created on a thread with a looper.
 */
public final class ReconnectScheduler {
    public Context context;
    public ArcBlue reader;

    public volatile boolean armed = false;
    public volatile Handler rescheduleHandler = new Handler();
    public volatile WatchdogTask rescheduleTask = new WatchdogTask(this, 0);
    public volatile Handler clearHandler = new Handler();
    public volatile WatchdogTask clearTask = new WatchdogTask(this, 1);

    public ReconnectScheduler(ArcBlue arcBlue, Context context) {
        this.reader = arcBlue;
        this.context = context;
    }

    public final void scheduleRandomRetry() {
        SecureRandom rnd = new SecureRandom();

        if (this.rescheduleHandler != null && this.rescheduleTask != null) {
            try {
                this.rescheduleHandler.removeCallbacks(this.rescheduleTask);
            } catch (Exception ignored) {
            }

            // The delay is 180000 plus 0 to 239999 ms, so between 3 minutes and just under 7. Any
            // pending task is removed first, so only one stays queued.
            int delay = rnd.nextInt(240000) + 180000;
            this.rescheduleHandler.postDelayed(this.rescheduleTask, delay);
        }
    }
}
