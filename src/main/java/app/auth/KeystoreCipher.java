/*
 * Encrypts and decrypts byte arrays with AES in CBC mode, using a secret key fetched by alias from
 * a KeyStore. Each method returns ByteUtils.encode of the output, or null when the alias is
 * missing or a caught exception is thrown. The store type, alias and IV are built once in the
 * static initializer from the shared character table, and both methods use that same IV. decrypt
 * takes raw bytes while encrypt returns a string, so a caller must turn that string back into
 * bytes before decrypting it. Both methods are static and synchronized on the class, so their
 * calls never run at the same time.
 */
package app.auth;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import encoding.ByteUtils;
import indexing.CharIndexer;

/**
 * Abstract with only static members, so it is used without an instance.
 */
public abstract class KeystoreCipher {
    public static final String keyStoreType;
    public static final String keyAlias;
    /**
     * Not final: any write to it changes the IV that both encrypt and decrypt use, and output made
     * under one IV does not decrypt under another.
     */
    public static byte[] iv;

    // Each value is assembled from positions in the shared character table.
    static {
        int[] typeIndices = new int[100];
        char[] typeChars = ByteUtils.charTable();
        typeIndices[0] = CharIndexer.shiftedIndex(117, 1, 4);
        typeIndices[1] = CharIndexer.shiftedIndex(72, 10, 1);
        typeIndices[2] = CharIndexer.index(100, 7, 1);
        typeIndices[3] = CharIndexer.shiftedIndex(109, 11, 1);
        typeIndices[4] = ByteUtils.baseIndex(42)*10;
        typeIndices[5] = CharIndexer.index(94,8,2);
        typeIndices[6] = CharIndexer.index(100, 7, 1);
        typeIndices[7] = CharIndexer.index(60,2,2);
        typeIndices[8] = CharIndexer.index(140,7,2);
        typeIndices[9] = CharIndexer.index(48,12,2);
        typeIndices[10] = CharIndexer.index(42,4,2);
        typeIndices[11] = CharIndexer.index(24, 11, 1);
        typeIndices[12] = ByteUtils.baseIndex(42)*10;
        typeIndices[13] = CharIndexer.shiftedIndex(109, 11, 1);
        typeIndices[14] = CharIndexer.index(140,7,2);
        StringBuilder typeBuilder = new StringBuilder(100);
        // Reads exactly the 15 filled slots; an unfilled slot would hold 0 and append the table's
        // first character.
        for (int i = 0; i < 15; i++) {
            typeBuilder.append(typeChars[typeIndices[i]]);
        }
        keyStoreType = typeBuilder.toString();

        int[] aliasIndices = new int[100];
        char[] aliasChars = ByteUtils.charTable();
        aliasIndices[0] = ByteUtils.baseIndex(15)*3;
        aliasIndices[1] = CharIndexer.index(48,12,2);
        aliasIndices[2] = CharIndexer.shiftedIndex(117, 1, 4);
        aliasIndices[3] = CharIndexer.index(140,7,2);
        aliasIndices[4] = ByteUtils.baseIndex(102)*11;
        aliasIndices[5] = CharIndexer.index(60,2,2);
        aliasIndices[6] = CharIndexer.index(140,7,2);
        aliasIndices[7] = CharIndexer.index(48,12,2);
        aliasIndices[8] = CharIndexer.shiftedIndex(117, 1, 4);
        aliasIndices[9] = CharIndexer.index(94, 9, 1);
        aliasIndices[10] = CharIndexer.index(94,8,2);
        aliasIndices[11] = CharIndexer.index(99, 6, 2);
        aliasIndices[12] = ByteUtils.baseIndex(102)*11;
        StringBuilder aliasBuilder = new StringBuilder(100);
        // Reads exactly the 13 filled slots.
        for (int i = 0; i < 13; i++) {
            aliasBuilder.append(aliasChars[aliasIndices[i]]);
        }
        keyAlias = aliasBuilder.toString();

        int[] ivIndices = new int[100];
        char[] ivChars = ByteUtils.charTable();
        ivIndices[0] = CharIndexer.index(35, 14, 3);
        ivIndices[1] = ByteUtils.baseIndex(52) + 1;
        ivIndices[2] = CharIndexer.index(115,16,1);
        ivIndices[3] = CharIndexer.index(135,15,1);
        ivIndices[4] = CharIndexer.index(117,1,-4);
        ivIndices[5] = CharIndexer.index(30,1,-1);
        ivIndices[6] = CharIndexer.index(35, 14, 3);
        ivIndices[7] = CharIndexer.index(35, 14, 3);
        ivIndices[8] = CharIndexer.index(70, 15, 0);
        ivIndices[9] = CharIndexer.index(72, 16, 2);
        ivIndices[10] = CharIndexer.index(36,1,-2);
        ivIndices[11] = CharIndexer.index(36,1,-2);
        ivIndices[12] = CharIndexer.index(72, 16, 2);
        ivIndices[13] = CharIndexer.index(55, 16, 0);
        ivIndices[14] = CharIndexer.index(15, 14, 2);
        ivIndices[15] = CharIndexer.index(135,15,1);
        ivIndices[16] = ByteUtils.baseIndex(52) + 1;
        ivIndices[17] = CharIndexer.shiftedIndex(33, 1, 3);
        ivIndices[18] = CharIndexer.index(115,16,1);
        ivIndices[19] = CharIndexer.index(115,16,1);
        ivIndices[20] = CharIndexer.index(17, 15, 2);
        ivIndices[21] = CharIndexer.index(72,16,3);
        ivIndices[22] = CharIndexer.shiftedIndex(113,1,0);
        ivIndices[23] = CharIndexer.index(117,1,-4);
        ivIndices[24] = CharIndexer.index(135,15,1);
        ivIndices[25] = CharIndexer.index(17, 15, 2);
        ivIndices[26] = CharIndexer.shiftedIndex(30,1,1);
        ivIndices[27] = CharIndexer.shiftedIndex(30,1,1);
        ivIndices[28] = CharIndexer.index(55, 16, 0);
        ivIndices[29] = CharIndexer.index(72,16,3);
        ivIndices[30] = CharIndexer.index(115,16,1);
        ivIndices[31] = CharIndexer.index(115,16,1);
        StringBuilder ivBuilder = new StringBuilder(100);
        // 32 characters are built here and ByteUtils.decode turns them into the IV bytes. AES in
        // CBC mode needs exactly 16 IV bytes, so any other decoded length makes cipher.init throw
        // InvalidAlgorithmParameterException, and both methods return null.
        for (int i = 0; i < 32; i++) {
            ivBuilder.append(ivChars[ivIndices[i]]);
        }
        iv = ByteUtils.decode(ivBuilder.toString());
    }

