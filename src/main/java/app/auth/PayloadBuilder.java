/*
 * Runnable that fills a fresh 16-byte buffer through a mode-specific chain of arithmetic and hands
 * the first 8 bytes, encoded by ByteUtils.encode, to one of four static SplitWorker instances.
 * Each run draws an offset and a seed from Math.random, derives two counters m and n from them,
 * and writes bytes at indices computed by KeyTask and CharIndexer helpers; try blocks switch to
 * fallback writes whenever that arithmetic throws. Modes 0, 1 and 2 call onCompleted on the first,
 * second and third worker, and every other mode counts down the fourth worker's latch instead. The
 * matching static worker must be assigned before run, since run calls through it without a null
 * check.
 */
package app.auth;

import gb.ByteUtils;
import app.split.SplitWorker;
import lg.CharIndexer;

import java.util.concurrent.CountDownLatch;

public final class PayloadBuilder implements Runnable {
    /**
     * Receives the mode 0 result through onCompleted with code 11.
     */
    public static SplitWorker firstWorker;
    /**
     * Receives the mode 1 result through onCompleted with code 22.
     */
    public static SplitWorker secondWorker;
    /**
     * Receives the mode 2 result through onCompleted with code 11.
     */
    public static SplitWorker thirdWorker;
    /**
     * Used by every other mode; only its kind and latch are read.
     */
    public static SplitWorker fourthWorker;

    /**
     * Replaced by a new 16-byte array on each run, so an array from an earlier run keeps its
     * contents; only indices 0 to 7 go into the encoded result.
     */
    public byte[] buffer;
    /**
     * Picks the branch of run; 0, 1 and 2 are distinct and all other values share the default
     * branch.
     */
    public final int mode;

    /**
     * Every branch does the same: Math.random gives [0, 1), % 22.0 leaves it unchanged, adding 6
     * gives [6, 7), and the byte cast truncates, so the result is 6 on every call.
     */
    public byte randomOffset() {
        double base;
        switch (mode) {
            case 0:
                base = Math.random();
                break;
            case 1:
                base = Math.random();
                break;
            case 2:
                base = Math.random();
                break;
            default:
                base = Math.random();
                break;
        }
        return (byte) (base % 22.0 + 6.0);
    }

    /**
     * Draws a and b as int casts of sqrt(6) + random * sqrt(22), each in 2 to 7, redraws until a
     * >= b, then returns b plus a random value in 0 to a - 1, so the result lies in 2 to 13; for
     * example a = 5, b = 3 gives 3 to 7. All branches are identical.
     */
    public byte randomSeedByte() {
        int a;
        int b;
        switch (mode) {
            case 0:
                do {
                    a = (int) (Math.sqrt(6.0) + Math.random() * Math.sqrt(22.0));
                    b = (int) (Math.sqrt(6.0) + Math.random() * Math.sqrt(22.0));
                } while (a < b);
                return (byte) (b + (int) (Math.random() * a));
            case 1:
                do {
                    a = (int) (Math.sqrt(6.0) + Math.random() * Math.sqrt(22.0));
                    b = (int) (Math.sqrt(6.0) + Math.random() * Math.sqrt(22.0));
                } while (a < b);
                return (byte) (b + (int) (Math.random() * a));
            case 2:
                do {
                    a = (int) (Math.sqrt(6.0) + Math.random() * Math.sqrt(22.0));
                    b = (int) (Math.sqrt(6.0) + Math.random() * Math.sqrt(22.0));
                } while (a < b);
                return (byte) (b + (int) (Math.random() * a));
            default:
                do {
                    a = (int) (Math.sqrt(6.0) + Math.random() * Math.sqrt(22.0));
                    b = (int) (Math.sqrt(6.0) + Math.random() * Math.sqrt(22.0));
                } while (a < b);
                return (byte) (b + (int) (Math.random() * a));
        }
    }

    /**
     * Sums addSeriesTerm for n down to 1 in a float, returns 0 when scaledRatio of a fixed
     * constant and that sum exceeds 1, and otherwise (h + 1) * (h + 2) + 2 cast to byte; for n <=
     * 0 the sum stays 0, which gives 4 unless the check returns 0.
     */
    public static byte harmonicByte(int n) {
        float h = 0;
        while (n > 0) {
            h = (float) CharIndexer.addSeriesTerm(n, 4, 1, h);
            n--;
        }
        if (CharIndexer.scaledRatio(Math.pow(3.14, 4.0) / 90, h, 100, 100) > 1) {
            return 0;
        }
        return (byte) (((h + 1) * (h + 2)) + 1 + 1);
    }

