// Stand-in for the ad service's banner view (com.google.android.gms.ads.AdView), which no registry
// serves. An empty FrameLayout: with no network, each load tells the listener (on the main looper)
// that no ad was filled. The layouts' res-auto attribute adUnitId is read here.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout
{
	private static final String NS_RES_AUTO = "http://schemas.android.com/apk/res-auto";

	private String adUnitId;
	private AdListener adListener;
	private boolean isDestroyed;

	public AdView(Context context)
	{
		super(context);
	}

	public AdView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AdView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		if (attrs != null)
		{
			adUnitId = readString(context, attrs, "adUnitId");
		}
	}

	/** A plain value, or the text of a @string reference. */
	private static String readString(Context context, AttributeSet attrs, String name)
	{
		int resId = attrs.getAttributeResourceValue(NS_RES_AUTO, name, 0);
		if (resId != 0)
			return context.getString(resId);
		return attrs.getAttributeValue(NS_RES_AUTO, name);
	}

	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId()
	{
		return adUnitId;
	}

	public void setAdListener(AdListener adListener)
	{
		this.adListener = adListener;
	}

	/** No network: the listener set by the time the main looper runs gets ERROR_CODE_NO_FILL. */
	public void loadAd(AdRequest adRequest)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				AdListener listener = isDestroyed ? null : adListener;
				if (listener != null)
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	public void pause()
	{
	}

	public void resume()
	{
	}

	public void destroy()
	{
		isDestroyed = true;
	}
}
