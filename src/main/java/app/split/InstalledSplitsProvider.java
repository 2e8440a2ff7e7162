/*
 * Reports which splits are installed by copying the set held in SplitCompat's field b while
 * holding that set's own lock.
 */
package app.split;

import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.android.play.core.splitinstall.n_2;

import java.util.HashSet;
import java.util.Set;

public final class InstalledSplitsProvider implements n_2 {
    public final SplitCompat splitCompat;

    public InstalledSplitsProvider(SplitCompat splitCompat) {
        this.splitCompat = splitCompat;
    }

    @Override
    public final Set a() {
        SplitCompat compat = this.splitCompat;
        synchronized(compat.b) {
            // Returning a copy lets callers iterate the result without holding the lock.
            return new HashSet(compat.b);
        }
    }
}
