// Stand-in for the ad service's listener (com.google.android.gms.ads), which no registry serves.
// A plain class with the callbacks the app overrides; every callback does nothing by default.
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdClosed()
	{
	}

	public void onAdFailedToLoad(int errorCode)
	{
	}

	public void onAdLeftApplication()
	{
	}

	public void onAdOpened()
	{
	}

	public void onAdLoaded()
	{
	}
}
