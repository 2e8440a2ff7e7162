/*
 * Process-wide cache of broker sessions keyed by string; lookups evict an entry whose expiry time
 * has passed, and every access locks the shared map.
 */
package com.brivono.fs.trframework;

import java.util.HashMap;
import java.util.Locale;

public final class CachedSession
{

    public static void removeFromCache(CachedSession session)
    {
        HashMap cache = CachedSession.cache;
        synchronized(cache)
        {
            // The key is the numeric id in decimal, so id 42 becomes "42" and the entry is found
            // only if it was stored under that same string.
            cache.remove(String.format(Locale.US, "%d", Long.valueOf(session.id)));
        }
    }

    public static CachedSession findInCache(TRDevice device) {
        HashMap cache = CachedSession.cache;
        synchronized(cache)
        {
            CachedSession cachedSession = (CachedSession)cache.get(device.getSerialNumber());
            // Expiry is compared against wall-clock time in milliseconds.
            if(cachedSession != null && cachedSession.expiryTime < System.currentTimeMillis())
                cache.remove(device.getSerialNumber());

            return cachedSession;
        }
    }

    public long id;
    public String serialNumber;
    public CommandState sessionKey;
    public SessionData sessionData;
    public long expiryTime;
    public static final HashMap cache = new HashMap();

}
