/*
 * Lets the user choose which contact accounts to look at, keeps the app's contacts that belong to
 * those accounts, and then runs five duplicate scans in a background task. The scans find contacts
 * whose fields all match, phones or emails shared between contacts, equal names, and contacts
 * whose own phone numbers repeat. `filterContacts` rebuilds `filteredContacts` and starts the
 * task. The task's `doInBackground` buckets contacts by first letter into `contactMap`, fills one
 * count per option row, and fills the five maps. `onPostExecute` refreshes the option list.
 * Tapping an option row hands the matching map to shared app data and opens the screen that shows
 * it.
 */
package com.norrozo.ui.manage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrozo.custom.AppDebugLog;
import com.norrozo.data.AppConstant;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.data.ContactAccount;
import com.norrozo.data.Field;
import com.norrozo.data.Group;
import com.norrozo.interfaces.ActivityInterface;
import com.norrozo.ui.FAQListActivity;
import com.norrozo.ui.MainActivity;
import com.norrozo.ui.backup.ExportContactsActivity;
import com.lps.norrozo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Serves as the item-click listener for both the options list and the account dialog list, the tab
 * callbacks of `ActivityInterface`, and the touch listener of the FAQ button.
 */
public class ManageContactsFragment extends Fragment implements AdapterView.OnItemClickListener,ActivityInterface,View.OnTouchListener 
{	private ManageContactAdapter adapter;
	/**
	 * Labels of the option rows. An index into this array picks the row, the scan run in
	 * `manageContactsCount` and the screen opened in `optionSelected`, so all three must stay in
	 * the same order.
	 */
	private String [] manageOptions;
	private ApplicationData appData;
	
	/**
	 * One count per entry of `manageOptions`, filled by the background task. Index 0 always holds
	 * a placeholder 0, and indexes with no scan hold 0 as well.
	 */
	private ArrayList<Integer> duplicateContactsCountList;
	
	private ArrayList <Group> groupList_1;
	private ArrayList <Group> groupList_2;
	
	private ArrayList <Field> fieldList_1;
	private ArrayList <Field> fieldList_2;
	
	/**
	 * Keyed by a string built from the contact's name and its group count; each value lists
	 * contacts whose fields all match.
	 */
	private Map<String,ArrayList<Contact>> duplicateContactsHashMap;
	/**
	 * Keyed by a phone string found in more than one filtered contact; each value lists the
	 * contacts that hold it.
	 */
	private Map<String,ArrayList<Contact>> duplicatePhonesHashMap;
	/**
	 * Keyed by an email string found in more than one filtered contact.
	 */
	private Map<String,ArrayList<Contact>> duplicateEmailsHashMap;
	/**
	 * Keyed by a phone string that repeats inside a single contact's phone group.
	 */
	private Map<String,ArrayList<Contact>> insideDuplicacyHashMap;
	/**
	 * Keyed by the spelling of the first contact met with a name that another contact shares,
	 * ignoring case.
	 */
	private Map<String,ArrayList<Contact>> similarNamesHashMap;
	
	/**
	 * Kept after the first inflation so `onCreateView` returns the same view, and so the tab
	 * callbacks can tell whether the UI exists yet.
	 */
	private View view = null;
	private ListView listView;

	private MainActivity mainActivity;
	private Context context;
	private LayoutInflater inflater;
    /**
     * Contacts already recorded by the inside-duplicate scan, so each contact is counted at most
     * once.
     */
    private ArrayList <Contact> tmpList;
    /**
     * True until the first startup pass or the first option tap; `setCurAccountStrAtStartUp` only
     * does its work while this is true or contacts were modified.
     */
    private boolean isFirstTime;

    private AccountListAdapter accountListAdapter;  
    private ListView accountDialogListView;
    /**
     * Set when the "all accounts" entry (row 0 of the account list) is in effect; this makes
     * `filterContacts` skip per-account matching.
     */
    private boolean isAllAccountSelected;
    private AlertDialog.Builder accountSelectionDialog ;
    /**
     * Accounts ticked in the dialog. Row 0's account is added when every other account is ticked.
     */
    private ArrayList <ContactAccount> selectedAccounts;
    /**
     * Account ids of the applied filter joined by "~", for example "3~7". An empty string means no
     * filter has been chosen yet.
     */
    private String curAccountStr;
	private MenuItem btnProVersion;
	private MenuItem btnFilter;
	private ArrayList <Contact> allContacts;
    private ArrayList <ContactAccount> contactAccounts;
    /**
     * Contacts that passed the account filter; every scan reads only this list.
     */
    private ArrayList <Contact> filteredContacts;
    /**
     * Reused by the phone and email scans: entry i holds the values of `filteredContacts.get(i)`,
     * so the two lists must stay index-aligned.
     */
    private ArrayList fields;
	/**
	 * Buckets contacts by the first character of their name. The case-insensitive order puts
	 * "anna" and "Adam" in one bucket.
	 */
	private Map<String,ArrayList<Contact>> contactMap;
	
	/**
	 * Caches the host activity as soon as the fragment is attached, so code running before
	 * `onCreateView` can use it.
	 */
	public void onAttach(android.content.Context context) 
	{		super.onAttach(context);
        mainActivity = (MainActivity) getActivity();
		AppDebugLog.println("view in onAttach of ManageContactsFragment : "+view+" : "+mainActivity+" : "+getActivity());
	}

	/**
	 * Does nothing until the view exists. Otherwise it re-creates any missing state and then
	 * re-applies the saved account filter.
	 */
	public void tabChanged() 
	{		AppDebugLog.println("view in tabChanged of ManageContactsFragment : "+view);
	
		if (view != null) 
		{ 			checkForNull();

			AppDebugLog.println("In tabChanged of ManageContactsFragment : "+isFirstTime+" : "+appData.isAnyContactModified+" : "+isAllAccountSelected);
			setCurAccountStrAtStartUp();
		}	
	}
	public void tabUnSelected()
	{
		
	}
	/**
	 * Reruns the filter and the scans only when shared data reports a modified contact. The flag
	 * is cleared afterwards so the next resume does not rescan.
	 */
	public void resume() 
	{ 		if (view != null) 
		{ 			checkForNull();

			AppDebugLog.println("In resume of ManageContactsFragment : "+appData.isAnyContactModified); 
			if (appData.isAnyContactModified) 	
			{				filterContacts(false);
				appData.isAnyContactModified = false;
			} 				
		} 
	}

