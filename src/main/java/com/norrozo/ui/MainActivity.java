/*
 * Hosts the contacts tool as a swipeable set of tabs: one fragment per page, with the pro-version
 * page added only when the app is not the pro version. Tab selection drives the toolbar title, the
 * banner ad's visibility and the tabChanged/tabUnSelected hooks of each fragment. Other code calls
 * a chain of startup prompts on it: a rating dialog, a "latest application" overlay and an
 * app-update dialog. These prompts share the isAnyDialogShown flag and counters held in
 * ApplicationData so that one opening shows at most one of them. The activity also receives
 * network and image-download callbacks and forwards billing results to the pro-version fragment.
 */
package com.norrozo.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.norrozo.custom.AppDebugLog;
import com.norrozo.custom.CustomAdListener;
import com.norrozo.customviews.CustomTabView;
import com.norrozo.customviews.CustomViewPager;
import com.norrozo.customviews.DownloadableView;
import com.norrozo.data.AppConstant;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.LatestApplication;
import com.norrozo.interfaces.ActivityAdMobInterface;
import com.norrozo.network.ImageLoaderInterface;
import com.norrozo.network.ImageLoaderLatest;
import com.norrozo.network.RequestTask;
import com.norrozo.network.RequestTaskDelegate;
import com.norrozo.ui.backup.BackUpContactsFragment;
import com.norrozo.ui.contacts.ContactListFragment;
import com.norrozo.ui.delete.DeleteContactsFragment;
import com.norrozo.ui.manage.ManageContactsFragment;
import com.norrozo.ui.merged.MergedContactsFragment;
import com.norrozo.ui.proversion.ProVersionFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lps.norrozo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Also acts as tab listener, HTTP request delegate, image-loader callback, listener for the pro
 * and rating dialogs, and the ad-visibility target for CustomAdListener.
 */
public class MainActivity extends AppCompatActivity  implements TabLayout.OnTabSelectedListener,RequestTaskDelegate,ImageLoaderInterface, DialogInterface.OnClickListener, ActivityAdMobInterface {

	/**
	 * Fragments are created once in initializeFragments and kept here so that tab callbacks and
	 * the public getters can reach them directly rather than through the FragmentManager.
	 */
	private ContactListFragment contactListFragment;
	private ManageContactsFragment manageContactsFragment;
	private MergedContactsFragment mergedContactsFragment;
	private BackUpContactsFragment backUpContactsFragment;
	private DeleteContactsFragment deleteContactsFragment;
	private ProVersionFragment proVersionFragment;
	
	private LayoutInflater inflater;
	
	private TabLayout tabLayout;
	private TabLayout.Tab tabContactList,tabManageContacts,tabMergeContacts,tabExportContacts,tabDeleteContacts,tabProVersion;
	/**
	 * Position of the selected page; the TAB_ constants are compared against it. It starts at
	 * TAB_CONTACTS_LIST and is later set from the launching intent and from the tab callbacks.
	 */
	private int currentTabIndex;
	
	private CustomViewPager viewPager;
	private ViewPagerAdapter viewPagerAdapter;
	
	private ApplicationData appData;
	
	/**
	 * True until the window first gains focus, so the intent's starting tab is applied only once.
	 */
	private boolean isFirstTime;
	
	private AlertDialog proVersionDialog;
	
	private AlertDialog appRateDialog;
	
	private ImageLoaderLatest imageLoader;
	
	/**
	 * Full-screen overlay holding the latest-application promotion; its visibility is what
	 * onBackPressed checks.
	 */
	private RelativeLayout bgr;
	
	/**
	 * Values matched against the numeric tag of the overlay's buttons in
	 * latestAppDialogOptionClicked.
	 */
	private final int OPTION_LATEST_APP_CLOSE=1;
	private final int OPTION_LATEST_APP_DOWNLOAD=2;
	
	/**
	 * Set once any startup prompt is shown, so the later prompts in the chain (pro purchase,
	 * rating, latest app, update) stay quiet for the rest of this activity's life.
	 */
	private boolean isAnyDialogShown;
	
	private AdView mAdView;
	/**
	 * Whether the banner has an ad to show: set by displayAd, cleared by hideAllAdViews.
	 */
	private boolean isAdShown;
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The views below must exist before initialize runs, because setToolbar and setInitialUI
		// use them straight away.
		setContentView(R.layout.activity_main);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		bgr=(RelativeLayout)findViewById(R.id.bgrLatestAppDialog);
		tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		viewPager = (CustomViewPager) findViewById(R.id.viewPager);
		mAdView=(AdView)findViewById(R.id.adView);

