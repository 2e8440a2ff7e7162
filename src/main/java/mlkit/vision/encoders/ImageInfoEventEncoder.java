/*
 * ObjectEncoder for zzfu values, shared through INSTANCE. Its static block chains zzad-tagged
 * descriptors: inferenceCommonLogEvent 1, options 2 and imageInfo 3. These are the same names and
 * indices that InferenceEventEncoder uses for zzft.
 */
package mlkit.vision.encoders;

import com.google.android.gms.internal.mlkit_vision_common.zzfu;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class ImageInfoEventEncoder
        implements ObjectEncoder {
    public static final ImageInfoEventEncoder INSTANCE = new ImageInfoEventEncoder();

    static {
        ConversionUtils.buildCommonField(3, ConversionUtils.commonFieldThen(2, ConversionUtils.commonFieldThen(1, FieldDescriptor.builder("inferenceCommonLogEvent"), "options"), "imageInfo"));
    }

    @Override
    public final void encode(Object object, Object object2) {
        zzfu value = (zzfu)object;
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext)object2;
        throw null;
    }
}
