/*
 * ObjectEncoder for zzjb values, shared through INSTANCE. Its static block builds "metric" with
 * index 1 through commonFieldThen and closes "result" with index 2 through buildCommonField.
 */
package mlkit.vision.encoders;

import com.google.android.gms.internal.mlkit_vision_common.zzjb;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class MetricResultEncoder
        implements ObjectEncoder {
    public static final MetricResultEncoder INSTANCE = new MetricResultEncoder();

    static {
        ConversionUtils.buildCommonField(2, ConversionUtils.commonFieldThen(1, FieldDescriptor.builder("metric"), "result"));
    }

    @Override
    public final void encode(Object object, Object object2) {
        zzjb value = (zzjb)object;
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext)object2;
        throw null;
    }
}
