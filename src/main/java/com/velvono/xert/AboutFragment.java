package com.velvono.xert;

import com.velvono.xert.pro.R;

/**
 * The About screen: the about layout. Set in the constructor so a re-created fragment keeps it.
 */
public class AboutFragment extends BasicFragment
{
	public AboutFragment ()
	{
		layoutId = R.layout.about_layout;
	}

	public static AboutFragment newInstance ()
	{
		return new AboutFragment ();
	}
}
