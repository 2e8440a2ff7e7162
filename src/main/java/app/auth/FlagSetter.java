/*
 * Sets flags on a GattSessionController when run. Mode 0 enables scanning and mode 1 enables
 * retry. Any other mode reads the static keepAlive and active switches, which can enable both
 * flags or clear busy and connectRequested.
 */
package app.auth;

/** Runnable that sets GattSessionController flags according to its mode. */
public final class FlagSetter implements Runnable {
    public final GattSessionController owner;
    public final int mode;

    public FlagSetter(GattSessionController owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override public final void run() {
        switch (this.mode) {
            case 0: this.owner.scanEnabled = true; return;
            case 1: this.owner.retryEnabled = true; return;
            // The two static checks are independent, so one run can both enable the flags and
            // clear busy and connectRequested.
            default:
                if (GattSessionController.keepAlive) {
                    this.owner.scanEnabled = true;
                    this.owner.retryEnabled = true;
                }
                if (GattSessionController.active) {
                    this.owner.busy = false;
                    this.owner.connectRequested = false;
                }
        }
    }
}
