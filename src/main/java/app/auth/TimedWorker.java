/*
 * Computes derivedKey on a worker thread and signals completion through timing.doneLatch. Mode 0
 * reads a 33-byte scrambled record from a file in the app's files directory, and other modes read
 * it from a SharedPreferences string. In both cases the record is unscrambled by undoing byte
 * swaps, decoded with PayloadDecoder, cut to 16 bytes and passed to CryptoUtil.derive together
 * with a 16-byte base key built from the device fingerprint and first-install time. Context and
 * timing must be set before run. Counter arithmetic on KeyTask.randomByte values surrounds this,
 * and in mode 0 it also yields the seeds written to timing.
 */
package app.auth;

import android.content.Context;
import android.content.pm.PackageManager;

import gb.ByteUtils;
import lg.CharIndexer;

import java.io.FileInputStream;
import java.io.IOException;

public final class TimedWorker implements Runnable {
    /**
     * Mode 0 takes the case-0 paths in every method and any other value takes the default paths;
     * mode 1 also gets a 16-byte hashInnerPadded.
     */
    public final int mode;
    /**
     * Receives the seeds in mode 0 and holds doneLatch, which run counts down once derivedKey is
     * set; it must be assigned before run.
     */
    public DeviceKeyDeriver timing;
    /**
     * Starts as 16 zero bytes; run replaces it with fingerprint and install-time bytes, cut to 16
     * for derive.
     */
    public byte[] baseKeyBuffer;
    /**
     * Scratch bytes; during run derivedKey aliases this array, so a write through either name
     * changes both.
     */
    public byte[] hashInnerPadded;
    /**
     * Used by run for the files directory, SharedPreferences, PackageManager and DeviceInfo, so it
     * must be set first.
     */
    public Context context;
    /**
     * First-install time from PackageManager, which mode 0 may instead take from AppSettings; 0
     * means it is not loaded yet.
     */
    public long installTime;
    /**
     * Result of run: the output of CryptoUtil.derive.
     */
    public byte[] derivedKey;

    /**
     * Every mode starts with a zeroed 16-byte baseKeyBuffer and installTime 0; only mode 1 gets a
     * 16-byte hashInnerPadded, and the others get 4 bytes.
     */
    public TimedWorker(int mode) {
        this.mode = mode;
        if (mode != 1) {
            this.baseKeyBuffer = new byte[16];
            this.hashInnerPadded = new byte[4];
            this.installTime = 0L;
            return;
        }
        this.baseKeyBuffer = new byte[16];
        this.hashInnerPadded = new byte[16];
        this.installTime = 0L;
    }

    /**
     * Adds CharIndexer.seriesTerm for value, value - 1 and so on while the value stays positive,
     * then checks whether compareScaled of 3.14^4/90 against that sum is below 1. Both modes
     * compute the same thing, and a value of 0 or less leaves the sum at 0.
     */
    public final boolean checkSeries(float value) {
        switch (this.mode) {
            case 0: {
                float sum = 0.0F;
                for (; !(value <= 0.0F); value -= 1.0F) {
                    sum = (float) CharIndexer.seriesTerm(value, 4.0, 1.0, sum);
                }
                return CharIndexer.compareScaled(Math.pow(3.140000104904175, 4.0) / 90.0, sum, 100.0, 100.0) < 1.0;
            }
            default: {
                float sum = 0.0F;
                for (; !(value <= 0.0F); value -= 1.0F) {
                    sum = (float) CharIndexer.seriesTerm(value, 4.0, 1.0, sum);
                }
                return CharIndexer.compareScaled(Math.pow(3.140000104904175, 4.0) / 90.0, sum, 100.0, 100.0) < 1.0;
            }
        }
    }

    /** Picks the swap width from byte 32 of the input; null or empty input gives null. */
    public final byte[] unscramble(byte[] data) {
        // Both modes behave the same way. Byte 32 is the selector, so non-empty input shorter than
        // 33 bytes throws ArrayIndexOutOfBoundsException. For example, a 33-byte record whose last
        // byte is 5 goes to swapByFour, and one ending in 0 goes to swapByTwo.
        byte[] result = null;
        switch (this.mode) {
            case 0:
                if (data != null && data.length != 0) {
                    if (data[32] <= 0) {
                        result = swapByTwo(data);
                    } else {
                        result = swapByFour(data);
                    }
                }
                return result;
            default:
                if (data != null && data.length != 0) {
                    if (data[32] <= 0) {
                        result = swapByTwo(data);
                    } else {
                        result = swapByFour(data);
                    }
                }
                return result;
        }
    }

