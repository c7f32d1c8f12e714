// Stand-in for BlurView (eightbitlab.com.blurview, not on Maven Central): the blur algorithm,
// which this stand-in never runs.
package eightbitlab.com.blurview;

import android.content.Context;

public class RenderScriptBlur {

    public RenderScriptBlur(Context context) {
    }
}
