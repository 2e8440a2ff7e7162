/*
 * Static helpers of three kinds: building Firebase encoder FieldDescriptors tagged with a numbered
 * property, translating small 1-based ordinals to and from names, codes and dash patterns, and
 * short string and provider utilities. The field helpers pair up. Each ...Then method builds the
 * builder it is given with property index n and returns a fresh builder for the next field name.
 * Encoders therefore nest them, innermost first, and close the last field with a build... call.
 * Most int-to-value tables throw NullPointerException through throw null outside their range,
 * while the two status-name tables return the text "null" instead.
 */
package mlkit.vision.encoders;

import android.graphics.DashPathEffect;
import android.graphics.PathEffect;

import com.google.android.gms.internal.mlkit_vision_common.zzad;
import com.google.android.gms.internal.mlkit_vision_face.zzch;
import com.google.android.gms.internal.mlkit_vision_text.zzcm;
import com.google.android.play.core.internal.af_2;
import com.google.firebase.encoders.FieldDescriptor;

import enums.EnumOrdinals;

import java.util.Objects;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;

public abstract class ConversionUtils {
    public static int[] values;

    /**
     * Maps a style ordinal to a dash pattern of four equal intervals at phase 0. Ordinal 2 uses
     * three times f (f = 4 gives {12, 12, 12, 12}) and ordinal 3 uses f itself. Ordinal 1, any
     * ordinal above 3 and any negative ordinal return null. Ordinal 0 reaches throw null and
     * raises NullPointerException.
     */
    public static PathEffect dashPathEffect(int n, float f) {
        if (n != 0) {
            // n is decremented in place and copied, so the branches below test the ordinal minus
            // one: n2 == 1 means ordinal 2.
            int n2 = n -= 1;
            if (n2 != 1) {
                if (n2 != 2) {
                    return null;
                }
                return new DashPathEffect(new float[]{f, f, f, f}, 0.0f);
            }
            // Scaling f before the array is built keeps the on and off lengths equal, each just
            // three times longer.
            f *= 3.0f;
            return new DashPathEffect(new float[]{f, f, f, f}, 0.0f);
        }
        throw null;
    }

    /**
     * Passes message and args to the reporter's c method, then returns a new i_2 object. The
     * object is created after the call, so it is never built if c throws.
     */
    public static com.google.android.play.core.tasks.i_2 reportAndCreateTask(af_2 reporter, String message, Object[] args) {
        reporter.c(message, args);
        return new com.google.android.play.core.tasks.i_2();
    }

    /**
     * Finishes the name in builder by appending suffix, then registers that full string as the
     * class name for key under identifier through ConfigurableProvider.addAlgorithm. It returns a
     * new empty builder; the passed builder keeps its text, so the next name has to start in the
     * returned one.
     */
    public static StringBuilder addAlgorithmAndReset(StringBuilder builder, String suffix, ConfigurableProvider provider, String key, ASN1ObjectIdentifier identifier) {
        builder.append(suffix);
        provider.addAlgorithm(key, identifier, builder.toString());
        return new StringBuilder();
    }

    /**
     * Chaining step for zzad fields: it sets index n through zza and builds builder with the zzb
     * property, but does not return that descriptor. It returns a fresh builder named string. For
     * example commonFieldThen(1, builder("maxResults"), "modelType") finishes maxResults with
     * index 1 and hands back the modelType builder.
     */
    public static FieldDescriptor.Builder commonFieldThen(int n, FieldDescriptor.Builder builder, String string) {
        zzad property = new zzad();
        property.zza(n);
        builder.withProperty(property.zzb()).build();
        return FieldDescriptor.builder(string);
    }

    /**
     * Same chaining step as commonFieldThen, with the property taken from zzch instead of zzad.
     */
    public static FieldDescriptor.Builder faceFieldThen(int n, FieldDescriptor.Builder builder, String string) {
        zzch property = new zzch();
        property.zza(n);
        builder.withProperty(property.zzb()).build();
        return FieldDescriptor.builder(string);
    }

