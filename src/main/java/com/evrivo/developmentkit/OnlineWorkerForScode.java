/*
 * Sends the two requests of the security-code exchange over HTTP POST. All state is static. The
 * constructor copies the listener, context and server host into static fields, and
 * sendRegistration and sendVerification then build a URL as prefix + host + path + JSON payload.
 * They pass it to HttpPostTask with the tag "1" or "2". The constructor must run before either
 * send call, or the listener is null and the host concatenates as "null". The three fixed string
 * pieces are built once in the static initializer by looking up characters in the table from
 * ByteUtils.getAlphabet.
 */
package com.evrivo.developmentkit;

import android.content.Context;

import util.ByteUtils;

import net.HttpPostTask;

import text.CharIndexer;

public class OnlineWorkerForScode {
    /**
     * Receives every HTTP reply. It is set only through the constructor.
     */
    public static OnlineVerificationForScode listener;
    public static Context appContext;
    public static String serverBase;
    public static String userAgent;
    /**
     * Holds the most recent JSON payload and is replaced on each send.
     */
    public static String payload;
    public static final String registerPath;
    public static final String verifyPath;
    public static final String urlPrefix;
    public static int counter;

    // The request strings are assembled at runtime from indices into a character table.
    static {
        // idx counts the entries filled so far, and only that many are turned into characters.
        int idx = 0;
        StringBuilder sb = new StringBuilder(100);
        // There are 100 slots per string, so no string built here may exceed 100 characters.
        int[] indices = new int[100];
        // Each entry below is an index into this character array. Every index must fall inside it,
        // or class initialisation fails with ExceptionInInitializerError and the class becomes
        // unusable.
        char[] alphabet = ByteUtils.getAlphabet();

        indices[idx++] = CharIndexer.computeIndex(31, 18, 4);
        indices[idx++] = CharIndexer.computeIndex(99, 6, 2);
        indices[idx++] = CharIndexer.computeIndex(14, 10, 1);
        indices[idx++] = CharIndexer.computeIndex(94, 8, 2);
        indices[idx++] = CharIndexer.computeIndex(31, 18, 4);
        indices[idx++] = CharIndexer.computeIndex(42, 4, 2);
        indices[idx++] = CharIndexer.computeIndex(30, 1, -1);
        indices[idx++] = CharIndexer.computeIndex(60, 2, 2);
        indices[idx++] = CharIndexer.computeIndex(45, 5, 1);
        indices[idx++] = CharIndexer.computeIndex(36, 1, -2);
        indices[idx++] = CharIndexer.computeIndex(99, 6, 2);
        indices[idx++] = CharIndexer.computeIndex(109, 11, -1);
        indices[idx++] = CharIndexer.computeIndex(100, 7, 1);
        indices[idx++] = CharIndexer.computeIndex(31, 18, 4);
        // Some entries come from ByteUtils.decodeValue plus arithmetic instead of computeIndex.
        // They are still plain array indices and obey the same bounds.
        indices[idx++] = ByteUtils.decodeValue(52) + 2;
        indices[idx++] = CharIndexer.computeIndex(140, 7, 2);
        indices[idx++] = CharIndexer.computeIndex(24, 11, 1);
        indices[idx++] = CharIndexer.computeIndex(42, 4, 2);
        indices[idx++] = CharIndexer.computeIndex(100, 7, 1);
        indices[idx++] = ByteUtils.decodeValue(18) * 9;
        indices[idx++] = CharIndexer.computeIndex(42, 4, 2);
        indices[idx++] = CharIndexer.computeIndex(140, 7, 2);
        indices[idx++] = ByteUtils.decodeValue(100) * 7;
        indices[idx++] = CharIndexer.computeIndex(48, 12, -2);
        indices[idx++] = CharIndexer.computeIndex(109, 11, -1);
        indices[idx++] = CharIndexer.computeIndex(94, 8, 2);
        indices[idx++] = CharIndexer.computeIndex(24, 11, 1);
        indices[idx++] = CharIndexer.computeIndex(48, 12, 2);
        indices[idx++] = CharIndexer.computeIndex(60, 2, 2);
        indices[idx++] = CharIndexer.computeIndex(140, 7, 2);
        indices[idx++] = CharIndexer.computeIndex(48, 12, 2);
        indices[idx++] = ByteUtils.decodeValue(102) * 11;
        indices[idx++] = CharIndexer.computeIndex(31, 18, 4);
        indices[idx++] = CharIndexer.computeIndex(30, 14, 1);
        indices[idx++] = ByteUtils.decodeValue(18) * 9;
        indices[idx++] = CharIndexer.computeIndex(140, 7, 2);
        indices[idx++] = CharIndexer.computeIndex(48, 12, 2);
        indices[idx++] = ByteUtils.decodeValue(102) * 11;
        indices[idx++] = CharIndexer.computeIndex(54, 18, 2);

        // Only the first idx entries are read, so unused slots of the array are never looked up.
        for (int i = 0; i < idx; i++) {
            sb.append(alphabet[indices[i]]);
        }

        registerPath = sb.toString();

        // The buffers are reset for the second string. Its first 14 entries repeat the same calls
        // as registerPath, so both paths start with the same segment.
        idx = 0;
        sb = new StringBuilder(100);
        indices = new int[100];
        alphabet = ByteUtils.getAlphabet();

        indices[idx++] = CharIndexer.computeIndex(31, 18, 4);
        indices[idx++] = CharIndexer.computeIndex(99, 6, 2);
        indices[idx++] = CharIndexer.computeIndex(14, 10, 1);
        indices[idx++] = CharIndexer.computeIndex(94, 8, 2);
        indices[idx++] = CharIndexer.computeIndex(31, 18, 4);
        indices[idx++] = CharIndexer.computeIndex(42, 4, 2);
        indices[idx++] = CharIndexer.computeIndex(30, 1, -1);
        indices[idx++] = CharIndexer.computeIndex(60, 2, 2);
        indices[idx++] = CharIndexer.computeIndex(45, 5, 1);
        indices[idx++] = CharIndexer.computeIndex(36, 1, -2);
        indices[idx++] = CharIndexer.computeIndex(99, 6, 2);
        indices[idx++] = CharIndexer.computeIndex(109, 11, -1);
        indices[idx++] = CharIndexer.computeIndex(100, 7, 1);
        indices[idx++] = CharIndexer.computeIndex(31, 18, 4);
        indices[idx++] = CharIndexer.computeIndex(45, 5, 1);
        indices[idx++] = CharIndexer.computeIndex(140, 7, 2);
        indices[idx++] = CharIndexer.computeIndex(109, 11, -1);
        indices[idx++] = CharIndexer.computeIndex(94, 8, 2);
        indices[idx++] = CharIndexer.computeIndex(26, 8, -1);
        indices[idx++] = CharIndexer.computeIndex(48, 12, 2);
        indices[idx++] = CharIndexer.computeIndex(42, 4, 2);
        indices[idx++] = CharIndexer.computeIndex(100, 7, 1);
        indices[idx++] = ByteUtils.decodeValue(18) * 9;
        indices[idx++] = CharIndexer.computeIndex(42, 4, 2);
        indices[idx++] = CharIndexer.computeIndex(140, 7, 2);
        indices[idx++] = ByteUtils.decodeValue(100) * 7;
        indices[idx++] = CharIndexer.computeIndex(48, 12, -2);
        indices[idx++] = CharIndexer.computeIndex(109, 11, -1);
        indices[idx++] = CharIndexer.computeIndex(94, 8, 2);
        indices[idx++] = CharIndexer.computeIndex(24, 11, 1);
        indices[idx++] = CharIndexer.computeIndex(48, 12, 2);
        indices[idx++] = CharIndexer.computeIndex(36, 1, -2);
        indices[idx++] = ByteUtils.decodeValue(42) * 10;
        indices[idx++] = CharIndexer.computeIndex(100, 7, 1);
        indices[idx++] = CharIndexer.computeIndex(140, 7, 2);
        indices[idx++] = CharIndexer.computeIndex(31, 18, 4);
        indices[idx++] = CharIndexer.computeIndex(30, 14, 1);
        // computeIndexAlt is a separate method from computeIndex, and its results are used the
        // same way as indices into the alphabet.
        indices[idx++] = CharIndexer.computeIndexAlt(87, 12, 1);
        indices[idx++] = CharIndexer.computeIndex(140, 7, 2);
        indices[idx++] = CharIndexer.computeIndexAlt(109, 11, 1);
        indices[idx++] = CharIndexer.computeIndex(94, 8, 2);
        indices[idx++] = CharIndexer.computeIndexAlt(26, 8, 1);
        indices[idx++] = CharIndexer.computeIndex(48, 12, 2);
        indices[idx++] = CharIndexer.computeIndex(54, 18, 2);

        for (int i = 0; i < idx; i++) {
            sb.append(alphabet[indices[i]]);
        }

        verifyPath = sb.toString();

        // The third string has 8 characters and is placed in front of the host in every URL built
        // by the send methods.
        idx = 0;
        sb = new StringBuilder(100);
        indices = new int[100];
        alphabet = ByteUtils.getAlphabet();

        indices[idx++] = CharIndexer.computeIndex(60, 8, 1);
        indices[idx++] = CharIndexer.computeIndex(24, 11, 1);
        indices[idx++] = CharIndexer.computeIndex(24, 11, 1);
        indices[idx++] = CharIndexer.computeIndex(14, 10, 1);
        indices[idx++] = ByteUtils.decodeValue(102) * 11;
        indices[idx++] = CharIndexer.computeIndex(20, 17, 3);
        indices[idx++] = CharIndexer.computeIndex(31, 18, 4);
        indices[idx++] = CharIndexer.computeIndex(31, 18, 4);

        for (int i = 0; i < idx; i++) {
            sb.append(alphabet[indices[i]]);
        }

        urlPrefix = sb.toString();
        counter = 0;
    }


    /**
     * Instance syntax writes static fields here, so each new worker replaces the listener, context
     * and host for all later sends.
     */
    public OnlineWorkerForScode(OnlineVerificationForScode listener, Context context, String restServerHost) {
        this.listener = listener;
        this.appContext = context;
        this.serverBase = restServerHost;
    }

    public static void sendRegistration(String safePayload) {
        payload = safePayload;
        // The JSON text is appended directly after the path, with no URL encoding. The second
        // array element, "1" here and "2" for verification, is passed to HttpPostTask together
        // with the URL.
        new HttpPostTask(listener, null).execute(new String[] {urlPrefix + serverBase + registerPath + payload, "1"});
    }

    public static void sendVerification(String safePayload) {
        payload = safePayload;
        new HttpPostTask(listener, null).execute(new String[] {urlPrefix + serverBase + verifyPath + payload, "2"});
    }
}
