package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.evrivo.developmentkit.ArcBlue;

import gb.ByteUtils;
import lg.CharIndexer;

/**
 * context must be set before run(), which writes the shared preferences through it; arcBlue may
 * stay null.
 */
public final class KeyGenerator3 implements Runnable {

    public static Context context; // Used for the package manager and shared preferences
    public static ArcBlue arcBlue; // Notified when the key has been generated
    /**
     * Static and reassigned by every constructor call, so all instances share the latest names.
     */
    public static String prefsName;
    public static String prefsKey;
    public byte[] buf; // Random bytes mixed into the stored key
    /**
     * Static and shared by all instances; run() replaces it with the device key plus install time,
     * then keeps 16 bytes.
     */
    public static byte[] key = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    public int bufIndex = 0;
    public long installTime = 0L; // First install time of the app

    /**
     * Initialize
     */
    public KeyGenerator3() {
        // Four slots, one per pass of the outer loop in run(); the index arithmetic there uses %
        // 4.
        buf = new byte[4];
        prefsName = FileNames.getPrefsName();
        prefsKey = FileNames.getPrefsKey();
    }


    /**
     * Mixes two values into one byte.
     * Falls back to a Fibonacci number when the computation throws.
     *
     * @param byte1 First value to be mixed
     * @param byte2 Second value to be mixed
     * @return The mixed byte value
     */
    public final byte mixBytes(int byte1, int byte2) {
        if ((byte1 > byte2)) {
            return mixBytes(byte1 / 2, byte2 * 3);
        }else if (byte1 > (byte)(harmonicSum(byte2 % 50) * 100)) {
            return (byte)(byte1 | byte2);
        }else{
            try {
                // The divisor is the square of the even n(n+1), so % 4 is 0 even after int
                // overflow. The division throws ArithmeticException, and this branch always ends
                // in the fallback.
                if (byte1 * byte2 / (byte2 * byte2 * (byte2 + 1) * (byte2 + 1) % 4) > mixBytes(byte1 / 3, byte2 * 4)){
                    return (byte)byte1;
                }else{
                    return (byte)byte2;
                }

            }catch(Exception ex){
                // For negative byte1 the loop does not run and only entries 0 and 1 are set.
                // Example: byte1 = 4 gives n = 6, entries 0,1,1,2,3, index 3, result 2.
                int n = Math.abs(byte1) + 2; // Number of Fibonacci numbers to generate
                int[] fibonacci = new int[n];

                fibonacci[0] = 0;
                fibonacci[1] = 1;
                for (int i = 2; i <= byte1; i++) {
                    fibonacci[i] = fibonacci[i - 1] + fibonacci[i - 2];
                }

                int index = n / 2; // Middle of the array
                return   (byte)fibonacci[index];
            }
        }
    }



