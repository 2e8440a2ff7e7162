/*
 * A general-purpose holder whose kind field picks one of many roles, with first and second holding
 * whatever that role needs. Its roles include lazily creating a Volley request queue, sending
 * media-browser requests through a Messenger, routing camera capture calls to a session's handler,
 * a size-and-config keyed bitmap pool, releasing per-key disk-cache locks, merging window insets
 * for a ViewPager, and handling capture and bundle-load callbacks. The bitmap pool uses two
 * instances together: a kind 22 holder keeps a key pool in first and a kind 23 holder in second.
 * That kind 23 holder is a grouped linked map, with a sentinel LinkedEntry in first and a
 * key-to-entry HashMap in second. Each method casts first and second to the types its role
 * expects, so calling a method on an instance built for a different role fails with a
 * ClassCastException.
 */
package app.auth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.os.ResultReceiver;
import android.view.View;
import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;
import android.widget.TextView;

import androidx.activity.result.ActivityResultRegistry;
import androidx.arch.core.util.Function;
import androidx.camera.camera2.internal.compat.params.OutputConfigurationCompat;
import androidx.camera.camera2.internal.compat.params.SessionConfigurationCompat;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Logger;
import androidx.camera.core.impl.utils.futures.FutureCallback;
import androidx.cardview.widget.CardView;
import androidx.core.app.BundleCompat;
import androidx.core.util.Preconditions;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.t1_2;
import androidx.recyclerview.widget.u1_2;
import androidx.room.RoomDatabase;
import androidx.viewpager.widget.ViewPager;

import com.adobe.internal.xmp.options.PropertyOptions;
import com.adobe.internal.xmp.properties.XMPProperty;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.util.Util;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.WriterCallback;
import com.facebook.common.internal.Predicate;
import com.facebook.imagepipeline.cache.BufferedDiskCache;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.common.DebugServerException;
import com.facebook.react.devsupport.interfaces.DevSplitBundleCallback;
import com.facebook.react.devsupport.interfaces.PackagerStatusCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;

import bitmappool.BitmapPool;
import bitmaprecycle.EntryKey;
import bitmaprecycle.IntBitmapKey;
import bitmaprecycle.KeyPool;
import bitmaprecycle.KeyedPool;
import bitmaprecycle.LinkedEntry;
import bitmapsupport.BitmapPoolHelper;
import camerasession.SessionHandlerHolder;
import capture.CaptureSessionState;
import capture.Closeable;
import capture.ProxyImage;
import devtasks.PackagerStatusRunnable;
import diskcache.KeyLock;
import text.StringConcat;
import xmpnodes.PropertyHolder;

/**
 * Each interface method only works on instances whose constructor stored matching types in first
 * and second. No method checks kind except onFailure, onSuccess(Object) and toString.
 */
public class TypedHolder implements FutureCallback, Function, Publisher, OnApplyWindowInsetsListener, XMPProperty, BitmapPool, BitmapPoolHelper, KeyedPool, WriterCallback, Predicate, PackagerStatusCallback, DevSplitBundleCallback {
    // Selects the role of this instance; what first and second hold depends on it.
    public int kind;
    /**
     * Role-specific payload, for example a Context, a camera session, a sentinel LinkedEntry, a
     * Messenger or a lock map.
     */
    public Object first;
    /**
     * Second role-specific payload, for example a lazily built request queue, a handler holder, a
     * HashMap or a nested TypedHolder.
     */
    public Object second;

    /**
     * first must be set before getRequestQueue runs. That call sees second still null and builds
     * the queue from this Context.
     */
    public TypedHolder(Context context) {
        this.kind = 0;
        this.first = context;
        this.second = getRequestQueue();
    }

    /**
     * The queue is created on the first call when second is null, and later calls return the same
     * instance.
     */
    public final RequestQueue getRequestQueue() {
        if ((RequestQueue) this.second == null) {
            this.second = Volley.newRequestQueue((Context) this.first);
        }
        return (RequestQueue) this.second;
    }

