package app.auth;

import android.content.Context;
import android.os.Build;

import codec.ByteUtils;
import com.evrivo.developmentkit.TaptapService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;

import javax.security.auth.x500.X500Principal;

/**
 * Builds a 16-byte key from bytes gathered by worker threads, after a root check that ends the
 * process when it trips.
 */
public final class DeviceKeyDeriver {
    public Context context;
    public int seed1, seed2, seed3, seed4, seed5;
    public byte[] key = new byte[32];
    public CountDownLatch doneLatch;
    public TimedWorker tableWorker;
    public volatile static byte[] cachedKey;

    static {
        new X500Principal("CN=Android Debug,O=Android,C=US");
    }

    public DeviceKeyDeriver(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so concurrent wipes do not race. A null cache is a no-op.
     */
    public static synchronized void wipeCachedKey() {
        if (cachedKey == null) return;
        ByteUtils.wipe(cachedKey);
        cachedKey = null;
    }

    public final byte[] deriveKey() {
        // Without a context nothing is derived and a new 16-byte array is returned. A cached key
        // skips everything below, including the root check.
        if (context == null) return new byte[16];
        if (cachedKey != null) return cachedKey;
        boolean rooted = false;

        // Root check: test-keys build, known su binaries, or su found by "which"
        String tags = Build.TAGS;
        // There are three checks in order, and each later one runs only if the earlier ones found
        // nothing.
        if (tags != null && tags.contains("test-keys")) {
            rooted = true;
        } else {
            String[] suPaths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                    "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
                    "/data/local/su"};
            for (String path : suPaths) {
                if (new File(path).exists()) {
                    rooted = true;
                    break;
                }
            }

            if (!rooted) {
                BufferedReader reader = null;
                Process process = null;
                try {
                    // If which cannot run, the device counts as not rooted. Any output line counts
                    // as rooted.
                    process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
                    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    rooted = reader.readLine() != null;
                } catch (Throwable ignored) {
                } finally {
                    // The process and reader are released on every path, including failures.
                    if (process != null) {
                        process.destroy();
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }

        // killProcess does not return, so nothing below runs on a rooted device.
        if (rooted) {
            events.SecurityEvents.report(context, 56);
            TaptapService.shutdown();
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        // The latch waits for four countdowns while only three threads start here. The fourth must
        // come from elsewhere, and tableWorker must be set by then, or the steps below block or
        // throw.
        this.doneLatch = new CountDownLatch(4);
        KeyTask worker1 = new KeyTask(0);
        KeyTask worker2 = new KeyTask(1);
        TimedWorker worker3 = new TimedWorker(0);

        worker1.context = this.context;
        worker1.owner = this;
        (new Thread(worker1)).start();
        worker2.context = this.context;
        worker2.owner = this;
        (new Thread(worker2)).start();
        worker3.context = this.context;
        worker3.timing = this;
        (new Thread(worker3)).start();

        // An interrupt ends the wait early, and assembly goes ahead with whatever the buffers
        // hold.
        try {
            this.doneLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Assemble the key from bytes scattered across the worker buffers
        this.key[KeyTask.position(seed2)] = worker1.workBuffer[KeyTask.position(seed3)];
        // Every index comes from KeyTask helpers over seed1 to seed5, so changing a seed or helper
        // moves bytes. Positions 16 to 31 never reach the returned key.
        this.key[KeyTask.combine(seed1, seed2, seed3)] = worker1.workBuffer[KeyTask.offset(seed4) + 1];
        this.key[KeyTask.combine(seed1, seed2, seed3) + KeyTask.combine(seed4, seed5, seed3)] = worker1.workBuffer[KeyTask.shift(seed1) - 3];
        this.key[KeyTask.scale(seed2) * 2] = worker1.workBuffer[KeyTask.offset(seed1) + 5];
        this.key[KeyTask.scale(seed2) * 2 + KeyTask.offset(seed1)] = worker2.workBuffer[KeyTask.position(seed3)];
        this.key[KeyTask.offset(seed1)] = worker2.workBuffer[KeyTask.offset(seed5) + 1];
        this.key[KeyTask.combine(seed1, seed2, seed3) + KeyTask.offset(seed4)] = worker2.workBuffer[KeyTask.shift(seed1) - 3];
        this.key[KeyTask.scale(seed2) + 3] = worker2.workBuffer[KeyTask.scale(seed4)];
        this.key[KeyTask.combine(seed1, seed2, seed3) + 6] = worker3.keyBuffer[KeyTask.position(seed3)];
        this.key[KeyTask.shift(seed5) * 2] = worker3.keyBuffer[KeyTask.offset(seed5) + 1];
        this.key[KeyTask.offset(seed5) + KeyTask.offset(seed4)] = worker3.keyBuffer[KeyTask.combine(seed1, seed4, seed5)];
        this.key[KeyTask.scale(seed2)] = worker3.keyBuffer[KeyTask.offset(seed1) + 5];
        this.key[KeyTask.shift(seed4)] = this.tableWorker.keyBuffer[KeyTask.position(seed3)];
        this.key[KeyTask.scale(seed2) + 6 - KeyTask.offset(seed1)] = this.tableWorker.keyBuffer[KeyTask.offset(seed4) + KeyTask.offset(seed5)];
        this.key[KeyTask.shift(seed4) + 7 + KeyTask.offset(seed4)] = this.tableWorker.keyBuffer[KeyTask.offset(seed1) + 3];
        this.key[KeyTask.scale(seed2) / 2] = this.tableWorker.keyBuffer[KeyTask.shift(seed4) - 1];

        // The source buffers are wiped once their bytes are copied into key.
        ByteUtils.wipe(worker1.workBuffer);
        ByteUtils.wipe(worker2.workBuffer);
        ByteUtils.wipe(worker3.keyBuffer);
        ByteUtils.wipe(this.tableWorker.keyBuffer);

        // Only the first half of the 32-byte key is returned.
        return ByteUtils.copyOfRange(this.key, 0, 16);
    }
}
