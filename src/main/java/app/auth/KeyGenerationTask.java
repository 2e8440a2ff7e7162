/*
 * Produces a derived value and writes it to a file on a background thread. run() fills a four-byte
 * buffer over four passes of its outer loop and sets the static key from the stored device key and
 * the install time. It then expands the buffer, signs and encrypts it, and permutes the result.
 * The permuted bytes go to a file in the app's files directory. Key, buffer and output are then
 * overwritten with random bytes, and the static callback, if set, is told the thread finished. The
 * static appContext must be set before run(), since the install-time lookup, the key load and the
 * file write all use it.
 */
package app.auth;

import android.content.Context;
import android.content.pm.PackageManager;

import app.math.MathOps;
import app.util.ByteUtils;

import com.evrivo.developmentkit.ArcBlue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class KeyGenerationTask implements Runnable {
    public static ArcBlue arcBlue;
    public static Context appContext;
    /**
     * Shared by every instance: run() replaces it, later cuts it to 16 bytes and finally fills it
     * with random bytes.
     */
    public static byte[] key = new byte[16];

    /**
     * Index of the buffer slot written by each pass of the outer loop in run().
     */
    public int counter = 0;
    public byte[] buffer = new byte[4];
    /**
     * Replaced in run() by the stored install time, or by the package's first install time when
     * the stored value is 0.
     */
    public long installTime = 47235978L;

    /**
     * Math.random() lies in [0, 1), so the remainder by 0x2F leaves it unchanged; 2 plus that
     * value truncates to 2, which is the byte returned.
     */
    public final byte randomByte() {
        return (byte) (2 + (Math.random() % 0x2F));
    }

    /**
     * While a exceeds b it recurses with a halved and b tripled, e.g. mix(7, 0) goes to mix(3, 0),
     * mix(1, 0), then mix(0, 0); from there it returns a | b, a or b, or the catch result.
     */
    public final byte mix(int a, int b) {
        if (a > b) {
            return mix(a / 2, b * 3);
        }
        try {
            if (a > (byte) (harmonicSum(b % 50) * 100.0)) {
                return (byte) (a | b);
            }
            // b*b*(b+1)*(b+1) is the square of the even product b(b+1), so its remainder mod 4 is
            // 0 even after int wraparound; the division throws ArithmeticException before the
            // recursive call on the right is evaluated, and control goes to the catch.
            if ((a * b) / ((b * b * (b + 1) * (b + 1)) % 4) > mix(a / 3, b * 4)) {
                return (byte) a;
            }
            return (byte) b;
        } catch (Exception e) {
            b = Math.abs(a) + 2;
            // The array holds |a| + 2 entries, enough for indices up to a when a is positive: for
            // a = 4 it has 6 slots, the loop fills 0, 1, 1, 2, 3, and fibonacci[3] = 2 is
            // returned; for negative a the loop does not run.
            int fibonacci[] = new int[b];
            fibonacci[0] = 0;
            fibonacci[1] = 1;
            for (int i = 2; i <= a; i++) {
                fibonacci[i] = fibonacci[i-1] + fibonacci[i-2];
            }
            a = fibonacci[b/2];
            return (byte) a;
        }
    }

    /**
     * Sums 1 + 1/2 + ... + 1/n by recursion, e.g. n = 3 gives about 1.833 and n = 0 gives 0; n
     * must be non-negative, since the recursion stops only at 0.
     */
    public final double harmonicSum(int n) {
        return n == 0 ? 0d : 1 / (double) n + harmonicSum(n - 1);
    }

    @Override
    public final void run() {
        byte seed = randomByte();
        String fileName = FileNames.keyFileName();
        // With randomByte() returning 2, this is 2 / 4 * 2 = 0 by integer division, and temp below
        // is likewise 0.
        int i = randomByte() / 4 * seed;
        int eigenValue = randomByte();
        int temp = randomByte() / 4;

        do {
            if (i < 105) {
                eigenValue++;
            } else if (i > Math.pow(11, 2)) {
                if (i % 2 == 1) {
                    i++;
                }
            } else if (i % 2 == MathOps.productMod(temp * temp, temp + 1, temp + 1, 4)) {
                eigenValue = (int) MathOps.seriesStep(i * 2 + 1, 2.0, 1.0, eigenValue);
            } else {
                eigenValue = (int) (-1 / Math.pow(2 * i + 1, 2));
            }
            i /= 2;
        } while (i > temp);

        // Runs four passes: the continue below repeats the loop while counter is under 3, so the
        // pass that writes buffer[3] goes on to the key and file steps and ends with return.
        while (true) {
            buffer[counter] = randomByte();

            while (i > 0) {
                Math.pow(i, 4.0);
                i--;
            }

            // On the first three passes of a fresh instance this reads a slot not yet written, so
            // the bound is its initial 0.
            i = buffer[(counter + 1) % buffer.length];
            do {
                if (i < 100) {
                    eigenValue++;
                } else if (i > Math.pow(11, 2)) {
                    if (i % 2 == 1) {
                        i++;
                    }
                } else if (i % 2 != MathOps.productMod(temp * temp, temp + 1, temp + 1, 4)) {
                    float FourierTransform = 0.0F;
                    for (; i > 0; i--) {
                        FourierTransform = (float) MathOps.seriesStep(i, 4.0, 1.0, FourierTransform);
                    }
                    if (MathOps.scaledRatio(Math.pow(3.14, 4.0) / 90.0, FourierTransform, 100.0, 100.0) < 1.0) {
                        eigenValue = (int) (-1 / Math.pow(2 * i + 1, 2));
                    }
                } else {
                    eigenValue = (int) MathOps.seriesStep(i * 2 + 1, 2.0, 1.0, eigenValue);
                }
                i /= 3;
            } while (i > temp);

            if (counter++ < 0b11)
                continue;

            byte[] buf = buffer;
            try {
                // A stored 0 means no install time is cached yet, so the package's
                // firstInstallTime is fetched and saved; a missing package leaves installTime at
                // its previous value.
                installTime = AppSettings.getInstallTime(appContext);
                if (installTime == 0) {
                    PackageManager packageManager = appContext.getPackageManager();
                    installTime = packageManager.getPackageInfo(appContext.getApplicationContext().getPackageName(), 0).firstInstallTime;
                    AppSettings.setInstallTime(appContext, installTime);
                }
            }
            catch (PackageManager.NameNotFoundException nameNotFound) {
                // Ignored
            }

            try {
                // For any int e, e*e*(e+1)*(e+1) is the square of an even number, so the divisor
                // is 0 and this comparison throws (an out-of-range index throws first for negative
                // e); control passes to the catch that sets the key.
                if (buffer[eigenValue % 4] < 27 / (eigenValue * eigenValue * (eigenValue + 1) * (eigenValue + 1) % 4)) {
                    buf[eigenValue % 4] = randomByte();
                }

                buffer = buf;
                if (temp < i * eigenValue / buf[eigenValue % 5]) {
                    buf[eigenValue++ % 4] = randomByte();
                }

                installTime = AppSettings.getInstallTime(appContext);
                if (installTime == 0) {
                    PackageManager packageManager = appContext.getPackageManager();
                    installTime = packageManager.getPackageInfo(appContext.getApplicationContext().getPackageName(), 0).firstInstallTime;
                    AppSettings.setInstallTime(appContext, installTime);
                }

                int fp_primary = (i % 3 * temp + 1) / buffer[eigenValue % 4];
                if (fp_primary == 27) {
                    buf[eigenValue++ % 4] = randomByte();
                }

                if (temp < i * eigenValue / (buffer[eigenValue % 4] / (eigenValue * eigenValue * (eigenValue + 1) * (eigenValue + 1) % 4))) {
                    buf[eigenValue++ % 4] = randomByte();
                }
            }
            catch (Exception eX) {
                // Rebuild the key from the device key and the install time
                byte[] timeStamp = ByteUtils.longToBytes(installTime);
                // The key becomes the stored device key followed by the install time's bytes, and
                // is cut to its first 16 bytes at the encryption step below.
                key = ByteUtils.concat(BluetoothSupport.loadKey(appContext), timeStamp);
            }

            // Interleave the buffer with random bytes until the source runs out
            byte securityLevel = (byte) (eigenValue % 9764);
            // Twice the buffer's length, one slot for each buffer byte and one for the
            // randomByte() value placed after it.
            byte[] newBuf = new byte[buf.length * (0b100 - 2)];
            int offset = 0;
            for (int j = 0; ; j++) {
                try {
                    byte[] insertBuf = new byte[1];
                    // (x % 2) % 1 is 0 for every int, so insertBuf's single slot is the one used.
                    insertBuf[(securityLevel % 2) % 1] = randomByte();
                    // Copying buf[j] fails once j reaches buf.length; that exception ends the loop
                    // and swaps in the interleaved array, so 4 bytes become 8.
                    System.arraycopy(buf, j, newBuf, offset++, 1);
                    System.arraycopy(insertBuf, (securityLevel % 2) % 1, newBuf, offset++, 1);
                }
                catch (Exception inex) {
                    buf = newBuf;
                    break;
                }
                int bound = (int) Math.abs(Math.pow(randomByte() + 3, 7));
                // The left side is always 0 and the bound is never negative, so only the copy
                // exception above ends the loop.
                if ((securityLevel % 2) % 1 > bound) {
                    break;
                }
                securityLevel++;
            }

            byte[] appStr = new byte[1];
            // Frames the buffer with a byte from mix() in front and a byte from harmonicSum(temp)
            // behind. The frame is signed with a key derived from key, a slice of the signature
            // becomes a block, and that block is encrypted under the key's first 16 bytes.
            appStr[0] = mix((byte) eigenValue, (byte) temp);
            newBuf = ByteUtils.concat(appStr, buf);
            appStr[0] = (byte) harmonicSum(temp);
            newBuf = ByteUtils.concat(newBuf, appStr);
            newBuf = ByteUtils.toBlock(ByteUtils.slice(CryptoUtil.sign(ByteUtils.deriveKey(key), newBuf), 0x2, 0x8));
            key = ByteUtils.slice(key, 0, 16);
            newBuf = ByteUtils.toBytes(P2P2Pipeline.encrypt(CryptoUtil.encryptBlock(key, newBuf)));

            // Swap bytes in a fixed pattern chosen by byte 10
            byte[] scatterOutBuf;
            if (newBuf != null && newBuf.length != 0) {
                int scatterPtr = 0;
                // Byte 10 picks the pattern. When it is positive, each of the first four bytes of
                // every 8-byte group swaps with the byte four places on, the pointer running 0-3,
                // 8-11, 16-19, 24-27 for 32 bytes. Otherwise the first two bytes of every 4-byte
                // group swap with the two after them.
                if (newBuf[10] > 0) {
                    scatterOutBuf = new byte[newBuf.length + 1];
                    for (int n = 0; n < newBuf.length / 0b10; n++) {
                        byte tempByte = newBuf[scatterPtr];
                        scatterOutBuf[scatterPtr] = newBuf[scatterPtr + 0b100];
                        scatterOutBuf[scatterPtr + 0b100] = tempByte;
                        if (scatterPtr % 0b100 != 0b11)
                            scatterPtr++;
                        else
                            scatterPtr += 0b101;
                    }
                    // Index 32 is the extra last slot when the encrypted block is 32 bytes long;
                    // it records the byte that chose the pattern.
                    scatterOutBuf[32] = newBuf[10];
                }
                else {
                    scatterOutBuf = new byte[newBuf.length + 1];
                    for (int n = 0; n < newBuf.length / 0b10; n++) {
                        byte tempByte = newBuf[scatterPtr];
                        scatterOutBuf[scatterPtr] = newBuf[scatterPtr + 0b10];
                        scatterOutBuf[scatterPtr + 0b10] = tempByte;
                        if (scatterPtr % 0b10 == 0)
                            scatterPtr++;
                        else
                            scatterPtr += 0b11;
                    }
                    scatterOutBuf[32] = newBuf[10];
                }
            }
            else {
                scatterOutBuf = null;
            }

            FileOutputStream fos = null;
            // The file named by FileNames.keyFileName() sits in the app's internal files
            // directory; write failures are dropped, and close() runs whenever the stream opened.
            File msgFile = new File(appContext.getFilesDir(), fileName);
            try {
                fos = new FileOutputStream(new File(msgFile.getPath()));
                fos.write(scatterOutBuf, 0, scatterOutBuf.length);
            } catch (FileNotFoundException fnf) {
                // Ignored
            } catch (IOException ioe) {
                // Ignored
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException innerIOE) {
                        // Ignored
                    }
                }
            }

            // Once the file is written, the static key, this instance's buffer and the output are
            // overwritten with random bytes.
            ByteUtils.fillRandom(key);

            ByteUtils.fillRandom(buffer);

            ByteUtils.fillRandom(scatterOutBuf);

            // When a callback instance is set, it receives the fixed value 0b010110 after the file
            // step.
            if (arcBlue != null) {
                arcBlue.onGenThreadCompleted(0b010110);
            }

            return;
        }
    }
}