    @Override
    public final boolean apply(Object obj) {
        // Matches cache keys that refer to the Uri held in first.
        return ((CacheKey) obj).containsUri((Uri) this.first);
    }

    /**
     * Packs the media id, the callback binder (through BundleCompat so it travels inside a Bundle)
     * and options, then sends them as message type 3.
     */
    public final void sendMediaItemRequest(String mediaId, IBinder callbackToken, Bundle options, Messenger serviceMessenger) throws RemoteException {
        Bundle data = new Bundle();
        data.putString("data_media_item_id", mediaId);
        BundleCompat.putBinder(data, "data_callback_token", callbackToken);
        data.putBundle("data_options", options);
        sendMessage(3, data, serviceMessenger);
    }

    /**
     * Same packing as sendMediaItemRequest without options, sent as message type 4.
     */
    public final void sendUnsubscribeRequest(String mediaId, IBinder callbackToken, Messenger serviceMessenger) throws RemoteException {
        Bundle data = new Bundle();
        data.putString("data_media_item_id", mediaId);
        BundleCompat.putBinder(data, "data_callback_token", callbackToken);
        sendMessage(4, data, serviceMessenger);
    }

    /**
     * Wraps the executor and callback into one framework callback, then submits the burst with the
     * handler from the SessionHandlerHolder in second. It needs the session constructor, so second
     * must be that holder type. The framework's sequence id is returned unchanged.
     */
    public int captureBurst2(List list, Executor executor, CameraCaptureSession.CaptureCallback captureCallback) throws CameraAccessException {
        androidx.camera.camera2.internal.compat.a_2 callbackWrapper = new androidx.camera.camera2.internal.compat.a_2(executor, captureCallback);
        SessionHandlerHolder params = (SessionHandlerHolder) this.second;
        return ((CameraCaptureSession) this.first).captureBurst(list, callbackWrapper, params.handler);
    }

    public int capture2(CaptureRequest captureRequest, Executor executor, CameraCaptureSession.CaptureCallback captureCallback) throws CameraAccessException {
        androidx.camera.camera2.internal.compat.a_2 callbackWrapper = new androidx.camera.camera2.internal.compat.a_2(executor, captureCallback);
        SessionHandlerHolder params = (SessionHandlerHolder) this.second;
        return ((CameraCaptureSession) this.first).capture(captureRequest, callbackWrapper, params.handler);
    }

    /**
     * Walks children from startIndex toward endIndex, excluding endIndex. It steps +1 or -1, so 0
     * to 3 visits 0, 1, 2 and 3 to -1 visits 3, 2, 1, 0. For each child it loads the callback's
     * two bounds and the child's two values into the shared helper, then tests the flags. The
     * first child that passes complete is returned at once. Otherwise the last child that passes
     * end is returned, or null if none pass or startIndex equals endIndex.
     */
    public final View findViewInRange(int startIndex, int endIndex, int complete, int end) {
        int startBound = ((u1_2) this.first).b();
        int endBound = ((u1_2) this.first).c();
        int step = endIndex > startIndex ? 1 : -1;
        View foundView = null;
        for (int index = startIndex; index != endIndex; index += step) {
            View currentView = ((u1_2) this.first).getChildAt(index);
            int viewStart = ((u1_2) this.first).a(currentView);
            int viewEnd = ((u1_2) this.first).d(currentView);
            t1_2 helper = (t1_2) this.second;
            helper.c = startBound;
            helper.d = endBound;
            helper.e = viewStart;
            helper.f = viewEnd;
            // A zero flag set skips this test. Field b is cleared before each a call, so a result
            // from an earlier child cannot carry over.
            if (complete != 0) {
                t1_2 helperInner = (t1_2) this.second;
                helperInner.b = 0;
                helperInner.a(complete);
                if (((t1_2) this.second).b()) {
                    return currentView;
                }
            }
            // foundView keeps being overwritten, so the last qualifying child in walk order wins
            // the fallback.
            if (end != 0) {
                t1_2 helperInner2 = (t1_2) this.second;
                helperInner2.b = 0;
                helperInner2.a(end);
                if (((t1_2) this.second).b()) {
                    foundView = currentView;
                }
            }
        }
        return foundView;
    }