    /**
     * Derives the key, stores it in the shared preferences and notifies arcBlue
     */
    @Override
    public final void run() {
        int byte0;
        int level;
        byte mod;

        // Fill buf with random bytes and walk each one down to mod
        do {
            // randomByte() always yields 3, so every buf slot is 3 and byte0 starts at 3 on each
            // pass.
            buf[bufIndex] = randomByte();
            byte0 = randomByte();
            int upper;
            int lower;
            do {
                upper = (int) (Math.sqrt(37) * Math.random() + Math.sqrt(3));
                lower = (int) (Math.sqrt(37) * Math.random() + Math.sqrt(3));
            } while (upper < lower);
            // upper >= lower and both lie in 1..7, so mod lies in 1..13.
            mod = (byte) (lower + (int) (Math.random() * upper));
            level = buf[bufIndex];
            // level starts at 3, below 100, so only byte0++ runs. The last pass leaves byte0 = 4
            // and level = 2, or byte0 = 5 and level = 1 when mod is 1.
            do {
                if (level < 100) {
                    byte0++;
                } else if (level > Math.pow(9, 2)) {
                    if (level % 2 == 1) {
                        level++;
                    }
                } else if (level % 2 == CharIndexer.computeIndex(mod * mod, mod + 1, mod + 1, 4)) {
                    byte0 = (int) CharIndexer.computeTerm(level * 2 + 1, 2.0, 1.0, byte0);
                } else {
                    byte0 = (int) (-1.0 / Math.pow(level * 2 + 1, 2));
                }
                level--;
            } while (level > mod);
        } while (bufIndex++ < 3);

        byte[] bytes = buf;
        mangled: {
            int next;
            // Any exception below leads to deriving the key from the device and the install time
            failed: {
                sumDone: {
                    int sum;
                    try {
                        byte first = bytes[byte0 % 4];
                        int nextValue = byte0 + 1;
                        // The divisor is the square of an even product, so % 4 is 0 and this
                        // division throws. With byte0 at 4 or 5, control always reaches the code
                        // after the failed block.
                        if (first < 27 / (byte0 * byte0 * nextValue * nextValue % 4)) {
                            if (level < byte0) {
                                byte0 = nextValue;
                            } else if (level > Math.pow(9, 2)) {
                                if (level % 2 == 1) {
                                    level++;
                                } else {
                                    bytes[byte0 % 4] = randomByte();
                                }
                            }
                        }
                        buf = bytes;
                        if (byte0 >= level * byte0 / bytes[byte0 % 5]) {
                            break sumDone;
                        }
                        sum = 0;
                    } catch (Exception e) {
                        next = byte0;
                        break failed;
                    }
                    while (true) {
                        try {
                            if (level <= 0) {
                                break;
                            }
                            sum = (int) (1.0 / Math.pow(level, 4) + sum);
                            level--;
                            next = byte0 + 1;
                        } catch (Exception e) {
                            next = byte0;
                            break failed;
                        }
                        try {
                            bytes[byte0 % 4] = randomByte();
                            byte0 = next;
                        } catch (Exception e) {
                            break failed;
                        }
                    }
                    // pi^4 / 90 is the sum of 1 / n^4
                    double zeta4 = Math.pow(3.14f, 4);
                    if (CharIndexer.ratio(zeta4 / 90.0, sum, 100.0, 100.0) < 1.0) {
                        byte0 = (int) (-1.0 / Math.pow(level * 2 + 1, 2));
                    }
                }

                installCheck: {
                    try {
                        installTime = AppSettings.getInstallTime(context);
                        if (installTime == 0){
                            installTime = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).firstInstallTime;
                            AppSettings.setInstallTime(context, installTime);
                        }
                        if ((level % 3 * byte0 + 1) / buf[byte0 % 4] != 27) {
                            break installCheck;
                        }
                        next = byte0 + 1;
                    } catch (Exception e) {
                        next = byte0;
                        break failed;
                    }
                    try {
                        bytes[byte0 % 4] = randomByte();
                        byte0 = next;
                    } catch (Exception e) {
                        break failed;
                    }
                }

                int product;
                float out_value;
                double zeta4;
                try {
                    product = level * byte0;
                    float foo = product / byte0;
                    out_value = 0.0f;
                    while (foo > 0.0f) {
                        out_value = (float) (1 / Math.pow(foo, 4) + out_value);
                        foo--;
                    }
                    zeta4 = Math.pow(3.14f, 4);
                } catch (Exception e) {
                    next = byte0;
                    break failed;
                }

                if (CharIndexer.ratio(zeta4 / 90.0, out_value, 100.0, 100.0) < 1.0) {
                    try {
                        byte first = buf[byte0 % 4];
                        next = byte0 + 1;
                        if (byte0 >= product / (first / (byte0 * byte0 * next * next % 4))) {
                            break mangled;
                        }
                    } catch (Exception e) {
                        next = byte0;
                        break failed;
                    }
                    try {
                        bytes[byte0 % 4] = (byte) (next - level);
                        byte0 = next;
                    } catch (Exception e) {
                        break failed;
                    }
                }
                break mangled;
            }

            // Reads the stored install time first. Only when none is stored is firstInstallTime
            // fetched and saved, so later runs reuse the same value.
            if (installTime == 0){
                try {
                    installTime = AppSettings.getInstallTime(context);
                    if (installTime == 0){
                        installTime = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).firstInstallTime;
                        AppSettings.setInstallTime(context, installTime);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // installTime stays 0 and still goes into the key.
                    e.printStackTrace();
                }
            }

            byte[] installTimeBytes = ByteUtils.longToBytes(installTime);
            byte[] deviceBytes = BluetoothSupport.getDeviceKey(context);
            key = ByteUtils.concat(deviceBytes, installTimeBytes);
            byte0 = next;
        }