    /**
     * Returns data.length - 1 bytes, which drops the selector byte, after swapping bytes four
     * apart from the top down. For 33 bytes the index runs 31, 30, 29, 28, then 23 to 20, 15 to 12
     * and 7 to 4, which gives 16 swaps (31 with 27 down to 4 with 0). In each 8-byte block the
     * upper four bytes change places with the lower four. Both modes are identical.
     */
    public final byte[] swapByFour(byte[] data) {
        switch (this.mode) {
            case 0: {
                byte[] result = new byte[data.length - 1];
                int index = data.length - 2;
                for (int step = data.length - 2; step >= data.length / 2; step--) {
                    byte current = data[index];
                    int partner = index - 4;
                    result[index] = data[partner];
                    result[partner] = current;
                    // At a multiple of 4 the index skips five, because the four bytes below it
                    // were already filled as partners, e.g. 28 jumps to 23.
                    if (index % 4 != 0) {
                        index--;
                    } else {
                        index -= 5;
                    }
                }
                return result;
            }
            default: {
                byte[] result = new byte[data.length - 1];
                int index = data.length - 2;
                for (int step = data.length - 2; step >= data.length / 2; step--) {
                    byte current = data[index];
                    int partner = index - 4;
                    result[index] = data[partner];
                    result[partner] = current;
                    if (index % 4 != 0) {
                        index--;
                    } else {
                        index -= 5;
                    }
                }
                return result;
            }
        }
    }

