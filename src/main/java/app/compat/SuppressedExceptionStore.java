/*
 * Keeps suppressed exceptions in a side map keyed weakly by the outer exception's identity, so
 * entries can be dropped once that exception is collected.
 */
package app.compat;

import java.lang.ref.Reference;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import app.auth.AppSettings;

import collect.WeakIdentityMap;

public final class SuppressedExceptionStore extends AppSettings {

    public final WeakIdentityMap suppressedMap;

    /**
     * Map of exception -> suppressed exceptions.
     */
    public SuppressedExceptionStore() {
        suppressedMap = new WeakIdentityMap(2);
    }

    /**
     * Record exception as suppressed.
     */
    @Override
    public final void addSuppressed(Throwable exception, Throwable suppressed) {
        // This check runs before the null check, so passing null for both arguments throws
        // IllegalArgumentException.
        if (suppressed == exception) {
            throw new IllegalArgumentException("Self suppression is not allowed.", suppressed);
        }

        Objects.requireNonNull(suppressed, "The suppressed exception cannot be null.");

        WeakIdentityMap map = suppressedMap;

        // reap
        while (true) {
            // Removes entries whose exceptions were collected before adding new ones.
            Reference ref = map.queue.poll();

            if (ref == null)
                break;

            map.entries.remove(ref);
        }

        // The lookup key has no queue; only the stored key is enqueued for reaping.
        IdentityWeakReference key = new IdentityWeakReference(exception, null);
        List<Throwable> sups = (List<Throwable>) map.entries.get(key);

        if (sups == null) {
            sups = new Vector<Throwable>(2);

            IdentityWeakReference newKey = new IdentityWeakReference(exception, map.queue);
            // If an entry already exists for this exception, its list is reused so no suppressed
            // exception is lost.
            List<Throwable> f = (List<Throwable>) map.entries.putIfAbsent(newKey, sups);
            if (f != null) {
                sups = f;
            }
        }

        sups.add(suppressed);
    }
}