    /**
     * Same wrapping and handler routing as captureBurst2, but for a repeating burst.
     */
    public int setRepeatingBurst2(List list, Executor executor, CameraCaptureSession.CaptureCallback captureCallback) throws CameraAccessException {
        androidx.camera.camera2.internal.compat.a_2 callbackWrapper = new androidx.camera.camera2.internal.compat.a_2(executor, captureCallback);
        SessionHandlerHolder params = (SessionHandlerHolder) this.second;
        return ((CameraCaptureSession) this.first).setRepeatingBurst(list, callbackWrapper, params.handler);
    }

    /**
     * Same wrapping and handler routing as capture2, but for a repeating single request.
     */
    public int setRepeatingRequest2(CaptureRequest captureRequest, Executor executor, CameraCaptureSession.CaptureCallback captureCallback) throws CameraAccessException {
        androidx.camera.camera2.internal.compat.a_2 callbackWrapper = new androidx.camera.camera2.internal.compat.a_2(executor, captureCallback);
        SessionHandlerHolder params = (SessionHandlerHolder) this.second;
        return ((CameraCaptureSession) this.first).setRepeatingRequest(captureRequest, callbackWrapper, params.handler);
    }

    /**
     * When the key is already mapped, the caller's key is handed back through offer() because the
     * stored entry keeps its own key. Either way the entry is then moved to the front. It returns
     * entry.removeLast(), which can yield null when the group holds no values.
     */
    public final Object getOrCreateEntry(EntryKey key) {
        LinkedEntry entry = (LinkedEntry) ((Map) this.second).get(key);
        if (entry == null) {
            entry = new LinkedEntry(key);
            ((Map) this.second).put(key, entry);
        } else {
            key.offer();
        }
        // The entry is unlinked and relinked right after the sentinel. Requested groups therefore
        // sit at the front, and evictOldest, which starts from sentinel.prev, reaches them last.
        LinkedEntry head = entry;
        head.prev.next = head.next;
        head.next.prev = head.prev;
        head.next = ((LinkedEntry) this.first).next;
        LinkedEntry sentinel = (LinkedEntry) this.first;
        head.prev = sentinel;
        head.next.prev = head;
        sentinel.next = head;
        return entry.removeLast();
    }

    @Override
    public final Bitmap get(int width, int height, Bitmap.Config config) {
        // The key comes from the key pool and is overwritten with this request's size and config.
        // Only a bitmap stored under an exactly equal width, height and config can be returned;
        // otherwise the result is null.
        IntBitmapKey bitmapKey = (IntBitmapKey) ((KeyPool) this.first).get();
        bitmapKey.width = width;
        bitmapKey.height = height;
        bitmapKey.config = config;
        return (Bitmap) ((TypedHolder) this.second).getOrCreateEntry(bitmapKey);
    }

    @Override
    public final String getLanguage() {
        // Reads the value of the qualifier at position 1 of the property holder in first.
        return ((PropertyHolder) this.first).getQualifier(1).value;
    }

    @Override
    public final String getValue() {
        return ((PropertyHolder) this.first).value;
    }

    /**
     * An explicitly stored classifier in second takes precedence. Otherwise the system
     * TextClassificationManager from the TextView's context is asked on every call, and NO_OP is
     * returned when that service is unavailable. The result is not cached.
     */
    public final TextClassifier getTextClassifier() {
        Object textClassifier = this.second;
        if (((TextClassifier) textClassifier) == null) {
            TextClassificationManager tcManager = (TextClassificationManager) ((TextView) this.first).getContext().getSystemService(TextClassificationManager.class);
            return tcManager != null ? tcManager.getTextClassifier() : TextClassifier.NO_OP;
        } else {
            return (TextClassifier) textClassifier;
        }
    }

