/*
 * Lists the contacts that ApplicationData reports as missing a field, lets the user tick rows or
 * all of them from the toolbar, and deletes the ticked ones after a confirm dialog. Selection
 * lives in two places that must stay in step: the isChecked flag on each Contact, which drives the
 * row icons, and the selectedContacts list, which drives the delete button and is what
 * DeleteContactsTask deletes. Tapping a row opens the contact in the system contacts app, and
 * onResume reloads that contact on return. Banner and interstitial ads are loaded here through
 * CustomActivity.
 */
package com.norrozo.ui.delete;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrozo.custom.AppDebugLog;
import com.norrozo.custom.CustomActivity;
import com.norrozo.custom.CustomAdListener;
import com.norrozo.customviews.ContactImageView;
import com.norrozo.customviews.CustomTabView;
import com.norrozo.data.AppConstant;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.interfaces.ActivityAdMobInterface;
import com.norrozo.interfaces.ActivityInterface;
import com.norrozo.interfaces.InterstitialAdInterface;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lps.norrozo.R;

import java.util.ArrayList;

public class MissingFieldActivity extends CustomActivity implements AdapterView.OnItemClickListener,
		ActivityAdMobInterface, View.OnClickListener, DialogInterface.OnClickListener,ActivityInterface, InterstitialAdInterface {
	
	private ApplicationData appData;
	private Toolbar toolbar;
	private ListView listview;
	/**
	 * Backing list for the adapter; getCount, getItem and getView all read this field directly, so
	 * reassigning it in updateList changes what the list shows.
	 */
	private ArrayList<Contact> missingFieldContacts;  
	private ProgressDialog  mProgressDialog;
	
	private MenuItem btnSelection;
	private MenuItem btnDelete;
	/**
	 * True when the toolbar shows the all-checked icon; toolbarCheckBoxClicked flips it, so
	 * callers set it to true first when they want everything cleared.
	 */
	private boolean isCheckedAll;
	/**
	 * Contacts currently ticked, in tick order; kept in step with each Contact's isChecked flag
	 * and passed whole to deleteMultipleContacts.
	 */
	private ArrayList<Contact> selectedContacts;
	private String titleStr;
	
	/**
	 * Last row opened in the contacts app; onResume reloads it, since the user may have edited it
	 * there.
	 */
	private Contact clickedContact;
	private ListAdapter adapter;
	private AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_missing_field);
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		listview = (ListView)findViewById(R.id.missingFieldContactsList);
		
		listview.setEmptyView(findViewById(R.id.msgMissingFieldsContacts));
		mAdView = (AdView) findViewById(R.id.adView);
		
		initialize();
	}

	@Override
	protected void onResume() {
		if (mAdView != null) {
			mAdView.resume();
		}
		super.onResume();
		
		// Reload the contact opened in the contacts app, since it may have been edited there
		if (clickedContact != null && clickedContact.getContactRowId().length() > 0) {
			// The circle color is saved before reset and set again after it, so the reloaded
			// contact keeps the color it had.
			int circleColor = clickedContact.getContactImgCircleColor();
			clickedContact.reset();
			clickedContact.setContactImgCircleColor(circleColor);
			appData.setContactDetails(clickedContact);
			appData.updateContact(clickedContact);
			appData.isAnyContactModified = true;
		}
	}
	
	@Override
	public void onPause() {
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
		cancelProgressDialog();
		super.onDestroy();
	}
	
	@Override
	public void displayAd(boolean show) {
		if (show) {
			mAdView.setVisibility(View.VISIBLE);
		} else {
			mAdView.setVisibility(View.GONE);
		}
	}
	
	private void initialize() {
		appData = ApplicationData.getSharedInstance();
		appData.setActivityOrientation(this);
		titleStr = "";
		// The extra indexes the titles array, e.g. position 2 picks the third title; with no extra
		// the title stays empty.
		if (getIntent().hasExtra("position")) {
			titleStr = getResources().getStringArray(R.array.titles_missing_fields)[getIntent().getIntExtra("position", 0)];
		}
		setToolbar();
		clickedContact = null;
		selectedContacts = new ArrayList<Contact>();
		// The flags are cleared below so that no row starts checked while selectedContacts starts
		// empty.
		missingFieldContacts = appData.getMissingFieldContacts();
		
		// Set all the contacts not checked
		for (int j = 0; j < missingFieldContacts.size(); j++) {
			missingFieldContacts.get(j).isChecked = false;
		}
		loadAds();
		setList();
	}
	
	private void loadAds() {
		// The banner starts hidden; displayAd shows or hides it later, and a banner is only
		// requested when the app is not the pro version.
		mAdView.setVisibility(View.GONE);
		
		if (!appData.isProVersion()) {
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
			mAdView.setAdListener(new CustomAdListener(this));
		}
		
		super.setDialogShown(false);
		super.setInterstitialAdUnitId(getString(R.string.delete_contacts_interstitial_ad_unit_id));
		super.setInterstitialAdInterface(this);
		super.loadInterstitialAd();
		
	}
	
	@Override
	public void adClosed() {
		// A new interstitial is requested each time one closes, so one can be ready for the next
		// deletion.
		super.loadInterstitialAd();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The view is looked up again and handed to renewAd after a configuration change instead
		// of keeping the old reference.
		mAdView = (AdView) findViewById(R.id.adView);
		appData.renewAd(mAdView);
	}
	
	private void setToolbar() {
		setSupportActionBar(toolbar);

		getSupportActionBar().setTitle(titleStr);
		toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));
		
		Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icon_back);
		drawable.setColorFilter(ContextCompat.getColor(this,R.color.toolbar_menu_btn_color),PorterDuff.Mode.SRC_ATOP);
		toolbar.setNavigationIcon(drawable);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backClicked();
			}
		});
	}
	
	private void backClicked() {
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_unused_contacts, menu);
		
		btnSelection = menu.findItem(R.id.action_select);
		btnDelete = menu.findItem(R.id.action_delete);
		
		Drawable drawable = ContextCompat.getDrawable(this, R.drawable.delete);
		drawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
		btnDelete.setIcon(drawable);
		// The delete item shows only while something is ticked, and the select-all item only while
		// the list has rows.
		if (selectedContacts.size() <= 0) {
			btnDelete.setVisible(false);
		}
		
		drawable = ContextCompat.getDrawable(this, R.drawable.icon_unchecked);
		drawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
		btnSelection.setIcon(drawable);
		if (missingFieldContacts.size() <= 0) {
			btnSelection.setVisible(false);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.action_select:
			// The menu item references are refreshed from the clicked item before they are used by
			// the handlers.
			btnSelection = item;
			toolbarCheckBoxClicked();
			return true;
		case R.id.action_delete:
			btnDelete = item;
			deleteClicked();
			return true;
		default:
			break;
		}
		return false;
	}
	
	private void setList() {
		// The adapter is created once; later calls only tell the list to redraw from
		// missingFieldContacts.
		if (adapter == null) {
			adapter = new ListAdapter(MissingFieldActivity.this);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(this);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// The delete item is hidden at once so it cannot be pressed again while the task runs.
			btnDelete.setVisible(false);
			
			dialog.cancel();
			
			new DeleteContactsTask().execute();
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			dialog.cancel();
			// Setting the flag to true before the toggle makes toolbarCheckBoxClicked take its
			// clear branch, so choosing No unticks every row and empties selectedContacts.
			isCheckedAll = true;
			toolbarCheckBoxClicked();
		}
	}
	
	private class DeleteContactsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			showProgressDialog(getResources().getString(R.string.msg_deleting_contacts));
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			// Runs off the UI thread, reading selectedContacts, which must not change until
			// onPostExecute clears it.
			appData.deleteMultipleContacts(MissingFieldActivity.this, selectedContacts);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The deleted contacts are also taken out of the list the adapter shows, here on the
			// UI thread, so they disappear once updateList refreshes it.
			missingFieldContacts.removeAll(selectedContacts);
			AppDebugLog.println("In PostExecute Of DeleteContactsTask : " + missingFieldContacts.size());
			
			MissingFieldActivity.super.showInterstitialAd();
			updateList();
			// As with the No button, forcing the flag to true makes the toggle clear every tick,
			// the selection list and the delete button.
			isCheckedAll = true;
			toolbarCheckBoxClicked();
			cancelProgressDialog();
			
			appData.isAnyContactModified = true;
			
			if (appData.isDeleteTabNew()) {
				appData.setIsDeleteTabNew(false);
				// The index is checked against the tab count first so a shorter tab list cannot
				// throw here.
				if (appData.getTabList().size() > AppConstant.TAB_DELETE_CONTACTS) {
					((CustomTabView)appData.getTabList().get(AppConstant.TAB_DELETE_CONTACTS).getCustomView()).getIconNew().setVisibility(View.GONE);
				}
			}
		}
	}
	
	private void deleteClicked() {
		// With nothing ticked the click is ignored; Yes and No both come back to
		// onClick(DialogInterface, int).
		if (selectedContacts.size() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.alert_title_confirm).setMessage(R.string.alert_body_delete_confirm)
			.setPositiveButton(R.string.yes, this).setNegativeButton(R.string.no, this);
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	private void toolbarCheckBoxClicked() {
		// Needs the adapter from setList and the menu items from onCreateOptionsMenu; with no
		// adapter yet the call does nothing.
		if (adapter == null) return ;
		
		if (!isCheckedAll) {
			isCheckedAll = true;
			btnDelete.setVisible(true);
			
			Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icon_checked);
			drawable.setColorFilter(ContextCompat.getColor(this,R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
			btnSelection.setIcon(drawable);
			selectedContacts.clear();
			// The selection becomes every row in list order, e.g. 5 rows give 5 selected contacts,
			// matching the flags set just below.
			selectedContacts.addAll(0, missingFieldContacts);
			
			for (int j = 0; j < missingFieldContacts.size(); j++) {
				missingFieldContacts.get(j).isChecked = true;
			}
			
			adapter.notifyDataSetChanged();
		} else {
			isCheckedAll = false;
			btnDelete.setVisible(false);
			
			Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icon_unchecked);
			drawable.setColorFilter(ContextCompat.getColor(this,R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
			btnSelection.setIcon(drawable);
			
			for (int j = 0; j < missingFieldContacts.size(); j++) {
				missingFieldContacts.get(j).isChecked = false;
			}
			adapter.notifyDataSetChanged();
			
			// Cleared after the redraw; getView reads only the isChecked flags, so the order here
			// does not change what is drawn.
			selectedContacts.clear();
		}
	}
	
	//When checkbox gets clicked
	private void checkBoxClicked(View v) {
		ImageView checkbox = (ImageView)v;
		// The tag is the Contact set for this row in getView, so the click updates that exact
		// object.
		Contact contactRow = (Contact)checkbox.getTag();
		if (contactRow.isChecked) {
			contactRow.isChecked = false;
			// Unticking any row means not all rows are ticked, so the toolbar icon goes back to
			// unchecked.
			isCheckedAll = false;
			checkbox.setImageResource(R.drawable.unchecked);
			checkbox.setColorFilter(ContextCompat.getColor(this,R.color.colorAccent)); 
			
			
			Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icon_unchecked);
			drawable.setColorFilter(ContextCompat.getColor(this,R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
			btnSelection.setIcon(drawable);
			
			selectedContacts.remove(contactRow);
			
			if (selectedContacts.size() <= 0) {
				btnDelete.setVisible(false);
			}
		} else {
			contactRow.isChecked = true;
			btnDelete.setVisible(true);
			checkbox.setImageResource(R.drawable.checked);
			checkbox.setColorFilter(ContextCompat.getColor(this,R.color.colorAccent));
			
			selectedContacts.add(contactRow);
			
			// Comparing sizes decides select-all: with 3 rows, ticking the third gives 3 == 3 and
			// the toolbar shows the checked icon.
			if (selectedContacts.size() == missingFieldContacts.size()) {
				isCheckedAll = true;
				Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icon_checked);
				drawable.setColorFilter(ContextCompat.getColor(this,R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
				btnSelection.setIcon(drawable);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// Only the row checkboxes are routed here; getView sets this activity as their listener.
		case R.id.checkBox:
			checkBoxClicked(v);
			break;
		}
	}
	
	@SuppressWarnings("deprecation")
	private void showProgressDialog(String message) {
		AppDebugLog.println("In showProgressDialog : "+mProgressDialog+" : "+message);
		// The dialog is reused if it still exists; cancelProgressDialog nulls the field so the
		// next call builds a new one.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}
        mProgressDialog.setMessage(message);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        
        mProgressDialog.setProgress(0);
        mProgressDialog.setMax(100);
        mProgressDialog.show();
    }
	
	private void cancelProgressDialog() {
		AppDebugLog.println("In cancelProgressDialog : ");
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }
	
	@Override
	public void setProgressBar(int max, int progress) {
		// Progress updates are dropped once the activity is finishing or after the dialog has been
		// cancelled.
		if (isFinishing()) return;
		if (mProgressDialog == null) return;
		
		mProgressDialog.setMax(max);
		mProgressDialog.setProgress(progress);
	}
	
	@Override
	public void updateList() {
		AppDebugLog.println("In updateList : " + missingFieldContacts.size());
		if (adapter != null) {
			// The list is fetched again from ApplicationData, so the screen shows whatever that
			// returns after the deletion.
			missingFieldContacts = appData.getMissingFieldContacts();
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// Stored before launching so onResume can reload this contact when the user comes
			// back.
			clickedContact = missingFieldContacts.get(position);
			String strContactId = clickedContact.getContactRowId();
			AppDebugLog.println("contactId in onItemClick : " + strContactId);
			if (strContactId != null && strContactId.length() > 0) {
				// The view URI is the contacts content URI with the row id appended; a blank id
				// opens nothing.
				Intent viewContact = new Intent(Intent.ACTION_VIEW,
						Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(clickedContact.getContactRowId())));
				startActivity(viewContact);
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppDebugLog.println("Exception In onItemClick : " + e.getLocalizedMessage());
		}
	}

	//// MAIN LIST CLASS
	private class ListAdapter extends BaseAdapter {
		Context context;
		LayoutInflater mInflater;

		public ListAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Row count follows the activity's current list, so the empty view appears when it has
			// no contacts.
			return missingFieldContacts.size();
		}

		@Override
		public Object getItem(int position) {
			return missingFieldContacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			cellHolder holder;

			// Rows are recycled: a new row stores its child views in a cellHolder tag, and a
			// reused row reads them back instead of searching again.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.cell_missing_field_contactlist, null);
				holder = new cellHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.contactCircle = (ContactImageView)convertView.findViewById(R.id.contactImageCircle);
				holder.image = (ImageView) convertView.findViewById(R.id.contactImage);
				holder.checkBox = (ImageView)convertView.findViewById(R.id.checkBox);
				
				convertView.setTag(holder);
			} else {
				holder = (cellHolder) convertView.getTag();
			}
			if (position < missingFieldContacts.size()) {
				Contact contact = missingFieldContacts.get(position);
				String name = contact.getName();
				// A contact with an empty name shows its first field value instead.
				if (name.length() <= 0) {
					holder.name.setText(contact.getFirstFieldValue());
				} else {
					holder.name.setText(name);
				}
				
				int imgWidth = (int) getResources().getDimension(R.dimen.image_width);
				int imgHeight = (int) getResources().getDimension(R.dimen.image_Height);

				Bitmap img = appData.decodeFile(contact.getImage(), imgWidth, imgHeight);
				
				// Both image views are hidden first because a recycled row may still show the
				// previous contact's photo or circle.
				holder.image.setVisibility(View.GONE);
				holder.contactCircle.setVisibility(View.GONE);
				if (img == null) {
					holder.contactCircle.setVisibility(View.VISIBLE);
					String firstLetter = contact.getName();
					// The circle letter is the name's first character, e.g. Anna gives A, and an
					// empty name gives #.
					if (firstLetter.length() <= 0) firstLetter = "#";
					firstLetter = firstLetter.substring(0, 1);
					
					holder.contactCircle.setFirstLetter(firstLetter);
					holder.contactCircle.setCircleColor(contact.getContactImgCircleColor());
					holder.contactCircle.setTag(position);
				} else {
					holder.image.setVisibility(View.VISIBLE);
					holder.image.setImageBitmap(img);
					holder.image.setTag(position);
				}
				
				holder.checkBox.setColorFilter(ContextCompat.getColor(MissingFieldActivity.this,R.color.colorAccent));
				if (contact.isChecked) {
					holder.checkBox.setImageResource(R.drawable.checked);
				} else {
					holder.checkBox.setImageResource(R.drawable.unchecked);
				}
				holder.checkBox.setColorFilter(ContextCompat.getColor(MissingFieldActivity.this,R.color.colorAccent));
				
				// The Contact itself is the tag, so checkBoxClicked can change its flag without
				// looking up the position.
				holder.checkBox.setTag(contact);
				holder.checkBox.setOnClickListener(MissingFieldActivity.this);
			}
			return convertView;
		}

		/**
		 * Holds one row's child views so getView can fill a recycled row directly.
		 */
		private class cellHolder {
			TextView name;
			ContactImageView contactCircle;
			ImageView image;
			ImageView checkBox;
		}
	}
}
