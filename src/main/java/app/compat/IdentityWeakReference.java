/*
 * A weak reference that compares keys by referent identity rather than by equals, for use in maps
 * keyed on Throwables.
 */
package app.compat;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public final class IdentityWeakReference extends WeakReference {

    /**
     * Cached at construction so the hash stays the same after the referent is cleared, which lets
     * a reaped reference still be found and removed from a hash map.
     */
    public final int identityHash;

    public IdentityWeakReference(Throwable referent, ReferenceQueue queue) {
        super(referent, queue);
        this.identityHash = System.identityHashCode(referent);
    }

    @Override
    public boolean equals(Object o) {
        boolean defaultResult = false;
        boolean result = defaultResult;
        if (o != null) {
            if (o.getClass() != IdentityWeakReference.class) {
                result = defaultResult;
            } else if (this == o) {
                result = true;
            } else {
                IdentityWeakReference other = (IdentityWeakReference) o;
                if (this.identityHash == other.identityHash && this.get() == other.get()) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        return this.identityHash;
    }
}
