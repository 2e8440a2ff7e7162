/*
 * Rebuilds a 16-byte key in one of two modes and leaves the result in workBuffer for a
 * DeviceKeyDeriver owner. Mode 0 reads a hex string from shared preferences and mode 1 reads 33
 * bytes from a file in the app's files directory. Either way the bytes pass through unwrapPayload,
 * CryptoUtil.decrypt and hex decoding, and the first 16 are kept in dataBuffer. keyBlock is
 * rebuilt from Bluetooth device bytes plus the app's install time, and KeyCipher.apply(keyBlock,
 * dataBuffer) gives the result. context and owner must be set before run, which ends by counting
 * down owner.doneLatch; mode 1 first starts a TableTask on a new thread.
 */
package app.auth;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.FileInputStream;
import java.io.IOException;

import gb.ByteUtils;
import lg.CharIndexer;

public final class KeyTask implements Runnable {
    public final int mode; // 0 = ключ хранится в preferences, иначе в файле
    public Context context;
    /**
     * Gets the outcome of run: its doneLatch is counted down, and in mode 1 its tableWorker is
     * replaced.
     */
    public DeviceKeyDeriver owner;
    public byte[] keyBlock = new byte[16];
    /**
     * Four-byte scratch array. workBuffer is pointed at it during run, so writes through either
     * name reach the same array until workBuffer is reassigned.
     */
    public byte[] table = new byte[4];
    /**
     * Zero means not yet loaded. A nonzero value makes the fallback skip the install-time lookup.
     */
    public long installTime = 0;
    /**
     * Starts as 16 bytes of scratch. After the read it holds the first 16 bytes of the decrypted
     * stored key, the other input to KeyCipher.apply.
     */
    public byte[] dataBuffer = new byte[16];
    /**
     * Holds the KeyCipher.apply result once run returns.
     */
    public byte[] workBuffer;

    public KeyTask(int mode) {
        this.mode = mode;
    }



    //перестановка байт массива со сдвигом 2
    public final byte[] scrambleBlocks2(byte[] blob) {
        // Both cases run the same code, so mode does not change the result.
        switch (mode) {
            case 0:
                int pairIndex = blob.length - 2; //инициализация счетчика для цикла
                byte[] out = new byte[blob.length - 1];
                // For a 33-byte blob the counter runs 31 down to 16, which is 16 steps, while
                // pairIndex visits 31, 30, 27, 26, ..., 3, 2. Each step swaps index i with i - 2,
                // so in every group of four bytes, 0 and 2 trade places, as do 1 and 3. All 32
                // output bytes are written and blob[32] is dropped.
                for (int p = blob.length - 2; p >= blob.length / 2; p--) {
                    byte currentByte = blob[pairIndex];
                    int pairPartner = pairIndex - 2;
                    out[pairIndex] = blob[pairPartner];
                    out[pairPartner] = currentByte;
                    int ch = pairIndex % 2; //получение остатка от деления
                    if (ch != 0) {
                        pairIndex -= 1; //уменьшаем значение на 1
                    } else {
                        // An even index is the lower pair of its group, so subtracting 3 moves to
                        // the top odd index of the next group down.
                        pairIndex -= 3;
                    }
                }

                return out;

            default:
                pairIndex = blob.length - 2; //инициализация счетчика для цикла
                out = new byte[blob.length - 1];
                for (int q = blob.length - 2; q >= blob.length / 2; q--) {
                    byte currentByte = blob[pairIndex];
                    int pairPartner = pairIndex - 2;
                    out[pairIndex] = blob[pairPartner];
                    out[pairPartner] = currentByte;
                    int ch = pairIndex % 2; //получение остатка от деления
                    if (ch != 0) {
                        pairIndex -= 1; //уменьшаем значение на 1
                    } else {
                        pairIndex -= 3;
                    }
                }

                return out;
        }
    }

