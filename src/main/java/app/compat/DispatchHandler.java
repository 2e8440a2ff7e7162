package app.compat;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.facebook.yoga.YogaMeasureFunction;
import com.facebook.yoga.YogaMeasureMode;
import com.facebook.yoga.YogaNode;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzef;
import com.google.android.play.core.internal.au;
import com.google.android.play.core.internal.ay;
import com.google.android.play.core.internal.az;
import com.google.android.play.core.internal.be_2;
import com.google.android.play.core.internal.bo;
import com.google.android.play.core.internal.bp;
import com.google.android.play.core.internal.bq;
import com.google.android.play.core.internal.ci_2;
import com.google.android.play.core.splitinstall.k_2;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.zxing.datamatrix.encoder.HighLevelEncoder;
import com.polidea.multiplatformbleadapter.BleAdapter;
import com.polidea.multiplatformbleadapter.BleAdapterCreator;
import com.polidea.multiplatformbleadapter.BleModule;
import com.polidea.rxandroidble.internal.DeviceComponent;
import com.polidea.rxandroidble.internal.cache.DeviceComponentWeakReference$Provider;
import com.swmansion.reanimated.nodes.Node;
import com.swmansion.reanimated.nodes.OperatorNode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import dispatch.BrokerCommandCallback;

import callbacks.ArcBlueCallback;

import status.IntegerFilter;

import broker.BrokerClient;

import mlkit.vision.encoders.ConversionUtils;

import devices.DeviceComponentRef;

import encoding.CodewordEncoder;
import encoding.EncoderState;

import evaluation.NodeEvaluator;

import util.StringBuilderUtils;

public class DispatchHandler implements be_2, au, ay, ArcBlueCallback, HeartBeatConsumer, zzef, CodewordEncoder, BleAdapterCreator, DeviceComponentWeakReference$Provider, YogaMeasureFunction, NodeEvaluator {

    public int mode;

    public DispatchHandler(int mode) {
        this.mode = mode;
    }

    public DispatchHandler(com.google.protobuf.e_2 proto, int mode) {
        this.mode = mode != 21 ? 20 : 21;
    }

    public DispatchHandler() {
        mode = 13;
    }

    public DispatchHandler(IntegerFilter filter) {
        mode = 25;
    }

    // Packs up to four 6-bit values into at most three bytes.
    public static String decodeQuad(CharSequence buffer) {
        int count = buffer.length() - 0;
        if (count == 0) {
            throw new IllegalStateException("StringBuilder must not be empty");
        }

        char char0 = buffer.charAt(0);
        int shift18 = char0 << 0x12;
        char char1 = '\0';
        if (count >= 2) {
            char1 = buffer.charAt(1);
        }
        int shift1 = char1 << 0xC;
        char char2 = '\0';
        if (count >= 3) {
            char2 = buffer.charAt(2);
        }
        int shift2 = char2 << 6;
        char char3 = '\0';
        if (count >= 4) {
            char3 = buffer.charAt(3);
        }
        int combined = shift18 + shift1 + shift2 + char3;
        char hi = (char) (combined >> 0x10 & 0xFF);
        char mid = (char) (combined >> 0x8 & 0xFF);
        char lo = (char) (combined & 0xFF);

        StringBuilder out = new StringBuilder(3);
        out.append(hi);
        if (count >= 2) {
            out.append(mid);
        }
        if (count >= 3) {
            out.append(lo);
        }
        return out.toString();
    }

