/*
 * ObjectEncoder for zzfs values, shared through INSTANCE. Its static block builds the descriptors
 * "maxResults" with index 1 and "modelType" with index 2 by chaining
 * ConversionUtils.commonFieldThen into buildCommonField. Each index follows the order in which the
 * names are listed.
 */
package mlkit.vision.encoders;

import com.google.android.gms.internal.mlkit_vision_common.zzfs;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class DetectorOptionsEncoder
        implements ObjectEncoder {
    public static final DetectorOptionsEncoder INSTANCE = new DetectorOptionsEncoder();

    static {
        ConversionUtils.buildCommonField(2, ConversionUtils.commonFieldThen(1, FieldDescriptor.builder("maxResults"), "modelType"));
    }

    @Override
    public final void encode(Object object, Object object2) {
        zzfs value = (zzfs)object;
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext)object2;
        throw null;
    }
}