    /**
     * Same computation as harmonicByte, called only by the default mode of run.
     */
    public static byte harmonicByteAlt(int n) {
        float h = 0;
        while (n > 0) {
            h = (float) CharIndexer.addSeriesTerm(n, 4, 1, h);
            n--;
        }
        if (CharIndexer.scaledRatio(Math.pow(3.14, 4.0) / 90, h, 100, 100) > 1) {
            return 0;
        }
        return (byte) (((h + 1) * (h + 2)) + 1 + 1);
    }

    @Override
    public final void run() {
        int offset;
        int product;
        int n;
        int m;
        switch (mode) {
            case 0:
                // randomOffset always yields 6, so offset is 6 and product is 36; the product >=
                // 105 block is then skipped, leaving m = 38, n = 74 and buffer[0] = 74 / 38 = 1.
                offset = Math.abs(randomOffset());
                product = Math.abs(Math.abs(randomOffset()) * offset);
                randomOffset();
                int seed1 = randomSeedByte();
                buffer = new byte[16];
                if (product >= 105) {
                    if (product > Math.pow(5, 2)) {
                        buffer[6] = (byte) CharIndexer.addSeriesTerm(product * 2 + 1, 2, 1, buffer[6]);
                        product++;
                    } else if (product % 2 == CharIndexer.combineIndex(seed1 * seed1, seed1 + 1,
                            seed1 + 1, 4)) {
                        buffer[1] = (byte) CharIndexer.addSeriesTerm(product * 2 + 1, 2, 1, buffer[1]);
                    }
                }
                m = product + 1 + 1;
                n = product + m;
                buffer[0] = (byte) (n / m);
                buffer[KeyTask.deriveByte(n)] = (byte) (KeyTask.deriveSeedByte(m) + 200);
                buffer[5] = (byte) (Math.pow(KeyTask.deriveIndex(m), 3) - 26);
                buffer[7] = (byte) (KeyTask.deriveSeedByte(seed1) * 8);
                // With m = 38 the m < 105 branch runs each time, so n rises to 77 and buffer[7]
                // ends three below its starting value.
                for (int i1 = 0; i1 < 3; i1++) {
                    if (m < 105) {
                        n++;
                    } else if (m > Math.pow(5, 2)) {
                        buffer[6] = (byte) CharIndexer.addSeriesTerm(m * 2 + 1, 2, 1, buffer[6]);
                        m++;
                    } else if (m % 2 == CharIndexer.combineIndex(seed1 * seed1, seed1 + 1,
                            seed1 + 1, 4)) {
                        buffer[1] = (byte) CharIndexer.addSeriesTerm(m * 2 + 1, 2, 1, buffer[1]);
                    }
                    buffer[7]--;
                }
                buffer[KeyTask.deriveIndex(offset)] = 9;
                buffer[2] = 100;
                // Any exception in the test or loop, such as a zero from deriveByte(offset) or an
                // index out of range, moves to the fallback writes in the catch block.
                try {
                    if ((m * n - n) /
                            KeyTask
                            .deriveByte(offset) == 12) {
                        int h = 0;
                        // 1 / m^4 is below 1 for m >= 2, so h stays 0 until m reaches 1; starting
                        // from m = 38 the writes at m % 16 put 0 in every index and end with 1 at
                        // index 0.
                        while (m > 0) {
                            h = (int) (1 / Math.pow(m, 4) + h);
                            m--;
                            buffer[m % buffer.length] = (byte) h;
                        }
                        if (CharIndexer.scaledRatio(Math.pow(3.14f, 4.0) /
                                90, h, 100, 100) < 1) {
                            // The loop leaves m at 0, so n becomes (int) (-1 / 1) = -1.
                            n = (int) (-1 / Math.pow(m * 2 + 1, 2));
                        }
                    }
                } catch (Exception ignore) {
                    buffer[KeyTask.halfDerive(m, n)] = (byte) (86 - KeyTask.deriveKeyByte(seed1));
                    seed1++;
                    // seed1 is at least 3 after the increment and offset is 6, so neither this
                    // division nor the modulo below divides by zero.
                    int quotient = m / seed1;
                    int factor = m * 2 + quotient % offset;
                    buffer[4] = (byte) (KeyTask.deriveByte(quotient + 12) * factor + 38);
                }
                buffer[1] = (byte) (buffer[KeyTask.deriveByte(n)] + 29);
                // Only the first 8 bytes are encoded and passed on.
                firstWorker.onCompleted(11, ByteUtils.encode(buffer, 0, 8));
                break;
            case 1:
                offset = Math.abs(randomOffset());
                product = Math.abs(Math.abs(randomOffset()) * offset);
                randomOffset();
                int seed2 = randomSeedByte();
                buffer = new byte[16];
                if (product >= 105) {
                    if (product > Math.pow(5, 2)) {
                        buffer[6] = (byte) CharIndexer.addSeriesTerm(product * 2 + 1, 2, 1, buffer[6]);
                        product++;
                    } else if (product % 2 == CharIndexer.combineIndex(seed2 * seed2, seed2 + 1,
                            seed2 + 1, 4)) {
                        buffer[1] = (byte) CharIndexer.addSeriesTerm(product * 2 + 1, 2, 1, buffer[1]);
                    }
                }
                m = product + 1 + 1;
                n = product + m;
                buffer[0] = (byte) (n / m);
                buffer[KeyTask.deriveByte(n)] = (byte) (KeyTask.deriveSeedByte(m) + 29 + 200);
                buffer[5] = (byte) (KeyTask.deriveKeyByte(seed2) * 227);
                // Starts at 39, and the three decrements below take it to 36.
                buffer[7] = 39;
                for (int i2 = 0; i2 < 3; i2++) {
                    if (m < 105) {
                        n++;
                    } else if (m > Math.pow(5, 2)) {
                        buffer[6] = (byte) CharIndexer.addSeriesTerm(m * 2 + 1, 2, 1, buffer[6]);
                        m++;
                    } else if (m % 2 == CharIndexer.combineIndex(seed2 * seed2, seed2 + 1,
                            seed2 + 1, 4)) {
                        buffer[1] = (byte) CharIndexer.addSeriesTerm(m * 2 + 1, 2, 1, buffer[1]);
                    }
                    buffer[7]--;
                }
                buffer[KeyTask.deriveIndex(offset)] = (byte) (buffer[KeyTask.deriveByte(n)] - 17);
                buffer[2] = (byte) (KeyTask.deriveIndex(m) + 3);
                try {
                    if ((m * n - n) / KeyTask
                            .deriveByte(offset) == 12) {
                        int h = 0;
                        while (m > 0) {
                            h = (int) (1 / Math.pow(m, 4) + h);
                            m--;
                            buffer[m % buffer.length] = (byte) h;
                        }
                        if (CharIndexer.scaledRatio(Math.pow(3.14f, 4.0) /
                                90, h, 100, 100) < 1) {
                            n = (int) (-1 / Math.pow(m * 2 + 1, 2));
                        }
                    }
                } catch (Exception t) {
                    buffer[KeyTask.halfDerive(m, n)] = (byte) (-123);
                    seed2++;
                    int quotient = m / seed2;
                    int factor = m * 2 + quotient % offset;
                    buffer[4] = (byte) (KeyTask.deriveByte(quotient + 12) * factor + 54);
                }
                buffer[1] = (byte) (KeyTask.halfDerive(m, n) * 63 + 2);
                secondWorker.onCompleted(22, ByteUtils.encode(buffer, 0, 8));
                break;
            case 2:
                offset = Math.abs(randomOffset());
                product = Math.abs(Math.abs(randomOffset()) * offset);
                randomOffset();
                // Kept as a byte, unlike the int seeds of the other modes; its 2 to 13 value is
                // promoted to int in each product below.
                byte seed3 = randomSeedByte();
                buffer = new byte[16];
                if (product >= 105) {
                    if (product > Math.pow(5, 2)) {
                        buffer[6] = (byte) CharIndexer.addSeriesTerm(product * 2 + 1, 2, 1, buffer[6]);
                        product++;
                    } else if (product % 2 == CharIndexer.combineIndex(seed3 * seed3, seed3 + 1,
                            seed3 + 1, 4)) {
                        buffer[1] = (byte) CharIndexer.addSeriesTerm(product * 2 + 1, 2, 1, buffer[1]);
                    }
                }
                m = product + 1 + 1;
                n = product + m;
                buffer[0] = (byte) (n / m);
                buffer[KeyTask.deriveByte(n)] = (byte) (harmonicByte(m) + 12);
                buffer[5] = (byte) (Math.pow(KeyTask.deriveSeedByte(m), 2) + 55);
                buffer[7] = (byte) (KeyTask.deriveSeedByte(seed3) * 19);
                for (int i3 = 0; i3 < 3; i3++) {
                    if (m < 105) {
                        n++;
                    } else if (m > Math.pow(5, 2)) {
                        buffer[6] = (byte) CharIndexer.addSeriesTerm(m * 2 + 1, 2, 1, buffer[6]);
                        m++;
                    } else if (m % 2 == CharIndexer.combineIndex(seed3 * seed3, seed3 + 1,
                            seed3 + 1, 4)) {
                        buffer[1] = (byte) CharIndexer.addSeriesTerm(m * 2 + 1, 2, 1, buffer[1]);
                    }
                    // Writes only indices 8 to 15 (m % 8 + 8); with m fixed at 38 every pass
                    // rewrites index 14 with 38 * seed3 + 6 truncated to a byte.
                    buffer[m % (buffer.length / 2) + 8] = (byte) ((byte) m * seed3 + offset);
                }
                buffer[KeyTask.deriveIndex(offset)] = (byte) (KeyTask.deriveSeedByte(seed3) *
                        9 + 5);
                buffer[2] = -3;
                try {
                    if ((m * n - n) / KeyTask
                            .deriveByte(offset) == 12) {
                        int h = 0;
                        while (m > 0) {
                            h = (int) (1 / Math.pow(m, 4) + h);
                            m--;
                            buffer[m % buffer.length] = (byte) h;
                        }
                        if (CharIndexer.scaledRatio(Math.pow(3.14f, 4.0) /
                                90, h, 100, 100) < 1) {
                            Math.pow(m * 2 + 1, 2);
                        }
                    }
                } catch (Exception t) {
                    // seed3 is 2 to 13, so harmonicByte sums that many terms here.
                    buffer[KeyTask.halfDerive(m, n)] = (byte) (harmonicByte(seed3) * 30 + 6);
                    byte combined = KeyTask.combineBytes(m, seed3, offset);
                    buffer[4] = (byte) (Math.pow(harmonicByte(n) * combined, 2) - 771);
                }
                // Combines the final buffer[7] and buffer[0] after all earlier writes, so it must
                // stay last before the hand-off.
                buffer[1] = (byte) (buffer[7] + buffer[0] - 7);
                thirdWorker.onCompleted(11, ByteUtils.encode(buffer, 0, 8));
                break;
            default:
                offset = Math.abs(randomOffset());
                product = Math.abs(Math.abs(randomOffset()) * offset);
                randomOffset();
                int seed4 = randomSeedByte();
                buffer = new byte[16];
                if (product >= 105) {
                    if (product > Math.pow(5, 2)) {
                        buffer[6] = (byte) CharIndexer.addSeriesTerm(product * 2 + 1, 2, 1, buffer[6]);
                        product++;
                    } else if (product % 2 == CharIndexer.combineIndex(seed4 * seed4, seed4 + 1, seed4 + 1, 4)) {
                        buffer[1] = (byte) CharIndexer.addSeriesTerm(product * 2 + 1, 2, 1, buffer[1]);
                    }
                }
                m = product + 1 + 1;
                n = product + m;
                buffer[0] = (byte) (n / m);
                buffer[KeyTask.deriveByte(n)] = (byte) ((byte) -92);
                // The pass count comes from deriveSeedByte(seed4) rather than a fixed three.
                for (int i4 = 0; i4 < KeyTask.deriveSeedByte(seed4); i4++) {
                    if (m < 105) {
                        n++;
                    } else if (m > Math.pow(5, 2)) {
                        buffer[6] = (byte) CharIndexer.addSeriesTerm(m * 2 + 1, 2, 1, buffer[6]);
                        m++;
                    } else if (m % 2 == CharIndexer.combineIndex(seed4 * seed4, seed4 + 1, seed4 + 1, 4)) {
                        buffer[1] = (byte) CharIndexer.addSeriesTerm(m * 2 + 1, 2, 1, buffer[1]);
                    }
                    buffer[m % (buffer.length / 2) + 8] = (byte) ((byte) m * seed4 + offset);
                }
                // The buffer[7] comparison below reads this same index back, unless a later write
                // lands on it first.
                buffer[KeyTask.combineBytes(seed4, n, offset) + 1] = -34;
                buffer[KeyTask.deriveSeedByte(seed4)] = (byte) (KeyTask.deriveSeedByte(seed4) * 27);
                if (n < m * n + buffer[n % 5]) {
                    // h is nonzero only when m is not positive, so with m = 38 it is 0.
                    int h = m <= 0 ? (int) CharIndexer.addSeriesTerm(m, 4, 1, 0) : 0;
                    m--;
                    buffer[m % (buffer.length / 2) + 8] = (byte) ((byte) m * seed4 + offset);
                    if (CharIndexer.scaledRatio(Math.pow(3.14f, 4.0) /
                            90, h, 100, 100) < 1) {
                        // For m >= 1, -1 / (2m + 1)^2 lies strictly between -1 and 0 and the cast
                        // truncates it to 0; for m = 37, -1 / 5625 gives n = 0.
                        n = (int) (-1 / Math.pow(m * 2 + 1, 2));
                    }
                }
                if (buffer[7] < buffer[KeyTask.combineBytes(seed4, n, offset) + 1]) {
                    buffer[KeyTask.deriveSeedByte(seed4)] -= 6;
                }
                try {
                    if (m <= 0) {
                        // Math.pow returns a double, so m = 0 gives 1 / 0.0 = infinity instead of
                        // an ArithmeticException, and the int cast saturates seed4 at
                        // Integer.MAX_VALUE.
                        seed4 = (int) (1 / Math.pow(m, 4) + seed4);
                    }
                    m--;
                    buffer[m % (buffer.length / 2) + 8] = (byte) ((byte) m * seed4 + offset);
                    int index = KeyTask.deriveIndex(offset);
                    // Integer division or modulo by seed4 + 1, offset, m + 1, seed4 or n + 1
                    // throws ArithmeticException when that value is 0, which switches to the catch
                    // writes.
                    int divisor = seed4 + 1;
                    int remainder = m / divisor % offset;
                    int doubled = m * 2;
                    int weight = (remainder + doubled) * KeyTask.deriveByte(m / divisor + 12);
                    buffer[index] = (byte) (harmonicByteAlt(offset) * 19 + weight);
                    int keyIndex = KeyTask.deriveKeyByte(m) + KeyTask.deriveKeyByte(seed4);
                    int keyWeight = (offset / (m + 1) % seed4 + doubled) * KeyTask.deriveByte(m / (n + 1) + 17);
                    buffer[keyIndex] = (byte) CharIndexer.mixValues(harmonicByteAlt(offset), 31, keyWeight, 1);
                } catch (Exception t) {
                    // Fallback writes the same two index expressions with harmonicByteAlt values
                    // that leave out the weights.
                    buffer[KeyTask.deriveIndex(offset)] = (byte)
                            (harmonicByteAlt(offset) * 19);
                    byte keyByte = KeyTask.deriveKeyByte(m);
                    buffer[KeyTask.deriveKeyByte(seed4) + keyByte] = (byte) (harmonicByteAlt(offset) * 31 + 1);
                }
                // Uses m and n as they stand after the earlier decrements and any reset of n.
                int difference = m * n - n;
                try {
                    int h2;
                    if (difference / KeyTask.deriveByte(offset) == 12) {
                        if (m <= 0) {
                            h2 = (int) (1 / Math.pow(m, 4) + 0);
                        } else {
                            h2 = 0;
                        }
                        m--;
                        buffer[m % buffer.length] = (byte) h2;
                    } else {
                        h2 = 0;
                    }
                    if (CharIndexer.scaledRatio(Math.pow(3.14f, 4.0) / 90, h2, 100, 100) < 1) {
                        Math.pow(m * 2 + 1, 2);
                    }
                } catch (Exception t) {
                    buffer[KeyTask.halfDerive(m, n)] = (byte) (KeyTask.deriveIndex(seed4) * 30 - 4);
                    buffer[4] = (byte) (KeyTask.deriveSeedByte(seed4) * 3);
                }
                // Runs after both try blocks, so it sees whichever buffer[4] and buffer[0] they
                // left.
                buffer[1] = (byte) (buffer[0] + buffer[4] + 12);
                SplitWorker worker = fourthWorker;
                ByteUtils.encode(buffer, 0, 8);
                // Libera quem aguarda este worker
                switch (worker.kind) {
                    case 4:
                        ((CountDownLatch) worker.latch).countDown();
                        break;
                    default:
                        ((CountDownLatch) worker.latch).countDown();
                        break;
                }
                break;
        }
    }

    /**
     * The mode is fixed here; one instance can run repeatedly, building a new buffer each time.
     */
    public PayloadBuilder(int mode) {
        this.mode = mode;
    }
}