    /**
     * Uses the same helper sequence as findViewInRange for a single view, with a fixed flag mask.
     * The helper's fields are overwritten on every call.
     */
    public final boolean isViewInBounds(View view) {
        t1_2 helper = (t1_2) this.second;
        int parentStart = ((u1_2) this.first).b();
        int parentEnd = ((u1_2) this.first).c();
        int childStart = ((u1_2) this.first).a(view);
        int childEnd = ((u1_2) this.first).d(view);
        helper.c = parentStart;
        helper.d = parentEnd;
        helper.e = childStart;
        helper.f = childEnd;
        t1_2 helper2 = (t1_2) this.second;
        helper2.b = 0;
        helper2.a(24579);
        return ((t1_2) this.second).b();
    }

    @Override
    public final String logBitmap(int width, int height, Bitmap.Config config) {
        // For 100, 50 and ARGB_8888 this yields "[100x50], ARGB_8888".
        return describeBitmap(width, height, config);
    }

    /**
     * New groups are linked just before the sentinel, at the back, unlike getOrCreateEntry, which
     * moves a group to the front. For a known key, the caller's key is handed back through
     * offer(). Values are appended to the group's list, which is created on first use.
     */
    public final void putEntry(EntryKey key, Object value) {
        LinkedEntry entry = (LinkedEntry) ((Map) this.second).get(key);
        if (entry == null) {
            entry = new LinkedEntry(key);
            LinkedEntry record = entry;
            record.prev.next = record.next;
            record.next.prev = record.prev;
            record.prev = ((LinkedEntry) this.first).prev;
            LinkedEntry sentinel = (LinkedEntry) this.first;
            record.next = sentinel;
            record.prev.next = record;
            sentinel.prev = record;
            ((Map) this.second).put(key, entry);
        } else {
            key.offer();
        }
        if (entry.values == null) {
            entry.values = new ArrayList();
        }
        entry.values.add(value);
    }

    /**
     * Under this object's monitor, interestedThreads is decremented, and at zero the KeyLock is
     * removed from the map. For example, a count of 2 becomes 1 and the entry stays, while 1
     * becomes 0 and the entry is removed. A count already below 1, or a missing key, throws.
     */
    public final void releaseLock(String key) {
        KeyLock lock;
        synchronized (this) {
            lock = (KeyLock) com.bumptech.glide.util.Preconditions.checkNotNull(((Map) this.first).get(key));
            int count = lock.interestedThreads;
            if (count < 1) {
                throw new IllegalStateException("Cannot release a lock that is not held, safeKey: " + key + ", interestedThreads: " + lock.interestedThreads);
            }
            int remaining = count - 1;
            lock.interestedThreads = remaining;
            if (remaining == 0) {
                KeyLock removed = (KeyLock) ((Map) this.first).remove(key);
                if (removed.equals(lock)) {
                    // A removed lock is kept for reuse only while the pool in second holds fewer
                    // than 10. Beyond that it is dropped.
                    com.bumptech.glide.g_2 pool = (com.bumptech.glide.g_2) this.second;
                    synchronized (pool.a) {
                        if (pool.a.size() < 10) {
                            pool.a.offer(removed);
                        }
                    }
                } else {
                    throw new IllegalStateException("Removed the wrong lock, expected to remove: " + lock + ", but actually removed: " + removed + ", safeKey: " + key);
                }
            }
        }
        // The underlying lock is released only after the bookkeeping is done and outside the
        // monitor.
        lock.lock.unlock();
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        // The pager's default handling runs first. If it consumed the insets, children are not
        // visited.
        WindowInsetsCompat dispatchedInset = ViewCompat.onApplyWindowInsets(view, windowInsets);
        if (dispatchedInset.isConsumed()) {
            return dispatchedInset;
        }
        Rect aggregated = (Rect) this.first;
        aggregated.left = dispatchedInset.getSystemWindowInsetLeft();
        aggregated.top = dispatchedInset.getSystemWindowInsetTop();
        aggregated.right = dispatchedInset.getSystemWindowInsetRight();
        aggregated.bottom = dispatchedInset.getSystemWindowInsetBottom();
        // Each child receives the same full insets rather than what the previous child left. Per
        // side, the smallest remaining inset across the parent and all children is kept. For
        // example, a parent left of 48 with children returning 0 and 48 gives 0. The Rect in first
        // is reused across calls.
        int count = ((ViewPager) this.second).getChildCount();
        for (int i = 0; i < count; i++) {
            WindowInsetsCompat childInsets = ViewCompat.dispatchApplyWindowInsets(((ViewPager) this.second).getChildAt(i), dispatchedInset);
            aggregated.left = Math.min(childInsets.getSystemWindowInsetLeft(), aggregated.left);
            aggregated.top = Math.min(childInsets.getSystemWindowInsetTop(), aggregated.top);
            aggregated.right = Math.min(childInsets.getSystemWindowInsetRight(), aggregated.right);
            aggregated.bottom = Math.min(childInsets.getSystemWindowInsetBottom(), aggregated.bottom);
        }
        return dispatchedInset.replaceSystemWindowInsets(aggregated.left, aggregated.top, aggregated.right, aggregated.bottom);
    }