    //перестановка байт массива со сдвигом 4
    public final byte[] scrambleBlocks4(byte[] blob) {
        switch (mode) {
            case 0:
                int stride = blob.length - 2;
                byte[] out = new byte[blob.length - 1];
                // For a 33-byte blob, stride visits 31..28, 23..20, 15..12 and 7..4, swapping each
                // with the byte 4 below. The two 4-byte halves of every 8-byte block trade places,
                // the output is 32 bytes, and blob[32] is dropped.
                for (int s = blob.length - 2; s >= blob.length / 2; s--) {
                    byte currentByte = blob[stride];
                    int pairPartner = stride - 4;
                    out[stride] = blob[pairPartner];
                    out[pairPartner] = currentByte;
                    int ch = stride % 4; //получение остатка от деления
                    if (ch != 0) {
                        stride -= 1; //уменьшаем значение на 1
                    } else {
                        // At a multiple of 4 the block is finished, and subtracting 5 lands on the
                        // top of the lower half of the next block.
                        stride -= 5;
                    }
                }

                return out;

            default:
                stride = blob.length - 2;
                out = new byte[blob.length - 1];
                for (int w = blob.length - 2; w >= blob.length / 2; w--) {
                    byte currentByte = blob[stride];
                    int pairPartner = stride - 4;
                    out[stride] = blob[pairPartner];
                    out[pairPartner] = currentByte;
                    int ch = stride % 4; //получение остатка от деления
                    if (ch != 0) {
                        stride -= 1; //уменьшаем значение на 1
                    } else {
                        stride -= 5;
                    }
                }

                return out;
        }
    }


    //выбор перестановки по значению байта 32
    public final byte[] unwrapPayload(byte[] blob) {
        switch (mode) {
            case 0:
                // Null or empty input gives null. Otherwise blob[32] is read, so the blob needs at
                // least 33 bytes. That byte is signed: 0 and 0x80 to 0xFF pick the 2-step swap,
                // and 1 to 0x7F pick the 4-step swap.
                if (blob == null || blob.length == 0) {
                    return null;
                } else if (blob[32] <= 0)
                    return scrambleBlocks2(blob);
                else
                    return scrambleBlocks4(blob);

            default:
                if (blob == null || blob.length == 0) {
                    return null;
                } else if (blob[32] <= 0)
                    return scrambleBlocks2(blob);
                else
                    return scrambleBlocks4(blob);
        }
    }


