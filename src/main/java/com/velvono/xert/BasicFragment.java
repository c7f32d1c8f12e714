package com.velvono.xert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class BasicFragment extends Fragment
{
	public static final String TAG = BasicFragment.class.getSimpleName ();

	/**
	 * layoutId is kept in the arguments too, so a fragment that the system recreates through the
	 * empty constructor inflates the same layout.
	 */
	public static BasicFragment newInstance (int resourceId)
	{
		BasicFragment fragment = new BasicFragment ();
		fragment.layoutId = resourceId;
		Bundle args = new Bundle ();
		args.putInt ("layoutId", resourceId);
		fragment.setArguments (args);
		return fragment;
	}

	public int layoutId;
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (getArguments () != null)
			layoutId = getArguments ().getInt ("layoutId", layoutId);
		View v = inflater.inflate (layoutId, container, false);
		// Forces full-size FrameLayout params whatever the container type is.
		v.setLayoutParams (new FrameLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return v;
	}
}
