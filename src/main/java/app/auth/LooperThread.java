package app.auth;

import android.os.Handler;
import android.os.Looper;

/**
 * handler stays null until run has prepared this thread's looper.
 */
public final class LooperThread extends Thread {
    public Handler handler;

    @Override
    public final void run() {
        Looper.prepare();
        this.handler = new Handler();
        Looper.loop();
    }
}
