/*
 * ObjectEncoder for zzap values, shared through INSTANCE, whose static block builds four
 * zzad-tagged field descriptors: errorCode 1, isColdCall 2, imageInfo 3 and options 4.
 */
package mlkit.vision.encoders;

import com.google.android.gms.internal.mlkit_vision_common.zzap;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class ErrorEventEncoder
        implements ObjectEncoder {
    public static final ErrorEventEncoder INSTANCE = new ErrorEventEncoder();

    static {
        // Read innermost first: each commonFieldThen closes the previous name with its index and
        // opens the next one, and buildCommonField closes options with 4.
        ConversionUtils.buildCommonField(4, ConversionUtils.commonFieldThen(3, ConversionUtils.commonFieldThen(2, ConversionUtils.commonFieldThen(1, FieldDescriptor.builder("errorCode"), "isColdCall"), "imageInfo"),
                "options"));
    }

    @Override
    public final void encode(Object object, Object object2) {
        zzap value = (zzap)object;
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext)object2;
        throw null;
    }
}
