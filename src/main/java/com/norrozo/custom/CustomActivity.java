/*
 * Base activity that loads an interstitial ad for users without the pro version, optionally behind
 * a blocking wait dialog. Callers set the ad unit id, the close callback and the dialog flag, then
 * call loadInterstitialAd. With the dialog flag on, the ad is shown as soon as it loads; otherwise
 * the caller calls showInterstitialAd later. When the ad closes, control passes to the
 * InterstitialAdInterface, or the activity finishes if none is set.
 */
package com.norrozo.custom;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norrozo.data.ApplicationData;
import com.norrozo.interfaces.InterstitialAdInterface;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.lps.norrozo.R;

public class CustomActivity extends AppCompatActivity
{
	 
	/**
	 * A new ad object replaces this on every load call.
	 */
	private InterstitialAd interstitialAd;
	/**
	 * Has to be set before loadInterstitialAd, which reads it both to show the dialog and to
	 * decide whether to auto-show.
	 */
	private boolean isDialogShown;
	private ProgressDialog pdialog;
	private String interstitialAdUnitId;
	private InterstitialAdInterface interstitialAdInterface;
	private ApplicationData appData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// loadInterstitialAd reads appData, so it needs onCreate to have run first.
		appData = ApplicationData.getSharedInstance();		
	}
	
	@Override
	protected void onDestroy() 
	{
		// The wait dialog goes with the activity.
		cancelDialog();
		super.onDestroy();
	}
	@Override  
	protected void onPause() 
	{
		super.onPause();
	}
	public void setInterstitialAdUnitId(String interstitialAdUnitId) 
	{
		this.interstitialAdUnitId = interstitialAdUnitId;
	}
	public void  setInterstitialAdInterface(InterstitialAdInterface interstitialAdInterface)
	{
		this.interstitialAdInterface=interstitialAdInterface;
	}
	public void setDialogShown(boolean isDialogShown) 
	{
		this.isDialogShown = isDialogShown;
	}
	public void loadInterstitialAd() 
	{		
		// For pro users or a finishing activity, nothing loads and no listener callback follows.
		if(appData.isProVersion() || isFinishing())		
			return;	
		if(isDialogShown)
			showDialog(getResources().getString(R.string.alert_body_wait),"");
		interstitialAd = null;
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(interstitialAdUnitId);
		interstitialAd.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded() 
			{
				AppDebugLog.println("InterstitialAd  AdLoaded : ");
				// The wait dialog is dismissed before the ad is shown.
				cancelDialog();
				if(isDialogShown)
					showInterstitialAd();				
			}

			@Override
			public void onAdFailedToLoad(int errorCode) 
			{
				AppDebugLog.println("InterstitialAd AdFailedToLoad : "+getErrorReason(errorCode));
				// A failure only removes the dialog; adClosed is not called.
				cancelDialog();
			}
			@Override
			public void onAdClosed() 
			{
				super.onAdClosed();
				cancelDialog();
				AppDebugLog.println("In InterstitialAd Closed : ");
				// Without an interface, closing the ad finishes this activity.
				if(interstitialAdInterface!=null)
					interstitialAdInterface.adClosed();
				else
					finish();
			}
		});
		AdRequest adRequest = new AdRequest.Builder().build();		 			  		    
		interstitialAd.loadAd(adRequest);
	}	
	public void showInterstitialAd() 
	{
		// The pro flag is read fresh here. A pro user gets adClosed without the ad being shown.
		boolean isProVersion=ApplicationData.getSharedInstance().isProVersion();
		AppDebugLog.println("isProVersion In showInterstitialAd of CustomActivity : "+isProVersion);		
		if (interstitialAd != null && interstitialAd.isLoaded()) 
		{
			if(isProVersion)
			{
				if(interstitialAdInterface!=null)
					interstitialAdInterface.adClosed();
			}else
			{
				interstitialAd.show();
			}
		}else
		{
			AppDebugLog.println("Interstitial ad not Loaded : "+interstitialAd);
			// The caller still receives adClosed when no ad is ready, so its flow continues.
			if(interstitialAdInterface!=null)
				interstitialAdInterface.adClosed();
		}
	}
		
	private void showDialog(String title,String msg)
	{
		if(isFinishing())
			return;
		// Only one dialog exists at a time; calls made while one is referenced do nothing.
		if(pdialog==null)
		{
			pdialog=ProgressDialog.show(CustomActivity.this, title,msg);
			pdialog.setCancelable(false);
		}
	}
	private void cancelDialog()
	{
		// pdialog is cleared only after a showing dialog is dismissed.
		if(pdialog!=null)
		{					
			if(pdialog.isShowing())
			{
				pdialog.dismiss(); 
				pdialog=null;
			}				
		}
	}
	/**
	 * Unknown codes give an empty string; the result is only logged.
	 */
	private String getErrorReason(int errorCode) 
	{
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
        return errorReason;
	}	 
}
