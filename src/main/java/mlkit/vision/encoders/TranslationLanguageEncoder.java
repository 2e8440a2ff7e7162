/*
 * ObjectEncoder for zzir values, shared through INSTANCE. Its static block builds "sourceLanguage"
 * with index 1 through commonFieldThen, then closes "targetLanguage" with index 2 through
 * buildCommonField.
 */
package mlkit.vision.encoders;

import com.google.android.gms.internal.mlkit_vision_common.zzir;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class TranslationLanguageEncoder
        implements ObjectEncoder {
    public static final TranslationLanguageEncoder INSTANCE = new TranslationLanguageEncoder();

    static {
        ConversionUtils.buildCommonField(2, ConversionUtils.commonFieldThen(1, FieldDescriptor.builder("sourceLanguage"), "targetLanguage"));
    }

    @Override
    public final void encode(Object object, Object object2) {
        zzir value = (zzir)object;
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext)object2;
        throw null;
    }
}