    /**
     * Always throws a new ClassCastException that has no message.
     */
    public static void throwClassCast(Object object) {
        throw new ClassCastException();
    }

    /**
     * Shifts value by origin, multiplies by scale, then adds offset. For value 10, origin 2, scale
     * 0.5 and offset 1 the result is (10 - 2) * 0.5 + 1 = 5. Because the subtraction comes before
     * scaling, origin is in input units and offset is in output units.
     */
    public static float rescale(float value, float origin, float scale, float offset) {
        return (value - origin) * scale + offset;
    }

    /**
     * Terminal form for zzch fields: unlike faceFieldThen, it returns the descriptor built with
     * index n.
     */
    public static FieldDescriptor faceField(int n, FieldDescriptor.Builder builder) {
        zzch property = new zzch();
        property.zza(n);
        return builder.withProperty(property.zzb()).build();
    }

    /**
     * Terminal form for zzcm fields, returning the descriptor built with index n.
     */
    public static FieldDescriptor textField(int n, FieldDescriptor.Builder builder) {
        zzcm property = new zzcm();
        property.zza(n);
        return builder.withProperty(property.zzb()).build();
    }

    /**
     * Chaining step that uses a zzcm property and is otherwise the same as commonFieldThen.
     */
    public static FieldDescriptor.Builder textFieldThen(int n, FieldDescriptor.Builder builder, String string) {
        zzcm property = new zzcm();
        property.zza(n);
        builder.withProperty(property.zzb()).build();
        return FieldDescriptor.builder(string);
    }

    /**
     * Final link of a zzad chain: it builds builder with index n and returns nothing, so it only
     * closes the last field.
     */
    public static void buildCommonField(int n, FieldDescriptor.Builder builder) {
        zzad property = new zzad();
        property.zza(n);
        builder.withProperty(property.zzb()).build();
    }

    /**
     * Returns everything the builder holds after the append, including any text added before the
     * call. The builder itself stays changed.
     */
    public static String appendClassName(Class type, StringBuilder stringBuilder) {
        stringBuilder.append(type.getName());
        return stringBuilder.toString();
    }

    /**
     * Like appendClassName, but it appends the runtime class of object and then the suffix. A null
     * object throws NullPointerException at getClass.
     */
    public static String appendClassNameAndSuffix(Object object, StringBuilder stringBuilder, String string) {
        stringBuilder.append(object.getClass().getName());
        stringBuilder.append(string);
        return stringBuilder.toString();
    }

    /**
     * Plain concatenation; under Java string conversion a null argument becomes the text "null".
     */
    public static String concat(String first, String second) {
        return first + second;
    }

    /**
     * Final link of a zzch chain, building with index n and returning nothing.
     */
    public static void buildFaceField(int n, FieldDescriptor.Builder builder) {
        zzch property = new zzch();
        property.zza(n);
        builder.withProperty(property.zzb()).build();
    }

    /**
     * Forwards to EnumOrdinals.values with 21; the contents of the array are decided there.
     */
    public static int[] twentyOneValues() {
        return EnumOrdinals.values(21);
    }

    /**
     * Passes 12, the same number of ordinals that connectionStateName has names for.
     */
    public static int[] connectionStateValues() {
        return EnumOrdinals.values(12);
    }

    /**
     * Maps component ordinals 1 to 3 onto themselves and 4 onto 255. Any other value hits throw
     * null and raises NullPointerException.
     */
    public static int componentIndex(int n) {
        if (n != 1) {
            if (n != 2) {
                if (n != 3) {
                    if (n != 4) throw null;
                    return 255;
                }
                return 3;
            }
            return 2;
        }
        return 1;
    }

