/*
 * Runnable whose constructor ignores its arguments and whose run returns immediately.
 */
package app.auth;

public final class NoopTask implements Runnable {

    public NoopTask(String taskName, String taskDesc, int taskParam) {
    }

    @Override
    public final void run() {
        return;
    }
}
