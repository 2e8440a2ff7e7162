/*
 * Runs one of three background jobs picked by kind: kind 0 calls into t_2 for the context, kind 1
 * performs the app's integrity checks, and any other kind notifies registered start-error
 * listeners. The integrity job first reads a check block, then tests for root, a failing signature
 * and an emulator in that order, stopping at the first positive result. A positive result stops
 * services, kills the current process and records an error code. Any code other than -1 is then
 * shown through ErrorDisplay, and SignatureChecker.verified is cleared.
 */
package app.split;

import android.content.Context;
import android.os.Build;

import com.google.android.play.core.splitinstall.t_2;
import com.evrivo.developmentkit.ArcBlue;
import com.evrivo.developmentkit.OnVcardOnlineEvent;
import com.evrivo.developmentkit.TaptapService;

import app.auth.SignatureChecker;
import app.events.ErrorDisplay;
import app.util.ByteUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public final class SecurityCheckTask implements Runnable {
    /**
     * Selects the job in run; values other than 0 and 1 go to the listener branch.
     */
    public final int kind;
    public final Context context;

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> t_2.a(this.context).a(true);
            case 1 -> {
                int errorCode;
                byte[] block = SignatureChecker.readCheckBlock(this.context);
                // Compares ByteUtils.checksum over copyRange(block, 0, 15) with the byte at index
                // 15; a match takes the termination path instead of the device checks.
                if (ByteUtils.checksum(ByteUtils.copyRange(block, 0, 15)) == block[15]) {
                    // Re-read the block to confirm the result before acting on it
                    boolean confirmed = true;
                    // Five further reads must all match; a single mismatch clears confirmed, so
                    // action needs six consistent reads in total.
                    for (int attempt = 0; attempt < 5; attempt++) {
                        byte[] again = SignatureChecker.readCheckBlock(this.context);
                        if (ByteUtils.checksum(ByteUtils.copyRange(again, 0, 15)) != again[15]) {
                            confirmed = false;
                            break;
                        }
                    }
                    if (confirmed) {
                        ArcBlue.a(this.context);
                        TaptapService.d();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        errorCode = 51;
                    } else {
                        // -1 means nothing is shown and verified is left as it was.
                        errorCode = -1;
                    }
                } else {
                    // Root detection: test-keys build, known su binaries, or "which su" finding one
                    boolean rooted;
                    String tags = Build.TAGS;
                    if (tags != null && tags.contains("test-keys")) {
                        rooted = true;
                    } else {
                        rooted = false;
                        // Any one of these paths existing marks the device as rooted; the scan
                        // stops at the first hit.
                        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
                                "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
                                "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su"};
                        for (String path : paths) {
                            if (new File(path).exists()) {
                                rooted = true;
                                break;
                            }
                        }
                        if (!rooted) {
                            Process process = null;
                            BufferedReader reader = null;
                            try {
                                process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
                                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                                // Any output line from which counts as a hit; any exception,
                                // including a missing which binary, leaves rooted false.
                                rooted = reader.readLine() != null;
                            } catch (Throwable t) {
                                rooted = false;
                            } finally {
                                // The process and reader are released in every outcome, and a
                                // failed close is ignored.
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

                    if (rooted) {
                        TaptapService.d();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        errorCode = 56;
                    } else if (!SignatureChecker.checkSignature(this.context)) {
                        // Five more checks follow the first failure; one success clears failing,
                        // so code 53 needs six failures in a row.
                        boolean failing = true;
                        for (int attempt = 0; attempt < 5; attempt++) {
                            if (SignatureChecker.checkSignature(this.context)) {
                                failing = false;
                                break;
                            }
                        }
                        if (failing) {
                            TaptapService.d();
                            android.os.Process.killProcess(android.os.Process.myPid());
                            errorCode = 53;
                        } else {
                            errorCode = -1;
                        }
                    } else {
                        // Emulator detection
                        boolean emulator = true;
                        try {
                            // Any single marker (goldfish hardware, sdk model, unknown
                            // fingerprint, an emulator model or maker name, or the google_sdk
                            // product) keeps emulator true.
                            if (!SignatureChecker.getSystemProperty("ro.hardware").contains("goldfish")
                                    && !SignatureChecker.getSystemProperty("ro.product.model").equals("sdk")
                                    && !Build.FINGERPRINT.startsWith("unknown")) {
                                String model = Build.MODEL;
                                // The generic rule flags only when both brand and device start
                                // with generic; either one alone passes.
                                if (!model.contains("google_sdk") && !model.contains("Emulator")
                                        && !model.contains("Android SDK built for x86")
                                        && !Build.MANUFACTURER.contains("Genymotion")
                                        && (!Build.BRAND.startsWith("generic")
                                        || !Build.DEVICE.startsWith("generic"))
                                        && !"google_sdk".equals(Build.PRODUCT)) {
                                    emulator = false;
                                }
                            }
                        } catch (Exception e) {
                            // A failure while reading properties or Build fields, such as a null
                            // value, counts as a real device.
                            emulator = false;
                        }
                        if (emulator) {
                            TaptapService.d();
                            android.os.Process.killProcess(android.os.Process.myPid());
                            errorCode = 54;
                        } else {
                            errorCode = -1;
                        }
                    }
                }

                // Only codes other than -1 reach here; errors from showError are swallowed and the
                // finally block clears verified either way.
                if (errorCode != -1) {
                    try {
                        ErrorDisplay.showError(this.context, errorCode);
                    } catch (Exception e) {
                    } finally {
                        SignatureChecker.verified = false;
                    }
                }
            }
            default -> {
                ArrayList facets = ErrorDisplay.facets;
                if (facets != null) {
                    // Each listener in ErrorDisplay.facets gets OnServiceStartError with this
                    // context; a null list means no call is made.
                    for (OnVcardOnlineEvent event : (ArrayList<OnVcardOnlineEvent>) facets) {
                        event.OnServiceStartError(this.context);
                    }
                }
            }
        }
    }

    public SecurityCheckTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }
}
