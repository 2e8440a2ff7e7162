/*
 * ObjectEncoder for zzaq values, shared through INSTANCE. Its static block chains zzad-tagged
 * descriptors: logEventKey 1, eventCount 2 and inferenceDurationStats 3, with the last closed by
 * buildCommonField.
 */
package mlkit.vision.encoders;

import com.google.android.gms.internal.mlkit_vision_common.zzaq;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class LogEventStatsEncoder
        implements ObjectEncoder {
    public static final LogEventStatsEncoder INSTANCE = new LogEventStatsEncoder();

    static {
        ConversionUtils.buildCommonField(3, ConversionUtils.commonFieldThen(2, ConversionUtils.commonFieldThen(1, FieldDescriptor.builder("logEventKey"), "eventCount"), "inferenceDurationStats"));
    }

    @Override
    public final void encode(Object object, Object object2) {
        zzaq value = (zzaq)object;
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext)object2;
        throw null;
    }
}
