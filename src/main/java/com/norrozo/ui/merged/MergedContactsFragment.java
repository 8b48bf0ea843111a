/*
 * Shows the app's merged contacts in a sorted list where the user can tick rows one at a time or
 * all at once with a toolbar checkbox, then save the ticked ones. Saving asks for confirmation,
 * then for a target account from a second list in a dialog if any exist. A background task then
 * deletes each selected contact's duplicates from the phone book and the app's stores, adds the
 * merged contact to the phone book when flagged, and drops saved entries from the list.
 * selectedContacts, selectCount, isSelectAll and each Contact's isChecked flag must stay in step,
 * and the toolbar icon and save button follow them. The root view is inflated once and reused; the
 * activity calls tabChanged and tabUnSelected to refresh or clear the screen.
 */
package com.norrozo.ui.merged;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrozo.custom.AddPhoneBookContact;
import com.norrozo.custom.AppDebugLog;
import com.norrozo.customviews.ContactImageView;
import com.norrozo.data.AppConstant;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.data.ContactAccount;
import com.norrozo.data.ContactId;
import com.norrozo.ui.MainActivity;
import com.lps.norrozo.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Serves as click listener for row checkboxes, item listener for both the contact list and the
 * account list, and button listener for the save confirmation dialog.
 */
public class MergedContactsFragment extends Fragment
	implements View.OnClickListener,AdapterView.OnItemClickListener,DialogInterface.OnClickListener{

	/**
	 * Inflated in setAccountList and reused by every account dialog; onItemClick compares the
	 * clicked list against it to tell the two lists apart.
	 */
	private ListView accountDialogListView;
	private ListView listView;
	private ProgressDialog mProgressDialog;
	private LayoutInflater inflater;
	private ApplicationData appData;
	private Context context;
	private ListAdapter adapter;
	private MainActivity mainActivity;
	/**
	 * Null until the first onCreateView; tabChanged and tabUnSelected do nothing while it is null.
	 */
	private View view=null;
	private MenuItem btnSave,btnCheckBox,btnProVersion;
	/**
	 * Whether the toolbar checkbox is in its all-selected state; the no-argument checkBoxClicked
	 * toggles away from this value.
	 */
	private boolean isSelectAll;
	/**
	 * Number of ticked contacts, kept equal to selectedContacts' size by both checkBoxClicked
	 * methods; above zero it shows the save button.
	 */
	private int selectCount;
	/**
	 * Sorted in place by setList and shrunk after a save, so the adapter always reads it live.
	 */
	private ArrayList<Contact> mergedContacts;
	private ArrayList<Contact> selectedContacts;
	private ArrayList<ContactAccount> targetAccounts;
	private AlertDialog accountSelectionDialog;
	private AccountListAdapter accountListAdapter;
	/**
	 * Null unless the user picked a row in the account dialog; saveContacts hands it to appData as
	 * the current target account.
	 */
	private ContactAccount selectedContactAccount;
	private boolean isFirstTime;
	/**
	 * Set from outside through setFromManageScreen; when true, the next menu build selects every
	 * contact and a finished save sends the user back to the manage tab.
	 */
	private boolean isFromManageScreen;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast throws ClassCastException if the host activity is not a MainActivity.
		mainActivity = (MainActivity)getActivity();
		AppDebugLog.println("view in onAttach of MergedContactsFragment : "+view+" : "+mainActivity+" : "+getActivity());
	}

	public void tabChanged(){
		AppDebugLog.println("view in tabChanged of MergedContactsFragment : "+view);
		// resume is only useful after initialize has built the list, so calls before the first
		// inflation are ignored.
		if(view != null){
			resume();
		}
	}

	public void tabUnSelected(){
		if(view != null){
			checkForNull();
			// Forcing isSelectAll to true makes checkBoxClicked take its clearing branch, so
			// leaving the tab always unticks every contact and hides save.
			isSelectAll = true;
			checkBoxClicked();
			isFromManageScreen = false;
		}
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	// Later calls return the cached view, so the list, adapters and selection survive tab
    	// switches; initialize runs only on first inflation.
    	if(view == null){
    		view = inflater.inflate(R.layout.fragment_merged_contacts, container, false);
    		setHasOptionsMenu(true);
    		listView = (ListView)view.findViewById(R.id.listview);
    		initialize();
    	}
    	return view;
    }

    /**
     * Order matters: setAccountList needs inflater and targetAccounts, and setList needs listView
     * and view already set. Every contact is unticked so the selection starts from zero to match
     * selectCount.
     */
    private void initialize(){
    	appData = ApplicationData.getSharedInstance();
    	context = appData.getContext();
    	mainActivity = (MainActivity)getActivity();
    	inflater = LayoutInflater.from(mainActivity);
    	isFromManageScreen = false;
    	isSelectAll = false;
    	selectCount = 0;
    	selectedContacts = new ArrayList<Contact>();
    	mergedContacts = appData.getMergedContacts();
    	for(Contact contact : mergedContacts){
    		contact.isChecked = false;
    	}
    	targetAccounts = appData.getTargetAccounts();
    	AppDebugLog.println("targetAccounts in initialize : "+targetAccounts.size());
    	selectedContactAccount = null;
    	setAccountList();
    	setInitialUI();
    	setListners();
    	setList();
    }

	public void resume(){
		AppDebugLog.println("In resume of MergedContactsFragment : "+adapter);
		checkForNull();
		// adapter is only non-null once initialize has run setList, so this re-fetches the
		// contacts only when a list exists to show them.
		if(adapter != null){
			mergedContacts = appData.getMergedContacts();
			setList();
		}
	}

	/**
	 * Refills any of these fields that is null; inflater falls back to the application context
	 * when there is no activity.
	 */
	private void checkForNull(){
		if(appData == null)
			appData = ApplicationData.getSharedInstance();
		if(context == null)
			context = appData.getContext();
		if(mainActivity == null)
			mainActivity = (MainActivity)getActivity();
		if(inflater == null){
			if(mainActivity != null)
				inflater = LayoutInflater.from(mainActivity);
			else
				inflater = LayoutInflater.from(context);
		}
		if(selectedContacts == null)
			selectedContacts = new ArrayList<Contact>();
		if(mergedContacts == null){
			mergedContacts = appData.getMergedContacts();
			for(Contact contact : mergedContacts){
				contact.isChecked = false;
			}
		}
	}

	@Override
	public void onDestroy() {
		if(mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_merged_contacts, menu);
		// Items are taken by position in the menu resource: 0 save, 1 pro version, 2 checkbox.
		btnProVersion = menu.getItem(1);
		btnProVersion.getIcon().setColorFilter(ContextCompat.getColor(mainActivity, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
		if(appData.isProVersion()){
			btnProVersion.setVisible(false);
		}
		btnSave = menu.getItem(0);
		btnSave.getIcon().setColorFilter(ContextCompat.getColor(mainActivity, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
		// Save starts hidden; the next checkbox change shows it again if anything is ticked.
		changeSaveBtn(false);
		btnCheckBox = menu.getItem(2);
		btnCheckBox.getIcon().setColorFilter(ContextCompat.getColor(mainActivity, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
		btnCheckBox.setVisible(true);
		AppDebugLog.println("onCreateOptionsMenu");
		if(mergedContacts.size() <= 0){
			btnCheckBox.setVisible(false);
		}
		// With both lists empty, 0 equals 0 and the checked icon is set, but the checkbox item is
		// already hidden by the check above.
		if(mergedContacts.size() == selectedContacts.size()){
			setToolbarCheckBoxIcon(R.drawable.icon_checked);
		}
		// Forcing isSelectAll to false makes checkBoxClicked take its select-all branch, ticking
		// every contact and showing save.
		if(isFromManageScreen){
		    isSelectAll = false;
		    checkBoxClicked();
        }
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_save:
			saveClicked();
			break;
		case R.id.action_pro_version:
			proVersionClicked();
			break;
		case R.id.action_checkbox:
			checkBoxClicked();
			break;
		default:
			break;
		}
		// Returning false lets the menu item keep its normal processing after this handler.
		return false;
	}

	private void proVersionClicked(){
		if(isAdded() && (mainActivity != null)){
			appData.showConfirmationAlert(mainActivity,
					context.getString(R.string.alert_title_msg),
					context.getString(R.string.alert_body_buy_pro_version),
					context.getString(R.string.btn_check),
					context.getString(R.string.btn_no_thanks),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The positive button switches to the pro version tab; the negative
							// one just closes the alert.
							mainActivity.changeTab(AppConstant.TAB_PRO_VERSION);
						}
					},new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
					    	dialog.cancel();
						}
					});
	    }
	}

	private void changeSaveBtn(boolean show){
		// The item is null until onCreateOptionsMenu has run, so earlier calls change nothing.
		if(btnSave != null){
			btnSave.setVisible(show);
		}
	}

	private void setInitialUI(){
	}

	private void setListners(){
	}

	private void setList(){
		// Sorts by Contact's own natural ordering, which Collections.sort requires Contact to
		// implement.
		Collections.sort(mergedContacts);
		// The adapter, row listener and empty view are set up once; later calls only refresh the
		// rows.
		if(adapter == null){
			adapter = new ListAdapter();
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			listView.setEmptyView(view.findViewById(R.id.noRecords));
		}
		adapter.notifyDataSetChanged();
		if(btnCheckBox != null){
			// Hides the checkbox once the list is empty, for example after a save removed every
			// contact; this method never shows it again.
			if(mergedContacts.size() <= 0)
				btnCheckBox.setVisible(false);
		}
	}

	/**
	 * Does nothing when no contact is ticked; the fragment itself is the dialog listener, so OK
	 * lands in onClick(DialogInterface, int).
	 */
	private void saveClicked(){
	     if(isAdded() && (mainActivity != null)) {
			 if(selectedContacts.size() > 0){
				 AppDebugLog.println("selectedContacts in saveClicked : "+selectedContacts.size());
				 appData.showConfirmationAlert(mainActivity,
						 context.getString(R.string.alert_title_confirm),
						 context.getString(R.string.alert_body_save_merged_contacts),
						 context.getString(R.string.button_ok),
						 context.getString(R.string.button_cancel),
						 this);
			 }

		 }
	}

	private void setToolbarCheckBoxIcon(int resId){
		if(btnCheckBox != null)
			btnCheckBox.setIcon(resId);
	}

	private void checkBoxClicked(){
		// Clearing first keeps select-all from adding contacts that are already in the list twice.
		// For example, with 5 contacts and isSelectAll false, all 5 are added, selectCount becomes
		// 5 and save shows; the next call leaves the list empty, selectCount 0, and save hidden.
		selectedContacts.clear();
		if(!isSelectAll){
			isSelectAll = true;
			setToolbarCheckBoxIcon(R.drawable.icon_checked);
			selectedContacts.addAll(mergedContacts);
			selectCount = selectedContacts.size();
			for(Contact contact : mergedContacts){
				contact.isChecked = true;
			}
		}
		else{
			selectCount = 0;
			isSelectAll = false;
			setToolbarCheckBoxIcon(R.drawable.icon_unchecked);
			for(Contact contact : mergedContacts){
				contact.isChecked = false;
			}
		}
		if(selectCount > 0){
			changeSaveBtn(true);
		}
		else{
			changeSaveBtn(false);
		}
		setList();
	}

	/**
	 * The row's checkbox carries its Contact as a tag, set in getView. For example, with 3
	 * contacts and 2 already ticked, ticking the third makes selectCount 3, equal to the list
	 * size, so isSelectAll becomes true and the checked icon shows; unticking any row always
	 * clears isSelectAll.
	 */
	private void checkBoxClicked(View view){
		ImageView checkbox = (ImageView)view;
		Contact contact = (Contact)checkbox.getTag();
		if(!contact.isChecked){
			contact.isChecked = true;
			selectCount++;
			selectedContacts.add(contact);
			if(selectCount == mergedContacts.size()){
				isSelectAll = true;
				setToolbarCheckBoxIcon(R.drawable.icon_checked);
			}
		}
		else{
			contact.isChecked = false;
			selectCount--;
			selectedContacts.remove(contact);
			isSelectAll = false;
			setToolbarCheckBoxIcon(R.drawable.icon_unchecked);
		}
		if(selectCount > 0){
			changeSaveBtn(true);
		}
		else{
			changeSaveBtn(false);
		}
		AppDebugLog.println("In checkBoxClicked : "+selectCount+" : "+selectedContacts.size()+" : "+mergedContacts.size());
		setList();
	}

	private void showProgressdialog(final String tMsg){
		// Posted to the UI thread because dialogs may only be touched there. The dialog is built
		// once and reused with a new message, in horizontal style to show a count.
		mainActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(mProgressDialog == null){
					mProgressDialog = new ProgressDialog(mainActivity);
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					mProgressDialog.setCancelable(false);
				}
				mProgressDialog.setMessage(tMsg);
				// Shown only while the fragment is attached and the activity is not finishing.
				if(isAdded() && (mainActivity != null) && !mainActivity.isFinishing()){
					mProgressDialog.show();
				}
			}
		});
	}

	private void cancelProgressDialog() {
		if(isAdded() && (mainActivity != null) && !mainActivity.isFinishing()){
			if(mProgressDialog != null && mProgressDialog.isShowing())
				mProgressDialog.dismiss();
		}
	}

	/**
	 * Sets both bounds of the bar; for example (10, 4) shows 4 of 10.
	 */
	private void updateProgressDialog(int max,int progress){
		if(mProgressDialog != null){
			mProgressDialog.setMax(max);
			mProgressDialog.setProgress(progress);
		}
	}

	/**
	 * Reads mergedContacts on every call, so replacing or changing that list shows up after
	 * notifyDataSetChanged in setList.
	 */
	private class ListAdapter extends BaseAdapter{

		public ListAdapter() {

		}

		@Override
		public int getCount() {
			return mergedContacts.size();
		}

		@Override
		public Object getItem(int position) {
			return mergedContacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			cellHolder holder = null;
			// Holds the row's views in a holder tagged on the row, so a recycled row skips
			// findViewById.
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.cell_merged_contacts, null);

				holder = new cellHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.contactImage = (ImageView)convertView.findViewById(R.id.contactImage);
				holder.contactCircle = (ContactImageView)convertView.findViewById(R.id.contactImageCircle);
				holder.checkbox = (ImageView)convertView.findViewById(R.id.checkBox);

				convertView.setTag(holder);
			} else {
				holder = (cellHolder) convertView.getTag();
			}
			if(position < mergedContacts.size()){
				Contact contact = mergedContacts.get(position);
				holder.name.setText(contact.getName());
				String imagePath = contact.getImage();
				// Dimensions come back in pixels as floats; the cast drops any fraction.
				int photoThumbnailWidth = (int) getResources().getDimension(R.dimen.image_width);
				int photoThumbnailHeight = (int) getResources().getDimension(R.dimen.image_Height);
				Bitmap bitmap = appData.decodeFile(imagePath, photoThumbnailWidth, photoThumbnailHeight);
				// Both image views are hidden first because a recycled row may still show either
				// one from its previous contact.
				holder.contactImage.setVisibility(View.GONE);
				holder.contactCircle.setVisibility(View.GONE);
				// With no decodable photo, the row shows a colored circle holding the name's first
				// letter; an empty name gives "#".
				if(bitmap == null){
					holder.contactCircle.setVisibility(View.VISIBLE);
					String firstLetter = contact.getName();
					if(firstLetter.length() <= 0)
						firstLetter = "#";
					firstLetter = firstLetter.substring(0,1);
					holder.contactCircle.setFirstLetter(firstLetter);
					holder.contactCircle.setCircleColor(contact.getContactImgCircleColor());
					holder.contactCircle.setTag(position);
				}
				else{
					holder.contactImage.setVisibility(View.VISIBLE);
					holder.contactImage.setImageBitmap(bitmap);
					holder.contactImage.setTag(position);
				}
				if(contact.isChecked)
					holder.checkbox.setImageResource(R.drawable.checked);
				else
					holder.checkbox.setImageResource(R.drawable.unchecked);
				holder.checkbox.setColorFilter(ContextCompat.getColor(mainActivity, R.color.colorAccent));
				// checkBoxClicked(View) reads this tag to find the contact. The listener is set
				// again on every bind because rows are recycled.
				holder.checkbox.setTag(contact);
				holder.checkbox.setOnClickListener(MergedContactsFragment.this);
			}

			return convertView;
		}

		private class cellHolder{
			TextView name;
			ImageView contactImage,checkbox;
			ContactImageView contactCircle;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.checkBox:
			checkBoxClicked(view);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Both lists share this listener. An account row starts the save; a contact row opens its
		// detail screen with the contact id cast to int under the key "id".
		if(parent == accountDialogListView){
			AppDebugLog.println("Account position In onItemClick : "+position);
			accountSelected(position);
		}
		else{
			int profileId = (int) mergedContacts.get(position).getId();
			Intent intent = new Intent(mainActivity, MergedContactDetailActivity.class);
			intent.putExtra("id", profileId);
			mainActivity.startActivity(intent);
		}
	}

	public void setFromManageScreen(boolean isFromManageScreen){
	    this.isFromManageScreen = isFromManageScreen;
    }

	private void saveContacts(){
		// The progress dialog is shown before the task starts. The account is set before the task
		// runs, and it stays null when the user never picked one.
		showProgressdialog(context.getString(R.string.msg_saving_merged_contacts));
		appData.setCurTargetAccount(selectedContactAccount);
		SaveMergedContactsTask task = new SaveMergedContactsTask();
		// From Honeycomb on, AsyncTask.execute runs tasks one at a time on a serial executor; the
		// thread pool lets this task run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
        	task.execute();
	}

	/**
	 * total is read when the task is created, so it is the number of contacts ticked when save was
	 * confirmed.
	 */
	private class SaveMergedContactsTask extends AsyncTask<Void, Integer, Void>{

		int total = selectedContacts.size();
		int totalDeletedContacts = 0;
		@Override
		protected Void doInBackground(Void... params) {
			AppDebugLog.println("total in SaveMergedContactsTask : "+total);
			mProgressDialog.setMax(total);
			// For each selected contact, the duplicates are bulk deleted, then each duplicate's
			// stored row id mapping and app record are removed one by one.
			for(int i=0;i<selectedContacts.size();i++){
				Contact selectedContact = selectedContacts.get(i);
				ArrayList<Contact> duplicateContacts = selectedContact.getDuplicateContacts();
				AppDebugLog.println("duplicateContacts in SaveMergedContactsTask : "+selectedContact.getName()+" : "+duplicateContacts.size());
				// Adds up the count returned for each bulk delete; it is only logged when the task
				// finishes.
				totalDeletedContacts += appData.deleteMultipleContacts(duplicateContacts);
				for(int j=0;j<duplicateContacts.size();j++){
					Contact contact = duplicateContacts.get(j);
					String rowId = contact.getContactRowId();
					if((rowId != null) && (rowId.length()>0)){
						// The row id is parsed as an int; text that is not numeric throws
						// NumberFormatException and ends the task.
						ContactId contactId = appData.getContactIdFromId(Integer.parseInt(rowId));
						if(contactId != null){
							appData.deleteContactId(contactId);
						}
					}
					appData.deleteContact(contact);
				}
				// Empties the merged contact's own duplicate list so it carries no duplicates
				// after the save.
				duplicateContacts.clear();
				// A successful insert (rawContactId > 0) records the contact's own row id in the
				// id map and marks the contact as no longer to be added. The contact is written back
				// and unchecked whether or not the insert succeeded.
				if(selectedContact.isShouldAddToPhoneBook()){
					AddPhoneBookContact addPhoneBookContact = new AddPhoneBookContact(appData.getContext());
					addPhoneBookContact.setContact(selectedContact);
					int rawContactId = addPhoneBookContact.addContact();
					if(rawContactId > 0){
						selectedContact.setShouldAddToPhoneBook(false);
						String rawId = selectedContact.getContactRowId();
						if((rawId != null) && (rawId.length()>0)){
							ContactId contactId = new ContactId();
							contactId.setContactId(Integer.parseInt(rawId));
							appData.insertContactId(contactId);
						}
					}
					else
						selectedContact.setShouldAddToPhoneBook(true);
					appData.updateContact(selectedContact);
					selectedContact.isChecked = false;
				}
				// Reports progress after each contact; for example, with 4 selected the first pass
				// reports 1 of 4.
				publishProgress(i + 1);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if(mProgressDialog == null)
				return;
			mProgressDialog.setMax(total);
			mProgressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {

			AppDebugLog.println("totalDeletedContacts in onPostExecute of SaveMergedContactsTask : "+totalDeletedContacts);
			setToolbarCheckBoxIcon(R.drawable.icon_unchecked);
			changeSaveBtn(false);
			mergedContacts.removeAll(selectedContacts);
			selectedContacts.clear();
			setList();
			cancelProgressDialog();
            // When the save was started from the manage screen, the flag is cleared and the user
            // is told and sent back to the manage tab after dismissing the alert.
            if(isAdded() && (mainActivity != null) && isFromManageScreen){
                isFromManageScreen = false;
                appData.showUserAlert(mainActivity, context.getString(R.string.alert_title_msg),
                        context.getString(R.string.alert_body_now_you_can_merge_again),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                mainActivity.changeTab(AppConstant.TAB_MANAGE_CONTACTS);
                            }
                        });
            }

		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// Only the positive button acts. With no target accounts the save starts at once,
			// using selectedContactAccount as last set; otherwise the account dialog comes first.
			if(targetAccounts.size() <= 0){
				saveContacts();
			}
			else{
				showAccountSelectionDialog();
			}
			break;
		default:
			break;
		}
		dialog.cancel();
	}

	private void showAccountSelectionDialog(){
		AppDebugLog.println("In showAccountSelectionDialog : "+targetAccounts.size()+" : "+accountListAdapter.getCount());
		for(ContactAccount contactAccount : targetAccounts){
			AppDebugLog.println("contactAccount In showAccountSelectionDialog : "+contactAccount.getAccountName()+" : "+contactAccount.getAccountType());
		}
		// The same ListView is reused by each dialog, so it must be detached from the previous
		// dialog's parent; adding a view that already has a parent throws IllegalStateException.
		if(accountDialogListView.getParent() != null){
			((ViewGroup)accountDialogListView.getParent()).removeView(accountDialogListView);
		}
		// The dialog cannot be dismissed by back or outside touch, so only a row choice or the
		// button closes it; the positive button, labeled cancel, just closes it.
		accountSelectionDialog = new AlertDialog.Builder(mainActivity)
		.setTitle(context.getString(R.string.alert_title_save_contacts))
		.setView(accountDialogListView)
		.setPositiveButton(context.getString(R.string.cancelButton),new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				accountSelectionDialog = null;
				dialog.cancel();
			}
		})
		.setCancelable(false)
		.create();
		accountSelectionDialog.show();
	}

	private void setAccountList(){
    	// Called from initialize; the adapter and row listener are attached only when
    	// accountListAdapter is first created.
    	accountDialogListView = (ListView)inflater.inflate(R.layout.view_filter_accounts_dialog,null);
		if(accountListAdapter == null){
			accountListAdapter = new AccountListAdapter();
			accountDialogListView.setAdapter(accountListAdapter);
			accountDialogListView.setOnItemClickListener(this);
		}
	    accountListAdapter.notifyDataSetChanged();
    }

	/**
	 * Reads targetAccounts live, so row positions match indexes into that list.
	 */
	private class AccountListAdapter extends BaseAdapter {

		public AccountListAdapter(){}

		@Override
		public int getCount() {
			return targetAccounts.size();
		}

		@Override
		public Object getItem(int position) {
			return targetAccounts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			CellHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cell_account_selection, null);

				holder = new CellHolder();
				holder.accountTypeTxt = (TextView)convertView.findViewById(R.id.accountTypeTxt);
				holder.accountNameTxt = (TextView)convertView.findViewById(R.id.accountNameTxt);
				holder.checkbox = (ImageView)convertView.findViewById(R.id.checkbox);
				holder.accountIcon = (ImageView)convertView.findViewById(R.id.iconAccount);
				convertView.setTag(holder);
			} else {
				holder = (CellHolder) convertView.getTag();
			}
			// The selection tick is never shown here, and the first row shows only the display
			// name without the account name line.
			holder.checkbox.setVisibility(View.GONE);
			holder.accountTypeTxt.setVisibility(View.VISIBLE);
			if(position == 0){
				holder.accountTypeTxt.setVisibility(View.GONE);
			}

			ContactAccount contactAccount = targetAccounts.get(position);
			String accountName = contactAccount.getAccountDisplayName();
			holder.accountNameTxt.setText(accountName);
			holder.accountTypeTxt.setText(contactAccount.getAccountName());
			if(contactAccount != null){
				holder.accountIcon.setImageDrawable(contactAccount.getAccountIcon());
			}
			else{
				holder.accountIcon.setImageResource(R.drawable.group_icon);
				holder.accountIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
			}
			return convertView;

		}

		private class CellHolder{
			TextView accountTypeTxt,accountNameTxt;
			ImageView checkbox, accountIcon;
		}
	}

	/**
	 * index is the clicked row position, which equals the targetAccounts index; the dialog is
	 * closed before the save starts.
	 */
	private void accountSelected(int index){
		selectedContactAccount = targetAccounts.get(index);
		accountSelectionDialog.cancel();
		accountSelectionDialog = null;
		saveContacts();
	}
}
