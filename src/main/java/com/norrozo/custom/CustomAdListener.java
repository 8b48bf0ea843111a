/*
 * Forwards banner ad load results to an ActivityAdMobInterface. A successful load shows the ad
 * only for users without the pro version, and a failure hides it and logs the reason. Open, leave
 * and close events take no action.
 */
package com.norrozo.custom;

import com.norrozo.data.ApplicationData;
import com.norrozo.interfaces.ActivityAdMobInterface;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

public class CustomAdListener extends AdListener
{
	private ActivityAdMobInterface adMobInterface;
	
	
	/**
	 * The interface must be non-null, because both load callbacks call it.
	 */
	public CustomAdListener(ActivityAdMobInterface adMobInterface)
	{
		this.adMobInterface=adMobInterface;
	}

	@Override
	public void onAdLoaded()
	{
		// The pro flag is checked on every load, so an upgrade hides ads loaded after it.
		boolean isProVersion=ApplicationData.getSharedInstance().isProVersion();
		AppDebugLog.println("isProVersion In onAdLoaded of CustomAdListener : "+isProVersion);		
		adMobInterface.displayAd(!isProVersion);
	}
	
	@Override
	public void onAdFailedToLoad(int errorCode)
	{
		// Unknown codes leave the reason empty; it is used only in the log line.
		String errorReason = "";
        switch(errorCode) 
        {
        case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason= "Internal error";
                break;
        case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason= "Invalid request";
                break;
        case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason= "Network Error";
                break;
        case AdRequest.ERROR_CODE_NO_FILL:
                errorReason= "No fill";
                break;
        }
		adMobInterface.displayAd(false);	
		AppDebugLog.println("errorCode In onAdFailedToLoad of CustomAdListener : "+errorCode+" : "+errorReason);
	}
	
	@Override
	public void onAdOpened() 
	{		
	}
	  
	@Override
	public void onAdLeftApplication() 
	{		
	}
	
	@Override
	public void onAdClosed() 
	{
	}
}