    /**
     * Parses a name by exact, case-sensitive match: "align" gives 1 and "stretch" gives 2. A null
     * name throws NullPointerException with the message "Name is null". Any other text, such as
     * "Align", throws IllegalArgumentException whose message ends with the rejected name.
     */
    public static int textPathMethodOf(String string) {
        Objects.requireNonNull(string, "Name is null");
        if (string.equals("align")) {
            return 1;
        }
        if (string.equals("stretch")) {
            return 2;
        }
        throw new IllegalArgumentException("No enum constant com.horcrux.svg.TextProperties.TextPathMethod.".concat(string));
    }

    /**
     * Code for each component ordinal, the table that componentForCode searches in reverse: 1
     * gives 4, 2 gives 6, 3 gives 7 and 4 gives 8. Anything else raises NullPointerException. The
     * codes are distinct, so the reverse lookup finds at most one match.
     */
    public static int componentCode(int n) {
        if (n != 1) {
            if (n != 2) {
                if (n != 3) {
                    if (n != 4) throw null;
                    return 8;
                }
                return 7;
            }
            return 6;
        }
        return 4;
    }

    /**
     * Same rules as textPathMethodOf: "sharp" is 1 and "smooth" is 2.
     */
    public static int textPathMidLineOf(String string) {
        Objects.requireNonNull(string, "Name is null");
        if (string.equals("sharp")) {
            return 1;
        }
        if (string.equals("smooth")) {
            return 2;
        }
        throw new IllegalArgumentException("No enum constant com.horcrux.svg.TextProperties.TextPathMidLine.".concat(string));
    }

    /**
     * "left" is 1 and "right" is 2; other names throw IllegalArgumentException.
     */
    public static int textPathSideOf(String string) {
        Objects.requireNonNull(string, "Name is null");
        if (string.equals("left")) {
            return 1;
        }
        if (string.equals("right")) {
            return 2;
        }
        throw new IllegalArgumentException("No enum constant com.horcrux.svg.TextProperties.TextPathSide.".concat(string));
    }

    /**
     * "auto" is 1 and "exact" is 2, with the same null and mismatch handling.
     */
    public static int textPathSpacingOf(String string) {
        Objects.requireNonNull(string, "Name is null");
        if (string.equals("auto")) {
            return 1;
        }
        if (string.equals("exact")) {
            return 2;
        }
        throw new IllegalArgumentException("No enum constant com.horcrux.svg.TextProperties.TextPathSpacing.".concat(string));
    }

    /**
     * "normal" is 1 and "none" is 2. fontStyleOf also accepts "normal" as 1.
     */
    public static int fontVariantLigaturesOf(String string) {
        Objects.requireNonNull(string, "Name is null");
        if (string.equals("normal")) {
            return 1;
        }
        if (string.equals("none")) {
            return 2;
        }
        throw new IllegalArgumentException("No enum constant com.horcrux.svg.TextProperties.FontVariantLigatures.".concat(string));
    }

    /**
     * Matching is exact, so "spacingAndGlyphs" must keep its capital G to yield 2; "spacing"
     * yields 1.
     */
    public static int textLengthAdjustOf(String string) {
        Objects.requireNonNull(string, "Name is null");
        if (string.equals("spacing")) {
            return 1;
        }
        if (string.equals("spacingAndGlyphs")) {
            return 2;
        }
        throw new IllegalArgumentException("No enum constant com.horcrux.svg.TextProperties.TextLengthAdjust.".concat(string));
    }

    /**
     * Three-value parser: "start" gives 1, "middle" 2 and "end" 3.
     */
    public static int textAnchorOf(String string) {
        Objects.requireNonNull(string, "Name is null");
        if (string.equals("start")) {
            return 1;
        }
        if (string.equals("middle")) {
            return 2;
        }
        if (string.equals("end")) {
            return 3;
        }
        throw new IllegalArgumentException("No enum constant com.horcrux.svg.TextProperties.TextAnchor.".concat(string));
    }