    /**
     * Loads the store, looks up the key without a password, decrypts with the fixed IV, and
     * returns the plaintext bytes through ByteUtils.encode.
     */
    public static synchronized String decrypt(byte[] encrypted) {
        String data = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // load(null) initializes a store that needs no input stream. It must precede
            // containsAlias and getKey, which throw KeyStoreException on an unloaded store.
            keyStore.load(null);
            if(keyStore.containsAlias(keyAlias)) {
                // The cast assumes the alias holds a secret key rather than a private key entry.
                SecretKey secretKey = (SecretKey) keyStore.getKey(keyAlias, null);
                String transformation = "AES/CBC/PKCS7Padding";
                Cipher cipher = Cipher.getInstance(transformation);
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
                // BadPaddingException follows a key or IV that does not match the encryption, or
                // altered data. IllegalBlockSizeException follows input whose length is not a
                // multiple of 16 bytes.
                byte [] arrData = cipher.doFinal(encrypted);
                data = ByteUtils.encode(arrData);
            }
            else {
                return null;
            }
        } catch (NoSuchPaddingException | KeyStoreException |
                IOException | CertificateException |
                UnrecoverableKeyException | NoSuchAlgorithmException |
                IllegalArgumentException | BadPaddingException | InvalidKeyException e) {
            // data is assigned only after doFinal and encode succeed, so every catch in this
            // method returns null.
            return data;
        } catch (InvalidAlgorithmParameterException e) {
            return data;
        } catch (IllegalBlockSizeException e) {
            return data;
        }
        return data;
    }

    /**
     * Mirrors decrypt with ENCRYPT_MODE, the same alias, IV and transformation, and the same null
     * results.
     */
    public static synchronized String encrypt(byte[] unEncrypted) {
        String data = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null);
            if(keyStore.containsAlias(keyAlias)) {
                SecretKey secretKey = (SecretKey) keyStore.getKey(keyAlias, null);
                String transformation = "AES/CBC/PKCS7Padding";
                Cipher cipher = Cipher.getInstance(transformation);
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
                // PKCS7 padding always adds 1 to 16 bytes, so 20 input bytes give 32 ciphertext
                // bytes and 32 input bytes give 48.
                byte [] arrData = cipher.doFinal(unEncrypted);
                data = ByteUtils.encode(arrData);
            }
            else {
                return null;
            }
        } catch (InvalidAlgorithmParameterException e) {
            // As in decrypt, data is still null whenever an exception reaches a catch, so each one
            // returns null.
            return data;
        } catch (KeyStoreException | IOException | CertificateException |
                NoSuchPaddingException | UnrecoverableKeyException |
                NoSuchAlgorithmException |
                InvalidKeyException | BadPaddingException e) {
            return data;
        } catch (IllegalBlockSizeException e) {
            return data;
        }
        return data;
    }
}