    @Override
    public final void onError(String str, Throwable th) {
        // A DebugServerException supplies its own message. Any other error gets a generic message
        // naming the requested bundle, and the promise is rejected with E_BUNDLE_LOAD_ERROR.
        String message = th instanceof DebugServerException ? ((DebugServerException) th).getOriginalMessage() : "Unknown error fetching '" + str + "'.";
        ((Promise) this.first).reject("E_BUNDLE_LOAD_ERROR", message, th);
    }

    @Override
    public final void onFailure(Throwable th) {
        // Kinds 5 and 6 only release the resource in first. Any other kind reports the error to
        // the request in first unless it was a cancellation, then clears the current request and
        // future and calls processNext, so the queue keeps moving after a failure. A null
        // throwable is reported as "Unknown error".
        switch (this.kind) {
            case 5:
                ((ImageProxy) this.first).close();
                return;
            case 6:
                ((Closeable) this.first).close();
                return;
            default:
                synchronized (((CaptureSessionState) this.second).lock) {
                    if (!(th instanceof CancellationException)) {
                        ((androidx.camera.core.k_2) this.first).b(ImageCapture.e(th), th != null ? th.getMessage() : "Unknown error", th);
                    }
                    ((CaptureSessionState) this.second).currentRequest = null;
                    ((CaptureSessionState) this.second).currentFuture = null;
                    ((CaptureSessionState) this.second).processNext();
                }
                break;
        }
    }

    @Override
    public final void onSuccess() {
        ((Promise) this.first).resolve(true);
    }

    /**
     * Scans groups from the back (sentinel.prev) toward the front and returns the first value it
     * can remove. Groups found empty are unlinked, dropped from the map and have their key
     * offered. It returns null once the walk reaches the sentinel.
     */
    public final Object evictOldest() {
        LinkedEntry lastEntry = ((LinkedEntry) this.first).prev;
        while (!lastEntry.equals((LinkedEntry) this.first)) {
            Object oldest = lastEntry.removeLast();
            if (oldest != null) {
                return oldest;
            }
            lastEntry.prev.next = lastEntry.next;
            lastEntry.next.prev = lastEntry.prev;
            ((Map) this.second).remove(lastEntry.key);
            ((EntryKey) lastEntry.key).offer();
            // Unlinking changed only the neighbours' pointers, so this node's own prev still leads
            // backward through the list.
            lastEntry = lastEntry.prev;
        }
        return null;
    }

    @Override
    public final void put(Bitmap bitmap) {
        // Bitmaps with equal width, height and config share one group in the map held in second.
        KeyPool keyPool = (KeyPool) this.first;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap.Config config = bitmap.getConfig();
        IntBitmapKey bitmapKey = (IntBitmapKey) keyPool.get();
        bitmapKey.width = width;
        bitmapKey.height = height;
        bitmapKey.config = config;
        ((TypedHolder) this.second).putEntry(bitmapKey, bitmap);
    }

    /**
     * Note the argument order: obj goes into second and obj2 into first, the reverse of the
     * four-argument constructor.
     */
    public TypedHolder(Object obj, Object obj2, int i) {
        this.kind = i;
        this.second = obj;
        this.first = obj2;
    }