    public int encodeChar(char c, StringBuilder sb) {
        if (c == ' ') {
            sb.append('\u0003');
            return 1;
        } else if (c >= '0' && c <= '9') {
            sb.append((char) (c - 0x30 + 0x4));
            return 1;
        } else if (c >= 'A' && c <= 'Z') {
            sb.append((char) (c - 0x41 + 0xe));
            return 1;
        } else if (c < ' ') {
            sb.append('\u0000');
            sb.append(c);
            return 2;
        } else if (c >= '!' && c <= '/') {
            sb.append('\u0001');
            sb.append((char) (c - 0x21));
            return 2;
        } else if (c >= ':' && c <= '@') {
            sb.append('\u0001');
            sb.append((char) (c - 0x3a + 0xf));
            return 2;
        } else if (c >= '[' && c <= '_') {
            sb.append('\u0001');
            sb.append((char) (c - 0x5b + 0x16));
            return 2;
        } else if (c >= '`' && c <= '\u007f') {
            sb.append('\u0002');
            sb.append((char) (c - 0x60));
            return 2;
        } else {
            sb.append("\u0001\u001e");
            int count = 2;
            count += encodeChar((char) (c - 0x80), sb);
            return count;
        }
    }

    public static void writeCodewordPair(EncoderState ctx, StringBuilder buffer) {
        int combined = buffer.charAt(0) * 0x28 * 0x28 + buffer.charAt(1) * 0x28
                + buffer.charAt(2) + 1;
        char hi = (char) (combined / 256);
        char lo = (char) (combined % 256);
        ctx.writeCodewords(new String(new char[]{hi, lo}));
        buffer.delete(0, 3);
    }

    public int getEncodingMode() {
        switch (mode) {
            case 22:
                return 0;
            case 23:
                return 1;
        }
        return 4;
    }

