package com.norrozo.ui.merged;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrozo.custom.AddPhoneBookContact;
import com.norrozo.custom.AppDebugLog;
import com.norrozo.custom.CustomAdListener;
import com.norrozo.customviews.ContactImageView;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.data.ContactAccount;
import com.norrozo.data.ContactId;
import com.norrozo.interfaces.ActivityAdMobInterface;
import com.norrozo.network.ConnectionDetector;
import com.norrozo.ui.MainActivity;
import com.norrozo.ui.contacts.ContactDetailsActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lps.norrozo.R;

import java.util.ArrayList;

/**
 * Activity class for merged contact detail screen.
 */
public class MergedContactDetailActivity extends AppCompatActivity implements
		ActivityAdMobInterface, AdapterView.OnItemClickListener, DialogInterface.OnClickListener {
	
	private ApplicationData appData;
	private LayoutInflater inflater;
	private ArrayList<ContactAccount> targetAccounts;
	private ProgressDialog mProgressDialog;
	private ContactAccount selectedContactAccount;
	private ListView accountDialogListView;
	private ConnectionDetector connectionDetector;
	private AlertDialog accountSelectionDialog;
	private Contact mergedContact;
	private ArrayList<Contact> duplicateContacts;
	private ArrayList<Contact> mergedContacts;
	private ListAdapter duplicateContactListAdapter;
	private ListAdapter mergeContactListAdapter;
	private ListView duplicateContactsListView;
	private ListView mergeContactsListView;
	private AccountListAdapter accountListAdapter;
	private MenuItem btnSave;
	private MenuItem btnCheckBox;
	private AdView mAdView;
	private Toolbar toolbar;
	private LinearLayout buttonLayout;

	@Override
	protected void onCreate(Bundle savedInfo) {
		super.onCreate(savedInfo);
		setContentView(R.layout.activity_merged_contact_detail); // set merged contact detail screen layout.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		duplicateContactsListView = (ListView) findViewById(R.id.duplicateContactList);   //List of all duplicate contact
		mergeContactsListView = (ListView) findViewById(R.id.mergeContactList); //List of Merge Contact
		mAdView = (AdView) findViewById(R.id.adView); //ad banner view for merge contact detail screen.

		initialize();	// initialize all the variable and layout Ui components.
	}

	private void initialize() {
		appData = ApplicationData.getSharedInstance(); // get shared instance of the application data.
		appData.setActivityOrientation(this); // set activity orientation
		inflater = LayoutInflater.from(this); // allocate layout inflater
		connectionDetector = new ConnectionDetector(this); // allocate connection detector class.
		buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout); // layout of button bar
		Intent intent = getIntent(); // fetching intent
		int mergeContactID = -1; // id of merged contact.

		if (intent.hasExtra("id")) {
			mergeContactID = intent.getIntExtra("id", -1); //  fetch merged contact id.
		} // fi
		mergedContact = appData.getContactForId(mergeContactID); // fetch merged contact from contacts list

		// A missing id extra leaves -1. When no contact matches, the screen closes before any list
		// or ad is set up, and the early return keeps the rest of initialize from running on a
		// null contact.
		if (mergedContact == null) { // if there is no selected contact.
			finish(); // just finish the screen.
			return;
		} // fi
		setToolbar(); // configure title bar and back button of the screen.

		if (connectionDetector.isConnectingToInternet()) { // if internet connection is available then load the ad banner; it is shown once loaded.
			// The banner stays hidden until displayAd(true) makes it visible. The pro version
			// requests no ad here.
			mAdView.setVisibility(View.GONE);

			if (!appData.isProVersion()) { // if the app is not of professional version then only show ads on the screen.
				mAdView.loadAd(new AdRequest.Builder().build());  // load add request
				mAdView.setAdListener(new CustomAdListener(this)); // add listener for ads.
			} // fi

		} else {
			mAdView.setVisibility(View.GONE);
			// Offline no ad can take the bottom, so the button bar is pinned to the bottom of the
			// parent.
			RelativeLayout.LayoutParams btnParams = (RelativeLayout.LayoutParams) buttonLayout
					.getLayoutParams();
			btnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			buttonLayout.setLayoutParams(btnParams);

		} // if - else

		mergedContacts = new ArrayList<Contact>(); // create merged contact array
		mergedContacts.add(mergedContact);	// add merged contact into the array
		// The duplicate list is a copy of the merged contact's, which the save empties in the
		// background. The merged list holds just that one contact.
		duplicateContacts = new ArrayList<Contact>(mergedContact.getDuplicateContacts()); // fetch duplicate contacts from merged contacts.
		setMergedContactsList(); //  set list of merged contacts into list view
		setDuplicateContactsList(); // set list of all duplicate contacts into list view.
		targetAccounts = appData.getTargetAccounts();
		AppDebugLog.println("targetAccounts in initialize : " + targetAccounts.size());
		selectedContactAccount = null;
		setAccountList();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The ad view is looked up again after a configuration change and handed to renewAd.
		mAdView = (AdView)this.findViewById(R.id.adView);
		appData.renewAd(mAdView);
	}

	/** Method to set title configuration for toolbar.
	 *
	 */
	private void setToolbar() {

		/* Set compat toolbar.*/
		setSupportActionBar(toolbar);

		/* Set Title for the toolbar. */
		getSupportActionBar().setTitle(getString(R.string.title_toolbar));
		toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));

		/* Set back button icon. */
		Drawable backButtonIcon = ContextCompat.getDrawable(this,R.drawable.icon_back);
		backButtonIcon.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_menu_btn_color),
				PorterDuff.Mode.SRC_ATOP);
		toolbar.setNavigationIcon(backButtonIcon);

		/* Back button listener. */
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backClicked();
			}
		});
	}

	/** Method to be called on back button click.
	 *
	 */
	private void backClicked() {
		finish();
	}

	private void setMergedContactsList() { // setting up list of all merged contacts.
		if (mergeContactListAdapter == null) { // if there is no adapter, create adapter.
			mergeContactListAdapter = new ListAdapter(mergedContacts);
			mergeContactsListView.setAdapter(mergeContactListAdapter);

			mergeContactsListView.setOnItemClickListener(this);
		} // fi
		mergeContactListAdapter.notifyDataSetChanged();
	}

	private void setDuplicateContactsList() { // setting up list of all duplicate contacts.

		if (duplicateContactListAdapter == null) { // if there is no adapter, create adapter.
			duplicateContactListAdapter = new ListAdapter(duplicateContacts);
			duplicateContactsListView.setAdapter(duplicateContactListAdapter);

			// setting list item click listener.
			duplicateContactsListView.setOnItemClickListener(this);
		}

		duplicateContactListAdapter.notifyDataSetChanged();
	}


	public void saveClicked(View v) {
		appData.showConfirmationAlert(this, getString(R.string.alert_title_confirm), getString(R.string.alert_body_save_merged_contacts), getString(R.string.button_ok), getString(R.string.button_cancel), new AlertDialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With no target accounts the save starts at once and selectedContactAccount stays
				// null. Otherwise the save waits for an account pick; see accountSelected.
				if (targetAccounts.size() <= 0) {
					saveContacts();
				} else {
					showAccountSelectionDialog();
				}
			}
		});

	}

	public void restoreClicked(View v) {
		appData.showConfirmationAlert(this, getString(R.string.alert_title_confirm), getString(R.string.alert_body_ignore_merged_contacts), getString(R.string.button_ok), getString(R.string.button_cancel), new AlertDialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				restoreContact();
			}
		});
	}

	private void restoreContact() {
		AppDebugLog.println("duplicate contact of merge contacts in restoreClicked :" + mergedContact.getDuplicateContacts().size());
		appData.isAnyContactModified = true; // generally true when any number of contacts gets modified at any moment of time.
		ArrayList<Contact> mergedDuplicates = mergedContact.getDuplicateContacts();
		// Each duplicate becomes a standalone contact again. It is unmerged, saved, put back in
		// the main list only if absent, and its own duplicates are emptied.
		for (int cnt = 0; cnt < mergedDuplicates.size(); cnt++) { // restoring all contacts one by one.
			Contact tempContact = mergedContact.getDuplicateContacts().get(cnt);
			tempContact.setMerged(false);
			appData.updateContact(tempContact);
			if (!appData.getContacts().contains(tempContact)) {
				AppDebugLog.println("contact add in getContacts() restoreClicked :" + tempContact.getName());
				appData.getContacts().add(tempContact);
			}
			tempContact.getDuplicateContacts().clear();// clear the duplicate contacts of the restored contact.
		} // for
		// The merged contact is removed from storage and from the merged list only after every
		// duplicate is restored.
		appData.deleteContact(mergedContact); // remove merged contact.
		appData.getMergedContacts().remove(mergedContact);
		/*
		 * Start home activity clearing all the stack.
		 */
		Intent i = new Intent(MergedContactDetailActivity.this, MainActivity.class); // back to home activity
		// CLEAR_TOP finishes every activity above an existing MainActivity, including this one,
		// instead of stacking a second home screen on top.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // clear activity stack
		startActivity(i); // starting home activity
	}


	@Override
	protected void onResume() {
		super.onResume();
		if (mAdView != null) {
			mAdView.resume();
		}
	}

	@Override
	protected void onPause() {
		// The ad is paused before the activity itself pauses.
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The ad is destroyed before the progress dialog is cancelled.
		if (mAdView != null) {
			mAdView.destroy();
		}
		cancelProgressDialog();
		super.onDestroy();
	}
	// Method to be called for display desired Ad
	@Override
	public void displayAd(boolean pShowAd) {
		AppDebugLog.println("adView :" + mAdView.getAdUnitId());
		if (pShowAd) {
			mAdView.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams btnParams = (RelativeLayout.LayoutParams) buttonLayout
					.getLayoutParams();
			// The bottom alignment set while offline is removed with a zero anchor, so the bar is
			// laid out only relative to the ad.
			btnParams.addRule(RelativeLayout.ABOVE, R.id.adView);
			btnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			buttonLayout.setLayoutParams(btnParams);
		} else {
			mAdView.setVisibility(View.GONE);
		}
	}


	// Show the progress bar
	private void showProgressdialog(final String pMessage) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// The dialog is created once and reused. It is not cancelable, so a running save
				// cannot be dismissed by the user. The work is posted to the UI thread, so callers
				// on any thread may use it.
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(MergedContactDetailActivity.this);
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					mProgressDialog.setCancelable(false);
				}
				mProgressDialog.setMessage(pMessage);

				// A finishing activity never shows the dialog.
				if (!isFinishing()) {
					mProgressDialog.show();
				}
			}
		});
	}

	// Cancels the Progress dialog
	private void cancelProgressDialog() {
		// Nothing is dismissed once the activity is finishing. The reference is cleared only when
		// a showing dialog was dismissed; otherwise showProgressdialog reuses it.
		if (isFinishing()) {
			return;
		}
		if (mProgressDialog != null) {

			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	}

	private void updateProgressDialog(int max, int progress) {
		if (mProgressDialog != null) {
			mProgressDialog.setMax(max);
			mProgressDialog.setProgress(progress);
		}

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == AlertDialog.BUTTON_NEGATIVE) {
			dialog.cancel();
		}
		dialog.cancel();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if (parent == duplicateContactsListView) { // duplicate contact list

			AppDebugLog.println("You Click On : " + position);

			// ContactDetailsActivity reads the row through the shared list, so that list is
			// refilled with the tapped list before the position is passed.
			appData.getSharedArrayList().clear();
			appData.getSharedArrayList().addAll(duplicateContacts);

			// launch contact details of the selected row
			Intent i = new Intent(this, ContactDetailsActivity.class);
			i.putExtra("position", position);
			i.putExtra("Flag", "MergeContact");
			startActivity(i);             // start contact details activity.
		} else if (parent == accountDialogListView) {
			AppDebugLog.println("Account position In onItemClick : " + position);
			accountSelected(position);
		} else if (parent == mergeContactsListView) { // merge contact list
			// Same hand-off as for duplicates, here with the single merged contact, so only
			// position 0 exists.
			appData.getSharedArrayList().clear();
			appData.getSharedArrayList().addAll(mergedContacts);
			// launch contact details of the selected row
			Intent i = new Intent(this, ContactDetailsActivity.class);
			i.putExtra("position", position);
			i.putExtra("Flag", "MergeContact");
			startActivity(i);             // start contact details activity.
		}
	}

	private void saveContacts() {
		showProgressdialog(getResources().getString(R.string.msg_saving_merged_contacts));
		appData.setCurTargetAccount(selectedContactAccount);
		SaveMergedContactsTask saveMergedContactsTask = new SaveMergedContactsTask();

		// if Android os version is api 11 or higher then parallel execution.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // need API 11 to do this
			// From API 11 the task runs on the thread pool instead of the default serial executor,
			// so other queued tasks do not delay it.
			saveMergedContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else { // in-case of lesser os version do it on background.
			saveMergedContactsTask.execute();
		}
	}

	private void showAccountSelectionDialog() {
		AppDebugLog.println("In showAccountSelectionDialog : " + targetAccounts.size() + " : " + accountListAdapter.getCount());
		for (ContactAccount contactAccount : targetAccounts) {
			AppDebugLog.println("contactAccount In showAccountSelectionDialog : " + contactAccount.getAccountName() + " : " + contactAccount.getAccountType());
		}
		// One account list view is reused by every dialog built here. Android will not add a view
		// that still has a parent, so it is detached from the previous dialog before setView.
		if (accountDialogListView.getParent() != null) { // if already Added Remove it
			((ViewGroup) accountDialogListView.getParent()).removeView(accountDialogListView); // to remove list view
		}
		// The positive button only closes the dialog, and it is not cancelable otherwise. So it
		// ends either here or when an account is picked in onItemClick.
		accountSelectionDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.alert_title_save_contacts)).setView(accountDialogListView).setPositiveButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				accountSelectionDialog = null;
				dialog.cancel();
			}
		}).setCancelable(false).create();
		accountSelectionDialog.show();
	}
	private void setAccountList() {
		accountDialogListView = (ListView) inflater.inflate(R.layout.view_filter_accounts_dialog, null); // initialize account list view
		if (accountListAdapter == null) {
			accountListAdapter = new AccountListAdapter();
			accountDialogListView.setAdapter(accountListAdapter);
			accountDialogListView.setOnItemClickListener(this);
		}
		accountListAdapter.notifyDataSetChanged();
	}

	private void accountSelected(int position) {
		// Rows map one to one onto targetAccounts, so the clicked position indexes it directly.
		// The dialog is closed and dropped before the save starts.
		selectedContactAccount = targetAccounts.get(position);
		accountSelectionDialog.cancel();
		accountSelectionDialog = null;
		saveContacts();
	}

	// Adapter class for merged and duplicate contact lists
	private class ListAdapter extends BaseAdapter {

		private ArrayList<Contact> contacts;

		/**
		 * The adapter keeps the caller's list, not a copy. Changes to it show after
		 * notifyDataSetChanged.
		 */
		public ListAdapter(ArrayList<Contact> contacts) {
			super();
			this.contacts = contacts;
		}

		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			cellHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cell_merged_contacts,
						null);

				holder = new cellHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.contactImage = (ImageView) convertView.findViewById(R.id.contactImage);
				holder.contactCircle = (ContactImageView) convertView.findViewById(R.id.contactImageCircle);
				holder.checkbox = (ImageView) convertView.findViewById(R.id.checkBox);
				holder.arrow = (ImageView) convertView.findViewById(R.id.imgArrow);

				convertView.setTag(holder);
			} else {

				holder = (cellHolder) convertView.getTag();
			}

			Contact contact = contacts.get(position);

			holder.name.setText(contact.getName());
			AppDebugLog.println("In getView : " + contact.getId() + " : "
							+ contact.isMerged() + " : " + contact.getName()
							+ " : " + contact.getContactImgCircleColor());

			/*
			 * 	Contact Image
			 */
			String contactImagePath = contact.getImage();
			// The image is decoded on every bind, scaled to the image dimensions.
			int mContactImageWidth = (int)getResources().getDimension(R.dimen.image_width); // image width
			int mContactImageHeight = (int)getResources().getDimension(R.dimen.image_Height); // image height
			Bitmap mContactImage = appData.decodeFile(contactImagePath,mContactImageWidth,mContactImageHeight); // get bitmap from the image path

			// Recycled rows may have either image showing, so both are hidden before one is
			// chosen.
			holder.contactImage.setVisibility(View.GONE);
			holder.contactCircle.setVisibility(View.GONE);

			/* If bitmap is equal to null then show first name character.*/
			if (mContactImage == null) { // if no image available then set first letter of name. Get first name character.

				holder.contactCircle.setVisibility(View.VISIBLE);
				String name = contact.getName();
				// An empty name falls back to "#" so substring(0, 1) cannot throw.
				if (name.length() <= 0) {
					name = "#";
				} // fi
				String firstLetter = name.substring(0, 1);

				holder.contactCircle.setFirstLetter(firstLetter);
				holder.contactCircle.setCircleColor(contact.getContactImgCircleColor());
				holder.contactCircle.setTag(position);
			} else {
				holder.contactImage.setVisibility(View.VISIBLE);
				holder.contactImage.setImageBitmap(mContactImage);
				holder.contactImage.setTag(position);
			}
			holder.arrow.setVisibility(View.VISIBLE);
			holder.checkbox.setVisibility(View.GONE);
			return convertView;
		}

		private class cellHolder {
			TextView name;
			ImageView checkbox;
			ImageView arrow;
			ImageView contactImage;
			ContactImageView contactCircle;
		}

	}
	private class AccountListAdapter extends BaseAdapter {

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

			CellHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cell_account_selection, null);
				holder = new CellHolder();

				holder.accountTypeTxt = (TextView) convertView.findViewById(R.id.accountTypeTxt);
				holder.accountNameTxt = (TextView) convertView.findViewById(R.id.accountNameTxt);
				holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
				holder.accountIcon = (ImageView) convertView.findViewById(R.id.iconAccount);

				convertView.setTag(holder);
			} else {
				holder = (CellHolder) convertView.getTag();
			}

			holder.checkbox.setVisibility(View.GONE);

			holder.accountTypeTxt.setVisibility(View.VISIBLE);
			// The first account row hides its account name line. It is reset to visible first
			// because rows are recycled.
			if (position == 0) {
				holder.accountTypeTxt.setVisibility(View.GONE);
			}

			ContactAccount contactAccount = targetAccounts.get(position);
			String displayName = contactAccount.getAccountDisplayName();
			holder.accountNameTxt.setText(displayName);
			holder.accountTypeTxt.setText(contactAccount.getAccountName());

			if (contactAccount != null) {
				holder.accountIcon.setImageDrawable(contactAccount.getAccountIcon());
			} else {
				holder.accountIcon.setImageResource(R.drawable.group_icon);
				holder.accountIcon.setColorFilter(ContextCompat.getColor(MergedContactDetailActivity.this, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
			}

			return convertView;
		}

		private class CellHolder {
			TextView accountTypeTxt;
			ImageView checkbox;
			ImageView accountIcon;
			TextView accountNameTxt;
		}

	}

	private class SaveMergedContactsTask extends AsyncTask<Void, Integer, Void> {

		/**
		 * total is the progress maximum. totalDeletedContacts sums what deleteMultipleContacts
		 * reports and is only logged.
		 */
		int total = 1, totalDeletedContacts = 0;

		@Override
		protected Void doInBackground(Void... params) {
			AppDebugLog.println("total in SaveMergedContactsTask : " + total);

			// set the maximum value of progressdialog.
			mProgressDialog.setMax(total);


			ArrayList<Contact> mergedDuplicates = mergedContact.getDuplicateContacts(); // fetching duplicate contact.
			AppDebugLog.println("duplicateContacts in SaveMergedContactsTask : "+mergedContact.getName()+" : "+mergedDuplicates.size());
			// Duplicates are removed from the device in one batch before their stored ids and app
			// records are deleted one by one.
			totalDeletedContacts += appData.deleteMultipleContacts(mergedDuplicates); // deleting multiple contact from the devices.
			for(Contact contact : mergedDuplicates){
				String simpleContactId = contact.getContactRowId(); // get contact id
				// Only a non-empty row id is looked up. It must be numeric, or parseInt throws
				// NumberFormatException.
				if (simpleContactId != null && simpleContactId.length() > 0) {
					ContactId contactId = appData.getContactIdFromId(Integer.parseInt(contact.getContactRowId())); // look up the stored contact id of this duplicate contact.
					if (contactId != null) {
						appData.deleteContactId(contactId); // delete the contact id if exists.
					}
				}
				appData.deleteContact(contact); // delete duplicate contact.
			}
			// Emptied so the merged contact no longer lists the deleted duplicates.
			mergedDuplicates.clear();
			if(mergedContact.isShouldAddToPhoneBook()) { // if this contact will be saved in phone.
				AddPhoneBookContact addPhoneBookContact = new AddPhoneBookContact(appData.getContext());
				addPhoneBookContact.setContact(mergedContact);  // set up values for the phone contact.
				int contactId = addPhoneBookContact.addContact(); // a positive value means the contact was saved.
				// Only a positive id from addContact counts as saved. Only then is a non-empty row
				// id of the merged contact stored, and the contact is not to be added again.
				if (contactId > 0) {
					mergedContact.setShouldAddToPhoneBook(false);
					String mergeContactRowId = mergedContact.getContactRowId();
					if (mergeContactRowId != null && mergeContactRowId.length() > 0) {
					// store the row id of the merged contact.
					ContactId tempContactId = new ContactId();
					tempContactId.setContactId(Integer.parseInt(mergeContactRowId));
					appData.insertContactId(tempContactId); // insert contact id into database
					}
				} // fi
				// The checked state is cleared and persisted whenever the contact was meant for
				// the phone book, whether or not addContact succeeded.
				mergedContact.isChecked = false;
				appData.updateContact(mergedContact); // update mergedContact
			} // fi
			this.publishProgress(2);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			if (mProgressDialog == null) {
				return;
			}
			mProgressDialog.setMax(total);
			mProgressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {

			// Runs on the UI thread after the background work. The dialog closes, both flags mark
			// that contacts changed and were merged, and this screen closes.
			cancelProgressDialog();
			appData.isAnyContactModified = true;
			appData.isAnyContactMerged = true;
			AppDebugLog.println("totalDeletedContacts in onPostExecute of SaveMergedContactsTask : "+totalDeletedContacts);
			finish();
		}
	}

}
