package app.compat;

import app.auth.AppSettings;

/**
 * Adds suppressed exceptions directly to the throwable unless the policy is 0.
 */
public final class SuppressionPolicy extends AppSettings {

    public final int policy;

    public SuppressionPolicy(int policy) {
        this.policy = policy;
    }

    @Override
    public final void addSuppressed(Throwable exception, Throwable suppressed) {
        // Policy 0 discards the suppressed exception; any other value records it on the throwable.
        switch (policy) {
            case 0:
                break;

            default:
                exception.addSuppressed(suppressed);
                break;
        }
    }
}