    // The last parameter only tells this constructor apart from the one above.
    public TypedHolder(Object obj, Object obj2, int i, StringConcat marker) {
        // Unlike the three-argument constructor, obj is stored in first.
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }

    /**
     * Throws NullPointerException for a null device, config or state callback, and
     * IllegalArgumentException for null output configurations or executor. A non-empty physical
     * camera id is not applied; it is only logged per output and ignored.
     */
    public static void validateSession(CameraDevice device, SessionConfigurationCompat config) {
        Preconditions.checkNotNull(device);
        Preconditions.checkNotNull(config);
        Preconditions.checkNotNull(config.getStateCallback());
        List<OutputConfigurationCompat> outputConfigs = config.getOutputConfigurations();
        if (outputConfigs == null) {
            throw new IllegalArgumentException("Invalid output configurations");
        }
        if (config.getExecutor() == null) {
            throw new IllegalArgumentException("Invalid executor");
        }
        String deviceId = device.getId();
        for (OutputConfigurationCompat outputConfig : outputConfigs) {
            String physicalId = outputConfig.getPhysicalCameraId();
            if (physicalId != null && !physicalId.isEmpty()) {
                Logger.w("CameraDeviceCompat", "Camera " + deviceId + ": Camera doesn't support physicalCameraId " + physicalId + ". Ignoring.");
            }
        }
    }

    public static String describeBitmap(int width, int height, Bitmap.Config config) {
        return "[" + width + "x" + height + "], " + config;
    }

    /**
     * Only the neighbours are relinked. The entry's own prev and next still point at its old
     * neighbours, so the caller must relink or discard it.
     */
    public static void removeNode(LinkedEntry entry) {
        LinkedEntry prev = entry.prev;
        prev.next = entry.next;
        entry.next.prev = prev;
    }

    /**
     * Keeps the input order and sizes the result to the input up front. An element that is not an
     * OutputConfigurationCompat throws ClassCastException.
     */
    public static List extractSurfaces(List list) {
        ArrayList surfaces = new ArrayList(list.size());
        java.util.Iterator it = list.iterator();
        while (it.hasNext()) {
            surfaces.add(((OutputConfigurationCompat) it.next()).getSurface());
        }
        return surfaces;
    }

    /**
     * Sent as message type 9. The ResultReceiver is placed in the Bundle as a Parcelable.
     */
    public final void sendCustomAction(String customAction, Bundle extras, ResultReceiver resultReceiver, Messenger serviceMessenger) throws RemoteException {
        Bundle data = new Bundle();
        data.putString("data_custom_action", customAction);
        data.putBundle("data_custom_action_extras", extras);
        data.putParcelable("data_result_receiver", resultReceiver);
        sendMessage(9, data, serviceMessenger);
    }

    @Override
    public final String logBitmap(Bitmap bitmap) {
        return describeBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
    }

    @Override
    public final void onSuccess(Object obj) {
        // Kinds 5 and 6 ignore a successful result. Otherwise, under the capture state lock, a
        // null image throws before any state changes. A non-null image is wrapped, tied to the
        // capture state, counted in outstandingCount and handed to the request in first. The
        // current request is then cleared and the next one is processed.
        switch (this.kind) {
            case 5:
                return;
            case 6:
                return;
            default:
                ImageProxy imageProxy = (ImageProxy) obj;
                synchronized (((CaptureSessionState) this.second).lock) {
                    Preconditions.checkNotNull(imageProxy);
                    androidx.camera.core.g_2 imageWrapper = new ProxyImage(imageProxy);
                    imageWrapper.a((CaptureSessionState) this.second);
                    ((CaptureSessionState) this.second).outstandingCount++;
                    ((androidx.camera.core.k_2) this.first).a(imageWrapper);
                    ((CaptureSessionState) this.second).currentRequest = null;
                    ((CaptureSessionState) this.second).currentFuture = null;
                    ((CaptureSessionState) this.second).processNext();
                }
                break;
        }
    }

