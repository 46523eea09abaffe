/*
 * Deprecated FrameLayout for native ads. It keeps an image scale type and media content, each set
 * through its own setter.
 */
package ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ads.TypeNames;

@Deprecated
public class NativeAdView extends FrameLayout {
    private ImageView.ScaleType imageScaleType;
    private TypeNames mediaContent;

    public NativeAdView(Context context) {
        super(context);
    }

    public void setImageScaleType(ImageView.ScaleType imageScaleType) {
        this.imageScaleType = imageScaleType;
    }

    public void setMediaContent(TypeNames mediaContent) {
        this.mediaContent = mediaContent;
    }
}
