/*
 * Static checks on the running app's package and environment. getSystemProperty reads a system
 * property by reflection. permissionsIntact compares each permission the package declares with the
 * protection level the system holds for it. computeSignatureKey builds a 16-byte value from random
 * bytes, the signing certificates and the debugger state.
 */
package app.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.os.Debug;

import app.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public abstract class SignatureChecker {
    public static final X500Principal debugCertPrincipal = new X500Principal("CN=Android Debug,O=Android,C=US");
    public static volatile boolean verified = false;

    /**
     * Calls the static get(String) of android.os.SystemProperties through reflection; lookup and
     * invocation failures are thrown to the caller.
     */
    public static String getSystemProperty(String property) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class clazz = Class.forName("android.os.SystemProperties");
        Method getMethod = clazz.getMethod("get", String.class);
        return (String) getMethod.invoke(clazz, property);
    }

    public static boolean permissionsIntact(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pkgInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            PermissionInfo[] perms = pkgInfo.permissions;
            // No declared permissions, or any failure during the lookup, counts as intact; only a
            // differing protection level returns false.
            if (perms == null) {
                return true;
            }
            for (int i = 0; i < perms.length; i++) {
                PermissionInfo currPermInfo = pm.getPermissionInfo(perms[i].name, 0);
                if (perms[i].protectionLevel != currPermInfo.protectionLevel) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    public static byte[] computeSignatureKey(Context context) {
        boolean isDebuggerConnected = Debug.isDebuggerConnected();
        byte[] sigMd5 = new byte[16];
        // Redraws until byte 15 differs from the checksum of bytes 0-14, so a matching checksum
        // appears only where a line below writes it.
        do {
            ByteUtils.fillRandom(sigMd5);
        } while (ByteUtils.checksum(ByteUtils.slice(sigMd5, 0, 15)) == sigMd5[15]);
        Signature[] sigs;
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            sigs = packageInfo.signatures;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < sigs.length; i++) {
                // One byte per certificate is replaced with a random byte, for at most the first
                // 16 certificates.
                if (i < 16) {
                    sigMd5[i] = ByteUtils.randomByte();
                }
                InputStream input = new ByteArrayInputStream(sigs[i].toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(input);
                X500Principal subjectPrincipal = cert.getSubjectX500Principal();
                // A certificate whose subject is the standard Android debug principal writes the
                // checksum into byte 15 and ends the scan; a missing package leaves the bytes as
                // drawn.
                if (subjectPrincipal.equals(debugCertPrincipal)) {
                    sigMd5[15] = ByteUtils.checksum(ByteUtils.slice(sigMd5, 0, 15));
                    break;
                } else {
                    continue;
                }
            }
        } catch (PackageManager.NameNotFoundException nameExc) {
        } catch (CertificateException certExc) {
            certExc.printStackTrace();
        }
        if (isDebuggerConnected) {
            sigMd5[15] = ByteUtils.checksum(ByteUtils.slice(sigMd5, 0, 15));
        }
        // Byte 15 is cleared on every path before return, after any checksum written above.
        sigMd5[15] = 0x00;
        return sigMd5;
    }
}
