/*
 * Packs several roles into one class: an int mode and four Object slots whose meaning each
 * constructor sets. Depending on construction, an instance reports split install session events,
 * rebroadcasts a verification intent, builds Gson instances without running constructors, derives
 * a key from two threads, names a reference, permutes an f_2 buffer, retries a lock opening or
 * forwards split loading to k_2. Each method casts the slots to the types its role stored.
 */
package app.split;

import android.content.Context;
import android.content.Intent;

import com.google.android.play.core.splitcompat.k_2;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.t_2;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.UnsafeAllocator;
import com.oblevex.justinmobile.obscured.f2_2;
import com.oblevex.justinmobile.obscured.g2_2;
import com.oblevex.justinmobile.obscured.m2_2;
import com.oblevex.justinmobile.obscured.p4_2;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

import app.auth.PayloadBuilder;
import app.callback.SplitCallback;
import app.filter.IntegerFilter;
import app.session.SessionTask;
import app.tasks.TaskDispatcher;
import app.util.ByteUtils;
import ja.f_2;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.math.ec.rfc7748.X25519Field;

public final class SplitWorker implements ZipSplitLoader, com.google.android.play.core.splitinstall.d_2, ObjectConstructor, f2_2 {
    public Object quaternary;
    /**
     * Mode 2 constructs objects, 6 names a reference, 7 and 8 allocate buffers; deriveKey treats 4
     * apart from all other values.
     */
    public int mode;
    public Object tertiary;
    public Object primary;
    public Object secondary;

    public SplitWorker() {
        this(7);
    }

    @Override
    public final void a() {
        t_2 splitInstallManagerImpl = (t_2) this.quaternary;
        SplitInstallSessionState splitinstallsessionstate = (SplitInstallSessionState) this.primary;
        // Work is posted to t_2's handler g rather than run on the caller's thread; the
        // SessionTask gets the stored session state with arguments 5, 0 and 2.
        splitInstallManagerImpl.g.post(new SessionTask(splitInstallManagerImpl, splitinstallsessionstate, 5, 0, 2));
    }

    @Override
    public final void b() {
        // The extra marks the intent so the broadcast goes out once: the first call sets it and
        // resends, a second call with it already set only logs.
        if (!((Intent) this.secondary).getBooleanExtra("triggered_from_app_after_verification", false)) {
            ((Intent) this.secondary).putExtra("triggered_from_app_after_verification", true);
            ((Context) this.tertiary).sendBroadcast((Intent) this.secondary);
        } else {
            ((t_2) this.quaternary).a.b("Splits copied and verified more than once.");
        }
    }

