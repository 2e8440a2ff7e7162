package app.auth;

/**
 * Mode 0 is the reschedule task; any other mode is the clear task.
 */
public final class WatchdogTask implements Runnable {
    public final int mode;
    public final ReconnectScheduler owner;

    public WatchdogTask(ReconnectScheduler target, int flag) {
        this.mode = flag;
        this.owner = target;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Runs only when not armed. It re-posts clearTask 10 s out, replacing any pending
                // one, then starts work on a new thread.
                if (!this.owner.armed) {
                    ReconnectScheduler scheduler = this.owner;
                    if (scheduler.clearHandler != null && scheduler.clearTask != null) {
                        try {
                            scheduler.clearHandler.removeCallbacks(scheduler.clearTask);
                        } catch (Exception ignored) {
                        }
                        scheduler.clearHandler.postDelayed(scheduler.clearTask, 10000);
                    }

                    (new Thread(new dispatch.TaskRunnable(this, 29))).start();
                }

                break;

            default:
                // The clear task just drops armed.
                this.owner.armed = false;
        }

    }
}