    /**
     * Uses the same scheme with pairs two apart. For 33 bytes the indices are 31, 30, 27, 26 and
     * so on down to 3, 2, which gives 16 swaps (31 with 29, 30 with 28, down to 2 with 0). These
     * swap the two halves of each 4-byte group, and the last byte is dropped.
     */
    public final byte[] swapByTwo(byte[] data) {
        switch (this.mode) {
            case 0: {
                byte[] result = new byte[data.length - 1];
                int index = data.length - 2;
                for (int step = data.length - 2; step >= data.length / 2; step--) {
                    byte current = data[index];
                    int partner = index - 2;
                    result[index] = data[partner];
                    result[partner] = current;
                    // An even index finishes a group, so skipping three lands on the next group's
                    // top byte, e.g. 30 goes to 27.
                    if (index % 2 != 0) {
                        index--;
                    } else {
                        index -= 3;
                    }
                }
                return result;
            }
            default: {
                byte[] result = new byte[data.length - 1];
                int index = data.length - 2;
                for (int step = data.length - 2; step >= data.length / 2; step--) {
                    byte current = data[index];
                    int partner = index - 2;
                    result[index] = data[partner];
                    result[partner] = current;
                    if (index % 2 != 0) {
                        index--;
                    } else {
                        index -= 3;
                    }
                }
                return result;
            }
        }
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // random is kept for the randomSeed and mixedSeed written to timing at the end.
                int random = Math.abs(KeyTask.randomByte());
                Math.abs(Math.abs(KeyTask.randomByte()) * random);
                // Name of the key file opened in the app's files directory below.
                String keyFileName = FileNames.keyFile();
                byte lowerBound = KeyTask.randomByte();
                // counter starts above lowerBound by a quarter of another random byte; a negative
                // quarter skips the loop. The final counter and quadSum feed the timing seeds.
                int counter = KeyTask.randomByte() / 4 + lowerBound;
                int quadSum = KeyTask.randomByte();
                for (; counter > lowerBound; counter--) {
                    if (counter < 105) {
                        quadSum++;
                    } else if (counter > Math.pow(5.0, 2.0)) {
                        if (counter % 2 == 1) {
                            counter++;
                        }
                    } else {
                        int parity = counter % 2;
                        int next = lowerBound + 1;
                        double term;
                        if (parity == CharIndexer.mixBits(lowerBound * lowerBound, next, next, 4)) {
                            term = CharIndexer.seriesTerm(counter * 2 + 1, 2.0, 1.0, quadSum);
                        } else {
                            term = -1.0 / Math.pow(counter * 2 + 1, 2.0);
                        }
                        quadSum = (int) term;
                    }
                }
                KeyTask.randomByte();
                // max is a fifth of a random byte taken modulo counter, and it is the lower bound
                // for the nested countdown loops below.
                int max = KeyTask.randomByte() / 5 % counter;
                for (; counter > max; counter--) {
                    for (; counter > max; counter--) {
                        if (counter < 105) {
                            quadSum++;
                        } else if (counter > Math.pow(5.0, 2.0)) {
                            if (counter % 2 == 1) {
                                counter++;
                            }
                        } else {
                            int parity = counter % 2;
                            int next = max + 1;
                            double term;
                            if (parity == CharIndexer.mixBits(max * max, next, next, 4)) {
                                term = CharIndexer.seriesTerm(counter * 2 + 1, 2.0, 1.0, quadSum);
                            } else {
                                term = -1.0 / Math.pow(counter * 2 + 1, 2.0);
                            }
                            quadSum = (int) term;
                        }
                    }
                    if (counter < 105) {
                        quadSum++;
                    } else if (counter > Math.pow(5.0, 2.0)) {
                        if (counter % 2 == 1) {
                            counter++;
                        } else {
                            for (; counter > max; counter--) {
                                if (counter < 105) {
                                    quadSum++;
                                } else if (counter > Math.pow(5.0, 2.0)) {
                                    if (counter % 2 == 1) {
                                        counter++;
                                    }
                                } else {
                                    int parity = counter % 2;
                                    int next = max + 1;
                                    quadSum = (int) (parity == CharIndexer.mixBits(max * max, next, next, 4)
                                            ? CharIndexer.seriesTerm(counter * 2 + 1, 2.0, 1.0, quadSum)
                                            : -1.0 / Math.pow(counter * 2 + 1, 2.0));
                                }
                            }
                        }
                    } else {
                        int parity = counter % 2;
                        int next = max + 1;
                        quadSum = (int) (parity == CharIndexer.mixBits(max * max, next, next, 4)
                                ? CharIndexer.seriesTerm(counter * 2 + 1, 2.0, 1.0, quadSum)
                                : -1.0 / Math.pow(counter * 2 + 1, 2.0));
                    }
                }
                FileInputStream stream = null;
                byte[] storedKey;
                try {
                    stream = new FileInputStream(this.context.getFilesDir().getPath() + "/" + keyFileName);
                    // 32 payload bytes plus the selector byte that unscramble checks.
                    byte[] header = new byte[33];
                    stream.read(header, 0, 33);
                    // Unscrambling gives 32 bytes, which are decoded with PayloadDecoder and cut
                    // to the first 16.
                    storedKey = ByteUtils.slice(ByteUtils.toBytes(PayloadDecoder.decode(unscramble(header))), 0, 16);
                } catch (IOException e) {
                    // unreadable key file: fall back to the base key buffer
                    storedKey = this.baseKeyBuffer;
                } finally {
                    // The stream is closed whether or not the read worked, and an error on close
                    // is ignored.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                // derivedKey and mask both alias hashInnerPadded here until derive assigns a new
                // array to derivedKey.
                byte[] mask = this.derivedKey = this.hashInnerPadded;
                try {
                    byte first = mask[quadSum % 4];
                    int next = quadSum + 1;
                    // With next = quadSum + 1 the divisor is (quadSum * next) squared modulo 4.
                    // The product quadSum * next is even, so the divisor is 0 and the division
                    // throws ArithmeticException into the catch below. For example, quadSum 3
                    // gives 3*3*4*4 = 144, and 144 % 4 = 0. A negative quadSum already throws one
                    // line earlier, on the index.
                    if (first < 27 / (quadSum * quadSum * next * next % 4)) {
                        if (counter < quadSum) {
                            quadSum = next;
                        } else if (counter > Math.pow(5.0, 2.0)) {
                            if (counter % 2 == 1) {
                                counter++;
                            } else {
                                this.derivedKey[quadSum % 4] = KeyTask.randomByte();
                            }
                        }
                    }
                    if (quadSum < counter * quadSum / (this.hashInnerPadded = this.derivedKey)[quadSum % 5]) {
                        int seriesSum = 0;
                        while (counter > 0) {
                            seriesSum = (int) (1.0 / Math.pow(counter, 4.0) + seriesSum);
                            counter--;
                            this.derivedKey[quadSum++ % 4] = KeyTask.randomByte();
                        }
                        if (CharIndexer.compareScaled(Math.pow(3.140000104904175, 4.0) / 90.0, seriesSum, 100.0, 100.0) < 1.0) {
                            quadSum = (int) (-1.0 / Math.pow(counter * 2 + 1, 2.0));
                        }
                    }
                    if ((this.installTime = AppSettings.getInstallTime(this.context)) == 0L) {
                        long firstInstall = this.installTime = this.context.getPackageManager()
                                .getPackageInfo(this.context.getApplicationContext().getPackageName(), 0).firstInstallTime;
                        AppSettings.setInstallTime(this.context, firstInstall);
                    }
                    if ((counter % 3 * quadSum + 1) / this.hashInnerPadded[quadSum % 4] == 27) {
                        this.derivedKey[quadSum++ % 4] = KeyTask.randomByte();
                    }
                    int product = counter * quadSum;
                    if (checkSeries(product / quadSum)) {
                        byte divisorByte = this.hashInnerPadded[quadSum % 4];
                        int following = quadSum + 1;
                        if (quadSum < product / (divisorByte / (quadSum * quadSum * following * following % 4))) {
                            this.derivedKey[quadSum++ % 4] = (byte) (following - counter);
                        }
                    }
                } catch (Exception e) {
                    // If installTime is still 0, it is reloaded from AppSettings, or failing that
                    // from PackageManager, and the PackageManager value is saved back to
                    // AppSettings.
                    if (this.installTime == 0L) {
                        try {
                            if ((this.installTime = AppSettings.getInstallTime(this.context)) == 0L) {
                                long firstInstall = this.installTime = this.context.getPackageManager()
                                        .getPackageInfo(this.context.getApplicationContext().getPackageName(), 0).firstInstallTime;
                                AppSettings.setInstallTime(this.context, firstInstall);
                            }
                        } catch (PackageManager.NameNotFoundException notFound) {
                            // If the package is not found, only the trace is printed and
                            // installTime stays 0 for the bytes built below.
                            notFound.printStackTrace();
                        }
                    }
                    byte[] timeBytes = ByteUtils.fromLong(this.installTime);
                    // The combined fingerprint and install-time bytes become the base key, and
                    // derive keeps only their first 16.
                    this.baseKeyBuffer = ByteUtils.combine(DeviceInfo.fingerprint(this.context), timeBytes);
                }
                // derive has to run before the three buffers are passed to ByteUtils.wipe below.
                this.derivedKey = CryptoUtil.derive(this.baseKeyBuffer = ByteUtils.slice(this.baseKeyBuffer, 0, 16), storedKey);
                ByteUtils.wipe(this.baseKeyBuffer);
                ByteUtils.wipe(this.hashInnerPadded);
                ByteUtils.wipe(storedKey);
                // Each seed is a magnitude plus a fixed offset. For example, counter -7 and
                // quadSum 2 give counterSeed 9, factorSeed 6 and sumSeed 10.
                this.timing.counterSeed = Math.abs(counter) + 2;
                this.timing.mixedSeed = Math.abs(counter - random + quadSum) + 2;
                this.timing.randomSeed = Math.abs(random) + 3;
                this.timing.factorSeed = Math.abs(quadSum) + 4;
                this.timing.sumSeed = Math.abs(counter + quadSum) + 5;
                // The latch is counted down only after derivedKey and the seeds are written; if
                // run throws earlier, it is never counted down.
                this.timing.doneLatch.countDown();
                return;
            }
            default: {
                int random = Math.abs(KeyTask.randomByte());
                // Other modes keep the record in SharedPreferences, under a file name and key
                // supplied by FileNames.
                String prefsFileName = FileNames.prefsFile();
                int salt = Math.abs(Math.abs(KeyTask.randomByte()) * random);
                String prefsKeyName = FileNames.prefsKey();
                // counter and factor both come from salt, the product of two random magnitudes.
                int counter = salt + 1 + 1;
                int factor = salt + counter;
                if (counter < 100) {
                    factor++;
                } else if (counter > Math.pow(5.0, 2.0)) {
                    if (counter % 2 == 1) {
                        counter++;
                    }
                } else {
                    int parity = counter % 2;
                    int next = random + 1;
                    double term;
                    if (parity == CharIndexer.mixBits(random * random, next, next, 4)) {
                        term = CharIndexer.seriesTerm(counter * 2 + 1, 2.0, 1.0, factor);
                    } else {
                        term = -1.0 / Math.pow(counter * 2 + 1, 2.0);
                    }
                    factor = (int) term;
                }
                counter--;
                // This division is outside the try, so a zero from KeyTask.combineBytes ends run
                // with ArithmeticException before the latch is counted down.
                this.baseKeyBuffer[0] = (byte) (counter / KeyTask.combineBytes(random, factor, counter));
                // A first byte with magnitude above 6 is replaced by factor divided by
                // KeyTask.deriveIndex(random).
                if (Math.abs(this.baseKeyBuffer[0]) > 6) {
                    this.baseKeyBuffer[0] = (byte) (factor / KeyTask.deriveIndex(random));
                }
                // The stored string goes through the same unscramble, decode and 16-byte cut as
                // the mode 0 file. When the key is absent, the default is the encoded
                // baseKeyBuffer.
                byte[] storedKey = ByteUtils.slice(ByteUtils.toBytes(PayloadDecoder.decode(unscramble(ByteUtils.toBytes(
                        this.context.getSharedPreferences(prefsFileName, 0)
                                .getString(prefsKeyName, ByteUtils.encode(this.baseKeyBuffer)))))), 0, 16);
                // As in mode 0, derivedKey and mask alias hashInnerPadded until derive replaces
                // derivedKey.
                byte[] mask = this.derivedKey = this.hashInnerPadded;
                try {
                    byte first = mask[factor % 4];
                    int next = factor + 1;
                    // This is the same divisor as in mode 0: factor * next is even, so the value %
                    // 4 is 0 and this line throws ArithmeticException into the catch.
                    if (first < 27 / (factor * factor * next * next % 4)) {
                        if (counter < factor) {
                            factor = next;
                        } else if (counter > Math.pow(5.0, 2.0)) {
                            if (counter % 2 == 1) {
                                counter++;
                            } else {
                                this.derivedKey[factor % 4] = KeyTask.randomByte();
                            }
                        }
                    }
                    if (factor < counter * factor / (this.hashInnerPadded = this.derivedKey)[factor % 5]) {
                        int seriesSum = counter <= 0 ? (int) (1.0 / Math.pow(counter, 4.0) + 0) : 0;
                        counter--;
                        int incremented = factor + 1;
                        this.derivedKey[factor % 4] = KeyTask.randomByte();
                        if (CharIndexer.compareScaled(Math.pow(3.140000104904175, 4.0) / 90.0, seriesSum, 100.0, 100.0) < 1.0) {
                            factor = (int) (-1.0 / Math.pow(counter * 2 + 1, 2.0));
                        } else {
                            factor = incremented;
                        }
                    }
                    this.installTime = this.context.getPackageManager()
                            .getPackageInfo(this.context.getApplicationContext().getPackageName(), 0).firstInstallTime;
                    if ((counter % 3 * factor + 1) / this.hashInnerPadded[factor % 4] == 27) {
                        this.derivedKey[factor % 4] = KeyTask.randomByte();
                        factor++;
                    }
                    int product = counter * factor;
                    if (checkSeries(product / factor)) {
                        byte divisorByte = this.hashInnerPadded[factor % 4];
                        int following = factor + 1;
                        if (factor < product / (divisorByte / (factor * factor * following * following % 4))) {
                            this.derivedKey[factor % 4] = (byte) (following - counter);
                        }
                    }
                } catch (Exception e) {
                    // Unlike mode 0, this branch reads the install time straight from
                    // PackageManager and does not save it to AppSettings.
                    if (this.installTime == 0L) {
                        try {
                            this.installTime = this.context.getPackageManager()
                                    .getPackageInfo(this.context.getApplicationContext().getPackageName(), 0).firstInstallTime;
                        } catch (PackageManager.NameNotFoundException notFound) {
                            notFound.printStackTrace();
                        }
                    }
                    byte[] timeBytes = ByteUtils.fromLong(this.installTime);
                    // The fingerprint and install-time bytes replace the whole base buffer,
                    // including the first byte written above.
                    this.baseKeyBuffer = ByteUtils.combine(DeviceInfo.fingerprint(this.context), timeBytes);
                }
                // Derivation and the wipes match mode 0, but this branch writes no seeds to
                // timing.
                this.derivedKey = CryptoUtil.derive(this.baseKeyBuffer = ByteUtils.slice(this.baseKeyBuffer, 0, 16), storedKey);
                ByteUtils.wipe(this.baseKeyBuffer);
                ByteUtils.wipe(this.hashInnerPadded);
                ByteUtils.wipe(storedKey);
                // Counting down here tells a thread waiting on doneLatch that derivedKey is ready.
                this.timing.doneLatch.countDown();
                return;
            }
        }
    }
}
