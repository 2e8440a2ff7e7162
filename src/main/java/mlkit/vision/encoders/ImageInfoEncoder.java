/*
 * Encodes a zzgu image description as seven Firebase fields, numbered 1 to 7: durationMs,
 * imageSource, imageFormat, imageByteSize, imageWidth, imageHeight and rotationDegrees. The
 * descriptors are static constants created once through StringBuilderUtils.indexedField. Every
 * encode call on INSTANCE shares them. encode casts its two arguments and then adds every field to
 * the context in index order.
 */
package mlkit.vision.encoders;

import com.google.android.gms.internal.mlkit_vision_common.zzgu;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

import support.StringBuilderUtils;

public final class ImageInfoEncoder
        implements ObjectEncoder {
    public static final ImageInfoEncoder INSTANCE = new ImageInfoEncoder();
    public static final FieldDescriptor durationField = StringBuilderUtils.indexedField(1, FieldDescriptor.builder("durationMs"));
    public static final FieldDescriptor imageSourceField = StringBuilderUtils.indexedField(2, FieldDescriptor.builder("imageSource"));
    public static final FieldDescriptor imageFormatField = StringBuilderUtils.indexedField(3, FieldDescriptor.builder("imageFormat"));
    public static final FieldDescriptor imageByteSizeField = StringBuilderUtils.indexedField(4, FieldDescriptor.builder("imageByteSize"));
    public static final FieldDescriptor imageWidthField = StringBuilderUtils.indexedField(5, FieldDescriptor.builder("imageWidth"));
    public static final FieldDescriptor imageHeightField = StringBuilderUtils.indexedField(6, FieldDescriptor.builder("imageHeight"));
    public static final FieldDescriptor rotationDegreesField = StringBuilderUtils.indexedField(7, FieldDescriptor.builder("rotationDegrees"));

    @Override
    public final void encode(Object object, Object object2)
            throws IOException {
        // An argument of another type fails here with ClassCastException before any field is
        // written.
        zzgu imageInfo = (zzgu)object;
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext)object2;
        // The getter letters do not follow field order: duration comes from zzg, source from zzb
        // and format from zza. Keep each descriptor paired with its getter when reordering. An
        // IOException from any add propagates out of encode.
        objectEncoderContext.add(durationField, imageInfo.zzg());
        objectEncoderContext.add(imageSourceField, imageInfo.zzb());
        objectEncoderContext.add(imageFormatField, imageInfo.zza());
        objectEncoderContext.add(imageByteSizeField, imageInfo.zzc());
        objectEncoderContext.add(imageWidthField, imageInfo.zze());
        objectEncoderContext.add(imageHeightField, imageInfo.zzd());
        objectEncoderContext.add(rotationDegreesField, imageInfo.zzf());
    }
}
