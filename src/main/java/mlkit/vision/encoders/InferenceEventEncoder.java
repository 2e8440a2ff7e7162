/*
 * ObjectEncoder for zzft values, shared through INSTANCE. Its static block chains zzad-tagged
 * descriptors: inferenceCommonLogEvent 1, options 2 and imageInfo 3. This matches
 * ImageInfoEventEncoder's layout for zzfu.
 */
package mlkit.vision.encoders;

import com.google.android.gms.internal.mlkit_vision_common.zzft;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class InferenceEventEncoder
        implements ObjectEncoder {
    public static final InferenceEventEncoder INSTANCE = new InferenceEventEncoder();

    static {
        ConversionUtils.buildCommonField(3, ConversionUtils.commonFieldThen(2, ConversionUtils.commonFieldThen(1, FieldDescriptor.builder("inferenceCommonLogEvent"), "options"), "imageInfo"));
    }

    @Override
    public final void encode(Object object, Object object2) {
        zzft value = (zzft)object;
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext)object2;
        throw null;
    }
}
