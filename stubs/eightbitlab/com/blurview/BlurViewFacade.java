// Stand-in for BlurView (eightbitlab.com.blurview, not on Maven Central): the blur settings.
package eightbitlab.com.blurview;

import android.graphics.drawable.Drawable;

public interface BlurViewFacade {
    BlurViewFacade setBlurAutoUpdate(boolean enabled);

    BlurViewFacade setBlurAlgorithm(RenderScriptBlur algorithm);

    BlurViewFacade setBlurRadius(float radius);

    BlurViewFacade setFrameClearDrawable(Drawable frameClearDrawable);
}
