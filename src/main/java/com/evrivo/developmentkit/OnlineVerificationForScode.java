/*
 * Submits a security code to a server over two encrypted request/reply rounds. sendStep(1) creates
 * a Diffie-Hellman public value and posts it with the UUID and a stored random value. The reply
 * reaches onServerResponseReceived, which derives a 16-byte session key from a digest of the
 * shared secret, checks the reply's hash and result code, and then calls sendStep(2) to post the
 * security code encrypted under that key. The field state picks which reply is expected: 1 for the
 * key reply, 3 for the verification reply. The constructor sets it to 0, and any other value makes
 * a reply a no-op.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.util.Base64;

import display.ErrorDisplay;

import util.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth.AppSettings;
import app.auth.CryptoUtil;
import app.auth.DiffieHellmanExchange;
import app.auth.ServerResponseListener;

import response.ResponseParser;

public class OnlineVerificationForScode implements ServerResponseListener {
    public Context context;
    public String uuid;
    /**
     * Session key shared by encryption and decryption. It is overwritten with the first 16 bytes
     * of the shared-secret digest while handling the first reply.
     */
    public byte[] key = new byte[16];
    /**
     * Kept from sendStep(1) until the first reply, because computing the shared secret needs the
     * private half created together with the public value.
     */
    public DiffieHellmanExchange exchange;
    public int state;
    public String token;
    public String securityCode;

    public OnlineVerificationForScode(Context context, String uuid, String token, String securityCode) {
        this.context = context;
        this.uuid = uuid;
        this.token = token;
        this.securityCode = securityCode;
        state = 0;
    }

    /**
     * Only step numbers 1 and 2 do anything. The securityCode argument is read only in step 2 and
     * can differ from the field of the same name.
     */
    public final void sendStep(int stepNumber, String securityCode) {
        JSONObject json = null;
        String encrypted = null;
        byte[] payload;
        String hash;
        String randomValue;
        byte[] randomValueBytes;

        switch (stepNumber) {
            case 1:
                exchange = new DiffieHellmanExchange();
                byte[] publicValue = exchange.createPublicValue();
                String hexEncodedPublicValue = ByteUtils.toHex(publicValue);

                // A JSONException is swallowed, so a partly filled object would still be sent.
                try {
                    json = new JSONObject();
                    json.put("UUID", uuid);
                    json.put("PublicKey", hexEncodedPublicValue);
                    json.put("RandomValue", AppSettings.getRandomValue(context));
                } catch (JSONException e) {
                }
                String jsonString = json.toString();
                OnlineWorkerForScode.sendRegistration(jsonString);
                break;

            case 2:
                try {
                    json = new JSONObject();
                    json.put("SecurityCode", securityCode);
                } catch (JSONException e) {
                }
                String postdataJsonString = json.toString();
                // The hash covers the plaintext JSON, in hex, so the receiver can check it after
                // decrypting. getBytes() uses the platform default charset for both the hash and
                // the cipher input.
                hash = ByteUtils.toHex(CryptoUtil.digest(postdataJsonString.getBytes()));
                // A fresh IV is made for each message and travels in the "IV" field, which lets
                // decryptPayload on the other side reverse it.
                randomValue = ByteUtils.randomHex(16);
                randomValueBytes = ByteUtils.toBytes(randomValue);
                payload = CryptoUtil.encrypt(key, postdataJsonString.getBytes(), randomValueBytes, "/ISO10126Padding");
                encrypted = Base64.encodeToString(payload, Base64.DEFAULT);
                try {
                    json = new JSONObject();
                    json.put("UUID", uuid);
                    json.put("Data", encrypted);
                    json.put("IV", randomValue);
                    json.put("DataHash", hash);
                } catch (JSONException e) {
                }
                // The worker's static send method posts with its static listener, so the reply is
                // routed to whichever instance the worker was constructed with.
                OnlineWorkerForScode.sendVerification(json.toString());
                break;
        }
    }

    // Decrypts the Base64 "Data" of a server response with the session key and the response's IV.
    public final byte[] decryptPayload(String response) {
        // The key must already hold the derived session key. The IV is hex in the response and is
        // turned back into bytes here.
        String data = ResponseParser.extractData(response);
        String iv = ResponseParser.extractIv(response);
        byte[] encrypted = Base64.decode(data, Base64.DEFAULT);
        return CryptoUtil.decrypt(key, encrypted, ByteUtils.toBytes(iv), "/ISO10126Padding");
    }

    @Override
    public void onServerResponseReceived(String result) {
        String publicKey;
        byte[] sharedSecret;
        int resultCode;
        byte[] decrypted;
        byte[] computedHash;
        byte[] serverHash;
        String deciphered = "";

        switch (state) {
            case 1:
                // The state advances before processing, so a repeated reply is not handled again
                // as a key reply.
                state = 2;
                publicKey = ResponseParser.extractPublicKey(result);
                sharedSecret = exchange.computeSharedSecret(ByteUtils.toBytes(publicKey));
                sharedSecret = CryptoUtil.digest(sharedSecret);
                // If the digest returns null, the key keeps its previous contents.
                if (sharedSecret != null) {
                    System.arraycopy(sharedSecret, 0, key, 0, 16);
                }

                decrypted = decryptPayload(result);
                computedHash = CryptoUtil.digest(decrypted);
                serverHash = ByteUtils.toBytes(ResponseParser.extractHash(result));
                // The state moves to 3 on both branches of this check, so the next reply is
                // treated as the verification reply.
                if (!Arrays.equals(computedHash, serverHash)) {
                    sendStep(2, String.valueOf(10));
                    state = 3;
                } else {

                    try {
                        // US-ASCII is a charset every Java platform must support, so the catch is
                        // not expected to run. If it did, deciphered would stay "".
                        deciphered = new String(decrypted, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    resultCode = ResponseParser.parseResultCode(deciphered);
                    // Result code 0 sends the security code. Any other code shows an error and
                    // leaves the state at 2, which neither case handles, so later replies are
                    // ignored.
                    switch (resultCode) {
                        case 0:
                            sendStep(2, securityCode);
                            state = 3;
                            break;
                        default:
                            ErrorDisplay.showError(context, resultCode);
                            break;
                    }
                }
                break;

            case 3: {
                // State 4 matches no case, so this is the last reply processed.
                state = 4;

                decrypted = decryptPayload(result);
                computedHash = CryptoUtil.digest(decrypted);
                serverHash = ByteUtils.toBytes(ResponseParser.extractHash(result));
                if (!Arrays.equals(computedHash, serverHash)) {
                    // On a hash mismatch, error 11 is shown and the result code is not read.
                    ErrorDisplay.showError(context, 11);
                    break;
                }

                deciphered = "";
                try {
                    deciphered = new String(decrypted, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                resultCode = ResponseParser.parseResultCode(deciphered);
                // The parsed result code, including 0, is handed to ErrorDisplay as is.
                ErrorDisplay.showError(context, resultCode);

                break;
            }
        }
    }
}
