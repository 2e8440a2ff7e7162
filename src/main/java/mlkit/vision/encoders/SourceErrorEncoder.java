/*
 * ObjectEncoder for zziu values, shared through INSTANCE. Its static block chains zzad-tagged
 * descriptors: source 1, errorCode 2 and errorMessage 3, with the last closed by buildCommonField.
 */
package mlkit.vision.encoders;

import com.google.android.gms.internal.mlkit_vision_common.zziu;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class SourceErrorEncoder
        implements ObjectEncoder {
    public static final SourceErrorEncoder INSTANCE = new SourceErrorEncoder();

    static {
        ConversionUtils.buildCommonField(3, ConversionUtils.commonFieldThen(2, ConversionUtils.commonFieldThen(1, FieldDescriptor.builder("source"), "errorCode"), "errorMessage"));
    }

    @Override
    public final void encode(Object object, Object object2) {
        zziu value = (zziu)object;
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext)object2;
        throw null;
    }
}