    /**
     * Unlike the other parsers it expects upper-case names: "SOLID" gives 1, "DASHED" 2 and
     * "DOTTED" 3. Lower-case "solid" is rejected with IllegalArgumentException.
     */
    public static int borderStyleOf(String string) {
        Objects.requireNonNull(string, "Name is null");
        if (string.equals("SOLID")) {
            return 1;
        }
        if (string.equals("DASHED")) {
            return 2;
        }
        if (string.equals("DOTTED")) {
            return 3;
        }
        throw new IllegalArgumentException("No enum constant com.facebook.react.views.view.ReactViewBackgroundDrawable.BorderStyle.".concat(string));
    }

    /**
     * "normal" gives 1, "italic" 2 and "oblique" 3, with the shared null and mismatch handling.
     */
    public static int fontStyleOf(String string) {
        Objects.requireNonNull(string, "Name is null");
        if (string.equals("normal")) {
            return 1;
        }
        if (string.equals("italic")) {
            return 2;
        }
        if (string.equals("oblique")) {
            return 3;
        }
        throw new IllegalArgumentException("No enum constant com.horcrux.svg.TextProperties.FontStyle.".concat(string));
    }

    /**
     * Numeric code for each of the 20 command ordinals, parallel to commandName. Ordinal 1
     * (StartConnection) gives 48, 2 gives 49, 8 gives 68, 13 gives 77 and 20 gives 134. The codes
     * rise with the ordinal but skip values, so no arithmetic links ordinal and code. Ordinals
     * outside 1 to 20 raise NullPointerException.
     */
    public static int commandCode(int n) {
        if (n != 1) {
            if (n != 2) {
                if (n != 3) {
                    if (n != 4) {
                        if (n != 5) {
                            if (n != 6) {
                                if (n != 7) {
                                    if (n != 8) {
                                        if (n != 9) {
                                            if (n != 10) {
                                                if (n != 11) {
                                                    if (n != 12) {
                                                        if (n != 13) {
                                                            if (n != 14) {
                                                                if (n != 15) {
                                                                    if (n != 16) {
                                                                        if (n != 17) {
                                                                            if (n != 18) {
                                                                                if (n != 19) {
                                                                                    if (n != 20) throw null;
                                                                                    return 134;
                                                                                }
                                                                                return 102;
                                                                            }
                                                                            return 89;
                                                                        }
                                                                        return 88;
                                                                    }
                                                                    return 83;
                                                                }
                                                                return 79;
                                                            }
                                                            return 78;
                                                        }
                                                        return 77;
                                                    }
                                                    return 76;
                                                }
                                                return 75;
                                            }
                                            return 74;
                                        }
                                        return 73;
                                    }
                                    return 68;
                                }
                                return 66;
                            }
                            return 64;
                        }
                        return 54;
                    }
                    return 53;
                }
                return 50;
            }
            return 49;
        }
        return 48;
    }

    /**
     * Name for the same 20 ordinals that commandCode uses. For example, 1 is "StartConnection", 13
     * is "ReleaseShackle" and 20 is "GetDerivedPrivateEventKey". Values outside 1 to 20 raise
     * NullPointerException.
     */
    public static String commandName(int n) {
        if (n != 1) {
            if (n != 2) {
                if (n != 3) {
                    if (n != 4) {
                        if (n != 5) {
                            if (n != 6) {
                                if (n != 7) {
                                    if (n != 8) {
                                        if (n != 9) {
                                            if (n != 10) {
                                                if (n != 11) {
                                                    if (n != 12) {
                                                        if (n != 13) {
                                                            if (n != 14) {
                                                                if (n != 15) {
                                                                    if (n != 16) {
                                                                        if (n != 17) {
                                                                            if (n != 18) {
                                                                                if (n != 19) {
                                                                                    if (n != 20) throw null;
                                                                                    return "GetDerivedPrivateEventKey";
                                                                                }
                                                                                return "GetVersion";
                                                                            }
                                                                            return "SendFirmwareLine";
                                                                        }
                                                                        return "VerifyCode";
                                                                    }
                                                                    return "ReadActivitySingle";
                                                                }
                                                                return "HostCommand";
                                                            }
                                                            return "ReleaseShackleExecute";
                                                        }
                                                        return "ReleaseShackle";
                                                    }
                                                    return "ObtainKeyExecute";
                                                }
                                                return "ObtainKeyAuthorize";
                                            }
                                            return "ObtainKey";
                                        }
                                        return "WriteRtc";
                                    }
                                    return "WriteMemory";
                                }
                                return "ReadMemoryError";
                            }
                            return "ReadMemory";
                        }
                        return "RemoteProgram";
                    }
                    return "CloseConnection";
                }
                return "SendConfiguration";
            }
            return "SendIdentity";
        }
        return "StartConnection";
    }

