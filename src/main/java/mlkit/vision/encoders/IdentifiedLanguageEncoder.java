/*
 * ObjectEncoder for zzht values, shared through INSTANCE. Its static block has just one field, so
 * it skips chaining and builds "identifiedLanguage" with index 1 directly through
 * ConversionUtils.buildCommonField.
 */
package mlkit.vision.encoders;

import com.google.android.gms.internal.mlkit_vision_common.zzht;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class IdentifiedLanguageEncoder
        implements ObjectEncoder {
    public static final IdentifiedLanguageEncoder INSTANCE = new IdentifiedLanguageEncoder();

    static {
        ConversionUtils.buildCommonField(1, FieldDescriptor.builder("identifiedLanguage"));
    }

    @Override
    public final void encode(Object object, Object object2) {
        zzht value = (zzht)object;
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext)object2;
        throw null;
    }
}