    @Override
    public void encode(EncoderState ctx) {
        switch (mode) {
            case 22:
                if (HighLevelEncoder.determineConsecutiveDigitCount(ctx.text, ctx.position) >= 2) {
                    char d0 = ctx.text.charAt(ctx.position);
                    char d1 = ctx.text.charAt(ctx.position + 1);
                    if (!HighLevelEncoder.isDigit(d0) || !HighLevelEncoder.isDigit(d1)) {
                        throw new IllegalArgumentException(
                                "not digits: " + d0 + d1);
                    }
                    int n1 = StringBuilderUtils.sum(d1, -48, 10 * (d0 - 48), 130);
                    ctx.writeCodeword((char) n1);
                    ctx.position += 2;
                } else {
                    int c = ctx.currentChar();
                    int newMode = HighLevelEncoder.lookAheadTest(ctx.text, ctx.position, getEncodingMode());
                    if (newMode != getEncodingMode()) {
                        switch (newMode) {
                            case 1:
                                ctx.writeCodeword('\u00e6');
                                ctx.nextMode = 1;
                                break;
                            case 2:
                                ctx.writeCodeword('\u00ef');
                                ctx.nextMode = 2;
                                break;
                            case 3:
                                ctx.writeCodeword('\u00ee');
                                ctx.nextMode = 3;
                                break;
                            case 4:
                                ctx.writeCodeword('\u00f0');
                                ctx.nextMode = 4;
                                break;
                            case 5:
                                ctx.writeCodeword('\u00e7');
                                ctx.nextMode = 5;
                                break;
                            default:
                                throw new IllegalStateException(
                                        "Illegal mode: " + newMode);
                        }
                    } else if (HighLevelEncoder.isExtendedASCII((char) c)) {
                        ctx.writeCodeword('\u00eb');
                        c = (char) (c - 128);
                        ctx.writeCodeword((char) (c + 1));
                        ctx.position++;
                    } else {
                        ctx.writeCodeword((char) (c + 1));
                        ctx.position++;
                    }
                }
                return;
            case 23: {
                StringBuilder buffer = new StringBuilder();
                while (ctx.hasMoreChars()) {
                    char c = ctx.currentChar();
                    ctx.position++;
                    int size = encodeChar(c, buffer);

                    int per = ctx.codewordCount() + (buffer.length() / 3 << 1);
                    ctx.fitSymbolInfo(per);
                    int available = ctx.symbolInfo.getDataCapacity() - per;
                    if (!ctx.hasMoreChars()) {
                        // Back off characters so the last triplet is not left with a lone value
                        StringBuilder restBuilder = new StringBuilder();
                        if (buffer.length() % 3 == 2 && (available < 2 || available > 2)) {
                            size = rollbackAndEncodeChar(ctx, buffer, restBuilder, size);
                        }

                        while (buffer.length() % 3 == 1
                                && ((size <= 3 && available != 1) || size > 3)) {
                            size = rollbackAndEncodeChar(ctx, buffer, restBuilder, size);
                        }
                        break;
                    }

                    if (buffer.length() % 3 == 0) {
                        int newMode = HighLevelEncoder.lookAheadTest(ctx.text,
                                ctx.position, getEncodingMode());
                        if (newMode != getEncodingMode()) {
                            ctx.nextMode = 0;
                            break;
                        }
                    }
                }

                flushEncoding(ctx, buffer);
                return;
            }
            default: {
                StringBuilder buffer = new StringBuilder();
                while (ctx.hasMoreChars()) {
                    char c = ctx.currentChar();
                    if (c >= 32 && c <= 63) {
                        buffer.append(c);
                    } else if (c >= 64 && c <= 94) {
                        buffer.append((char) (c - 64));
                    } else {
                        HighLevelEncoder.illegalCharacter(c);
                        throw null;
                    }
                    ctx.position++;

                    if (buffer.length() >= 4) {
                        ctx.writeCodewords(decodeQuad(buffer));
                        buffer.delete(0, 4);
                        int newMode = HighLevelEncoder.lookAheadTest(ctx.text, ctx.position, getEncodingMode());
                        if (newMode != getEncodingMode()) {
                            ctx.nextMode = 0;
                            break;
                        }
                    }
                }

                buffer.append('\u001f');
                try {
                    int count = buffer.length();
                    if (count == 0) {
                        return;
                    }
                    if (count == 1) {
                        ctx.refreshSymbolInfo();
                        int n2 = ctx.symbolInfo.getDataCapacity() - ctx.codewordCount();
                        int c = ctx.remainingChars();
                        if (c > n2) {
                            ctx.fitSymbolInfo(1 + ctx.codewordCount());
                            n2 = ctx.symbolInfo.getDataCapacity() - ctx.codewordCount();
                        }
                        if (c <= n2 && n2 <= 2) {
                            return;
                        }
                    }
                    if (count > 4) {
                        throw new IllegalStateException("Count must not exceed 4");
                    }

                    int count1 = count - 1;
                    String encoded = decodeQuad(buffer);
                    boolean endOfSymbol = !ctx.hasMoreChars();
                    boolean restInAscii = endOfSymbol && count1 <= 2;
                    if (count1 <= 2) {
                        ctx.fitSymbolInfo(count1 + ctx.codewordCount());
                        int n = ctx.symbolInfo.getDataCapacity() - ctx.codewordCount();
                        if (n >= 3) {
                            restInAscii = false;
                            ctx.fitSymbolInfo(encoded.length() + ctx.codewordCount());
                        }
                    }
                    if (restInAscii) {
                        ctx.symbolInfo = null;
                        ctx.position -= count1;
                        return;
                    }
                    ctx.writeCodewords(encoded);
                    return;
                } finally {
                    ctx.nextMode = 0;
                }
            }
        }
    }

    public static az createDexFactory() {
        return new BrokerCommandCallback(29);
    }

    public static be_2 createDefaultHandler() {
        return new DispatchHandler(0);
    }

    public static void installLibraryPaths(ClassLoader classLoader, Set libDirs) {
        installNativeLibraryDirs(classLoader, libDirs, new DispatchHandler(4));
    }

    public static boolean installZipDex(ClassLoader classLoader, File zipFile, File dir, boolean discardDex) {
        return BrokerCommandCallback.loadDex(
                classLoader, zipFile, dir, discardDex, createDexFactory(), "zip",
                BrokerCommandCallback.createDexCheck());
    }

    public static boolean installPathDex(ClassLoader classLoader, File zipFile, File dir, boolean discardDex) {
        return BrokerCommandCallback.loadDex(
                classLoader, zipFile, dir, discardDex, createDexFactory(), "path",
                new DispatchHandler(5));
    }