	/**
	 * Inflates and initializes only on the first call. Later calls return the cached view, so the
	 * scan state survives view re-creation.
	 */
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) 
	{ 		if (view == null) 
		{ 			AppDebugLog.println("In onCreateView of ManageContactsFragment : ");
			view = inflater.inflate(R.layout.fragment_manage_contacts,container, false);	
			setHasOptionsMenu(true);

		  	listView = (ListView) view.findViewById(R.id.manageOptionsList); 
			initialize();
		} 
		return view;
	}

	/**
	 * Lazily re-creates any field that is null, so tab and resume callbacks can run even when
	 * `initialize` never ran or state was lost. The inflater falls back to the app context when no
	 * activity is attached.
	 */
	private void checkForNull() 
	{ 		if (mainActivity == null) 	{ 				mainActivity = (MainActivity) getActivity();		} 		if (appData == null) { 			appData = ApplicationData.getSharedInstance(); 		}
		if (context == null) { 			context = appData.getContext();		}
		if (inflater == null) {	if (mainActivity != null) { 	inflater = LayoutInflater.from(mainActivity); }	else { 	inflater = LayoutInflater.from(context); 	} }
		if (selectedAccounts == null) { selectedAccounts = new ArrayList<>(); }
		if (duplicateContactsCountList == null) 	{ 			duplicateContactsCountList = new ArrayList<>(); 	} 
		if (filteredContacts == null) 		{ 			filteredContacts = new ArrayList<>();	}
		if (allContacts == null) 			{ 			allContacts = appData.getContacts();			}
		if (contactAccounts == null) 		{ 			contactAccounts = appData.getContactAccounts();		}

		// The option labels are only read while the fragment is attached.
		if (manageOptions == null && isAdded()) { 			manageOptions = context.getResources().getStringArray(R.array.manage_options);	} 
		if (accountListAdapter == null) 	{ 				setAccountList();	} 
		if (tmpList == null) 	{ tmpList = new ArrayList<>(); } 
		if (fields == null) 	{ fields = new ArrayList<>(); } 
		if (contactMap == null) { contactMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER); } 
		if (similarNamesHashMap == null) 	{ similarNamesHashMap = new HashMap<>(); } 
		if (duplicatePhonesHashMap == null) { duplicatePhonesHashMap = new HashMap<>(); } 
		if (duplicateEmailsHashMap == null) { duplicateEmailsHashMap = new HashMap<>(); }
		if (duplicateContactsHashMap == null) { duplicateContactsHashMap = new HashMap<>(); } 
		if (insideDuplicacyHashMap == null) { insideDuplicacyHashMap = new HashMap<>(); } 

		if (view != null && listView == null) { 			listView = (ListView) view.findViewById(R.id.manageOptionsList); 	}
		
 	}

	/**
	 * `appData` and `context` must be set before `declareVariables` reads resources, and
	 * `inflater` before `setAccountList` inflates the dialog list.
	 */
	private void initialize() 
	{		appData = ApplicationData.getSharedInstance();
		mainActivity = (MainActivity) getActivity();

		context = appData.getContext();
		inflater = LayoutInflater.from(context);

		// Startup defaults: no saved filter is assumed, and the first tab change will run the
		// startup pass.
		isAllAccountSelected = false;
		isFirstTime = true;
		curAccountStr = "";
		declareVariables();
		setInitialUI(); 			
		setListeners();     				
	} 
	
	private void setInitialUI() 
	{ 		changeFAQBtn(R.drawable.icon_faq,R.color.colorPrimaryDark);
		setAccountList();
	}	
	 
	/**
	 * Loads the saved filter and, on the first pass or after contacts change, rebuilds
	 * `selectedAccounts`. With no saved filter it asks the user through the dialog; otherwise it
	 * filters at once.
	 */
	private void setCurAccountStrAtStartUp() 
	{ 		curAccountStr = appData.getManageScreenAccountFilter();
		if (appData.isAnyContactModified || isFirstTime) 
		{ 			appData.isAnyContactModified = false;
			isFirstTime = false;
			setSelectedAccountsAtStartUp();

			// Splits the id string, for example "3~7" into accounts 3 and 7. Ids with no matching
			// account are dropped, and a piece that is not a number makes `parseInt` throw.
			if (curAccountStr.length() > 0)
			{				selectedAccounts.clear();
				String [] accountIdArr = curAccountStr.split("~");
				for (String accountId : accountIdArr) 	
				{ 					ContactAccount contactAccount = appData.getContactAccountById(Integer.parseInt(accountId));
					if (contactAccount != null) { 						selectedAccounts.add(contactAccount); 					} 				
				} 
				
				AppDebugLog.println("selectedAccounts In initialize of ManageContactsFragment : "+selectedAccounts.size()+" : "+curAccountStr);
			}					

			// An empty filter means nothing was ever chosen, or the filter was reset because
			// contacts are being reloaded.
			if (curAccountStr.length() <= 0) { 	showAccountSelectionDialog();	} 

			else 
			{ 				if (appData.isAllAccountsFilter(curAccountStr)) 	{ 						isAllAccountSelected = true; 			} 				
				else { 	isAllAccountSelected = false; 	}	
				// Passing false bypasses the "unchanged filter" early return, so the scans always
				// run here.
				filterContacts(false); 			
			} 
		} 		
	}

	/**
	 * Clears the saved filter when contacts are to be reloaded, which sends the caller down the
	 * dialog path. Otherwise it restores the ticked accounts and the all-accounts flag from the
	 * saved string.
	 */
	private void setSelectedAccountsAtStartUp() 
	{ 		if (appData.shouldReloadContacts()) 	{ 	appData.setManageScreenAccountFilter("");	} 
		curAccountStr = appData.getManageScreenAccountFilter();
		AppDebugLog.println("curAccountStr in setSelectedAccountsAtStartUp :"+curAccountStr);
				
		if (curAccountStr.length() > 0)
		{			selectedAccounts.clear();
			String [] accountIdArr = curAccountStr.split("~");
			for (String accountId : accountIdArr) 	
			{ 				ContactAccount contactAccount = appData.getContactAccountById(Integer.parseInt(accountId));
				if (contactAccount != null) { 						selectedAccounts.add(contactAccount); 					} 				
			} 
			 
			
			if (appData.isAllAccountsFilter(curAccountStr)) 	{ 						isAllAccountSelected = true; 			} 				
			else { 	isAllAccountSelected = false; 	}	
		} 

		for (ContactAccount contactAccount : selectedAccounts) 	
		{ 				AppDebugLog.println("selectedAccount In setSelectedAccountsAtStartUp of ManageContactsFragment : "+contactAccount);			} 					

	}
	
	/**
	 * Creates empty working collections and reads the contact and account lists from shared app
	 * data; `initialize` must set `context` first.
	 */
	private void declareVariables() 
	{ 		selectedAccounts = new ArrayList<>();
		duplicateContactsCountList = new ArrayList<>();
	    filteredContacts = new ArrayList<>();
        
	    allContacts = appData.getContacts();
        contactAccounts = appData.getContactAccounts();
    	manageOptions = context.getResources().getStringArray(R.array.manage_options);

    	fields = new ArrayList<>();
    	contactMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    	similarNamesHashMap = new HashMap<>();
    	duplicatePhonesHashMap = new HashMap<>();
    	duplicateEmailsHashMap = new HashMap<>();
    	duplicateContactsHashMap = new HashMap<>();
    	insideDuplicacyHashMap = new HashMap<>();
		tmpList = new ArrayList<>();
		
	}

	/**
	 * Both `listView` and the dialog list report to this fragment's `onItemClick`, which tells
	 * them apart by which list sent the click.
	 */
	private void setListeners() 
	{		view.findViewById(R.id.btnFAQ).setOnTouchListener(this);
	    listView.setOnItemClickListener(this);
	} 

	/**
	 * Dismisses a scan progress dialog that may still be up before the fragment goes away.
	 */
	public void onDestroy() 
	{ 		cancelProgressDialog();
		super.onDestroy(); 	
	} 		

	/**
	 * The menu items are taken by position (0 = pro version, 1 = filter), so the order in the menu
	 * resource matters. The pro item is hidden once the pro version is active.
	 */
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater)
	{  		inflater.inflate(R.menu.menu_manage_contacts, menu);				
		btnProVersion = menu.getItem(0);
		btnProVersion.getIcon().setColorFilter(ContextCompat.getColor(mainActivity,R.color.toolbar_menu_btn_color),PorterDuff.Mode.SRC_ATOP);
		if (appData.isProVersion()) { btnProVersion.setVisible(false); }
		
		btnFilter = menu.getItem(1); btnFilter.getIcon().setColorFilter(ContextCompat.getColor(mainActivity,R.color.toolbar_menu_btn_color),PorterDuff.Mode.SRC_ATOP); btnFilter.setVisible(true);
		super.onCreateOptionsMenu (menu,inflater);
	}

	/**
	 * Returns false in every case, including after handling an item.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{ 		switch(item.getItemId())
		{	case R.id.action_pro_version:
				proVersionClicked(); break;

			case R.id.action_filter:
				filterClicked(); break;

			default:
			
			return false;
		} 
		return false;
	} 

	/**
	 * Asks for confirmation first. Only the positive button switches to the pro-version tab.
	 */
	private void proVersionClicked()
	{ 		if(!isAdded() || mainActivity == null){return;}

		appData.showConfirmationAlert(mainActivity,context.getString(R.string.alert_title_msg),context.getString(R.string.alert_body_buy_pro_version),context.getString(R.string.btn_check),
				context.getString(R.string.btn_no_thanks),new DialogInterface.OnClickListener() 
				{ 					public void onClick(DialogInterface dialog,int id) 
						{ 				
							mainActivity.changeTab(AppConstant.TAB_PRO_VERSION);
						} } ,new DialogInterface.OnClickListener()
						{ public void onClick(DialogInterface dialog,int id) 
								{ 	dialog.cancel();
								} 
						}
				
				);
	} 
 
	private void filterClicked() 
	{ 		showAccountSelectionDialog();
	} 

	/**
	 * Inflates the dialog's list view on each call, but only the first call creates the adapter
	 * and registers the click listener.
	 */
	private void setAccountList() 
	{ 		accountDialogListView = (ListView) inflater.inflate(R.layout.view_filter_accounts_dialog,null); 		

		if(accountListAdapter == null) 
		{			
			accountListAdapter = new AccountListAdapter();
			accountDialogListView.setAdapter(accountListAdapter);
			accountDialogListView.setOnItemClickListener(this);
		}

		updateAccountList();
	}

	/**
	 * Shows a dialog that cannot be cancelled. OK applies the ticked accounts; Cancel rolls the
	 * ticks back to the saved filter string.
	 */
	private void showAccountSelectionDialog() 
	{ 		AppDebugLog.println("In showAccountSelectionDialog : "+contactAccounts.size()+" : "+accountListAdapter.getCount()+" : "+curAccountStr+" : "+selectedAccounts.size());

		for (ContactAccount contactAccount : contactAccounts) 
		{ 			AppDebugLog.println("contactAccount In showAccountSelectionDialog : "+contactAccount.getAccountName()+" : "+contactAccount.getAccountType());		} 
		for (ContactAccount contactAccount : selectedAccounts) 
		{ 			AppDebugLog.println("selectedAccount In showAccountSelectionDialog : "+contactAccount);		} 

		// A view may have only one parent, so the list is detached from the previous dialog before
		// it is reused.
		if (accountDialogListView.getParent() != null) { ((ViewGroup) accountDialogListView.getParent()).removeView(accountDialogListView); }
		
	    accountSelectionDialog = new AlertDialog.Builder(getActivity()).setTitle(context.getString(R.string.alert_title_select_account)).setCancelable(false);
	    accountSelectionDialog.setView(accountDialogListView)
	    
	    .setPositiveButton(context.getString(R.string.button_ok),new DialogInterface.OnClickListener() 
	    {	    	public void onClick(DialogInterface dialog,int id) 
	    	{
	    		// Passing true lets `filterContacts` skip the rescan when the chosen id string
	    		// equals the current one.
	    		filterContacts(true); 	    		

	    		accountSelectionDialog = null;
	    	}  	    } ) 

	    	    	.setNegativeButton(context.getString(R.string.button_cancel),new DialogInterface.OnClickListener() 
	    	    	{	public void onClick(DialogInterface dialog,int id) 
	    	    	{    
	    	    		// Rebuilds `selectedAccounts` from `curAccountStr`, which undoes any ticks
	    	    		// made while the dialog was open.
	    	    		setSelectedAccounts();
	    	    		dialog.cancel();

	    				accountSelectionDialog = null;
	    	    	}  	    });
	    		    
	    accountSelectionDialog.create().show();
	}
 
	/**
	 * Toggles one account row. The checkbox tag set by `AccountListAdapter.getView` (1 = ticked, 0
	 * = not) shows its current state. Row 0 is the "all accounts" entry: ticking it selects every
	 * account, and unticking it clears them all.
	 */
	private void filterOptionSelected(View view,int position) 
	{ 	
		ContactAccount item = contactAccounts.get(position);
		ImageView checkbox = (ImageView)view.findViewById(R.id.checkbox);
		int tagValue = (int)checkbox.getTag();

		AppDebugLog.println("In OnItemClick : "+position+" : "+tagValue+" : "+item+" : "+curAccountStr+" : "+selectedAccounts.size());

		if (position == 0) 
		{ 			
			selectedAccounts.clear();
			if (tagValue == 0) 
			{ 
				isAllAccountSelected = true;
				selectedAccounts.addAll(contactAccounts);
				checkbox.setTag(1); 				
			} 
			
			else 
			{ 				
				isAllAccountSelected = false;
				checkbox.setTag(0); 				
			} 
		} 
		
		else 
		{ 			
			// Unticking any single account also unticks row 0, because the selection is no longer
			// complete.
			if (selectedAccounts.contains(item)) 
			{ 				
				selectedAccounts.remove(item);
				selectedAccounts.remove(contactAccounts.get(0));
				isAllAccountSelected = false;
			} 
			
			else 
			{ 					
				selectedAccounts.add(item);
				// Ticking the last missing account ticks row 0 automatically. Example: with rows
				// [all, A, B], ticking A and then B gives size 2 = 3 − 1, so "all" is added.
				if (selectedAccounts.size() == contactAccounts.size()-1) 
				{ 						selectedAccounts.add(contactAccounts.get(0));
					isAllAccountSelected = true;
				} 
			} 
		} 			
		
		// Redraws the checkboxes so they match the new `selectedAccounts`.
		updateAccountList();		
	} 

	/**
	 * Restores the ticks from the saved string. Empty pieces (an empty string splits into one
	 * empty piece) and repeated ids are skipped before the list is redrawn and the string is saved
	 * again.
	 */
	private void setSelectedAccounts() 
	{ 		AppDebugLog.println("curAccountStr In setSelectedAccounts : "+curAccountStr+" : "+selectedAccounts.size());

		selectedAccounts.clear();

		String [] accountArr = curAccountStr.split("~");
		for (String accountId : accountArr) 
		{ 			if (accountId.length() > 0) 
		{ 				ContactAccount contactAccount = appData.getContactAccountById(Integer.parseInt(accountId));
			if (contactAccount != null && ! selectedAccounts.contains(contactAccount)) 
			{ 						selectedAccounts.add(contactAccount); 					} 				
		} 			
		} 

		updateAccountList();
		appData.setManageScreenAccountFilter(curAccountStr);
	} 

	/**
	 * Rebuilds `filteredContacts` from the ticked accounts, builds the "~"-joined id string, saves
	 * it as the current filter and starts the scans. Only contacts that are merged or have no
	 * duplicate-contact entries are kept.
	 */
	private void filterContacts(boolean isDialogOK) 
	{ 		AppDebugLog.println("In filterContacts : "+selectedAccounts.size()+" : "+isAllAccountSelected+" : "+curAccountStr);

		for (ContactAccount contactAccount : selectedAccounts) 
		{ 			AppDebugLog.println("selectedAccount In filterContacts : "+contactAccount.getId()+" : "+contactAccount.getAccountName());		} 

		filteredContacts.clear();

		String accountStr = "";
		// Per-account filtering runs only when some accounts are ticked and "all" is not. A
		// contact in two ticked accounts is added once.
		if (selectedAccounts.size() > 0 && ! isAllAccountSelected)
			
		{for (int i = 0; i < selectedAccounts.size(); i++) 
			{ 				ContactAccount contactAccount = selectedAccounts.get(i);

				for (int j = 0; j < allContacts.size(); j++) 
					
				{ 					Contact contact = allContacts.get(j);

					if (contact.isMerged() || contact.getDuplicateContacts().size() <= 0)
					{ 						if (contact.getContactAccounts().contains(contactAccount) && ! filteredContacts.contains(contact))	
					{ 							filteredContacts.add(contact);								
					} 
					} 				
				}  
				// Ids are joined in `selectedAccounts` order. For example, ids 3 then 7 give
				// "3~7", so the same set ticked in another order yields a different string.
				if (accountStr.length() <= 0) 	{ 	accountStr = Integer.toString(contactAccount.getId());	} 					
				else { 	accountStr = accountStr+"~"+contactAccount.getId();	}
			}
		} 
		
		else 
		{ 			for (int i = 0; i < allContacts.size(); i++) 
			{ 				Contact contact = allContacts.get(i);
			if (contact.isMerged() || contact.getDuplicateContacts().size() <= 0) 
			{ 					filteredContacts.add(contact); 				} 			
		} 

			selectedAccounts.clear();
			for (int l = 0; l < contactAccounts.size(); l++) 
			{ 				ContactAccount contactAccount = contactAccounts.get(l);
				// The first account starts the string and each later one is appended after "~".
				// This joins all account ids, for example "1~3~7".
				if (contactAccounts.indexOf(contactAccount) == 0) 
				{	accountStr = Integer.toString(contactAccount.getId());} 					
				else
				{accountStr = accountStr+"~"+contactAccount.getId(); 	} 
				
			} 
			
			selectedAccounts.addAll(contactAccounts);
		} 
		
		AppDebugLog.println("tmpAccountStr In filterContacts : "+isDialogOK+" : "+accountStr+" : "+curAccountStr); 
		// When OK leaves the id string unchanged, nothing is saved or rescanned.
		// `filteredContacts` has already been rebuilt at this point.
		if (isDialogOK && accountStr.equalsIgnoreCase(curAccountStr)) { return; }
		curAccountStr = accountStr;
		appData.setManageScreenAccountFilter(curAccountStr);
				
		AppDebugLog.println("filteredContacts In filterContacts : "+curAccountStr+" : "+appData.getManageScreenAccountFilter()+" : "+filteredContacts.size()); 
 
		// The scans read `filteredContacts`, so they are started only after it is complete.
		getAllDuplicateContacts(); 	
	}

	/**
	 * Posts the redraw to the UI thread and skips it while the fragment is detached.
	 */
	private void updateAccountList() 
	{ 		if (isAdded() && mainActivity != null)
	{		mainActivity.runOnUiThread(new Runnable() 
	{ 			public void run() 
			{ 		accountListAdapter.notifyDataSetChanged();		} 		}); 	} 
	}
 
	/**
	 * On API 11 and above the task runs on the thread pool instead of the default serial executor,
	 * so it does not wait behind other AsyncTasks.
	 */
	private void getAllDuplicateContacts() 
	{ 		GetDuplicateContactsTask getDuplicateContactsTask = new GetDuplicateContactsTask();
		if (Build.VERSION.SDK_INT >= 11) {getDuplicateContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);} 	
		else { getDuplicateContactsTask.execute(); } 
	}

	/**
	 * Runs all scans off the UI thread, then refreshes the option list and may show one follow-up
	 * prompt.
	 */
	private class GetDuplicateContactsTask extends AsyncTask <Integer, Void, Integer>
	{ 	private int totalDuplicates;

		GetDuplicateContactsTask() {totalDuplicates = 0; }

		@Override 		protected Integer doInBackground(Integer... params) 	
		{ 			
			// Cleared first so that entry i lines up with option i on each run.
			duplicateContactsCountList.clear();

			if (manageOptions == null) { manageOptions = context.getResources().getStringArray(R.array.manage_options);} 			

			if (manageOptions != null) 
			{createContactsMap(filteredContacts); 	for (int i = 0; i < manageOptions.length; i++) 
			{ 					if(i == 0) {duplicateContactsCountList.add(0);} 					
				else { int count = manageContactsCount(i); 
				totalDuplicates = totalDuplicates+ count; 
				duplicateContactsCountList.add(count); } 			} 		} 			
			// The result value is not used by `onPostExecute`.
			return 0;
		} 

		/**
		 * Runs on the UI thread. After redrawing, it shows at most one prompt. The backup prompt
		 * appears when any duplicates were found and its flag is set; otherwise the save-merged
		 * prompt appears when the merged count reaches `MERGED_CONTACTS_COUNT_TO_SHOW_ALERT`.
		 */
		protected void onPostExecute(Integer result) 
		{ 		cancelProgressDialog();
			setList();

			AppDebugLog.println("totalDuplicates in onPostExecute of GetDuplicateContactsTask : "+totalDuplicates+" : "+appData.isShouldBackUpMsgShow()); 
			if (isAdded() && mainActivity != null && totalDuplicates > 0 && appData.isShouldBackUpMsgShow()) 
			{
				appData.showConfirmationAlert(mainActivity,
						context.getString(R.string.alert_title_msg),
						context.getString(R.string.alert_body_backup_your_contacts),
						context.getString(R.string.btn_backup),
						context.getString(R.string.btn_no_thanks),
						new DialogInterface.OnClickListener()
						{   											
							@Override
							public void onClick(DialogInterface dialog,int which) 
							{
								dialog.cancel();
								// Both buttons clear the flag, so the backup prompt does not
								// return on later scans unless the flag is set again.
								appData.setShouldBackUpMsgShow(false);

								goToExport();
							}
						},
						new DialogInterface.OnClickListener()
						{   										
							@Override
							public void onClick(DialogInterface dialog,int which) 
							{  
								dialog.cancel();
								appData.setShouldBackUpMsgShow(false);
							}
						}
						);	}
			else 
			{int mergedContactsCount = appData.getMergedContacts().size();
			AppDebugLog.println("mergedContactsCount in onPostExecute of GetDuplicateContactsTask : "+mergedContactsCount+" : "+appData.isShouldSaveMergedContactsMsgShow());
			if(isAdded() && mainActivity != null && appData.isShouldSaveMergedContactsMsgShow() &&
				mergedContactsCount >= AppConstant.MERGED_CONTACTS_COUNT_TO_SHOW_ALERT)
			{
				appData.showConfirmationAlert(mainActivity,
					context.getString(R.string.alert_title_msg),
					context.getString(R.string.alert_body_save_merged_contacts_first),
					context.getString(R.string.button_ok),
					context.getString(R.string.cancelButton),
					new DialogInterface.OnClickListener()
					{   											
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{  
							dialog.cancel();
							// Both buttons clear this flag as well, so the prompt is shown once.
							appData.setShouldSaveMergedContactsMsgShow(false);

							if(mainActivity.getMergedContactsFragment() != null)
							{
								// Tells the merged-contacts screen it was opened from here before
								// switching tabs, when that fragment already exists.
								mainActivity.getMergedContactsFragment().setFromManageScreen(true);
							}

							mainActivity.changeTab(AppConstant.TAB_MERGED_CONTACTS);
						}
					},
					new DialogInterface.OnClickListener() 
					{   										
						@Override
						public void onClick(DialogInterface dialog,int which) 
						{  dialog.cancel();
							appData.setShouldSaveMergedContactsMsgShow(false);
						}
					}
			);										
		}				
	}
	} 
	}

	/**
	 * Case-insensitive equality in which a null on either side never matches. For example, two
	 * contacts that both lack a nickname do not match here.
	 */
	public boolean compare (String str1,String str2)
	{
		if (str1 == null || str2 == null) { return false; }
		return (str1.equalsIgnoreCase(str2));		
	}

	/**
	 * Groups match when type and name match ignoring case, the field counts are equal, and each
	 * field of the first group has a matching field in the second.
	 */
	private boolean compareGroup(Group group1, Group group2)
	{
		if (!compare(group1.getGroupType(),group2.getGroupType())) { return false; }

		if (!compare(group1.getGroupName(),group2.getGroupName())) { return false; }

		// Sizes are compared first so the nested field loop below only runs on groups of equal
		// length. Every field of one group has to match some field of the other.
		if (group1.getFields().size() != group2.getFields().size()) { return false; }

		for (Field field1 : group1.getFields())  
		{  
			boolean isFieldFound = false;
			for (Field field2 : group2.getFields())  
			{ if (compareField(field1,field2)) 
				{						    isFieldFound = true; break;						}	

			}  
			if (!isFieldFound) { return false; }
		} 


		return true;
	}

	/**
	 * Fields match when their types are equal and both label and value are equal ignoring case; a
	 * null label or value never matches.
	 */
	private boolean compareField(Field field1, Field field2) 
	{
		if (field1.getFieldType() != field2.getFieldType()) { return false; }
		if (!compare(field1.getFieldLabel(),field2.getFieldLabel())) { return false; }

		if (!compare(field1.getFieldValue(),field2.getFieldValue())) { return false; }

		return true;
	}

	/**
	 * Maps an option row index to its scan: 1 full match, 2 shared phone, 3 shared email, 4 same
	 * name, 5 repeated phone inside a contact. Any other index yields 0. The same numbering is
	 * used in `optionSelected`.
	 */
	private int manageContactsCount(int optionIndex)
	{  		int count = 0;
		switch (optionIndex) 
		{  		case 1:
			count =	getDuplicateContacts(); break;

		case 2:
			count =	getDuplicatePhones(); break;

		case 3:
			count =	getDuplicateEmails(); break;

		case 4:
			count =	getSimilarNames(); break;

		case 5:count =	getInsideDuplicatePhones(); break;

		default:
			break;
		} 
		return count;
	}

	/**
	 * Sorts `filteredContacts`, then appends each contact of the given list to the bucket named by
	 * its first character, with an empty name filed under "#". When it is given
	 * `filteredContacts`, each bucket keeps the sorted order, and a contact already in its bucket
	 * is not added twice.
	 */
	private void createContactsMap(ArrayList contactsList)
	{  
		contactMap.clear();
		String firstLetter;

		Collections.sort(filteredContacts);

		for (int i = 0;i < contactsList.size();i++)  
		{ Contact contact = (Contact)contactsList.get(i);

		String name = contact.getName();
		if(name.length()<=0)
		{
			name = "#";
		}
		firstLetter = Character.toString(name.charAt(0));

		ArrayList <Contact>tmpContacts;

		if (contactMap.containsKey(firstLetter))
		{
			tmpContacts = contactMap.get(firstLetter);
		}

		else
		{
			tmpContacts = new ArrayList<>();
			contactMap.put(firstLetter,tmpContacts);
		}

		if (!tmpContacts.contains(contact)) 
		{                	tmpContacts.add(contact);               }				
		}        
	}

	/**
	 * Finds contacts whose name, nickname, organization, title and groups all match. Only contacts
	 * in the same first-letter bucket are compared, since equal names share a first letter. Each
	 * pair is checked once. The count is the number of map keys, not contacts. For example, three
	 * identical "Ann" contacts with two groups each fill one key, "All Fields Match.Ann2", with
	 * three contacts, and count 1.
	 */
	private int getDuplicateContacts()
	{         

		Date d1 = new Date();

		// The dialog is shown through a posted runnable, so the first progress updates can arrive
		// before it exists and are then skipped.
		showProgressDialog(context.getString(R.string.msg_finding_duplicate_contacts));
		duplicateContactsHashMap.clear();

		String firstLetter;
		int totalContacts = filteredContacts.size();
		ArrayList <Contact>list;        
		ArrayList <String> keysList = new ArrayList<>(contactMap.keySet());

		int totalDuplicateContacts = 0;
		int currentProgress = 0;

		for (int j = 0;j < keysList.size();j ++) 
		{      firstLetter = keysList.get(j);

		list = contactMap.get(firstLetter);

		// `i` is advanced inside the loop so the inner loop starts at the next contact. Progress
		// therefore counts each contact once, across all buckets, out of
		// `filteredContacts.size()`.
		for (int i = 0;i < list.size();)  
		{
			Contact contact1 = list.get(i);   
			i ++;   
			currentProgress ++;         
			updateProgressDialog(totalContacts,currentProgress);

			for (int l = i;l < list.size();l ++) 
			{  
				if (l < list.size()) 
				{  
					Contact contact2 = list.get(l);

					if (compare(contact1.getName(),contact2.getName()))
					{

						if (compare(contact1.getNickName(),contact2.getNickName()))
						{

							if (compare(contact1.getOrganization(),contact2.getOrganization())            )
							{

								if (compare(contact1.getTitle(),contact2.getTitle()))
								{

									ArrayList <Group>groupList1 = contact1.getGroupList();     
									ArrayList <Group>groupList2 = contact2.getGroupList(); 

									if (groupList1.size() == groupList2.size())
									{ 
										// every group of one contact has to match some group of the other
										boolean isGroupFound = true;

										for (Group group1 : groupList1)  
										{  
											isGroupFound = false;
											for (Group group2 : groupList2)  
											{  
												if (compareGroup(group1,group2)) 
												{             
													isGroupFound = true;    
													break;  
												}  
											}  

											// The first group with no partner ends the check,
											// leaving `isGroupFound` false.
											if (!isGroupFound)
											{  
												break;
											}  


										}  	

										if(isGroupFound)
										{

											// The key includes contact1's exact name spelling and
											// the group count, so matched contacts with the same
											// spelling and group count share one entry.
											String key = "All Fields Match." + contact1.getName()+groupList1.size();
											ArrayList <Contact>dups;        
											if (duplicateContactsHashMap.containsKey(key))            
											{dups = duplicateContactsHashMap.get(key);                }                            
											else                
											{dups = new ArrayList<>();                  
											duplicateContactsHashMap.put(key,dups);                    
											totalDuplicateContacts ++;                 }                    

											if (! dups.contains(contact1))                
											{  dups.add(contact1);                   }

											if (! dups.contains(contact2))                
											{  dups.add(contact2);                }

										}
									}

								}
							} 
						} 
					} 
				} 
			} 
		}  
		} 

		AppDebugLog.println("Total Duplicate Contacts : "+totalDuplicateContacts+" : "+duplicateContactsHashMap.size());

		Date d2 = new Date();
		AppDebugLog.println("Time for Duplicate Contacts : "+(d2.getTime() - d1.getTime()) + " :"+(d2.getTime() - d1.getTime())/1000);


		return totalDuplicateContacts;
	}

	/**
	 * Finds email strings held by more than one contact. It first builds, in `fields`, one email
	 * list per filtered contact, then for each email looks for the first later contact holding the
	 * same string. Matching uses `ArrayList.contains`, so it is exact and case-sensitive.
	 */
	private int getDuplicateEmails()
	{  

		Date d1 = new Date();

		showProgressDialog(context.getString(R.string.msg_finding_duplicate_emails));
		duplicateEmailsHashMap.clear();

		int totalContacts = filteredContacts.size();
		int currentProgress = 0;
		int totalDuplicateEmails = 0;

		fields.clear();
		for (int i = 0; i < filteredContacts.size(); i++) 	
		{ 	Contact contact1 = filteredContacts.get(i);

		ArrayList emails = new ArrayList<>();
		fields.add(emails);



		Group group = appData.getGroupByName(contact1,"Email");

		if(group != null)
		{
			for(Field field : group.getFields())
			{
				emails.add(field.getFieldValue());
			}
		}
		} 

		// Each contact contributes at most one shared email per pass because of the `break` after
		// a hit. Example: A{x}, B{x}, C{x}. At i=0, A finds B, so x maps to [A,B]. At i=1, B finds
		// C, and C is appended, giving [A,B,C]. The count is 1.
		for (int i = 0;i < fields.size();i ++)      
		{
			if (i < filteredContacts.size()) 
			{  
				Contact contact1 = filteredContacts.get(i);

				currentProgress = (i + 1);
				updateProgressDialog(totalContacts,currentProgress);

				ArrayList emails = (ArrayList)fields.get(i);

				for (int k = 0;k < emails.size(); k ++)  
				{
					boolean doContain = false;
					String str = (String)emails.get(k);

					Contact contact2 = null;  
					// `contact2` ends as the first later contact holding the email; the loop stops
					// there.
					for (int j = (i + 1);j < fields.size();j ++)  
					{  
						if (j < filteredContacts.size())
						{  
							contact2 = filteredContacts.get(j);

							if (((ArrayList)fields.get(j)).contains(str) )
							{  
								doContain = true;  


								break;  
							}  
						} 

					} 

					if (doContain)  
					{                	ArrayList <Contact> list;

						if (duplicateEmailsHashMap.containsKey(emails.get(k)))                    
					{   list = duplicateEmailsHashMap.get(emails.get(k));                    }  

						else                    
					{	list = new ArrayList<>();                    
					duplicateEmailsHashMap.put((String)emails.get(k),list);                    
					totalDuplicateEmails ++;                    }

						// contact1 is inserted at the front, so the contact that found the match
						// first leads the list.
						if (! list.contains(contact1)) {                       list.add(0,contact1);                   }

						if (! list.contains(contact2)) {                        list.add(contact2);                   }                          

						break;  
					}  
				}  

			} 
		}
		AppDebugLog.println("Total Duplicate Email Contacts : "+totalDuplicateEmails+" : "+duplicateEmailsHashMap.size());    

		Date d2 = new Date();
		AppDebugLog.println("Time for Duplicate Emails : "+(d2.getTime() - d1.getTime()) + " :"+(d2.getTime() - d1.getTime())/1000);


		return totalDuplicateEmails;
	}

	/**
	 * Same two-pass scan as the email one, over the "Phone" group. Phone strings must match
	 * exactly; formatting differences are not normalized here, unlike in the inside-duplicate
	 * scan.
	 */
	private int getDuplicatePhones()
	{   

		Date d1 = new Date();

		showProgressDialog(context.getString(R.string.msg_finding_duplicate_phones));
		duplicatePhonesHashMap.clear();

		int totalContacts = filteredContacts.size();
		int currentProgress = 0;
		int totalDuplicatePhones = 0;

		fields.clear();
		for (int i = 0; i < filteredContacts.size(); i++) 	
		{ 	Contact contact1 = filteredContacts.get(i);

		ArrayList phones = new ArrayList<>();
		fields.add(phones);

		Group group = appData.getGroupByName(contact1,"Phone");
		if(group != null)
		{
			for(Field field : group.getFields())
			{
				phones.add(field.getFieldValue());
			}
		}
		} 

		for (int i = 0;i < fields.size();i ++)     
		{
			if (i < filteredContacts.size()) 
			{  
				Contact contact1 = filteredContacts.get(i);         

				currentProgress = (i + 1);
				updateProgressDialog(totalContacts,currentProgress);

				ArrayList phones = (ArrayList)fields.get(i);

				for (int k = 0;k < phones.size(); k ++)  
				{
					boolean doContain = false;
					String str = (String)phones.get(k);

					Contact contact2 = null;  
					for (int j = (i + 1);j < fields.size();j ++)  
					{  
						if (j < filteredContacts.size()) 
						{ 
							contact2 = filteredContacts.get(j);  

							if (((ArrayList)fields.get(j)).contains(str))  
							{  
								doContain = true;				                           

								break;  
							}  

						}

					} 

					if (doContain)   
					{                  
						ArrayList <Contact> list;

						if (duplicatePhonesHashMap.containsKey(phones.get(k)))                    
					{                    	list = duplicatePhonesHashMap.get(phones.get(k));                    
					}  
						else                    
					{list = new ArrayList<>();                    
					duplicatePhonesHashMap.put((String)phones.get(k),list);                    
					totalDuplicatePhones ++;                    }

						if (! list.contains(contact1))
						{                                              list.add(0,contact1);                   }

						if (! list.contains(contact2))  
						{                     list.add(contact2);                   }                          

						break;     
					}  
				}  

			} 
		}

		AppDebugLog.println("Total Duplicate Phone Contacts : "+totalDuplicatePhones+" : "+duplicatePhonesHashMap.size());

		Date d2 = new Date();
		AppDebugLog.println("Time for Duplicate Phones : "+(d2.getTime() - d1.getTime()) + " :"+(d2.getTime() - d1.getTime())/1000);


		return totalDuplicatePhones;
	}  

	/**
	 * Groups contacts whose non-empty names are equal ignoring case, comparing only within a
	 * first-letter bucket. The key is the spelling of the first contact met. For example, "Bob"
	 * and "bob" in one bucket are stored under whichever of the two comes first in the bucket.
	 */
	private int getSimilarNames()
	{  

		Date d1 = new Date();

		showProgressDialog(context.getString(R.string.msg_finding_similar_names));
		similarNamesHashMap.clear();

		int totalContacts = filteredContacts.size();
		int currentProgress = 0;
		int totalSimilarNames = 0;

		String firstLetter;        
		ArrayList <String> keysList = new ArrayList<>(contactMap.keySet());

		for (int i = 0;i < keysList.size();i ++) 
		{     
			firstLetter = keysList.get(i);

			ArrayList <Contact>list = contactMap.get(firstLetter);

			for (int j = 0;j < list.size();j ++) 
			{    
				currentProgress ++; 

				updateProgressDialog(totalContacts,currentProgress);

				Contact contact1 = list.get(j); 

				String cName = contact1.getName();
				// Contacts with a null or empty name are neither keyed nor compared.
				if (cName != null && cName.length() > 0) 
				{
					for (int k = (j + 1);k < list.size();k ++)  
					{  
						if (k < list.size()) 
						{ 
							Contact contact2 = list.get(k);  

							String cName2 = contact2.getName();
							if (cName2 != null && cName2.length() > 0)
							{                                  
								if (cName.equalsIgnoreCase(cName2)) 
								{   
									ArrayList <Contact>similarList;    
									if (similarNamesHashMap.containsKey(cName))                    
									{   similarList = similarNamesHashMap.get(cName);                    }

									else                    {   
										similarList = new ArrayList<>();                    
										similarNamesHashMap.put(cName,similarList);                    
										totalSimilarNames ++;                    }

									if (! similarList.contains(contact1))                   
									{  similarList.add(contact1);                       }

									if (! similarList.contains(contact2))                   
									{  similarList.add(contact2);                       }                
								} 
							} 
						} 
					} 
				}  
			} 
		} 

		AppDebugLog.println("Total Similar Name Contacts : "+totalSimilarNames+" : "+similarNamesHashMap.size());

		Date d2 = new Date();
		AppDebugLog.println("Time for Similar Names : "+(d2.getTime() - d1.getTime()) + " :"+(d2.getTime() - d1.getTime())/1000);


		return totalSimilarNames;
	}    

	/**
	 * For each contact, compares every pair of fields in its own "Phone" group. Two fields match
	 * when their strings are equal or when one normalized number contains the other. The contact
	 * is filed under the first string of the matching pair, and then the scan moves on to the next
	 * contact. The count is the number of distinct keys.
	 */
	private int getInsideDuplicatePhones()
	{  

		Date d1 = new Date();

		showProgressDialog(context.getString(R.string.msg_finding_inside_duplicity));
		insideDuplicacyHashMap.clear();

		int totalContacts = filteredContacts.size();
		int currentProgress = 0;
		int totalDuplicateContacts = 0;
		tmpList.clear();

		for (int g = 0;g < filteredContacts.size();g ++)  
		{ 		Contact contact1 = filteredContacts.get(g);

		// `indexOf` + 1 gives the one-based position, used as the progress value.
		currentProgress = (filteredContacts.indexOf(contact1) + 1) ;
		updateProgressDialog(totalContacts,currentProgress);

		if (! tmpList.contains(contact1))
		{    	Group group = appData.getGroupByName(contact1,"Phone");

			if(group != null)
			{
				for (Field field1 : group.getFields())  
				{  
					for (Field field2 : group.getFields())  
					{      
						// This is an identity check, so a field is never compared with itself,
						// while two separate fields with the same text still match.
						if (field1 == field2)
						{
							continue;
						}

						String str1 = field1.getFieldValue();
						String str2 = field2.getFieldValue();

						if (str1.equals(str2) || checkForDuplicacyWithoutSpecialCharacters(str1,str2)) 
						{                ArrayList <Contact> dups;

						if (insideDuplicacyHashMap.containsKey(str1))                
						{  dups = insideDuplicacyHashMap.get(str1);                }                            
						else                
						{totalDuplicateContacts ++;  dups = new ArrayList<>(); insideDuplicacyHashMap.put(str1,dups);                    }

						if (! dups.contains(contact1)) 
						{   dups.add(contact1);                   } 

						// The `break` leaves the inner loop once the contact is recorded; the
						// check after the inner loop then leaves the outer loop.
						if (! tmpList.contains(contact1)) 
						{  tmpList.add(contact1);   break;                }                  
						}  

					}  

					if (tmpList.contains(contact1))
					{   break;  }   




				}  
			}   
		}        
		} 

		AppDebugLog.println("Total Inside Duplicity Contacts : "+totalDuplicateContacts+" : "+insideDuplicacyHashMap.size());

		Date d2 = new Date();
		AppDebugLog.println("Time for Inside Duplicity : "+(d2.getTime() - d1.getTime()) + " :"+(d2.getTime() - d1.getTime())/1000);

		return totalDuplicateContacts;
	}  

	/**
	 * Normalizes both numbers with `getPhoneWithoutSpecialChar`, swaps them so the first is the
	 * longer, and tests whether it contains the shorter. For example, normalized "15550100"
	 * contains "5550100", so the pair counts as a duplicate.
	 */
	private boolean checkForDuplicacyWithoutSpecialCharacters(String str1, String str2)
	{
		String fieldStr1 = ApplicationData.getPhoneWithoutSpecialChar(str1);


		String fieldStr2 = ApplicationData.getPhoneWithoutSpecialChar(str2);
		if (fieldStr1.length() <= fieldStr2.length())
		{   String tmpStr = fieldStr1;
		fieldStr1 = fieldStr2;

		fieldStr2 = tmpStr;
		} 					
		if (fieldStr1.contains(fieldStr2))
		{ 
			return true;                    
		} 

		return false;
	}

	/**
	 * Tells the two lists apart by which list sent the click: the account dialog list toggles
	 * ticks, and the options list opens a result screen.
	 */
	public void onItemClick(AdapterView<?> l,View v,int position,long id)
	{
		if (l == accountDialogListView) { filterOptionSelected(v,position); } 
		else { optionSelected(position);}

	}

	/**
	 * Publishes the chosen map through `appData.setHashMap` so the opened screen can read it.
	 * Section rows and rows without a scan start nothing. Clearing `isFirstTime` stops the next
	 * tab change from redoing the startup pass unless contacts were modified.
	 */
	private void optionSelected(int position) 
	{
		isFirstTime = false;

		Intent intent = null;
		switch (position) 
		{	case 1:
			appData.setHashMap(duplicateContactsHashMap);
			intent = new Intent(mainActivity,DuplicateContactsActivity.class);
			break;

		case 2:
			appData.setHashMap(duplicatePhonesHashMap);
			intent = new Intent(mainActivity,DuplicatePhonesActivity.class);
			break;

		case 3:			
			appData.setHashMap(duplicateEmailsHashMap);
			intent = new Intent(mainActivity,DuplicateEmailsActivity.class);
			break;

		case 4:
			appData.setHashMap(similarNamesHashMap);
			intent = new Intent(mainActivity,SimilarNamesActivity.class);
			break;

		case 5:
			appData.setHashMap(insideDuplicacyHashMap);
			intent = new Intent(mainActivity,InsideDuplicacy.class);
			break;

		default:	
			break;
		} 

		if (intent != null)
		{  mainActivity.startActivity(intent); } 
	}

	private void goToExport() 
	{ 		Intent intent = new Intent(mainActivity,ExportContactsActivity.class);
	// Opens the export screen with the extra `isExportContactsAllSelected` set to true.
	intent.putExtra("isExportContactsAllSelected",true);
	mainActivity.startActivity(intent);
	} 

	/**
	 * The adapter is created and attached only once; later calls just redraw with the new counts.
	 */
	private void setList() 
	{ 		if (adapter == null)  { 	adapter = new ManageContactAdapter(); listView.setAdapter(adapter);	} 
		adapter.notifyDataSetChanged();
	}
 
	/**
	 * One dialog shared by all five scans; it is created once and only its message changes between
	 * scans.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Skips the update while the host activity is finishing, or when no dialog has been created.
	 */
	public void setProgressBar(int maxValue,int progressValue){

		if(isAdded() && mainActivity != null &&  mainActivity.isFinishing())
		{
			return;
		}
		if (mProgressDialog == null) {
			return;
		}
		mProgressDialog.setMax(maxValue);
		mProgressDialog.setProgress(progressValue);

	}

	public void updateList(){}

	/**
	 * Called from the worker thread, so creation and display are posted to the UI thread. The
	 * dialog is horizontal, cannot be cancelled, and is shown only while the activity is not
	 * finishing.
	 */
	private void showProgressDialog(final String message) 
	{ 		if(!isAdded()) { return; } 
		if(mainActivity == null) { mainActivity = (MainActivity) getActivity(); } 		

		mainActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{  
				if (mProgressDialog == null)
				{                	mProgressDialog = new ProgressDialog(mainActivity);
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);	 					
					mProgressDialog.setCancelable(false);
				}
				mProgressDialog.setMessage(message);
				
				if(isAdded() && mainActivity != null &&  !mainActivity.isFinishing())
				{
					mProgressDialog.show();

				}

			}	});    
	}

	/**
	 * Skips the dismiss while the fragment is detached or the activity is finishing.
	 */
	private void cancelProgressDialog() 
	{ 		if(!isAdded() || mainActivity == null ||  mainActivity.isFinishing())
	{ return;} 
		if (mProgressDialog != null && mProgressDialog.isShowing()) { 	mProgressDialog.dismiss(); }
	}

	/**
	 * Called directly from the scan loops on the worker thread. It does nothing until the posted
	 * runnable has created the dialog.
	 */
	private void updateProgressDialog(int total,int current) 
	{ 		if (mProgressDialog != null) { 			mProgressDialog.setMax(total); 			mProgressDialog.setProgress(current); 		} 
	}


	/**
	 * Gives the FAQ button a pressed look on down and move, restores it on up and opens the FAQ
	 * screen. It returns false for that up event and true for all other events.
	 */
	public boolean onTouch(View v,MotionEvent event)
	{ 		switch (event.getAction() & MotionEvent.ACTION_MASK) 		{	case MotionEvent.ACTION_DOWN:  
				if(v.getId() == R.id.btnFAQ)
				{  AppDebugLog.println("In ACTION_DOWN : ");
				   changeFAQBtn(R.drawable.icon_faq_pressed,R.color.white);  } 					
			break;

			case MotionEvent.ACTION_MOVE:
				if(v.getId() == R.id.btnFAQ)
				{  AppDebugLog.println("In ACTION_DOWN : ");
				   changeFAQBtn(R.drawable.icon_faq_pressed,R.color.white);  } 					
			break;
			case MotionEvent.ACTION_UP: 
				if(v.getId() == R.id.btnFAQ)
				{  
					AppDebugLog.println("In ACTION_UP : ");	

					changeFAQBtn(R.drawable.icon_faq,R.color.colorPrimaryDark);  

					if(mainActivity !=null) {  mainActivity.startActivity(new Intent(mainActivity,FAQListActivity.class)); }
					return false;
				}

			break;
		case MotionEvent.ACTION_CANCEL: break;
		} 		return true;
	}

	/**
	 * `view` must already be inflated, since the button is looked up in it on each call.
	 */
	private void changeFAQBtn(int imgId,int btnColor) 
	{ 		FloatingActionButton btnFAQ = (FloatingActionButton)view.findViewById(R.id.btnFAQ);
		btnFAQ.setImageResource(imgId);
		btnFAQ.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context,btnColor)));
		btnFAQ.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * Rows at positions 0, 6 and 10 are disabled section headers; every other row shows an option
	 * label, a count and an icon.
	 */
	private class ManageContactAdapter extends BaseAdapter
	{	private final int SECTION = 0;
		private final int CELL = 1;

		public int getCount() 
		{		return manageOptions.length;	}

		public Object getItem(int position) 
		{  	return manageOptions[position];	}

		public boolean isEnabled(int position) 
		{ 
			int rowType = getItemViewType(position);
			if (rowType == SECTION) { return false; }
						
			return true;
		} 
			
		public long getItemId(int position) 
		{		return position;	}

		public int getItemViewType(int position) 
		{
			// The header positions are fixed here and must match where the headers sit in
			// `manage_options`.
			if (position == 0 || position == 6 || position == 10 )
			{	return SECTION;	}

			else
			{	return CELL;	}
		} 

		public int getViewTypeCount() {	return 2;}

		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			int rowType = getItemViewType(position);
			if (rowType == SECTION) {
				cellHolder holder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.section_manage_optionlist, parent, false);
					holder = new cellHolder();

					holder.option_name = (TextView)convertView.findViewById(R.id.section_name);
					convertView.setTag(holder);

				} 

				else { holder = (cellHolder)convertView.getTag();}

				holder.option_name.setText(manageOptions[position]);					
				return convertView;
			}

			else
			{
				cellHolder holder;
				if (convertView == null) 
				{ 		
					convertView = inflater.inflate(R.layout.cell_manage_optionlist, parent, false);
					holder = new cellHolder();

					holder.option_name = (TextView)convertView.findViewById(R.id.manage_option_name);
					holder.count = (TextView)convertView.findViewById(R.id.manage_contact_count);
					holder.optionImage = (ImageView)convertView.findViewById(R.id.manageOptionImage);   
					convertView.setTag(holder);					
				} 

				else { holder = (cellHolder)convertView.getTag();}

				// Label, count and icon are set only once the scan has filled the count list.
				// Until then, a cell shows whatever its inflated or recycled view holds.
				if (position < duplicateContactsCountList.size()) 
				{
					holder.option_name.setText(manageOptions[position]);
					String countStr = Integer.toString(duplicateContactsCountList.get(position));
					holder.count.setText(countStr);

					// The icon is looked up by name, for example "manage_option_3" for position 3,
					// and is set only when the lookup does not return -1.
					String imgName = "manage_option_"+position;
					int resId = appData.getResId(imgName,mainActivity,R.drawable.class);
					if (resId != -1) { holder.optionImage.setImageResource(resId); }      	
					// The tint is reset first so a recycled view does not keep the previous row's
					// tint; rows 1 to 9 then get the primary colour.
					holder.optionImage.setColorFilter(ContextCompat.getColor(mainActivity,R.color.transparent));
					if (position > 0 && position < 10)
					{ holder.optionImage.setColorFilter(ContextCompat.getColor(mainActivity,R.color.colorPrimaryDark));} 	
				}				

				return convertView;
			}			
		}

		private class cellHolder 
		{ 			public TextView option_name;
			public TextView count;
			public ImageView optionImage;
		}
	}
	/**
	 * Rows mirror `contactAccounts`, with row 0 as the "all accounts" entry shown without its type
	 * text. Each checkbox tag records whether the row is ticked, which `filterOptionSelected`
	 * reads back.
	 */
	private class AccountListAdapter extends BaseAdapter
	{ 	public AccountListAdapter(){}

		@Override
		public int getCount()
		{ 		return contactAccounts.size();	}

		@Override
		public Object getItem(int position) 
		{ 		return contactAccounts.get(position);	}

		@Override
		public long getItemId(int position) 
		{ 		return position;	}

		@Override
		public View getView(int position,View convertView,ViewGroup parent) 
		{ 	
			cellHolder holder;
			if(convertView == null) 
			{ 				
				convertView = inflater.inflate(R.layout.cell_account_selection,null);
				holder = new cellHolder();

				holder.accountTypeTxt = (TextView)convertView.findViewById(R.id.accountTypeTxt);
				holder.accountNameTxt = (TextView)convertView.findViewById(R.id.accountNameTxt);

				holder.checkbox = (ImageView)convertView.findViewById(R.id.checkbox);
				holder.accountIcon = (ImageView)convertView.findViewById(R.id.iconAccount);


				convertView.setTag(holder);				
			}

			else { holder = (cellHolder)convertView.getTag(); } 			

			holder.accountTypeTxt.setVisibility(View.VISIBLE);
			if(position == 0 ) { holder.accountTypeTxt.setVisibility(View.GONE);} 

			ContactAccount contactAccount = contactAccounts.get(position);

			String accountName = contactAccount.getAccountDisplayName();
			holder.accountNameTxt.setText(accountName);
			holder.accountTypeTxt.setText(contactAccount.getAccountName());  


			if(contactAccount != null)
			{  holder.accountIcon.setImageDrawable(contactAccount.getAccountIcon()); }
			else
			{ holder.accountIcon.setImageResource(R.drawable.group_icon);
			holder.accountIcon.setColorFilter(ContextCompat.getColor(mainActivity,R.color.colorPrimaryDark),PorterDuff.Mode.SRC_IN);  
			}


			holder.checkbox.setColorFilter(ContextCompat.getColor(mainActivity,R.color.colorPrimaryDark));
			// The tag must match the drawn state, because a tap decides between tick and untick
			// from it.
			if (selectedAccounts.contains(contactAccount)) 
			{ holder.checkbox.setImageResource(R.drawable.checked); 	holder.checkbox.setTag(1); } 

			else { holder.checkbox.setImageResource(R.drawable.unchecked); 	holder.checkbox.setTag(0); } 

			return convertView;
		} 

		private class cellHolder
		{ public TextView accountNameTxt;
		  public TextView accountTypeTxt;
			public ImageView checkbox,accountIcon;
		} 
	}


}