    public final ActivityResultRegistry getRegistry(Object ignoreValue) {
        // The argument is not used; the registry stored in first is returned.
        return (ActivityResultRegistry) this.first;
    }

    /**
     * Kind 22 builds a key pool plus a nested kind 23 grouped map. Kind 23 uses a sentinel
     * LinkedEntry with a null key and a key-to-entry HashMap. Kind 24 pairs a lock map with a
     * reuse pool for releaseLock. Every other kind gets two HashMaps, which selectMap chooses
     * between.
     */
    public TypedHolder(int i) {
        this.kind = i;
        switch (i) {
            case 22:
                this.first = new KeyPool(0);
                this.second = new TypedHolder(23);
                return;
            case 23:
                this.first = new LinkedEntry(null);
                this.second = new HashMap();
                return;
            case 24:
                this.first = new HashMap();
                this.second = new com.bumptech.glide.g_2(1, null);
                return;
            default:
                this.first = new HashMap();
                this.second = new HashMap();
                return;
        }
    }

    /**
     * The capture methods expect second to be a SessionHandlerHolder, whose handler receives the
     * callbacks.
     */
    public TypedHolder(CameraCaptureSession cameraCaptureSession, Object obj) {
        this.kind = 3;
        this.first = (CameraCaptureSession) Preconditions.checkNotNull(cameraCaptureSession);
        this.second = obj;
    }

    public TypedHolder(TextView textView) {
        this.kind = 2;
        this.first = (TextView) Preconditions.checkNotNull(textView);
    }

    public TypedHolder(RoomDatabase database) {
        this.kind = 14;
        // An identity-based set, so members are compared by reference rather than equals.
        this.first = Collections.newSetFromMap(new IdentityHashMap());
        this.second = database;
    }

    public TypedHolder(CameraDevice cameraDevice, Object obj) {
        this.kind = 4;
        // A null device throws immediately, not at first use.
        this.first = (CameraDevice) Preconditions.checkNotNull(cameraDevice);
        this.second = obj;
    }

    public TypedHolder(u1_2 callback) {
        this.kind = 13;
        this.first = callback;
        // This one t1_2 instance is reused by every bounds check on this holder.
        this.second = new t1_2(0);
    }

    public TypedHolder(String str, VolleyError volleyError) {
        // Passes a null marker to reach the four-argument constructor, so str lands in first and
        // volleyError in second.
        this(str, volleyError, 17, null);
    }

    public TypedHolder(List list, List list2) {
        this.kind = 9;
        // The first list's size sets both array lengths. A shorter second list throws
        // IndexOutOfBoundsException, and null elements fail when unboxed.
        int size = list.size();
        this.first = new int[size];
        this.second = new float[size];
        for (int i = 0; i < size; i++) {
            ((int[]) this.first)[i] = ((Integer) list.get(i)).intValue();
            ((float[]) this.second)[i] = ((Float) list2.get(i)).floatValue();
        }
    }

    public TypedHolder(int i, int i2) {
        this.kind = 9;
        // Two values placed at positions 0 and 1.
        this.first = new int[]{i, i2};
        this.second = new float[]{0.0f, 1.0f};
    }

    public TypedHolder(int i, int i2, int i3) {
        this.kind = 9;
        // Three values placed at positions 0, 0.5 and 1.
        this.first = new int[]{i, i2, i3};
        this.second = new float[]{0.0f, 0.5f, 1.0f};
    }

    public TypedHolder(ViewPager viewPager) {
        this.kind = 15;
        this.second = viewPager;
        // A reusable Rect that onApplyWindowInsets fills on each pass.
        this.first = new Rect();
    }

    public TypedHolder(CardView cardView) {
        this.kind = 8;
        this.second = cardView;
    }

    public TypedHolder(IBinder iBinder, Bundle bundle) {
        this.kind = 1;
        // The Messenger built from the binder is what sendMessage sends through.
        this.first = new Messenger(iBinder);
        this.second = bundle;
    }

    @Override
    public final int getSize(Bitmap bitmap) {
        return Util.getBitmapByteSize(bitmap);
    }

