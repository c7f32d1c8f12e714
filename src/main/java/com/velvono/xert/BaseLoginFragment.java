/*
 * Ignores button taps while a fragment transition animation runs. Each transition animation
 * returned here sets isBusy while it plays. handleButtonTapWithRunnable drops any tap that arrives
 * while isBusy is set.
 */
package com.velvono.xert;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;

public class BaseLoginFragment extends Fragment
{
	public boolean isBusy;
	public void handleButtonTapWithRunnable (Runnable runnable)
	{
		if (isBusy)
			return;

		runnable.run ();
	}

	@Override
	public Animation onCreateAnimation (int transit, boolean enter, int nextAnim)
	{
		Animation animation = super.onCreateAnimation (transit, enter, nextAnim);
		// When the superclass gives no animation, the nextAnim resource is loaded so the busy
		// listener has something to attach to. With neither, isBusy stays unchanged.
		if (animation == null && nextAnim != 0)
			animation = AnimationUtils.loadAnimation (getActivity (), nextAnim);

		if (animation == null)
			return null;

		animation.setAnimationListener (new Animation.AnimationListener ()
		{
			@Override
			public void onAnimationStart (Animation animation)
			{
				isBusy = true;
			}

			@Override
			public void onAnimationEnd (Animation animation)
			{
				isBusy = false;
			}

			@Override
			public void onAnimationRepeat (Animation animation)
			{
			}
		});

		return animation;
	}
}