		initialize();		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppDebugLog.println("In onResume of MainActivity : ");		
		// Only these three fragments expose resume(); the other tabs need no refresh when the
		// activity comes back.
		if (currentTabIndex==AppConstant.TAB_MANAGE_CONTACTS) {
			manageContactsFragment.resume();
		} else if (currentTabIndex==AppConstant.TAB_MERGED_CONTACTS) {
			mergedContactsFragment.resume();
		}else if (currentTabIndex==AppConstant.TAB_DELETE_CONTACTS) {
			deleteContactsFragment.resume();
		}
		if(mAdView!=null){
			mAdView.resume();
		}
	}
	
	@Override
	protected void onPause() {
		// The AdView is paused before the superclass call and destroyed before it in onDestroy, so
		// the ad stops while the activity is still valid.
		if(mAdView!=null){
			mAdView.pause();
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if(mAdView!=null){
			mAdView.destroy();
		}
		super.onDestroy();
	}
	
	@Override
	public void displayAd(boolean displayAd) {
		// The raw flag is stored even when the banner is then hidden, so later tab changes and
		// configuration changes can restore it.
		isAdShown=displayAd;
		// The contacts-list tab never shows the banner, whatever the listener reports.
		boolean isDisplay=currentTabIndex==AppConstant.TAB_CONTACTS_LIST?false:displayAd;
		if (isDisplay) {
			if (mAdView!=null) {
				mAdView.setVisibility(View.VISIBLE);
			}
		} else {
			if (mAdView!=null) {
				mAdView.setVisibility(View.GONE);	
			}	
		}
	}	
	
	@Override
	public void onBackPressed() {
		// Back closes the latest-app overlay first and resets its counter to 0, which restarts
		// that promotion's counting cycle. Otherwise back returns to the first tab, and only from
		// the first tab does it leave the activity.
		if (bgr.getVisibility()==View.VISIBLE) {
			bgr.setVisibility(View.GONE);
			appData.setNoOfTimesAppOpenedLatestApp(0);
		} else {
			if (currentTabIndex!=AppConstant.TAB_CONTACTS_LIST) {
				changeTab(AppConstant.TAB_CONTACTS_LIST);
			} else {
				super.onBackPressed();
			}	
		}		
	}
	
	private void initialize(){
		// Order matters: appData must be set before setInitialUI reads the screen size and pro
		// status, inflater before setupViewPager inflates tab views, and fragments before the
		// adapter receives them.
		setToolbar();
		appData=ApplicationData.getSharedInstance();
		appData.setActivityOrientation(MainActivity.this);
		
		currentTabIndex=AppConstant.TAB_CONTACTS_LIST;
		isFirstTime=true;
		inflater=LayoutInflater.from(this);
		
		imageLoader=new ImageLoaderLatest(this, this);
		
		isAnyDialogShown=false;
		
		setInitialUI();
		initializeFragments();
		setupViewPager();
		setListners();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs once, on the first focus gain, after the pager is laid out, so the tab passed in
		// the "tabIndex" extra (default: contacts list) can be selected.
		if (hasFocus&&isFirstTime) {
			isFirstTime=false;
			currentTabIndex=getIntent().getIntExtra("tabIndex", AppConstant.TAB_CONTACTS_LIST);
			viewPager.setCurrentItem(currentTabIndex);
			if (tabContactList!=null) {
				((CustomTabView)tabContactList.getCustomView()).getTxtTab().setTextColor(ContextCompat.getColor(MainActivity.this, R.color.tab_selected));
				
			}
		}
	}
	
	private void setToolbar(){
		setSupportActionBar(toolbar);
		toolbar.setTitle(getString(R.string.title_toolbar));
		toolbar.setTitleTextColor(ContextCompat.getColor(MainActivity.this, R.color.toolbar_title_txt_color));
	}
	
	public Toolbar getToolbar(){
		return toolbar;
	}
	
	private void setInitialUI(){
		// Extra-large screens fit all tabs at a fixed width; smaller screens scroll the tab strip
		// instead.
		if (appData.isXLargeScreen()) {
			tabLayout.setTabMode(TabLayout.MODE_FIXED);
		} else{
			tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		}
		
		if(mAdView!=null){
			// The banner starts hidden and is only loaded for non-pro users. CustomAdListener
			// later calls displayAd to show it once an ad arrives.
			mAdView.setVisibility(View.GONE);
			if(!appData.isProVersion() && !isFinishing()  ){
				AdRequest adRequest = new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);
				mAdView.setAdListener(new CustomAdListener(MainActivity.this));
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The banner is not rebuilt while the contacts-list tab is current, because it stays
		// hidden there.
		if (currentTabIndex==AppConstant.TAB_CONTACTS_LIST) {
			return;
		}
		mAdView=(AdView)findViewById(R.id.adView);
		// renewAd hands back the view to use from now on, so the field is replaced, and the
		// bottom-alignment rule is added again on the returned view.
		mAdView=appData.renewAd(mAdView);
		if (mAdView!=null) {
			RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)mAdView.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mAdView.setLayoutParams(params);		
			if (currentTabIndex==AppConstant.TAB_CONTACTS_LIST) {
				mAdView.setVisibility(View.GONE);
			} else {
				mAdView.setVisibility(isAdShown?View.VISIBLE:View.GONE);	
			}
		}
	}

	private void initializeFragments() {
		contactListFragment=new ContactListFragment(this);
		manageContactsFragment=new ManageContactsFragment();
		mergedContactsFragment=new MergedContactsFragment();
		backUpContactsFragment=new BackUpContactsFragment();
		deleteContactsFragment=new DeleteContactsFragment();
		// The pro page exists only for non-pro users, so proVersionFragment and
		// getProVersionFragment are null in the pro version.
		if (!appData.isProVersion()) {
			proVersionFragment=new ProVersionFragment();	
		}		
	}	
	
	public void backClicked() {
		finish();	
	}
	
	private void setListners(){
		
	}
	
	private void setupViewPager() {
		// Fragments must be added in the same order as the TAB_ index constants, because
		// setTabView and the tab callbacks look tabs up by those constants as positions.
		viewPagerAdapter=new ViewPagerAdapter(getSupportFragmentManager());
		viewPagerAdapter.addFragment(contactListFragment, getString(R.string.title_contacts));
		viewPagerAdapter.addFragment(manageContactsFragment, getString(R.string.title_manage_options));
		viewPagerAdapter.addFragment(mergedContactsFragment, getString(R.string.title_merged_contacts));
		viewPagerAdapter.addFragment(backUpContactsFragment, getString(R.string.title_export_contacts));
		viewPagerAdapter.addFragment(deleteContactsFragment, getString(R.string.title_delete_contacts));
		if (!appData.isProVersion()) {
			viewPagerAdapter.addFragment(proVersionFragment, getString(R.string.title_pro_version));
		}		
		viewPager.setAdapter(viewPagerAdapter);
		
		// setupWithViewPager creates one tab per adapter page from getPageTitle; the custom views
		// are attached to those tabs afterwards.
		if (tabLayout!=null && viewPager!=null) {
			tabLayout.setupWithViewPager(viewPager);
			tabLayout.setOnTabSelectedListener(this);
		}
		
		tabContactList=setTabView(AppConstant.TAB_CONTACTS_LIST,getString(R.string.title_contacts), false);
		tabManageContacts=setTabView(AppConstant.TAB_MANAGE_CONTACTS,getString(R.string.title_manage_options),false);
		tabMergeContacts=setTabView(AppConstant.TAB_MERGED_CONTACTS,getString(R.string.title_merged_contacts), false);
		// Only the export and delete tabs can carry the "new" badge, according to the flags stored
		// in appData.
		tabExportContacts=setTabView(AppConstant.TAB_EXPORT_CONTACTS,getString(R.string.title_export_contacts), appData.isExportTabNew());
		tabDeleteContacts=setTabView(AppConstant.TAB_DELETE_CONTACTS,getString(R.string.title_delete_contacts), appData.isDeleteTabNew());
		if (!appData.isProVersion()) {
			tabProVersion=setTabView(AppConstant.TAB_PRO_VERSION,getString(R.string.title_pro_version), false);
		}		
	}	
	/**
	 * Replaces the default look of the tab at tabIndex with an inflated CustomTabView showing the
	 * title and, when IsNew is set, the new-item icon. The tab is also recorded in appData's tab
	 * list when that list exists.
	 */
	private TabLayout.Tab setTabView(int tabIndex,String title, boolean IsNew){
		CustomTabView customTabView=(CustomTabView)inflater.inflate(R.layout.tabview, null);		
		customTabView.getTxtTab().setText(title);
		if (IsNew) {
			customTabView.getIconNew().setVisibility(View.VISIBLE);
		}		
		TabLayout.Tab tab=tabLayout.getTabAt(tabIndex);
		tab.setCustomView(customTabView);
		if (tab!=null && appData.getTabList()!=null) {
			appData.getTabList().add(tab);
		}
		return tab;
	}

	/**
	 * Animates the pager; TabLayout follows the page change and fires onTabSelected, which
	 * performs the per-tab work.
	 */
	public void changeTab(int tabIndex){
		viewPager.setCurrentItem(tabIndex,true);
	}
	
	/**
	 * The ad is shown when one was loaded and always hidden for tab 0. Every other tab resets the
	 * toolbar title.
	 */
	private void tabChanged(TabLayout.Tab currentTab){
		if(mAdView!=null){
			// First restores the banner from the stored flag; the contacts-list case below then
			// overrides this and hides it.
			mAdView.setVisibility(isAdShown?View.VISIBLE:View.GONE);	
		}		
		int position=currentTab.getPosition();
		currentTabIndex=position;
		switch (currentTabIndex) {
			case AppConstant.TAB_CONTACTS_LIST:
				if(mAdView!=null){
					mAdView.setVisibility(View.GONE);
				}
				contactListFragment.tabChanged();
				break;
			case AppConstant.TAB_MANAGE_CONTACTS:
				getSupportActionBar().setTitle(getString(R.string.title_toolbar));
				manageContactsFragment.tabChanged();
				break;
			case AppConstant.TAB_MERGED_CONTACTS:
				getSupportActionBar().setTitle(getString(R.string.title_toolbar));
				mergedContactsFragment.tabChanged();
				break;
			case AppConstant.TAB_EXPORT_CONTACTS:
				getSupportActionBar().setTitle(getString(R.string.title_toolbar));
				backUpContactsFragment.tabChanged();
				break;
			case AppConstant.TAB_DELETE_CONTACTS:
				getSupportActionBar().setTitle(getString(R.string.title_toolbar));
				deleteContactsFragment.tabChanged();
				break;
			case AppConstant.TAB_PRO_VERSION:
				getSupportActionBar().setTitle(getString(R.string.title_toolbar));
				proVersionFragment.tabChanged();
				break;
			default:				
				break;
		}	
		// Keeps the pager in step when the change starts from a tab tap rather than a swipe.
		viewPager.setCurrentItem(position,true);
	}
	
	/**
	 * Resets the leaving tab's text color and calls that fragment's tabUnSelected hook; the switch
	 * dispatches on the leaving tab's position.
	 */
	private void tabUnSelected(TabLayout.Tab tab){	
		CustomTabView customView=(CustomTabView)tab.getCustomView();
		if (customView!=null) {
			customView.getTxtTab().setTextColor(ContextCompat.getColor(MainActivity.this, R.color.tab_unselected));	
		}		
		int position=tab.getPosition();
		this.currentTabIndex=position;
		AppDebugLog.println("In tabUnSelected : "+this.currentTabIndex);
		switch (this.currentTabIndex) {
			case AppConstant.TAB_CONTACTS_LIST:
				contactListFragment.tabUnSelected();
				break;
			case AppConstant.TAB_MANAGE_CONTACTS:
				manageContactsFragment.tabUnSelected();
				break;
			case AppConstant.TAB_MERGED_CONTACTS:
				mergedContactsFragment.tabUnSelected();
				break;
			case AppConstant.TAB_EXPORT_CONTACTS:
				backUpContactsFragment.tabUnSelected();
				break;
			case AppConstant.TAB_DELETE_CONTACTS:
				deleteContactsFragment.tabUnSelected();
				break;
			case AppConstant.TAB_PRO_VERSION:
				proVersionFragment.tabUnSelected();
				break;
			default:				
				break;
		}	
	}
	
	@Override
	public void onTabSelected(TabLayout.Tab tab) {	
		AppDebugLog.println("In onTabSelected : "+currentTabIndex);
		CustomTabView customView=(CustomTabView)tab.getCustomView();
		if (customView!=null) {
			customView.getTxtTab().setTextColor(ContextCompat.getColor(MainActivity.this, R.color.tab_selected));	
		}		
		tabChanged(tab);
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
		tabUnSelected(tab);
	}
	
	@Override
	public void onTabReselected(TabLayout.Tab tab) {
		
	}	
	
	/**
	 * Handler for the update choice of the DB prompt; the contacts-list fragment does the work.
	 */
	public void updateClicked(View v) {
		AppDebugLog.println("Update DB Selected : ");
		contactListFragment.updateDB();
	}
	
	/**
	 * Handler for the replace choice of the same prompt.
	 */
	public void replaceClicked(View v) {
		AppDebugLog.println("Replace DB Selected : ");
		contactListFragment.replaceDB();
	}
	
	@Override
	public void percentageDownloadCompleted(int percentage, Object object) {
		
	}

	@Override
	public void timeOut() {
		
	}

	@Override
	public void codeError(int code) {
		
	}	
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Dialogs are told apart by identity. "Check" on the pro dialog opens the pro tab; any
		// other button just closes it.
		if (dialog==proVersionDialog) {
			if (which==DialogInterface.BUTTON_POSITIVE) {
				dialog.cancel();				
				changeTab(AppConstant.TAB_PRO_VERSION);
			} else {				
				dialog.cancel();
			}
		} else if (dialog.equals(appRateDialog)) {
			// Rating-counter meaning: -1 stops rating prompts (Rate or Never), 0 restarts the
			// count (Later). checkForAppRateDialog reads this value.
			if (which==DialogInterface.BUTTON_POSITIVE) {
				appData.setNoOfTimesAppOpened(-1);
				appData.openApplicationInPlayStore(MainActivity.this,getPackageName());
			} else if (which==DialogInterface.BUTTON_NEGATIVE) {
				appData.setNoOfTimesAppOpened(0);	
			}  else {
				appData.setNoOfTimesAppOpened(-1);
			}
		}
	}
	
	public void showProVersionPurchaseDialog(){
		// Uses the open count modulo 4, so a count of 4 or 8 gives 0 and skips the prompt, while 5
		// gives 1 and allows it.
		int noOfTimesAppOpened=appData.getNoOfTimesAppOpened()%4;	
		AppDebugLog.println("isAnyDialogShown In showProVersionPurchaseDialog : "+isAnyDialogShown+" : "+noOfTimesAppOpened);
		if(isAnyDialogShown){
			return;
		}
		if (noOfTimesAppOpened==0) {
			return;
		}
		AppDebugLog.println("In showProVersionPurchaseDialog : "+appData.isProVersion()+" : "+proVersionDialog);
		if (appData.isProVersion()) {
			return;
		}		
		// Built at most once per activity and not cancelable, so only the two buttons close it.
		if (proVersionDialog==null  && !isFinishing()) {
			proVersionDialog=appData.showConfirmationAlert(MainActivity.this, getString(R.string.alert_title_msg),
				getString(R.string.alert_body_buy_pro_version), getString(R.string.btn_check), getString(R.string.btn_no_thanks), MainActivity.this, MainActivity.this);
			proVersionDialog.setCancelable(false);
			isAnyDialogShown=true;
		}
	}
	
	
	public void checkForAppRateDialog(){
		int noOfTimesAppOpened=appData.getNoOfTimesAppOpened();
		boolean isNetwork=appData.getConnectionDetector().isConnectingToInternet();
		AppDebugLog.println("noOfTimesAppOpened In checkForAppRateDialog : "+isNetwork+" : "+noOfTimesAppOpened);
		// -1 means the user already rated or chose Never, so the chain moves straight on to the
		// latest-app check without counting.
		if (noOfTimesAppOpened==-1) {
			showLatestApplicationDialog();
			return;
		}
		noOfTimesAppOpened++;
		appData.setNoOfTimesAppOpened(noOfTimesAppOpened);
		String title=getString(R.string.alert_title_msg);
		String msg=String.format(getString(R.string.alert_body_app_rating_dialog), getString(R.string.app_name));
		String btnRate=getString(R.string.btn_rate);
		String btnLater=getString(R.string.btn_later);
		String btnNever=getString(R.string.btn_never);		
		AppDebugLog.println("isAnyDialogShown In checkForAppRateDialog : "+isAnyDialogShown);
		// Example with a divisor of 5: counts 5, 10, 15… show the rating dialog when online and no
		// other prompt is up. Every other count goes on to the latest-app check.
		if(!isAnyDialogShown && isNetwork && noOfTimesAppOpened%AppConstant.NO_OF_APP_OPENS_TO_SHOW_RATE_DIALOG==0) {
			appRateDialog=new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle(title)
			.setMessage(msg)
			.setPositiveButton(btnRate, this)
			.setNegativeButton(btnLater,this)
			.setNeutralButton(btnNever,this)
			.show();
			isAnyDialogShown=true;
		} else{
			showLatestApplicationDialog();
		}
	}
	
	public void showAlertForGuidance() {
		String title=getString(R.string.alert_title_msg);
		String msg=getString(R.string.alert_body_start_duplicate_finding);
		String btnOKTitle=getString(R.string.btn_find);
		String btnCancelTitle=getString(R.string.btn_later);
		// Both buttons set the flag for the pro purchase prompt; only Find also sets the
		// backup-message flag and moves to the manage tab.
		DialogInterface.OnClickListener btnOK=new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				appData.setShouldShowProPurchaseDialog(true);
				appData.setShouldBackUpMsgShow(true);
				changeTab(AppConstant.TAB_MANAGE_CONTACTS);
			}
		};
		
		DialogInterface.OnClickListener btnCancel=new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				appData.setShouldShowProPurchaseDialog(true);
			}
		};
		appData.showConfirmationAlert(MainActivity.this, title, msg, btnOKTitle, btnCancelTitle, btnOK, btnCancel)
		.setCancelable(false);
	}
	
	public void sendLatestApplicationRequest(){
		// Without network the request is skipped and the chain continues with the update check.
		boolean isNetwork=appData.getConnectionDetector().isConnectingToInternet();
		AppDebugLog.println("isNetwork in sendLatestApplicationRequest :"+isNetwork);
		if (!isNetwork) {
			checkForApplicationUpdate();
			return;
		}
		// The POST body is a small XML document carrying this app's package name and the app
		// language; the request address and the body are passed to the task as its parameters.
		String postContent=String.format(Locale.getDefault(),"<data><appPkgName>%s</appPkgName><lang>%s</lang></data>", getPackageName(),appData.getAppLanguage());
		String requestURL="http://ads.example/crossappad/webservices/getlatestapp.php";
		AppDebugLog.println("requestURL in sendLatestApplicationRequest :"+requestURL);
		AppDebugLog.println("postContent in sendLatestApplicationRequest :"+postContent);		
		RequestTask httpRequest = new RequestTask(requestURL, AppConstant.HttpRequestType.LatestApplicationRequest, null);
		// The delegate receives the result in backgroundActivityComp.
		httpRequest.delegate = MainActivity.this;		
		// On Honeycomb and later, AsyncTask runs tasks one after another by default. The
		// thread-pool executor lets this request run alongside other tasks.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			httpRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,requestURL,postContent);
		else
			httpRequest.execute(requestURL,postContent);
	}
	
	@Override
	public void backgroundActivityComp(String response,AppConstant.HttpRequestType httpRequestType) {
		// The outcome is read from the response code that appData holds, not from the response
		// string. A missing code, a server error or "no latest application" ends the chain here
		// without a prompt.
		if (appData.getResponseCode()==null) {
			return;
		}
		AppDebugLog.println("Response Code : "+appData.getResponseCode());
		if (appData.getResponseCode()==AppConstant.HTTPResponseCode.ServerError) {
				return;
		}
		if (appData.getResponseCode()==AppConstant.HTTPResponseCode.NoLatestApplication) {
				return;
		}
		switch (httpRequestType) {	
			case LatestApplicationRequest:
				// Only a successful latest-application request leads to the overlay check.
				if (appData.getResponseCode()==AppConstant.HTTPResponseCode.Success) {
					showLatestApplicationDialog();
				}		
				break;
			default:
				break;
		}
	}	
	
	public void hideUpdateBGR() {
		findViewById(R.id.bgrUpdateDB).setVisibility(View.GONE);
	}

	public void showUpdateBGR() {
		findViewById(R.id.bgrUpdateDB).setVisibility(View.VISIBLE);
	}
	
	public void latestAppDialogOptionClicked(View v){
		// Each option view carries its option number as a numeric tag string; a non-numeric tag
		// makes parseInt throw.
		int optionTag=Integer.parseInt(v.getTag().toString());
		switch (optionTag) {
			case OPTION_LATEST_APP_CLOSE:
				// Closing resets the promotion counter to 0; any tag hides the overlay below.
				appData.setNoOfTimesAppOpenedLatestApp(0);
				break;
			case OPTION_LATEST_APP_DOWNLOAD:
				appData.openApplicationInPlayStore(this, appData.getLatestApplication().getAppPakageName());
				break;
		}
		bgr.setVisibility(View.GONE);		
	}
	
	public void showLatestApplicationDialog(){
		// When the rating count is a multiple of the rate divisor, the latest-app overlay is
		// skipped for this opening. With -1 (rated or never), Java's remainder is -1, not 0, so
		// the check continues.
		int appOpenCount=appData.getNoOfTimesAppOpened()%AppConstant.NO_OF_APP_OPENS_TO_SHOW_RATE_DIALOG;
		if (appOpenCount==0) {
			checkForApplicationUpdate();
			return;
		}
		LatestApplication latestApplication=appData.getLatestApplication();	
		AppDebugLog.println("latestApplication In showLatestApplicationDialog : "+latestApplication);
		if (latestApplication==null) {
			return;
		}
		String appImageUrl=latestApplication.getAppImgUrl();
		String appPakageName=latestApplication.getAppPakageName();	
		int applicationType=latestApplication.getType();// Latest And Latest_Android Type, if else check with device type
		AppDebugLog.println("latestApplication In showLatestApplicationDialog : "+applicationType+" : "+appImageUrl+" : "+appPakageName);
		// The promotion applies when it targets all devices or this device's type, and when both
		// image URL and package name are non-empty.
		if (applicationType==AppConstant.DEVICE_ALL  || applicationType==appData.getDeviceType()) {		
			if(appImageUrl.length()>0 && appPakageName.length()>0 ){
				int noOfTimesAppOpened=appData.getNoOfTimesAppOpenedLatestApp();
				boolean isNetwork=appData.getConnectionDetector().isConnectingToInternet();	
				AppDebugLog.println("latestAppContent In showLatestApplicationDialog : "+appData.latestAppContent);
				AppDebugLog.println("appData.getLatestAppContent() In showLatestApplicationDialog : "+appData.latestAppContent+" : "+appData.getLatestAppContent());
				
				if (appData.latestAppContent==null || appData.latestAppContent.equalsIgnoreCase(appData.getLatestAppContent())) { //If Nothing is updated than skip the process or
																																		//Updated on Web till user opened application for the first time
					checkForApplicationUpdate();
					return;
				}
				
				AppDebugLog.println("Before noOfTimesAppOpened In showLatestApplicationDialog : "+noOfTimesAppOpened);
				// The counter must be positive and a multiple of the latest-app divisor. Example
				// with a divisor of 3: counts 3, 6… show the overlay, while 1, 2, 4… increase the
				// counter and fall through to the update check.
				if(isNetwork && noOfTimesAppOpened>0 && noOfTimesAppOpened%AppConstant.NO_OF_APP_OPENS_TO_SHOW_LATEST_APP_DIALOG==0 ){								
					// Set before the image is ready, so the update check cannot show a dialog
					// while the icon is still downloading.
					isAnyDialogShown=true;
					DownloadableView downloadableView=(DownloadableView)findViewById(R.id.imgLatestApplication);
					ImageView appIcon = downloadableView.getImgView();
					// With a cached icon the overlay opens at once. The counter goes up and the
					// current content is stored, so the same promotion is not shown again.
					Bitmap bitmap=imageLoader.getCachedImage(appIcon, appImageUrl);					
					if (bitmap!=null) {
						AppDebugLog.println("Image available : "+bitmap);
						appIcon.setImageBitmap(bitmap);
						bgr.setVisibility(View.VISIBLE);
						AppDebugLog.println("noOfTimesAppOpened In showLatestApplicationDialog : "+(noOfTimesAppOpened+1));
						appData.setNoOfTimesAppOpenedLatestApp(noOfTimesAppOpened+1);
						appData.setLatestAppContent(appData.latestAppContent);
					} else{
						ProgressBar progressBar=downloadableView.getProgress();
						progressBar.setVisibility(View.VISIBLE);
						progressBar.bringToFront();
						AppDebugLog.println("Download Image : "+bitmap);
						appIcon.setTag(appImageUrl);						
						// Otherwise the icon is downloaded with a visible progress bar;
						// imageDownloaded finishes the display.
						imageLoader.DisplayImage(appImageUrl, false, appIcon,progressBar);
					}			
				} else {
					AppDebugLog.println("noOfTimesAppOpened In showLatestApplicationDialog : "+(noOfTimesAppOpened+1));
					appData.setNoOfTimesAppOpenedLatestApp(noOfTimesAppOpened+1);	
					checkForApplicationUpdate();
				}	
			} else{
				checkForApplicationUpdate();
			}
		} else{
			checkForApplicationUpdate();
		}
	}	
	
	@Override
	public void imageDownloaded(ImageView imageView, String appImageUrl,Bitmap bitmap, ProgressBar progressBar) {
		boolean isNetwork=appData.getConnectionDetector().isConnectingToInternet();
		AppDebugLog.println("In imageDownloaded of MainActivity : "+isNetwork+" : "+bitmap+" : "+imageView+" : "+appImageUrl);
		// A null bitmap while online is treated as a failed download: the URL tag and spinner are
		// restored, and the overlay stays hidden.
		if (isNetwork && bitmap==null) {
			AppDebugLog.println("Re Download Image : ");							
			imageView.setTag(appImageUrl);						
			progressBar.setVisibility(View.VISIBLE);
			progressBar.bringToFront();
		} else{
			// The overlay shows when the counter the download started at is divisible by 4, as
			// showLatestApplicationDialog asked; the counter goes up by one either way.
			int noOfTimesAppOpened=appData.getNoOfTimesAppOpenedLatestApp();
			noOfTimesAppOpened=noOfTimesAppOpened+1;
			appData.setNoOfTimesAppOpenedLatestApp(noOfTimesAppOpened);
			AppDebugLog.println("noOfTimesAppOpened In imageDownloaded : "+noOfTimesAppOpened);
			if((noOfTimesAppOpened-1)%AppConstant.NO_OF_APP_OPENS_TO_SHOW_LATEST_APP_DIALOG==0){
				imageLoader.DisplayImage(appImageUrl, false, imageView,progressBar);
				progressBar.setVisibility(View.GONE);
				imageView.setImageBitmap(bitmap);
				bgr.setVisibility(View.VISIBLE);
				appData.setLatestAppContent(appData.latestAppContent);
			}
		}				
	}
	
	private void checkForApplicationUpdate(){//Show Application Update Dialog If Any Of the Application Is Available at Server to Update
		AppDebugLog.println("isAnyDialogShown In checkForApplicationUpdate : "+isAnyDialogShown);
		if(isAnyDialogShown){
			return;
		}
		try {
			AppDebugLog.println("In checkForApplicationUpdate : "+appData.appVersionContent+" : "+appData.getAppVersionContent());
			// appVersionContent is the server's latest version name. A null value, or one equal to
			// the stored value, means there is nothing new, or this version was already offered.
			if (appData.appVersionContent==null ||appData.appVersionContent.equalsIgnoreCase(appData.getAppVersionContent())) {//If Nothing is updated than skip the process or
				return;																											//Updated on Web till user opened application for the first time
			}
			String installedAppVersion=appData.getAppVersionName();
			final String latestAppVersion=appData.appVersionContent;
			AppDebugLog.println("In checkForApplicationUpdate : "+installedAppVersion+" : "+latestAppVersion);
			if(installedAppVersion.length()>0 && latestAppVersion.length()>0 ){
				// Version names are compared as decimal numbers: installed "2.1" against latest
				// "2.3" gives 2.3 > 2.1 and the dialog appears. A name that does not parse throws
				// and is caught below without a dialog.
				double installedVersion=Double.parseDouble(installedAppVersion);
				double latestVersion=Double.parseDouble(latestAppVersion);//On Version Name
				if(latestVersion>installedVersion){
					AppDebugLog.println("Application Update Available : "+installedVersion+" : "+latestAppVersion);
					String title=getString(R.string.alert_title_msg);
					String msg=getString(R.string.alert_body_application_update_available);
					String btnOkTitle=getString(R.string.btn_update);
					String btnCancelTitle=getString(R.string.btn_no_thanks);
					isAnyDialogShown=true;
					appData.showConfirmationAlert(MainActivity.this, title, msg, btnOkTitle, btnCancelTitle, 
							new DialogInterface.OnClickListener() {										
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Both buttons store the offered version, so the same update
									// is not offered again.
									appData.setAppVersionContent(latestAppVersion);
									appData.openApplicationInPlayStore(MainActivity.this,getPackageName());
									dialog.cancel();										
								}
							},
							new DialogInterface.OnClickListener() {										
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									appData.setAppVersionContent(latestAppVersion);										
								}
							});
				} 
			}
		} catch (Exception e) {
			// A failure here only skips the update prompt; it does not reach the activity.
			e.printStackTrace();
			AppDebugLog.println("Exception In checkForApplicationUpdate : "+e.getLocalizedMessage());
		}		
	}
	
	
	public BackUpContactsFragment getBackUpContactsFragment() {
		return backUpContactsFragment;
	}

	public DeleteContactsFragment getDeleteContactsFragment() {
		return deleteContactsFragment;
	}
	
	public MergedContactsFragment getMergedContactsFragment() {
		return mergedContactsFragment;
	}
	
	public ManageContactsFragment getManageContactsFragment() {
		return manageContactsFragment;
	}
	
	public ContactListFragment getContactListFragment() {
		return contactListFragment;
	}	
	
	public ProVersionFragment getProVersionFragment() {
		return proVersionFragment;
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppDebugLog.println("onActivityResult of MainActivity: "+requestCode+","+resultCode+","+data);
		super.onActivityResult(requestCode, resultCode, data);
		// Results go to the pro fragment, which is the only fragment forwarded here and is null in
		// the pro version.
		if(proVersionFragment!=null){
			AppDebugLog.println("Lets call Fragment from onActivityResult of MainActivity: "+requestCode+","+resultCode+","+data);
			proVersionFragment.onActivityResult(requestCode,resultCode,data);
		}
	}
	
	public void hideAllAdViews(){
		// Clears the flag too, so later tab or configuration changes do not bring the banner back.
		isAdShown=false;
		if(mAdView!=null){
			mAdView.setVisibility(View.GONE);
		}
	}
	 
	/**
	 * Keeps fragments and titles in two parallel lists with matching indexes. addFragment appends
	 * to both, so position i gives the fragment and title added i-th, and positions past getCount
	 * throw.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter {
		
	    private final List<Fragment> mFragmentList = new ArrayList<>();
	    private final List<String> mFragmentTitleList = new ArrayList<>();

	    public ViewPagerAdapter(FragmentManager manager) {
	        super(manager);
	    }

	    @Override
	    public Fragment getItem(int position) {
	        return mFragmentList.get(position);
	    }

	    @Override
	    public int getCount() {
	        return mFragmentList.size();
	    }

	    public void addFragment(Fragment fragment, String title) {
	        mFragmentList.add(fragment);
	        mFragmentTitleList.add(title);
	    }

	    @Override
	    public CharSequence getPageTitle(int position) {
	        return mFragmentTitleList.get(position);
	    }
	}

	/**
	 * Besides pager swipes, each tab view in the strip (the TabLayout's first child) gets a touch
	 * listener that returns true when disabled. That consumes the touch so taps cannot switch
	 * tabs; when enabled it returns false and the tabs behave normally.
	 */
	public void enableViewPager(final boolean enabled) {
	    viewPager.setSwipeEnabled(enabled);
	    LinearLayout tabStrip = ((LinearLayout) tabLayout.getChildAt(0));
	    for (int i = 0; i < tabStrip.getChildCount(); i++) {
	        tabStrip.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                return !enabled;
	            }
	        });
	    }
	}
}
