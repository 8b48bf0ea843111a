/*
 * Shows the contacts returned by ApplicationData.getUnUsedContacts in a sorted list with a
 * checkbox on each row. The user can select some or all of them and delete them after a
 * confirmation dialog. onCreate binds the views, and initialize loads, sorts and resets the
 * contacts, sets up the banner and interstitial ads, and attaches the adapter. Three pieces of
 * selection state are kept in step: each Contact's isChecked flag, the selectedContacts list and
 * the isCheckedAll flag. Together they drive the toolbar select icon and whether the delete item
 * is visible. Deletion runs in an AsyncTask behind a progress dialog, and when it ends the list is
 * reloaded, the selection is cleared and ApplicationData flags are set.
 */
package com.norrozo.ui.delete;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrozo.custom.AppDebugLog;
import com.norrozo.custom.CustomActivity;
import com.norrozo.custom.CustomAdListener;
import com.norrozo.customviews.ContactImageView;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Serves as the click listener for the row checkboxes and for both buttons of the delete
 * confirmation dialog. It also receives the ad, list-refresh and progress callbacks declared by
 * the implemented interfaces.
 */
public class UnUsedContactsActivity extends CustomActivity implements View.OnClickListener, ActivityAdMobInterface, DialogInterface.OnClickListener, ActivityInterface, InterstitialAdInterface {
    private ListView listview;
    private ApplicationData appData;
    /**
     * Rows shown by ListAdapter, which reads this field on every call; updateList reassigns it, so
     * the adapter sees the new list after notifyDataSetChanged.
     */
    private ArrayList<Contact> contacts;
    private Toolbar toolbar;
    private ProgressDialog mProgressDialog;
    private MenuItem btnSelection, btnDelete;
    /**
     * True when every row is selected. toolbarCheckBoxClicked flips it, so setting it to true just
     * before that call forces the deselect-all branch.
     */
    private boolean isCheckedAll;
    private ListAdapter adapter;
    /**
     * Contacts handed to deleteMultipleContacts. checkBoxClicked adds or removes single entries,
     * and toolbarCheckBoxClicked fills or clears it all at once.
     */
    private ArrayList<Contact> selectedContacts;
    private AdView mAdView;
    /**
     * Stays empty unless the starting intent carries a "position" extra.
     */
    private String titleStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_un_used_contacts);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        listview = (ListView) findViewById(R.id.listview);
        // The no-records view replaces the list whenever the adapter count is zero, for example
        // after every contact has been deleted.
        listview.setEmptyView(findViewById(R.id.txtNoRecords));
        mAdView = (AdView) findViewById(R.id.adView);
        // Must run after the views are bound, because loadAds uses mAdView and setList uses
        // listview.
        initialize();
    }

    @Override
    protected void onResume() {
        if (mAdView != null) {
            mAdView.resume();
        }
        super.onResume();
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
        // Dismisses a progress dialog that is still showing, for example when the activity is
        // destroyed in the middle of a delete.
        cancelProgressDialog();
        super.onDestroy();
    }

    @Override
    public void displayAd(boolean isShow) {
        // loadAds starts with the banner hidden, so it appears only once this is called with true.
        if (isShow) {
            mAdView.setVisibility(View.VISIBLE);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    private void initialize() {
        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);
        titleStr = "";
        // The extra is used as an index into the titles_unused_contacts array to pick the toolbar
        // title; without it the title stays empty.
        if (getIntent().hasExtra("position")) {
            String[] titles = getResources().getStringArray(R.array.titles_unused_contacts);
            int positionTitle = getIntent().getIntExtra("position",0);
            titleStr = titles[positionTitle];
        }
        setToolbar();
        contacts = appData.getUnUsedContacts();
        // Never-used contacts first, then by last used date; contacts without dates are ordered by name
        Collections.sort(contacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact o1, Contact o2) {
                // Starts at 1 and is returned unchanged if reading or parsing a date throws, so
                // such a pair sorts o1 after o2. It also stays 1 when only o1 has a date, which
                // puts a dated o1 after a never-used o2.
                int answer = 1;
                try {
                    String lastUsed1 = o1.getLastUsedDateTimeStr();
                    String lastUsed2 = o2.getLastUsedDateTimeStr();
                    if (lastUsed1.length() > 0 && lastUsed2.length() > 0) {
                        Date date1 = appData.getDateFromdateString(AppConstant.dateTimeFormat, lastUsed1);
                        Date date2 = appData.getDateFromdateString(AppConstant.dateTimeFormat, lastUsed2);
                        // Dates compare in ascending order, so the contact whose last use is
                        // oldest comes first among dated contacts.
                        answer = date1.compareTo(date2);
                    } else if (lastUsed1.length() > 0 || lastUsed2.length() > 0) {
                        // Example: o1 "" and o2 with a date gives -1, so the never-used o1 sorts
                        // first.
                        if (lastUsed2.length() > 0) {
                            answer = -1;
                        }
                    } else {
                        return o1.getName().compareTo(o2.getName());
                    }
                    AppDebugLog.println("In Sort : " + answer + " : " + lastUsed1 + " : " + lastUsed2 + " : " + o1.getName() + " : " + o2.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                    AppDebugLog.println("Exception In Sort Of UnUsedContactsActivity : " + e.getLocalizedMessage());
                }
                return answer;
            }
        });
        selectedContacts = new ArrayList<>();
        // Every row starts unselected, matching the empty selectedContacts list, whatever
        // isChecked value the Contact objects held before.
        for (Contact contact : contacts) {
            contact.isChecked = false;
        }
        loadAds();
        setList();
    }

    private void loadAds() {
        // The banner is requested only when not in the pro version. The interstitial unit id, its
        // callback and its first load are set up in every case.
        mAdView.setVisibility(View.GONE);
        if (!appData.isProVersion()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new CustomAdListener(this));
        }
        setDialogShown(false);
        setInterstitialAdUnitId(getString(R.string.delete_contacts_interstitial_ad_unit_id));
        setInterstitialAdInterface(this);
        loadInterstitialAd();
    }

    @Override
    public void adClosed() {
        // Loads the next interstitial as soon as the one shown is closed.
        loadInterstitialAd();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Finds the ad view again after a configuration change and hands it to
        // ApplicationData.renewAd.
        mAdView = (AdView) findViewById(R.id.adView);
        appData.renewAd(mAdView);
    }

    private void setToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(titleStr);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));
        Drawable backIcon = ContextCompat.getDrawable(this, R.drawable.icon_back);
        backIcon.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(backIcon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backClicked();
            }
        });
    }

    private void backClicked() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs after initialize, so selectedContacts already exists when its size is checked
        // below.
        getMenuInflater().inflate(R.menu.menu_unused_contacts, menu);
        btnSelection = menu.findItem(R.id.action_select);
        btnDelete = menu.findItem(R.id.action_delete);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.delete);
        drawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnDelete.setIcon(drawable);
        // The delete item stays hidden until at least one contact is selected. The select item
        // always starts with the unchecked icon.
        if (selectedContacts.size() <= 0) {
            btnDelete.setVisible(false);
        }
        Drawable deselectIcon = ContextCompat.getDrawable(this, R.drawable.icon_unchecked);
        deselectIcon.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnSelection.setIcon(deselectIcon);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_delete:
                btnDelete = item;
                deleteClicked();
                return true;
            case R.id.action_select:
                btnSelection = item;
                toolbarCheckBoxClicked();
                return true;
        }
        return false;
    }

    private void setList() {
        // The adapter is created and attached only once; later calls only refresh it.
        if (adapter == null) {
            adapter = new ListAdapter(this);
            listview.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Yes hides the delete item and starts DeleteContactsTask. No sets isCheckedAll to true so
        // that toolbarCheckBoxClicked takes its deselect branch, which clears every selection as
        // well as closing the dialog.
        if (which == AlertDialog.BUTTON_POSITIVE) {
            btnDelete.setVisible(false);
            dialog.cancel();
            new DeleteContactsTask().execute();
        } else if (which == AlertDialog.BUTTON_NEGATIVE) {
            dialog.cancel();
            isCheckedAll = true;
            toolbarCheckBoxClicked();
        }
    }

    private void deleteClicked() {
        // Nothing happens with an empty selection. Both dialog buttons are routed to this
        // activity's onClick(DialogInterface, int).
        if (selectedContacts.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert_title_confirm)
                    .setMessage(R.string.alert_body_delete_confirm)
                    .setPositiveButton(R.string.yes, this)
                    .setNegativeButton(R.string.no, this);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void toolbarCheckBoxClicked() {
        // Also relies on onCreateOptionsMenu having set btnDelete and btnSelection, since both are
        // used in either branch.
        if (adapter == null) {
            return;
        }
        // Acts as a toggle: if not everything is selected, select all; otherwise clear all.
        if (!isCheckedAll) {
            isCheckedAll = true;
            btnDelete.setVisible(true);
            Drawable checkIcon = ContextCompat.getDrawable(this, R.drawable.icon_checked);
            checkIcon.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
            btnSelection.setIcon(checkIcon);
            selectedContacts.clear();
            // Inserting at index 0 into the list that was just cleared leaves selectedContacts as
            // a copy of contacts in the same order.
            selectedContacts.addAll(0, contacts);
            for (Contact contact : contacts) {
                contact.isChecked = true;
            }
            adapter.notifyDataSetChanged();
        } else {
            isCheckedAll = false;
            btnDelete.setVisible(false);
            Drawable unCheckIcon = ContextCompat.getDrawable(this, R.drawable.icon_unchecked);
            unCheckIcon.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
            btnSelection.setIcon(unCheckIcon);
            for (Contact contact : contacts) {
                contact.isChecked = false;
            }
            adapter.notifyDataSetChanged();
            // The list is cleared after the adapter refresh; rows draw from isChecked, not from
            // this list.
            selectedContacts.clear();
        }
    }

    /**
     * The clicked view's tag is the Contact set in getView, so the click acts on the contact the
     * row currently shows, even in a recycled view.
     */
    private void checkBoxClicked(View selectedView) {
        ImageView imgv = (ImageView) selectedView;
        Contact contact = (Contact) imgv.getTag();
        if (contact.isChecked) {
            contact.isChecked = false;
            // Any uncheck means not everything is selected, so the flag and the toolbar icon are
            // reset whatever the selection size.
            isCheckedAll = false;
            imgv.setImageResource(R.drawable.unchecked);
            imgv.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
            Drawable unCheckIcon = ContextCompat.getDrawable(this, R.drawable.icon_unchecked);
            unCheckIcon.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
            btnSelection.setIcon(unCheckIcon);
            // Deletion removes the first matching entry. Once the list is empty, the delete item
            // is hidden.
            selectedContacts.remove(contact);
            if (selectedContacts.size() <= 0) {
                btnDelete.setVisible(false);
            }
        } else {
            contact.isChecked = true;
            btnDelete.setVisible(true);
            imgv.setImageResource(R.drawable.checked);
            imgv.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
            selectedContacts.add(contact);
            // Select-all is restored only when the counts match; for example, checking the third
            // of three contacts sets the flag and the checked icon.
            if (selectedContacts.size() == contacts.size()) {
                isCheckedAll = true;
                Drawable checkIcon = ContextCompat.getDrawable(this, R.drawable.icon_checked);
                checkIcon.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
                btnSelection.setIcon(checkIcon);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the row checkbox id is handled; any other view id is ignored.
        switch (view.getId()) {
            case R.id.checkBox:
                checkBoxClicked(view);
                break;
        }
    }

    private void showProgressDialog(String msg) {
        AppDebugLog.println("In showProgressDialog : " + mProgressDialog + " : " + msg);
        // A single dialog is reused. Each show resets it to progress 0 of 100, and it is not shown
        // while the activity is finishing.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.setMessage(msg);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgress(0);
        mProgressDialog.setMax(100);
        if (!isFinishing()) {
            mProgressDialog.show();
        }
    }

    private void cancelProgressDialog() {
        AppDebugLog.println("In cancelProgressDialog : ");
        // The reference is cleared only after a dismiss. A dialog that is not showing is left as
        // is.
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }

    @Override
    public void setProgressBar(int total, int progress) {
        // Ignored while finishing or when no dialog exists. The max is set before the progress, so
        // total 40 with progress 10 fills a quarter of the bar.
        if (isFinishing()) {
            return;
        }
        if (mProgressDialog == null) {
            return;
        }
        mProgressDialog.setMax(total);
        mProgressDialog.setProgress(progress);
    }

    @Override
    public void updateList() {
        AppDebugLog.println("In updateList : ");
        // The list is reloaded only once the adapter exists, that is, after initialize.
        if (adapter != null) {
            contacts = appData.getUnUsedContacts();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread around doInBackground, which runs on a
     * worker thread. This is why the dialog and list changes sit in those two methods.
     */
    private class DeleteContactsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            showProgressDialog(getResources().getString(R.string.msg_deleting_contacts));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Works on the selectedContacts list itself, which onPostExecute later uses to trim
            // contacts and then clears.
            appData.deleteMultipleContacts(UnUsedContactsActivity.this, selectedContacts);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The list the adapter shows is trimmed here on the UI thread.
            contacts.removeAll(selectedContacts);
            AppDebugLog.println("In PostExecute Of DeleteContactsTask : " + contacts.size());
            // The interstitial is shown once the deletion has finished.
            showInterstitialAd();
            // Reloads contacts from ApplicationData, replacing the list that was trimmed above.
            updateList();
            // With the flag set to true, the toggle takes its deselect branch. It clears isChecked
            // on the reloaded contacts, hides the delete item, resets the select icon and empties
            // selectedContacts.
            isCheckedAll = true;
            toolbarCheckBoxClicked();
            cancelProgressDialog();
            // Sets the ApplicationData flags that say contact usage should be read again and that
            // a contact was modified.
            appData.setShouldReadContactUsage(true);
            appData.isAnyContactModified = true;
        }
    }

    /**
     * Reads the outer contacts field on every call, and uses the row position as the item id.
     */
    private class ListAdapter extends BaseAdapter {
        LayoutInflater mInflater;
        Context context;

        public ListAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int i) {
            return contacts.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CellHolder holder = null;
            // A new row is inflated and its child views are cached in a CellHolder tag only when
            // there is no view to recycle.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_unused_contact_list, null);
                holder = new CellHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.contactCircle = (ContactImageView) convertView.findViewById(R.id.contactImageCircle);
                holder.contactImage = (ImageView) convertView.findViewById(R.id.contactImage);
                holder.checkBox = (ImageView) convertView.findViewById(R.id.checkBox);
                holder.txtLastUsed = (TextView) convertView.findViewById(R.id.txtLastUsed);
                convertView.setTag(holder);

            } else {
                holder = (CellHolder) convertView.getTag();
            }

            // Positions beyond the current list are skipped, and the view is returned as it is.
            if (position < contacts.size()) {
                Contact contact = contacts.get(position);
                String contactName = contact.getName();
                // An empty name falls back to the contact's first field value.
                if (contactName.length() <= 0) {
                    holder.name.setText(contact.getFirstFieldValue());
                } else {
                    holder.name.setText(contactName);
                }

                int width = (int) getResources().getDimension(R.dimen.image_width);
                int height = (int) getResources().getDimension(R.dimen.image_Height);
                // The photo is decoded to the image_width by image_Height size. A null result
                // shows the letter circle instead.
                Bitmap image = appData.decodeFile(contact.getImage(), width, height);
                // Both image views are hidden first, because a recycled row may still show either
                // one.
                holder.contactImage.setVisibility(View.GONE);
                holder.contactCircle.setVisibility(View.GONE);
                if (image == null) {
                    holder.contactCircle.setVisibility(View.VISIBLE);
                    if (contactName.length() <= 0) {
                        contactName = "#";
                    }
                    // Uses the first character of the name, for example "A" for "Anna", or "#"
                    // when the name is empty.
                    contactName = contactName.substring(0, 1);
                    holder.contactCircle.setFirstLetter(contactName);
                    holder.contactCircle.setCircleColor(contact.getContactImgCircleColor());
                    holder.contactCircle.setTag(position);
                } else {
                    holder.contactImage.setVisibility(View.VISIBLE);
                    holder.contactImage.setImageBitmap(image);
                    holder.contactImage.setTag(position);
                }

                String date = contact.getLastUsedDateTimeStr();
                if (date.length() <= 0) {
                    holder.txtLastUsed.setText(getString(R.string.lbl_contact_never_used));
                } else {
                    // Both dates are parsed with AppConstant.dateFormat. Today's date goes through
                    // a format-then-parse round trip so that both values are built the same way
                    // before being subtracted.
                    Date lastUsedDate, currentDate;
                    lastUsedDate = appData.getDateFromdateString(AppConstant.dateFormat, date);
                    currentDate = appData.getDateFromdateString(AppConstant.dateFormat, appData.getDateStringFromDate(AppConstant.dateFormat, new Date()));
                    // Whole days between the two dates, rounded so that an hour lost or gained to
                    // daylight saving does not change them: a gap of 172,800,000 ms gives
                    // 172,800,000 / 86,400,000 = 2. Zero shows the "used today" label; any other
                    // value is formatted into the "days ago" label.
                    long dateDiff = Math.round((currentDate.getTime() - lastUsedDate.getTime()) / (1000.0 * 60 * 60 * 24));
                    AppDebugLog.println("In getView : " + currentDate + " : " + lastUsedDate + " : " + dateDiff);
                    if (dateDiff == 0) {
                        holder.txtLastUsed.setText(getString(R.string.lbl_used_today));
                    } else {
                        holder.txtLastUsed.setText(String.format(Locale.getDefault(), getString(R.string.lbl_used_days_ago), Long.toString(dateDiff)));
                    }
                }

                holder.checkBox.setColorFilter(ContextCompat.getColor(UnUsedContactsActivity.this, R.color.colorAccent));
                if (contact.isChecked) {
                    holder.checkBox.setImageResource(R.drawable.checked);
                } else {
                    holder.checkBox.setImageResource(R.drawable.unchecked);
                }
                holder.checkBox.setColorFilter(ContextCompat.getColor(UnUsedContactsActivity.this, R.color.colorAccent));
                // The tag and listener are set on every bind, so a recycled checkbox points at the
                // contact it now shows.
                holder.checkBox.setTag(contact);
                holder.checkBox.setOnClickListener(UnUsedContactsActivity.this);
            }
            return convertView;
        }

        /**
         * Caches the row's child views so getView skips findViewById on recycled rows.
         */
        private class CellHolder {
            TextView name, txtLastUsed;
            ImageView contactImage, checkBox;
            ContactImageView contactCircle;
        }
    }
}