    public final int rollbackAndEncodeChar(EncoderState ctx, StringBuilder buffer, StringBuilder sb, int count) {
        int idx = buffer.length() - count;
        buffer.delete(idx, buffer.length());
        ctx.position--;
        char c = ctx.currentChar();
        count = encodeChar(c, sb);
        ctx.symbolInfo = null;
        return count;
    }

    public void flushEncoding(EncoderState ctx, StringBuilder buffer) {
        int n = buffer.length() / 3 << 1;
        int dataCount = buffer.length() % 3;
        int per = ctx.codewordCount() + n;
        ctx.fitSymbolInfo(per);
        int n2 = ctx.symbolInfo.getDataCapacity() - per;
        if (dataCount == 2) {
            buffer.append('\0');
            while (buffer.length() >= 3) {
                writeCodewordPair(ctx, buffer);
            }
            if (ctx.hasMoreChars()) {
                ctx.writeCodeword('\u00fe');
            }
        } else if (n2 == 1 && dataCount == 1) {
            while (buffer.length() >= 3) {
                writeCodewordPair(ctx, buffer);
            }
            if (ctx.hasMoreChars()) {
                ctx.writeCodeword('\u00fe');
            }
            ctx.position--;
        } else if (dataCount == 0) {
            while (buffer.length() >= 3) {
                writeCodewordPair(ctx, buffer);
            }
            if (n2 > 0 || ctx.hasMoreChars()) {
                ctx.writeCodeword('\u00fe');
            }
        } else {
            throw new IllegalStateException("Unexpected case. Please report!");
        }
        ctx.nextMode = 0;
    }

    public final URL getFinalizerUrl() throws IOException {
        String classFilePath = "com.google.common.base.internal.Finalizer".replace('.', '/') + ".class";
        URL resource = getClass().getClassLoader().getResource(classFilePath);

        if (resource == null) {
            throw new FileNotFoundException(classFilePath);
        }

        String url = resource.toString();
        if (!url.endsWith(classFilePath)) {
            throw new IOException(ConversionUtils.concat2("Unsupported path style: ", url));
        }

        url = url.substring(0, url.length() - classFilePath.length());
        return new URL(resource, url);
    }

    public static void installNativeLibraryDirs(final ClassLoader classLoader, Set libDirs, final be_2 elementsMaker) {
        if (libDirs.isEmpty()) {
            return;
        }

        Set<File> libParentDirs = new HashSet<File>();
        for (File libDir : (Set<File>) libDirs) {
            File libParentDir = libDir.getParentFile();
            libParentDirs.add(libParentDir);
        }

        final Object dexPathList = BrokerCommandCallback.pathListOf(classLoader);
        final bp nativeLibraryDirectories = bq.a(dexPathList, "nativeLibraryDirectories", List.class);

        synchronized (k_2.class) {
            List<File> libraryDirs = new ArrayList<File>((Collection) nativeLibraryDirectories.a());
            libParentDirs.removeAll(libraryDirs);
            libraryDirs.addAll(libParentDirs);
            nativeLibraryDirectories.a((Object) libraryDirs);
        }

        List<IOException> suppressedExceptions = new ArrayList<>();
        final List<File> parentDirs = new ArrayList(libParentDirs);
        final Object[] nativeLibraryPathElements =
                ((DispatchHandler) elementsMaker).a(dexPathList, parentDirs, suppressedExceptions);

        if (suppressedExceptions.isEmpty()) {
            synchronized (k_2.class) {
                bq.b(dexPathList, "nativeLibraryPathElements", Object.class)
                        .b(Arrays.asList(nativeLibraryPathElements));
            }
        } else {
            bo exception = new bo("Error in makePathElements");
            for (IOException suppressed : suppressedExceptions) {
                ci_2.a(exception, suppressed);
            }
            throw exception;
        }
    }

