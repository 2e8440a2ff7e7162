/*
 * ObjectEncoder for zzhs values, shared through INSTANCE. Its static block builds "confidence"
 * with index 1 through commonFieldThen, then closes "languageCode" with index 2 through
 * buildCommonField.
 */
package mlkit.vision.encoders;

import com.google.android.gms.internal.mlkit_vision_common.zzhs;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class LanguageConfidenceEncoder
        implements ObjectEncoder {
    public static final LanguageConfidenceEncoder INSTANCE = new LanguageConfidenceEncoder();

    static {
        ConversionUtils.buildCommonField(2, ConversionUtils.commonFieldThen(1, FieldDescriptor.builder("confidence"), "languageCode"));
    }

    @Override
    public final void encode(Object object, Object object2) {
        zzhs value = (zzhs)object;
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext)object2;
        throw null;
    }
}