        // Interleave buf with random bytes
        byte seed = (byte) (byte0 % 3489);
        // Twice the source length, since each source byte is followed by one random byte; 4 buf
        // bytes give b0,r,b1,r,b2,r,b3,r.
        byte[] misc = new byte[bytes.length * 2];
        int nb = 0;
        int nm = 0;
        while (true) {
            try {
                byte[] selectedBit = new byte[1];
                // seed % 2 % 1 is always 0, so the single slot is always used.
                selectedBit[seed % 2 % 1] = randomByte();

                // The loop ends when nm reaches bytes.length and this copy throws
                // IndexOutOfBoundsException; the catch then swaps in misc.
                System.arraycopy(bytes, nm, misc, nb++, 1);
                System.arraycopy(selectedBit, seed % 2 % 1, misc, nb++, 1);

            } catch (Exception e) {
                bytes = misc;
                break;
            }
            nm++;
            // randomByte() is 3, so limit is 6^7 = 279936 and the break below never fires.
            int limit = (int) Math.abs(Math.pow(randomByte() + 3, 7.0));
            if (seed % 2 % 1 > limit) {
                break;
            }
            seed++;
        }

        byte[] outB = new byte[1]; // One byte(8 bit) array
        // Example: byte0 = 4 and mod = 13 take the fallback in mixBytes and yield 2.
        outB[0] =  mixBytes((byte) byte0, mod);
        byte[] key8 = ByteUtils.concat(outB, bytes);
        // Truncated: mod 1..13 gives 1..3, e.g. mod = 4 gives 2.083 -> 2.
        outB[0] = (byte)(harmonicSum(mod));
        key8 = ByteUtils.concat(key8, outB);

        byte[] s = CryptoUtil.encrypt(ByteUtils.encodeToString(key), key8);
        s = ByteUtils.stripPrefix(ByteUtils.subArray( s,  2,  8));
        // Cut to 16 bytes only after encrypt() above has taken the full key; mix() gets the first
        // 16.
        key = ByteUtils.subArray(key, 0, 16);
        s = CryptoUtil.mix(key, s);
        s = KeystoreCipher.encrypt(s);
        s = ByteUtils.reverse(s);

        // Swap the bytes in pairs, pattern chosen by the sign of byte 10
        byte[] off;
        // Null or empty s leaves off null.
        if (s != null && s.length != 0) {
            // The swaps and off[32] assume s holds exactly 32 bytes. off[32] keeps s[10], so its
            // sign tells which pattern was used.
            if (s[10] <= 0) {
                off = new byte[s.length + 1];
                int pos = 0;
                // Swaps 0<->2, 1<->3, 4<->6, 5<->7 and so on; applying the same swaps again
                // restores s.
                for (int n = 0; n < s.length / 2; n++) {
                    byte tmp = s[pos];
                    int swap = pos + 2;
                    off[pos] = s[swap];
                    off[swap] = tmp;
                    if (pos % 2 == 0) {
                        pos++;
                    } else {
                        pos += 3;
                    }
                }
                off[32] = s[10];
            } else {
                off = new byte[s.length + 1];
                int pos = 0;
                // Swaps 0<->4 through 3<->7, then 8<->12 through 11<->15 and so on; the pattern is
                // its own inverse.
                for (int n = 0; n < s.length / 2; n++) {
                    byte tmp = s[pos];
                    int swap = pos + 4;
                    off[pos] = s[swap];
                    off[swap] = tmp;
                    if (pos % 4 != 3) {
                        pos++;
                    } else {
                        pos += 5;
                    }
                }
                off[32] = s[10];
            }
        } else {
            off = null;
        }


        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putString(prefsKey, ByteUtils.encodeToString(off));
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so arcBlue may be notified before the write finishes.
        editor.apply();

        // Clean Up secrets out of heap memory!
        ByteUtils.wipe(key);
        ByteUtils.wipe(buf);
        ByteUtils.wipe(off);

        if (arcBlue !=null){
            arcBlue.onGenThreadCompleted(44);
        }
    }


    /**
     * Generate a byte from Math.random()
     * Takes a random double, applies modulo 37, adds 3, then casts to byte type
     *
     * @return Always 3, since Math.random() is below 1
     */
    public final byte randomByte() {
        double random = Math.random();
        int mod = (int) (random % 37 + 3);
        byte b = (byte)mod;
        return b;
    }

    /**
     * Calculates the harmonic sum of consecutive fractions from 1/n down to 1/1.
     * The harmonic sum is defined as the sum of the reciprocals of consecutive
     * positive integers. This function uses a recursive approach to compute
     * the harmonic sum for a given input n > 0.
     *
     * @param n A positive integer. The function will calculate the harmonic sum
     *          of all fractions from 1/n down to 1/1.
     * @return The harmonic sum of 1/n + 1/(n-1) + 1/(n-2) + ... + 1/1
     */
    public final double harmonicSum(int n) {
        // n must not be negative, since n - 1 would never reach 0 and the recursion overflows the
        // stack. n = 4 gives 2.083.
        return (n == 0) ? 0 : 1.0 / n + harmonicSum(n - 1);
    }



}