    @Override
    public final void run() {
        // A Throwable escaping either mode is rethrown unchanged through sneakyThrow.
        try {
            switch (mode) {
                case 0: {
                    byte[] buffer = dataBuffer;

                    // randomByte always returns 6. So base is 6, skib 36, p2 38 and k 74 when the
                    // loop starts.
                    byte firstRandom = randomByte();
                    byte secondRandom = randomByte();

                    int base = Math.abs(firstRandom);
                    String key_file_name = FileNames.keyEntryName();

                    int skib = Math.abs(base * Math.abs(secondRandom));

                    String prefsName = FileNames.prefsName();

                    int p2 = skib + 1 + 1;

                    int k = skib + p2;

                    // The loop ends when p2 falls to base, or at the first exception in the inner
                    // try. p2 starts below 100 and only falls, so the first branch adds one to k
                    // on each pass.
                    while (p2 > base) {

                        if (p2 < 100) {
                            k++;

                        } else if (p2 > Math.pow(5, 2)) {
                            if (p2 % 2 == 1) {
                                buffer[p2 % buffer.length] = (byte) (p2 / 2);
                            }

                        } else {
                            int q = p2 % 2;
                            if (q == CharIndexer.productMod(base * base, base + 1, base + 1, 4)) {
                                k = (int) CharIndexer.addInversePower(p2 * 2 + 1, 2, 1, k);

                            } else {
                                k = (int) (-1.0 / (Math.pow(p2 * 2 + 1, 2)));
                            }
                        }

                        p2--;
                        // Writes base / 2 = 3 into dataBuffer[6]. The buffer is replaced when the
                        // stored key is read.
                        buffer[base % buffer.length] = ((byte) (base / 2));

                        try {
                            // Divides by deriveByte(k). A zero there throws ArithmeticException
                            // and ends the loop.
                            boolean esn = p2 / deriveByte(k) == 0;
                            if (esn) {
                                // p2 % 4 - 1 is -1 when p2 is a multiple of 4, so the access
                                // throws and the loop ends. Starting from p2 = 38, this happens at
                                // the latest on the pass that lowers p2 to 36.
                                table[p2 % table.length - 1] = (byte) p2;
                            }
                            // Also throws, ending the loop, when deriveKeyByte(p2) equals
                            // deriveKeyByte(base).
                            table[p2 % table.length - 1] = (byte) (deriveSeedByte(k) / (deriveKeyByte(p2) - deriveKeyByte(base)));

                        } catch (Exception ignored) {
                            break;
                        }
                    }


                    // Uses the entry named by FileNames.keyEntryName(). If no entry exists, the
                    // hex of keyBlock's current bytes is decoded instead.
                    String data = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key_file_name, ByteUtils.toHex(keyBlock)); //чтение ключа из preferences
                    dataBuffer = ByteUtils.fromHex(data); //преобразование hex строки в массив байт
                    // Drops the 33rd byte and reorders the rest, so the decoded hex must be at
                    // least 33 bytes long.
                    dataBuffer = unwrapPayload(dataBuffer);
                    // decrypt takes the reordered bytes and returns hex, which is decoded again
                    // before the first 16 bytes are kept.
                    dataBuffer = ByteUtils.fromHex(CryptoUtil.decrypt(dataBuffer)); //расшифровка ключа
                    dataBuffer = ByteUtils.slice(dataBuffer, 0, 16); //первые 16 байт ключа

                    // workBuffer now aliases table, so the writes below change table too.
                    workBuffer = table;

                    boolean fallback = false;
                    try {
                        byte first = workBuffer[k % 4];
                        // For any int k, k * (k + 1) is even, so k*k*(k+1)*(k+1) % 4 is 0; int
                        // overflow wraps by a multiple of 4 and keeps this. Dividing 27 by it
                        // throws ArithmeticException, unless the index k % 4 has already thrown,
                        // and the catch sets fallback.
                        if (first < 27 / (k * k * (k + 1) * (k + 1) % 4)) {
                            if (p2 < k) {
                                k = k + 1;
                            } else if (p2 > Math.pow(5, 2)) {
                                if (p2 % 2 == 1) {
                                    p2++;
                                } else {
                                    workBuffer[k % 4] = randomByte();
                                }
                            }
                        }

                        if (k < p2 * k / (table = workBuffer)[k % 5]) {
                            int h = 0;
                            while (p2 > 0) {
                                h += 1 / Math.pow(p2, 4);
                                p2--;
                                workBuffer[k % 4] = randomByte();
                                k++;
                            }

                            double i = Math.pow(3.14f, 4) / 90;
                            i = CharIndexer.deviation(i, h, 100, 100);

                            while (i < 1) {
                                k = (int) (-1 / Math.pow(p2 * 2 + 1, 2));
                                break;
                            }
                        }

                        // The install time comes from AppSettings first. Only when none is stored
                        // is PackageManager's firstInstallTime read and saved, so later runs reuse
                        // the same value.
                        if ((installTime = AppSettings.getInstallTime(context)) == 0) {
                            installTime = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).firstInstallTime;
                            AppSettings.setInstallTime(context, installTime);
                        }

                        if ((p2 % 3 * k + 1) / table[k % 4] == 27) {
                            workBuffer[k % 4] = randomByte();
                            k++;
                        }

                        int g = p2 * k;
                        if (checkThreshold(g / k) && k < g / (table[k % 4] / (k * k * (k + 1) * (k + 1) % 4))) {
                            workBuffer[k % 4] = ((byte) ((k + 1) - p2));
                        }
                    } catch (Exception ignored) {
                        fallback = true;
                    }

                    if (fallback) {
                        // installTime is still 0 here unless the try got as far as loading it, so
                        // the lookup is repeated. A NameNotFoundException is only printed and
                        // leaves installTime at 0.
                        if (installTime == 0) {
                            try {
                                if ((installTime = AppSettings.getInstallTime(context)) == 0) {
                                    installTime = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).firstInstallTime;
                                    AppSettings.setInstallTime(context, installTime);
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        byte[] data2 = ByteUtils.longToBytes(installTime); //время установки в байтах
                        // keyBlock becomes the device bytes from BluetoothSupport followed by the
                        // bytes of the install time.
                        keyBlock = ByteUtils.concat(BluetoothSupport.getDeviceBytes(context), data2); //формирование ключа
                    }

                    // Only the first 16 bytes take part in KeyCipher.apply.
                    keyBlock = ByteUtils.slice(keyBlock, 0, 16);
                    // Must stay before the ByteUtils.wipe calls, which receive both of its inputs.
                    workBuffer = KeyCipher.apply(keyBlock, dataBuffer);

                    // After the result is in workBuffer, keyBlock, table and dataBuffer go to
                    // ByteUtils.wipe. The owner's doneLatch is counted down last, once workBuffer
                    // is set.
                    ByteUtils.wipe(keyBlock);
                    ByteUtils.wipe(table);
                    ByteUtils.wipe(dataBuffer);

                    // уменьшение счетчика
                    owner.doneLatch.countDown();
                    return;
                }

                default: {
                    // Same seeding as mode 0: base 6, skib2 36, p22 38 and k2 74. The steps below
                    // run once instead of in a loop.
                    byte firstRandom = randomByte();
                    byte secondRandom = randomByte();

                    int base = Math.abs(firstRandom);
                    String key_file_name = FileNames.keyFileName();

                    int skib2 = Math.abs(base * Math.abs(secondRandom));

                    int p22 = skib2 + 1 + 1;

                    int k2 = skib2 + p22;

                    int q = p22 % 2;
                    if (q == CharIndexer.productMod(base * base, base + 1, base + 1, 4)) {
                        k2 = (int) CharIndexer.addInversePower(p22 * 2 + 1, 2, 1, k2);

                    } else {
                        k2 = (int) (-1.0 / (Math.pow(p22 * 2 + 1, 2)));
                    }


                    // p22 is still 38 here, so k2 goes up by one.
                    if (p22 < 100) {
                        k2++;

                    } else if (p22 > Math.pow(5, 2)) {
                        if (p22 % 2 == 1) {
                            dataBuffer[p22 % dataBuffer.length] = (byte) (p22 / 2);
                        }

                    }
                    p22--;
                    // Writes 3 into dataBuffer[6]. dataBuffer is replaced when the key file is
                    // read.
                    dataBuffer[base % dataBuffer.length] = ((byte) (base / 2));


                    try {
                        boolean esn = p22 / deriveByte(k2) == 0;
                        if (esn) {
                            // p22 is 37 here, so the index 37 % 4 - 1 is 0.
                            table[p22 % table.length - 1] = (byte) p22;
                        }
                        table[p22 % table.length - 1] = (byte) (deriveSeedByte(k2) / (deriveKeyByte(p22) - deriveKeyByte(base)));


                    } catch (Exception ignored) {

                        // Runs only when the try above throws. It writes recursiveMix(p22, k2)
                        // into keyBlock[2] through keyBlock[9], eight entries of the 16-byte
                        // block.
                        for (int gru2 = 0; gru2 < keyBlock.length / 2; gru2++) {
                            keyBlock[gru2 + 2] = recursiveMix(p22, k2);
                        }


                    }

                    FileInputStream fin2 = null;
                    try {
                        // The key file sits in the app's files directory under
                        // FileNames.keyFileName().
                        fin2 = new FileInputStream(context.getFilesDir().getPath() + "/" + key_file_name);
                        // A fresh 33-byte buffer is used because unwrapPayload reads index 32 and
                        // returns 32 bytes.
                        fin2.read(dataBuffer = new byte[33], 0, 33); //чтение зашифрованного ключа
                        dataBuffer = unwrapPayload(dataBuffer); //трансформация ключа, результатом является массив байт
                        dataBuffer = ByteUtils.fromHex(CryptoUtil.decrypt(dataBuffer)); //расшифровка ключа
                        dataBuffer = ByteUtils.slice(dataBuffer, 0, 16); //первые 16 байт ключа

                    } catch (IOException ioException) {
                        // If the file is missing or unreadable, FileNotFoundException included,
                        // dataBuffer is pointed at keyBlock's current array as the cipher input.
                        // keyBlock is reassigned later, so this array is not changed by that.
                        dataBuffer = keyBlock;
                    } finally {
                        // Closed in finally, so the stream is released whatever the read or
                        // decrypt steps do.
                        if (fin2 != null) {
                            try {
                                fin2.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }

                    workBuffer = table;

                    boolean fallback = false;
                    try {
                        // As in mode 0, k2*k2*(k2+1)*(k2+1) % 4 is 0 for every int k2. So this
                        // line throws, from the division or from the array index first, and the
                        // catch sets fallback.
                        boolean down = workBuffer[p22 % 4] < 27 / (k2 * k2 * (k2 + 1) * (k2 + 1) % 4);
                        if (down) {
                            if (p22 < k2)
                                k2++;
                            else if (p22 > Math.pow(5, 2)) {

                                if (p22 % 2 == 1) {
                                    p22++;
                                } else {
                                    workBuffer[k2 % 4] = randomByte();

                                }
                            }
                        }

                        if ((installTime = AppSettings.getInstallTime(context)) == 0) {
                            installTime = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).firstInstallTime;
                            AppSettings.setInstallTime(context, installTime);
                        }

                        table = workBuffer;

                        int c1 = p22 * k2;
                        int c2 = c1 / k2;

                        if (checkThreshold(c2) && k2 < c1 / (table[k2 % 4] / (k2 * k2 * (k2 + 1) * (k2 + 1) % 4))) {
                            workBuffer[k2 % 4] = ((byte) ((k2 + 1) - p22));
                            k2 = k2 + 1;
                        }

                        if (k2 < p22 * k2 / table[k2 % 5]) {
                            int h = 0;
                            while (p22 > 0) {

                                h += 1 / Math.pow(p22, 4);
                                p22 = p22 / 2;
                                p22--;

                                workBuffer[k2 % 4] = randomByte();

                                k2++;
                            }


                            double i = Math.pow(3.14f, 4) / 90;
                            i = CharIndexer.deviation(i, h, 100, 100);

                            while (i < 1) {
                                k2 = (int) (-1 / Math.pow(p22 * 2 + 1, 2));
                                break;
                            }

                        }

                        if ((p22 % 3 * k2 + 1) / table[k2 % 4] == 27) {
                            workBuffer[k2 % 4] = randomByte();
                        }

                    } catch (Exception ignored) {
                        fallback = true;
                    }

                    if (fallback) {
                        // Same reload as mode 0. A failed lookup leaves installTime at 0, and the
                        // key is still built from that value.
                        if (installTime == 0) {
                            try {
                                if ((installTime = AppSettings.getInstallTime(context)) == 0) {
                                    installTime = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).firstInstallTime;
                                    AppSettings.setInstallTime(context, installTime);
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        byte[] data2 = ByteUtils.longToBytes(installTime); //время установки в байтах
                        keyBlock = ByteUtils.concat(BluetoothSupport.getDeviceBytes(context), data2); //формирование ключа
                    }

                    keyBlock = ByteUtils.slice(keyBlock, 0, 16);
                    // Applied before the wipe calls below, which receive both inputs.
                    workBuffer = KeyCipher.apply(keyBlock, dataBuffer);

                    ByteUtils.wipe(keyBlock);
                    ByteUtils.wipe(table);
                    ByteUtils.wipe(dataBuffer);

                    // Starts TableTask(1) on a new thread with the owner's context and stores it
                    // in owner.tableWorker before the latch is counted down. A thread released by
                    // the latch therefore finds the worker already set.
                    owner.tableWorker = new TableTask(1);
                    owner.tableWorker.context = owner.context;
                    owner.tableWorker.owner = owner;
                    new Thread(owner.tableWorker).start();

                    // уменьшение счетчика
                    owner.doneLatch.countDown();
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }


    //расчет байта по сумме обратных четвертых степеней
    public static byte deriveKeyByte(int t) {
        // Folds t, t - 1, ..., 1 into z through CharIndexer.addInversePower. For t of 0 or less
        // the loop is skipped and z stays 0.
        float z = 0;

        while (t > 0) {
            z = (float) CharIndexer.addInversePower(t, 4, 1, z);
            t--;
        }

        double i_left = Math.pow(3.14, 4) / 90; //константы для проверки
        double i_right = CharIndexer.deviation(i_left, z, 100, 100);
        // If CharIndexer.deviation reports more than 1 against the reference Math.pow(3.14, 4) /
        // 90, the result is 0. Otherwise z is truncated to a byte.
        if (i_right > 1) return 0;
        return (byte) z;
    }

    //расчет байта seed по сумме обратных четвертых степеней
    public static byte deriveSeedByte(int t) {
        float z = 0;
        while (t > 0) {
            z = (float) CharIndexer.addInversePower(t, 4, 1, z);
            t--;
        }

        double i_left = Math.pow(3.14, 4) / 90; //константы для проверки
        double i_right = CharIndexer.deviation(i_left, z, 100, 100);
        if (i_right > 1) return 0;
        // Returns (z + 1)(z + 2) + 1 cast to a byte: z = 0 gives 3, z = 1 gives 7.
        return (byte) (((z + 1) * (z + 2)) + 1);
    }

    //расчет индекса по сумме обратных четвертых степеней
    public static int deriveIndex(float t) {
        float z = 0;
        // t is a float and drops by 1 per pass, so t = 2.5 runs for 2.5, 1.5 and 0.5.
        while (t > 0) {
            z = (float) CharIndexer.addInversePower(t, 4, 1, z);
            t--;
        }

        double i_left = Math.pow(3.14, 4) / 90; //константы для проверки
        double i_right = CharIndexer.deviation(i_left, z, 100, 100);
        if (i_right > 1) return 0;
        // The casts bind before the subtraction, so the byte is taken first and 1 is subtracted as
        // an int. z = 0 gives 3 - 1 = 2, and a byte of -128 gives -129.
        return (byte) (int) (((z + 1) * (z + 2)) + 1) - 1;
    }

    //проверка суммы обратных четвертых степеней на пороговое значение
    public final boolean checkThreshold(float t) {
        // Both cases are identical and true only when the deviation is strictly below 1. Unlike
        // deriveKeyByte, the reference is built from the float 3.14f, so its value differs
        // slightly from the double 3.14 one.
        switch (mode) {
            case 0:
                float z = 0;
                while (t > 0) {
                    z = (float) CharIndexer.addInversePower(t, 4, 1, z);
                    t--;
                }
                return CharIndexer.deviation(Math.pow(3.14f, 4) / 90, z, 100, 100) < 1;

            default:
                z = 0;
                while (t > 0) {
                    z = (float) CharIndexer.addInversePower(t, 4, 1, z);
                    t--;
                }
                return CharIndexer.deviation(Math.pow(3.14f, 4) / 90, z, 100, 100) < 1;
        }
    }

    public static byte halfDerive(int seedByte, int seedReference) {
        // int division rounds toward zero: an index of 2 gives 1, and -129 gives -64, which fits
        // in a byte.
        byte half = (byte) (deriveIndex((float) seedByte) / 2);
        return (byte) half;
    }

    public static byte deriveByte(int seed) {
        // The byte cast keeps only the low 8 bits of CharIndexer.productMod's result.
        return ((byte) CharIndexer.productMod(seed * seed, seed + 1, seed + 1, 4));
    }

    public static byte combineBytes(int seedByte, int keyByte, int seedSeed) {
        byte half = halfDerive(seedByte, seedSeed);
        byte derived = deriveKeyByte(keyByte);
        // The byte sum wraps: 100 + 100 gives -56.
        return ((byte) (half + derived));
    }

    public static byte randomByte() {
        // Math.random() returns a value in [0, 1), so % 22 leaves it unchanged and adding 6 gives
        // a value in [6, 7). The int cast truncates that, so the result is always 6.
        int x = (int) (Math.random() % 22 + 6);
        return ((byte) x);
    }

    public final byte recursiveMix(int a, int b) {
        // Halves a and triples b until a is no longer above b. a = 40, b = 3 passes through (20,
        // 9) and stops at (10, 27).
        if (a > b) {
            return recursiveMix(a / 2, b * 3);
        }
        byte result;
        try {
            int i = b % 50;
            // For i > 0 this is 1/1 + ... + 1/i. i = 3 gives about 1.833, so 100 times that
            // truncates to 183, which the byte cast wraps to -73.
            double bound = i != 0 ? 1.0 / i + harmonicSum(i - 1) : 0.0;
            byte ceiling = (byte) (100 * bound);

            if (a > ceiling) {
                result = (byte) (a | b);
            } else {
                // b*b*(b+1)*(b+1) % 4 is 0 for every int b, so this division throws
                // ArithmeticException and the catch below gives the result.
                int d = a * b / (b * b * (b + 1) * (b + 1) % 4);
                byte compare = recursiveMix(a / 3, b * 4);
                if (d > compare) {
                    result = (byte) a;
                } else {
                    result = (byte) b;
                }
            }
        } catch (Exception fallback) {
            // Fills Fibonacci numbers up to index a in an array of |a| + 2 and returns the one at
            // size / 2: a = 10 gives size 12 and fib[6] = 8. For a of 1 or less the loop does
            // nothing, and the answer comes from the first two slots or an untouched zero.
            int size = Math.abs(a) + 2;
            int[] fib = new int[size];
            fib[0] = 0;
            fib[1] = 1;
            for (int i = 2; i <= a; i++) {
                fib[i] = fib[i - 1] + fib[i - 2];
            }
            return (byte) fib[size / 2];
        }
        return result;
    }

    public final double harmonicSum(int n) {
        // Recurses once per step down to 0. n = 3 gives 1/3 + 1/2 + 1/1, about 1.833, at a call
        // depth of 4.
        return n == 0 ? 0 : (1.0 / n) + harmonicSum(n - 1);
    }

    // пробрасывает проверяемые исключения из run() без обертки
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so run needs no throws clause. The
        // cast is unchecked and erased, so the original Throwable is thrown as it is. Writing
        // throw sneakyThrow(...) lets the compiler treat the catch block as ending run.
        throw (T) thrown;
    }

}