    /**
     * Ordinals 1 to 4 name the four statuses. Any other value, 0 included, returns the four-letter
     * string "null" rather than throwing, so callers always get text, never a null reference.
     */
    public static String permissionStatusName(int n) {
        if (n != 1) {
            if (n != 2) {
                if (n != 3) {
                    if (n != 4) {
                        return "null";
                    }
                    return "ERROR";
                }
                return "LOCATION_PERMISSIONS_MISSING_MANIFEST";
            }
            return "PERMISSION_DENIED";
        }
        return "PERMISSION_GRANTED";
    }

    /**
     * Names 12 connection states, from 1 "Disconnected" through 12 "Tethered". As in
     * permissionStatusName, anything else returns the string "null".
     */
    public static String connectionStateName(int n) {
        if (n != 1) {
            if (n != 2) {
                if (n != 3) {
                    if (n != 4) {
                        if (n != 5) {
                            if (n != 6) {
                                if (n != 7) {
                                    if (n != 8) {
                                        if (n != 9) {
                                            if (n != 10) {
                                                if (n != 11) {
                                                    if (n != 12) {
                                                        return "null";
                                                    }
                                                    return "Tethered";
                                                }
                                                return "WaitForRestart";
                                            }
                                            return "Disconnecting";
                                        }
                                        return "CharNotificationTeardown";
                                    }
                                    return "ClosingConnection";
                                }
                                return "Authenticated";
                            }
                            return "Authenticating";
                        }
                        return "Connected";
                    }
                    return "CharNotificationSetup";
                }
                return "ServiceDiscovery";
            }
            return "Connecting";
        }
        return "Disconnected";
    }

    /**
     * Long name per component ordinal, aligned with componentAbbreviation: 1 is "Hardware" through
     * 4 "SOC Application". Other values raise NullPointerException.
     */
    public static String componentName(int n) {
        if (n != 1) {
            if (n != 2) {
                if (n != 3) {
                    if (n != 4) throw null;
                    return "SOC Application";
                }
                return "SOC Bluetooth";
            }
            return "Main Controller";
        }
        return "Hardware";
    }

    /**
     * Two-letter tag per component ordinal: 1 HW, 2 CP, 3 ST, 4 AP. Outside 1 to 4 the same
     * NullPointerException is raised.
     */
    public static String componentAbbreviation(int n) {
        if (n != 1) {
            if (n != 2) {
                if (n != 3) {
                    if (n != 4) throw null;
                    return "AP";
                }
                return "ST";
            }
            return "CP";
        }
        return "HW";
    }

    /**
     * Reverse of componentCode. A null code returns 0 at once; otherwise the first ordinal whose
     * code equals the unboxed value is returned. So code 7 gives 3, and an unmatched code such as
     * 5 gives 0.
     */
    public static int componentForCode(Integer code) {
        if (code != null) {
            // Ordinals 1..4 of the component values; 0 when no code matches
            for (int component : EnumOrdinals.values(4)) {
                if (componentCode(component) == code.intValue()) {
                    return component;
                }
            }
        }
        return 0;
    }
}