    /**
     * Runs two PayloadBuilder threads, waits for both, and xors the first 8 bytes of their
     * buffers; mode 4 uses builders 0 and 1, any other mode 2 and 3. All four slots are
     * overwritten.
     */
    public final byte[] deriveKey(Context context) {
        switch (mode) {
            case 4 -> {
                byte[] key;
                if (context == null) {
                    // With no context, no threads start and a fresh 16-byte array is returned.
                    key = new byte[16];
                } else {
                    this.secondary = new CountDownLatch(2);
                    this.tertiary = new PayloadBuilder(0);
                    this.quaternary = new PayloadBuilder(1);
                    PayloadBuilder.primaryChannel = this;
                    new Thread((PayloadBuilder) this.tertiary).start();
                    PayloadBuilder.secondaryChannel = this;
                    new Thread((PayloadBuilder) this.quaternary).start();

                    // Blocks until onCompleted has been called twice; an interruption only prints
                    // the trace, and the buffers are read as they stand.
                    try {
                        ((CountDownLatch) this.secondary).await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    byte[] first = ByteUtils.copyRange(((PayloadBuilder) this.tertiary).buffer, 0, 8);
                    byte[] second = ByteUtils.copyRange(((PayloadBuilder) this.quaternary).buffer, 0, 8);
                    byte[] combined = ByteUtils.xor(first, second);
                    this.primary = combined;
                    key = ByteUtils.copyRange(combined, 0, 16);
                }
                return key;
            }
            default -> {
                byte[] key;
                if (context == null) {
                    key = new byte[16];
                } else {
                    this.secondary = new CountDownLatch(2);
                    this.tertiary = new PayloadBuilder(2);
                    this.quaternary = new PayloadBuilder(3);
                    PayloadBuilder.tertiaryChannel = this;
                    new Thread((PayloadBuilder) this.tertiary).start();
                    PayloadBuilder.latchChannel = this;
                    new Thread((PayloadBuilder) this.quaternary).start();

                    try {
                        ((CountDownLatch) this.secondary).await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    byte[] first = ByteUtils.copyRange(((PayloadBuilder) this.tertiary).buffer, 0, 8);
                    byte[] second = ByteUtils.copyRange(((PayloadBuilder) this.quaternary).buffer, 0, 8);
                    byte[] combined = ByteUtils.xor(first, second);
                    this.primary = combined;
                    key = ByteUtils.copyRange(combined, 0, 16);
                }
                return key;
            }
        }
    }

    @Override
    public final Object construct() {
        try {
            // UnsafeAllocator creates the raw type without running any constructor; any failure is
            // wrapped in a RuntimeException naming the requested type.
            return ((UnsafeAllocator) primary).newInstance((Class) this.secondary);
        } catch (Exception e) {
            throw new RuntimeException("Unable to invoke no-args constructor for " + this.tertiary + ". Registering an InstanceCreator with Gson for this type may fix this problem.", e);
        }
    }

    @Override
    public final String toString() {
        String str = "";
        // Only mode 6 has a custom form; every other mode falls back to Object.toString because
        // str stays empty.
        switch (this.mode) {
            case 6:
                str = "[parentName=" + (String) this.secondary + ", childName=" + (String) this.tertiary + ", refId=" + (String) this.quaternary + "]";
                break;
        }
        return str.equals("") ? super.toString() : str;
    }

    /**
     * Slots are stored exactly as passed and mode comes from the caller, so the caller decides the
     * role.
     */
    public SplitWorker(Object quaternary, Object primary, Object secondary, Object tertiary, int mode) {
        this.mode = mode;
        this.quaternary = quaternary;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }

    @Override
    public final void a(int status) {
        t_2 splitInstallManagerImpl = (t_2) this.quaternary;
        SplitInstallSessionState sessionState = (SplitInstallSessionState) this.primary;
        // Same as a() but passes 6 and the reported status to the SessionTask.
        splitInstallManagerImpl.g.post(new SessionTask(splitInstallManagerImpl, sessionState, 6, status, 2));
    }

    public SplitWorker(IntegerFilter filter) {
        // The filter is not stored; this is a mode 8 instance with four X25519 field elements.
        this(8);
    }

    /**
     * Retries used are logged as 3 minus the counter c; with c at 2 the message reports 1.
     */
    @Override
    public final void a(p4_2 result) {
        ((g2_2) this.quaternary).a_3.d("Success startOpening with numberOfRetries: " + (3 - ((g2_2) this.quaternary).c));
        g2_2 callback = (g2_2) this.quaternary;
        if (callback.e()) {
            callback.d();
            callback.h.post(new TaskDispatcher(callback, result, 22));
        }
    }

    /**
     * Both arms count down the latch in secondary and ignore code and data; two calls release the
     * wait in deriveKey.
     */
    public final void onCompleted(int code, byte[] data) {
        switch (this.mode) {
            case 4 -> ((CountDownLatch) this.secondary).countDown();
            default -> ((CountDownLatch) this.secondary).countDown();
        }
    }

    public SplitWorker(int mode) {
        this.mode = mode;
        // The mode decides which working buffers are allocated
        switch (this.mode) {
            // Modes 5 and default get a 32-byte array in primary; 7 fills all slots with f_2
            // buffers for permute; 8 uses X25519 field elements.
            case 5 -> this.primary = new byte[32];
            case 7 -> {
                this.primary = new f_2();
                this.secondary = new f_2();
                this.tertiary = new f_2();
                this.quaternary = new f_2();
            }
            case 8 -> {
                this.primary = X25519Field.create();
                this.secondary = X25519Field.create();
                this.tertiary = X25519Field.create();
                this.quaternary = X25519Field.create();
            }
            default -> this.primary = new byte[32];
        }
    }

    public SplitWorker(ConstructorConstructor constructorConstructor, Class rawType, Type type) {
        this.mode = 2;
        this.quaternary = constructorConstructor;
        this.secondary = rawType;
        this.tertiary = type;
        // construct reads the raw class from secondary, the type for its message from tertiary and
        // the allocator from primary.
        this.primary = UnsafeAllocator.create();
    }

    public SplitWorker(Object owner, String parentName, String childName, String refId, pf.t_2 marker) {
        this(owner, parentName, childName, refId);
    }

    public SplitWorker(Object owner, String parentName, String childName, String refId) {
        this.mode=6;
        this.primary = owner;
        this.secondary = parentName;
        this.tertiary = childName;
        this.quaternary = refId;
    }

    @Override
    public final void a(JustinException exception, boolean retry) {
        ((g2_2) this.quaternary).a_3.d("Error startOpening onFailure numberOfRetries: " + (3 - ((g2_2) this.quaternary).c));
        // A non-retryable failure is reported at once through b; a retryable one spends one unit
        // of c and clears f first.
        if (!retry) {
            ((g2_2) this.quaternary).b(exception);
        } else {
            ((g2_2) this.quaternary).c--;
            ((g2_2) this.quaternary).f = null;
            // Example: with c at 1, a retryable failure drops it to 0 and reports the error
            // instead of reopening.
            if (((g2_2) this.quaternary).c > 0) {
                ((g2_2) this.quaternary).a_3.c("Retrying connection with previous lock...");
                g2_2.a((g2_2) this.quaternary, (Context) this.primary, (m2_2) this.secondary, (MobileKey) this.tertiary);
            } else {
                ((g2_2) this.quaternary).b(exception);
            }
        }

    }

    public final void permute() {
        int index;
        for (index = 0; index < 8; ++index) {
            // First pass: index i covers the 16 consecutive positions 16i through 16i+15, so the
            // eight calls walk positions 0 to 127 in rows.
            Argon2BytesGenerator.b((f_2) this.secondary, 16 * index, 16 * index + 1, 16 * index + 2, 16 * index + 3, 16 * index + 4, 16 * index + 5, 16 * index + 6, 16 * index + 7, 16 * index + 8, 16 * index + 9, 16 * index + 10, 16 * index + 11, 16 * index + 12, 16 * index + 13, 16 * index + 14, 16 * index + 15);
        }

        for (index = 0; index < 8; ++index) {
            // Second pass takes pairs at stride 16: i = 0 gives 0, 1, 16, 17 up to 112, 113, and i
            // = 7 ends at 126, 127.
            Argon2BytesGenerator.b((f_2) this.secondary, 2 * index, 2 * index + 1, 2 * index + 16, 2 * index + 17, 2 * index + 32, 2 * index + 33, 2 * index + 48, 2 * index + 49, 2 * index + 64, 2 * index + 65, 2 * index + 80, 2 * index + 81, 2 * index + 96, 2 * index + 97, 2 * index + 112, 2 * index + 113);
        }

    }

    @Override
    public final void loadSplits(ZipFile zipFile, Set splitIds) throws IOException {
        k_2 splitLoader = (k_2) this.quaternary;
        SplitFileInfo fileInfo = (SplitFileInfo) primary;
        Pattern pattern = k_2.c;
        // Hands the stored SplitFileInfo and the requested ids to k_2.b with a kind 21
        // SplitCallback wrapping this instance; the zip file is not passed on.
        splitLoader.b(fileInfo, splitIds, new SplitCallback(this, 21));
    }

}