    @Override
    public final PropertyOptions getOptions() {
        return ((PropertyHolder) this.first).getOptions();
    }

    public final Map selectMap(boolean z) {
        // true selects second, false selects first.
        return (Map) (z ? this.second : this.first);
    }

    @Override
    public final void onPackagerStatusFetched(boolean z) {
        // The status is handed to the UI thread, because the code posts rather than running
        // inline.
        UiThreadUtil.runOnUiThread(new PackagerStatusRunnable(this, z, 0));
    }

    public final boolean isCornerOverlapPrevented() {
        return ((CardView) this.second).getPreventCornerOverlap();
    }

    /**
     * Stores the given padding in f, then passes each side plus the matching side of e to
     * CardView.a. For example, left 4 with e.left 16 gives 20.
     */
    public final void setShadowPadding(int left, int top, int right, int bottom) {
        ((CardView) this.second).f.set(left, top, right, bottom);
        CardView cardView = (CardView) this.second;
        CardView.a(cardView, left + cardView.e.left, top + cardView.e.top, right + cardView.e.right, bottom + cardView.e.bottom);
    }

    @Override
    public final void write(OutputStream os) throws IOException {
        // A null input stream throws before anything is written. The bytes are copied by the
        // cache's c into os.
        InputStream inputStream = ((EncodedImage) this.first).getInputStream();
        com.facebook.common.internal.Preconditions.checkNotNull(inputStream);
        ((BufferedDiskCache) this.second).c.copy(inputStream, os);
    }

    @Override
    public final Bitmap removeLast() {
        // Removal is delegated to the grouped map's evictOldest, so this can return null.
        return (Bitmap) ((TypedHolder) this.second).evictOldest();
    }

    @Override
    public final void subscribe(Subscriber subscriber) {
        // The subscription handed to the subscriber is built from the lifecycle owner in first and
        // the LiveData in second.
        subscriber.onSubscribe(new androidx.lifecycle.o_2(subscriber, (LifecycleOwner) this.first, (LiveData) this.second));
    }

    public static TypedHolder instance = null;

    public final void sendSearch(String query, Bundle extras, ResultReceiver resultReceiver, Messenger serviceMessenger) throws RemoteException {
        Bundle data = new Bundle();
        data.putString("data_search_query", query);
        data.putBundle("data_search_extras", extras);
        data.putParcelable("data_result_receiver", resultReceiver);
        sendMessage(8, data, serviceMessenger);
    }

    /**
     * arg1 is fixed at 1 and replyTo carries the caller's messenger. A RemoteException from send
     * is propagated to the caller.
     */
    public final void sendMessage(int type, Bundle bundle, Messenger serviceMessenger) throws RemoteException {
        Message message = Message.obtain();
        message.what = type;
        message.arg1 = 1;
        message.setData(bundle);
        message.replyTo = serviceMessenger;
        ((Messenger) this.first).send(message);
    }

    @Override
    public final String toString() {
        // Kind 16 prints the property value and kind 22 wraps the nested map's text. Kind 23 lists
        // groups front to back as {key:count}; two groups give "GroupedLinkedMap( {k1:2}, {k2:0}
        // )". Other kinds use Object.toString.
        switch (this.kind) {
            case 16:
                return ((PropertyHolder) this.first).value.toString();
            case 22:
                return "AttributeStrategy:\n  " + ((TypedHolder) this.second);
            case 23:
                StringBuilder sb = new StringBuilder("GroupedLinkedMap( ");
                LinkedEntry head = ((LinkedEntry) this.first).next;
                boolean found = false;
                while (!head.equals((LinkedEntry) this.first)) {
                    found = true;
                    sb.append('{');
                    sb.append(head.key);
                    sb.append(':');
                    ArrayList list = head.values;
                    sb.append(list != null ? list.size() : 0);
                    sb.append("}, ");
                    head = head.next;
                }
                // Drops the trailing ", " only when at least one group was printed.
                if (found) {
                    sb.delete(sb.length() - 2, sb.length());
                }
                sb.append(" )");
                return sb.toString();
            default:
                return super.toString();
        }
    }
}
