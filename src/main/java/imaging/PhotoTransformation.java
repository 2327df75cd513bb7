package imaging;

import android.content.Context;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;

/**
 * The transformation PhotoCapture applies to photos: scaled to cover the view and cropped at the
 * centre.
 */
public final class PhotoTransformation extends CenterCrop {

    public PhotoTransformation(Context context) {
        super(context);
    }
}