    @Override
    public final void a(ClassLoader classLoader, Set libDirs) {
        switch (mode) {
        case 1:
            installNativeLibraryDirs(classLoader, libDirs, createDefaultHandler());
            break;
        case 2:
            installNativeLibraryDirs(classLoader, libDirs, createDefaultHandler());
            break;
        case 3:
            installNativeLibraryDirs(classLoader, libDirs, createDefaultHandler());
            break;
        case 6:
            installLibraryPaths(classLoader, libDirs);
            break;
        case 7:
            installLibraryPaths(classLoader, libDirs);
            break;
        default:
            installLibraryPaths(classLoader, libDirs);
            break;
        }
    }

    @Override
    public final boolean a(ClassLoader appClassLoader, File zipFile, File dexOptimizedDir, boolean useVMSafeMode) {
        switch (mode) {
        case 1:
            return installZipDex(appClassLoader, zipFile, dexOptimizedDir, useVMSafeMode);
        case 2:
            return installZipDex(appClassLoader, zipFile, dexOptimizedDir, useVMSafeMode);
        case 3:
            return installZipDex(appClassLoader, zipFile, dexOptimizedDir, useVMSafeMode);
        case 6:
            return installPathDex(appClassLoader, zipFile, dexOptimizedDir, useVMSafeMode);
        case 7:
            return installPathDex(appClassLoader, zipFile, dexOptimizedDir, useVMSafeMode);
        default:
            return BrokerCommandCallback.loadDex(appClassLoader, zipFile, dexOptimizedDir, useVMSafeMode, createDexFactory(), "path",
                    new DispatchHandler(8));
        }
    }

    @Override
    public final boolean a(Object feature, File zip, File dexDir) {
        switch (mode) {
        case 5:
            boolean success = false;
            try {
                Class<?> dexFileClass = Class.forName("dalvik.system.DexFile");
                Boolean shouldDexopt = bq.a(dexFileClass, Boolean.class, String.class, zip.getPath());
                return !shouldDexopt.booleanValue();
            } catch (ClassNotFoundException e) {
                Log.e("SplitCompat", "Unexpected missing dalvik.system.DexFile.");
                return success;
            }
        default:
            return true;
        }
    }

    @Override
    public final Object[] a(Object defaultFunction, List dexDirs, List oof) {
        switch (mode) {
        case 0:
            return bq.a(defaultFunction, "makePathElements", Object[].class, List.class, dexDirs, File.class, (File) null, List.class, oof);
        default:
            return bq.a(defaultFunction, "makePathElements", Object[].class, List.class, dexDirs);
        }
    }

    @Override
    public final double evaluate(Node[] nodes) {
        boolean value = OperatorNode.truthy(nodes[0].value());
        for (int i = 1; i < nodes.length && value; ++i) {
            value = value && OperatorNode.truthy(nodes[i].value());
        }
        return value ? 1 : 0;
    }

    public final void addDelayedShutdownHook(ExecutorService service, long terminationTimeout, TimeUnit timeUnit) {
        Preconditions.checkNotNull(service);
        Preconditions.checkNotNull(timeUnit);
        Thread hook = MoreExecutors.newThread("DelayedShutdownHook-for-" + service,
            new BrokerClient(this, service, terminationTimeout, timeUnit));
        Runtime.getRuntime().addShutdownHook(hook);
    }

    @Override
    public final BleAdapter createAdapter(Context context) {
        return new BleModule(context);
    }

    @Override
    public final DeviceComponentRef provide(DeviceComponent component) {
        return new DeviceComponentRef(component);
    }

    @Override
    public final long measure(YogaNode node, float width, YogaMeasureMode widthMode, float height,
            YogaMeasureMode heightMode) {
        throw new IllegalStateException("SurfaceView should have explicit width and height set");
    }

    public final boolean visitNodes(TreeMap treeMap, View view, List list) {

        if (list.contains(view)) {
            return false;
        }

        if (treeMap.containsKey(view)) {
            List list1 = (List) treeMap.remove(view);
            list.add(view);
            int l = list1.size();
            for (int i = 0; i < l; i++) {
                if (!visitNodes(treeMap, (View) list1.get(i), list)) {
                    return false;
                }
            }

            list.remove(view);
        }

        return true;
    }
}
