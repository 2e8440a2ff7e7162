/*
 * ObjectEncoder for zziq values, shared through INSTANCE. Its static block chains zzad-tagged
 * descriptors in listed order: language 1, durationMs 2 and errorCode 3, with the last closed by
 * buildCommonField.
 */
package mlkit.vision.encoders;

import com.google.android.gms.internal.mlkit_vision_common.zziq;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class LanguageErrorEventEncoder
        implements ObjectEncoder {
    public static final LanguageErrorEventEncoder INSTANCE = new LanguageErrorEventEncoder();

    static {
        ConversionUtils.buildCommonField(3, ConversionUtils.commonFieldThen(2, ConversionUtils.commonFieldThen(1, FieldDescriptor.builder("language"), "durationMs"), "errorCode"));
    }

    @Override
    public final void encode(Object object, Object object2) {
        zziq value = (zziq)object;
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext)object2;
        throw null;
    }
}
