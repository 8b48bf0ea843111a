/*
 * Shows groups of contacts that share a phone number, taken from the shared ApplicationData map,
 * and lets the user merge them one group at a time or in bulk. Each row is found through
 * sortedNameKeyList, whose entries split on "&&" give the phone key into duplicatePhoneHashmap.
 * Tapping a row opens SelectContactsForMergeActivity, and onResume then drops that group if a
 * merge was flagged. The toolbar checkbox and the row checkboxes build selectedContactKeys, and
 * the merge button asks for confirmation before MergeContactsTask merges the selected groups in
 * the background. When the task ends it removes the merged groups, clears the selection and shows
 * an interstitial ad, and adClosed finishes the screen once no groups remain.
 */
package com.norrozo.ui.manage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrozo.custom.AppDebugLog;
import com.norrozo.custom.CustomActivity;
import com.norrozo.customviews.ContactImageView;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.interfaces.InterstitialAdInterface;
import com.lps.norrozo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class DuplicatePhonesActivity extends CustomActivity implements View.OnClickListener, DialogInterface.OnClickListener, AdapterView.OnItemClickListener, InterstitialAdInterface {
    private Toolbar toolbar;
    private ListView listview;
    private DuplicatePhoneAdapter adapter;
    private MenuItem btnCheckBox;
    private MenuItem btnMerge;
    private ApplicationData appData;
    private String progressBarMsg = "";
    private ProgressDialog mProgressDialog;
    private Set<String> keys;
    private ArrayList<String> keyList;
    /**
     * True while every entry of sortedNameKeyList is selected; it decides which branch the toolbar
     * checkBoxClicked() takes and which icon the toolbar checkbox shows.
     */
    private boolean isSelectAll;
    /**
     * Kept equal to the size of selectedContactKeys by both checkbox handlers; any value above
     * zero shows the merge button.
     */
    private int selectCount;
    /**
     * Holds full sortedNameKeyList entries (not bare phone keys), matching the tags set on the row
     * checkboxes in getView.
     */
    private ArrayList<String> selectedContactKeys;
    /**
     * Filled by setRevisedMap with selected entries whose group shares a contact with an earlier
     * selected group, so they are dropped before merging.
     */
    private ArrayList<String> removedKeys;
    /**
     * Shared list from ApplicationData that orders the rows; the part after "&&" in each entry is
     * the phone key of duplicatePhoneHashmap.
     */
    private ArrayList<String> sortedNameKeyList;
    private HashMap<String, ArrayList<Contact>> duplicatePhoneHashmap;
    /**
     * Row last opened for a manual merge, or -1 when none is pending; onResume reads it to know
     * which group to drop.
     */
    private int clickedPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplicate_phones);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        listview = (ListView) findViewById(R.id.duplicatePhonesList);

        initialize();
    }

    private void initialize() {
        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);
        // -1 means no row is waiting for a merge result, so onResume does nothing until a row is
        // tapped.
        clickedPosition = -1;
        setToolbar();
        loadAds();

        duplicatePhoneHashmap = ApplicationData.getSharedInstance().getHashMap();

        // Without the shared map there is nothing to show, and every later step reads this map, so
        // the screen closes at once.
        if (duplicatePhoneHashmap == null) {
            // There is no stored contacts in appData
            finish();
            return;
        }

        keys = duplicatePhoneHashmap.keySet();
        keyList = new ArrayList<>();
        keyList.addAll(keys);

        isSelectAll = false;
        selectCount = 0;
        selectedContactKeys = new ArrayList<>();
        removedKeys = new ArrayList<>();
        // This is the list held by ApplicationData, so removing merged entries here also changes
        // what other screens read from it.
        sortedNameKeyList = appData.getSortedNameKeyList();
        setList();
    }

    private void loadAds() {
        super.setDialogShown(false);
        super.setInterstitialAdUnitId(getString(R.string.merge_contacts_interstitial_ad_unit_id));
        super.setInterstitialAdInterface(this);
        super.loadInterstitialAd();
    }

    @Override
    public void adClosed() {
        // Called after the interstitial shown by MergeContactsTask is closed; both flags are set
        // because a bulk merge has just changed contacts.
        AppDebugLog.println("In adClosed of DuplicatePhonesActivity : " + duplicatePhoneHashmap.size());
        // The current activity is closed only when all duplicate contacts are merged and there is no more entry in the duplicatePhoneHashmap
        appData.isAnyContactMerged = true;
        appData.isAnyContactModified = true;

        // Groups left unmerged keep the screen open so the user can continue; only an empty map
        // closes it.
        if (duplicatePhoneHashmap.size() <= 0) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppDebugLog.println("In onResume of DuplicatePhonesActivity : " + appData.isAnyContactMerged + " : " + clickedPosition + " : " + duplicatePhoneHashmap.size());

        // Remove the contacts from the duplicatePhoneHashmap if one/more of its contact was merged in the opened merge screen
        if (appData.isAnyContactMerged == true && clickedPosition != -1 && clickedPosition < sortedNameKeyList.size()) {

            String clickedPositionKey = sortedNameKeyList.get(clickedPosition);
            // For example an entry "X&&555" gives keyArr[1] = "555", the key of that group in
            // duplicatePhoneHashmap.
            String keyArr[] = clickedPositionKey.split("&&");

            if (keyArr.length > 1) {
                String key = keyArr[1];

                // The group may already be gone, for instance after a bulk merge, so both removals
                // happen only when the map still has it.
                if (duplicatePhoneHashmap.containsKey(key)) {
                    sortedNameKeyList.remove(clickedPositionKey);
                    duplicatePhoneHashmap.remove(key);

                    AppDebugLog.println("After In onResume of DuplicatePhonesActivity : " + clickedPosition + " : " + duplicatePhoneHashmap.size());
                    setList();
                }
            }
            // Reset the variables
            appData.isAnyContactMerged = false;
            clickedPosition = -1;
        }
    }

    private void setToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_duplicate_phones));
        toolbar.setTitleTextColor(ContextCompat.getColor(DuplicatePhonesActivity.this, R.color.toolbar_title_txt_color));

        // Set back button color
        Drawable navDrawable = ContextCompat.getDrawable(DuplicatePhonesActivity.this, R.drawable.icon_back);
        navDrawable.setColorFilter(ContextCompat.getColor(DuplicatePhonesActivity.this, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(navDrawable);

        // Handling back button click
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backClicked();
            }
        });
    }

    /**
     * Leaves the screen without merging anything; it is the same as the system back action.
     */
    private void backClicked() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_merge_with_selection, menu);

        // Get reference to menu items and change their color
        btnMerge = menu.findItem(R.id.action_merge);
        Drawable mergeDrawable = ContextCompat.getDrawable(DuplicatePhonesActivity.this, R.drawable.icon_merge);
        mergeDrawable.setColorFilter(ContextCompat.getColor(DuplicatePhonesActivity.this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnMerge.setIcon(mergeDrawable);
        // Merge stays hidden until a checkbox handler sets selectCount above zero.
        btnMerge.setVisible(false);

        btnCheckBox = menu.findItem(R.id.action_checkbox);
        Drawable checkboxDrawable = ContextCompat.getDrawable(DuplicatePhonesActivity.this, R.drawable.icon_unchecked);
        checkboxDrawable.setColorFilter(ContextCompat.getColor(DuplicatePhonesActivity.this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnCheckBox.setIcon(checkboxDrawable);

        // With no groups left, select-all has nothing to act on, so its button is hidden.
        if (duplicatePhoneHashmap.size() <= 0)
            btnCheckBox.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_checkbox:
                // The handlers set icons and visibility on these fields, so they are refreshed
                // from the item that was tapped.
                btnCheckBox = item;
                checkBoxClicked();
                return true;

            case R.id.action_merge:
                btnMerge = item;
                mergeClicked();
                return true;
        }

        // Returning false leaves any other item to the default handling.
        return false;
    }

    private void mergeClicked() {
        // With nothing selected the button does nothing; the confirmation's positive answer
        // reaches onClick(DialogInterface, int) below.
        if (selectedContactKeys.size() > 0) {

            // Show a confirmation dialog when user taps on the merge button.
            appData.showConfirmationAlert(DuplicatePhonesActivity.this,
                    getString(R.string.alert_title_confirm),
                    getString(R.string.alert_body_automerge),
                    getString(R.string.button_ok),
                    getString(R.string.button_cancel), DuplicatePhonesActivity.this);
        }
    }

    private void checkBoxClicked() {
        // The selection is always rebuilt from empty, so one tap either selects every row or
        // clears all of them.
        selectedContactKeys.clear();

        if (!isSelectAll) {
            isSelectAll = true;
            btnCheckBox.setIcon(R.drawable.icon_checked);

            // Selects every entry of sortedNameKeyList, including entries whose groups may
            // overlap; setRevisedMap narrows this set just before merging.
            for (String key : sortedNameKeyList) {
                selectedContactKeys.add(key);
            }

            selectCount = selectedContactKeys.size();
        } else {
            selectCount = 0;
            isSelectAll = false;
            btnCheckBox.setIcon(R.drawable.icon_unchecked);
        }

        if (selectCount > 0) {
            btnMerge.setVisible(true);
        } else {
            btnMerge.setVisible(false);
        }

        setList();
    }

    /**
     * The adapter, empty view and click listener are set up only on the first call; later calls
     * only redraw rows from the current shared state.
     */
    private void setList() {
        if (adapter == null) {
            adapter = new DuplicatePhoneAdapter(DuplicatePhonesActivity.this);
            listview.setAdapter(adapter);
            listview.setEmptyView(findViewById(R.id.msgDuplicatePhone));
            listview.setOnItemClickListener(this);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Store the clicked position so that it can be used in the onResume method; only a merge
        // made from here on counts there
        clickedPosition = position;
        appData.isAnyContactMerged = false;

        // Start a new activity by passing the clicked position
        Intent contactsActivityIntent = new Intent(DuplicatePhonesActivity.this, SelectContactsForMergeActivity.class);
        // The merge screen receives only the row index, so it relies on the same ordering of
        // sortedNameKeyList.
        contactsActivityIntent.putExtra("position", clickedPosition);
        startActivity(contactsActivityIntent);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // Only the positive button starts a merge; any other button takes no action here.
            case DialogInterface.BUTTON_POSITIVE:
                dialog.cancel();
                progressBarMsg = getResources().getString(R.string.alert_body_duplicate_phones_merging);
                showProgressDialog();
                // The progress dialog is shown before the task starts because onPreExecute sets
                // its maximum on mProgressDialog.
                new MergeContactsTask().execute();
                break;
        }
    }

    private void checkBoxClicked(View v) {
        // The tag is the full sortedNameKeyList entry placed on the checkbox in getView.
        String key = (String) ((ImageView) v).getTag();

        if (!selectedContactKeys.contains(key)) {
            selectCount++;
            selectedContactKeys.add(key);

            // With three rows, selecting the third gives selectCount 3, which equals the list
            // size, so the toolbar switches to its select-all state.
            if (selectCount == sortedNameKeyList.size()) {
                isSelectAll = true;
                btnCheckBox.setIcon(R.drawable.icon_checked);
            }
        } else {
            selectCount--;
            selectedContactKeys.remove(key);
            // Removing any one row always ends the select-all state, even when others stay
            // selected.
            isSelectAll = false;
            btnCheckBox.setIcon(R.drawable.icon_unchecked);
        }

        if (selectCount > 0) {
            btnMerge.setVisible(true);
        } else {
            btnMerge.setVisible(false);
        }

        setList();
    }

    private class DuplicatePhoneAdapter extends BaseAdapter {
        LayoutInflater mInflater;
        Context context;
        ArrayList<Contact> similarContacts;

        public DuplicatePhoneAdapter(Context c) {
            context = c;
            mInflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            // The row count follows the map, while rows are bound through sortedNameKeyList, so
            // both need the same entries removed together.
            return duplicatePhoneHashmap.size();
        }

        @Override
        public Object getItem(int position) {
            // The row's group, found through its sorted entry as in getView.
            String keyArr[] = sortedNameKeyList.get(position).split("&&");
            return keyArr.length > 1 ? duplicatePhoneHashmap.get(keyArr[1]) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            cellHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_duplicate_phones, null);
                holder = new cellHolder();

                holder.nameHeading = (TextView) convertView.findViewById(R.id.duplicatePhoneHeading);
                holder.similarNames = (TextView) convertView.findViewById(R.id.duplicatePhoneNames);
                holder.key = (TextView) convertView.findViewById(R.id.keyDuplicatePhone);
                holder.image = (ImageView) convertView.findViewById(R.id.duplicatePhoneContactImage);
                holder.checkbox = (ImageView) convertView.findViewById(R.id.checkBox);
                holder.contactCircle = (ContactImageView) convertView.findViewById(R.id.contactImageCircle);

                convertView.setTag(holder);
            } else {
                holder = (cellHolder) convertView.getTag();
            }

            String similarNames = "";
            // Positions past the end of sortedNameKeyList, and entries without a phone part or a
            // non-empty group, return the row without binding new data.
            if (position < sortedNameKeyList.size()) {
                String key = sortedNameKeyList.get(position);
                String keyArr[] = key.split("&&");

                if (keyArr.length >= 2) {
                    String phone = keyArr[1];
                    similarContacts = duplicatePhoneHashmap.get(phone);

                    if (similarContacts != null && similarContacts.size() > 0) {
                        holder.nameHeading.setText(similarContacts.get(0).getName()); // Name Heading

                        // The first contact is the heading and the rest are joined with single
                        // spaces; a group [A, B, C] gives heading "A" and names "B C".
                        for (int i = 1; i < similarContacts.size(); i++) {
                            Contact contact = similarContacts.get(i);

                            if (i == 1) {
                                similarNames = similarNames + contact.getName();
                            } else {
                                similarNames = similarNames + " " + contact.getName();
                            }
                        }

                        holder.similarNames.setText(similarNames);  // similar Names
                        holder.key.setText(phone);        // Phone Number

                        int imgWidth = (int) getResources().getDimension(R.dimen.image_width);
                        int imgHeight = (int) getResources().getDimension(R.dimen.image_Height);

                        // The picture of the group's first contact is decoded at the row's image
                        // size; a null result falls back to a lettered circle.
                        Bitmap mBitmap = appData.decodeFile(similarContacts.get(0).getImage(), imgWidth, imgHeight);
                        holder.image.setVisibility(View.GONE);
                        holder.contactCircle.setVisibility(View.GONE);

                        if (mBitmap == null) {
                            holder.contactCircle.setVisibility(View.VISIBLE);
                            String contactName = similarContacts.get(0).getName();

                            // An empty name is shown as "#" so substring(0, 1) always has a
                            // character to take.
                            if (contactName.length() <= 0)
                                contactName = "#";

                            String firstLetter = contactName.substring(0, 1);
                            holder.contactCircle.setFirstLetter(firstLetter);
                            holder.contactCircle.setCircleColor(similarContacts.get(0).getContactImgCircleColor());
                            holder.contactCircle.setTag(position);
                        } else {
                            holder.image.setVisibility(View.VISIBLE);
                            holder.image.setImageBitmap(mBitmap);
                            holder.image.setTag(position);
                        }

                        // Recycled rows are reset here from selectedContactKeys so a checkbox
                        // never keeps the state of the row it last showed.
                        if (selectedContactKeys.contains(key))
                            holder.checkbox.setImageResource(R.drawable.checked);
                        else
                            holder.checkbox.setImageResource(R.drawable.unchecked);

                        holder.checkbox.setColorFilter(ContextCompat.getColor(DuplicatePhonesActivity.this, R.color.colorAccent));
                        holder.checkbox.setTag(key);
                        // Row checkbox taps go to onClick(View), which checks the view id before
                        // toggling.
                        holder.checkbox.setOnClickListener(DuplicatePhonesActivity.this);
                    }
                }
            }

            return convertView;
        }

        private class cellHolder {
            TextView nameHeading;
            TextView key;
            TextView similarNames;
            ImageView image;
            ImageView checkbox;
            ContactImageView contactCircle;
        }
    }

    /**
     * Drops from selectedContactKeys every entry whose group shares at least one contact with a
     * group selected earlier in the list, so no contact is merged twice. For example, with k1 =
     * {c1, c2} and k2 = {c2, c3} selected in that order, c2 puts k2 into removedKeys and only k1
     * merges. Entries already in removedKeys are not used as a base for comparison.
     */
    private void setRevisedMap() {
        removedKeys.clear();
        AppDebugLog.println("Before selectedContactKeys in setRevisedMap : " + selectedContactKeys.size());

        for (String selectedContactKey : selectedContactKeys) {
            AppDebugLog.println("selectedContactKey in setRevisedMap : " + selectedContactKey);
        }

        for (int i = 0; i < selectedContactKeys.size(); i++) {
            String key = selectedContactKeys.get(i);

            if (!removedKeys.contains(key)) {
                String keyArr[] = key.split("&&");

                if (keyArr.length > 1) {
                    String phone = keyArr[1];
                    ArrayList<Contact> contacts = duplicatePhoneHashmap.get(phone);

                    if (contacts != null) {
                        for (Contact duplicateContact : contacts) {
                            // Only later entries are compared, so of two overlapping groups the
                            // one selected first is the one kept.
                            for (int j = i + 1; j < selectedContactKeys.size(); j++) {
                                String sKey = selectedContactKeys.get(j);
                                String keyArr2[] = sKey.split("&&");

                                if (keyArr2.length > 1) {
                                    String phone2 = keyArr2[1];
                                    ArrayList<Contact> contacts2 = duplicatePhoneHashmap.get(phone2);

                                    if (contacts2 != null && contacts2.contains(duplicateContact)) {
                                        if (!removedKeys.contains(selectedContactKeys.get(j)))
                                            removedKeys.add(selectedContactKeys.get(j));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        AppDebugLog.println("removedKeys in setRevisedMap : " + removedKeys.size());
        for (String removedKey : removedKeys) {
            AppDebugLog.println("removedKey in setRevisedMap : " + removedKey);

            if (selectedContactKeys.contains(removedKey))
                selectedContactKeys.remove(removedKey);
        }

        AppDebugLog.println("After selectedContactKeys in setRevisedMap : " + selectedContactKeys.size());
    }

    private class MergeContactsTask extends AsyncTask<Void, Integer, Void> {
        // Entries of the merged groups, removed from sortedNameKeyList and duplicatePhoneHashmap in
        // onPostExecute, on the UI thread.
        private ArrayList<String> mergedKeys = new ArrayList<>();

        protected void onPreExecute() {
            super.onPreExecute();
            // The maximum is the selection size before setRevisedMap drops overlapping entries;
            // progress counts positions in the revised list.
            int total = selectedContactKeys.size();
            AppDebugLog.println("total in onPreExecute of MergeContactsTask : " + total);
            mProgressDialog.setMax(total);
        }

        /**
         * Runs on a background thread and changes selectedContactKeys, which the list adapter also
         * reads. sortedNameKeyList and duplicatePhoneHashmap change only in onPostExecute.
         */
        protected Void doInBackground(Void... params) {
            // Removing contacts from selectedContactKeys whose at least one contact is common in other contacts
            setRevisedMap();

            for (int i = 0; i < selectedContactKeys.size(); i++) {
                String key = selectedContactKeys.get(i);

                String keyArr[] = key.split("&&");

                if (keyArr.length > 1) {
                    String phone = keyArr[1];
                    AppDebugLog.println("key in MergeContactsTask : " + phone);
                    ArrayList<Contact> contacts = duplicatePhoneHashmap.get(phone);
                    AppDebugLog.println("contacts in MergeContactsTask : " + contacts);

                    // Sanity check. Making sure that the contacts exist.
                    if (contacts != null && contacts.size() > 0) {
                        Contact mergedContact = appData.getMergedContact(contacts);

                        if (mergedContact != null) {
                            ArrayList<Contact> allDuplicatedContacts = mergedContact.getDuplicateContacts();

                            // Each source contact is flagged as merged and saved, taken out of the
                            // in-memory contact list and recorded on the merged contact.
                            for (int j = 0; j < contacts.size(); j++) {
                                Contact contactObj = contacts.get(j);
                                contactObj.setMerged(true);
                                appData.updateContact(contactObj);       // Update the merged flag of the contact

                                if (appData.getContacts().contains(contactObj)) {
                                    appData.getContacts().remove(contactObj);
                                }

                                if (!allDuplicatedContacts.contains(contactObj)) {
                                    allDuplicatedContacts.add(contactObj);
                                }
                            }

                            // Insert merged contact
                            appData.insertContact(mergedContact);

                            // Get the Merged Contact new ID
                            int id = (int) mergedContact.getId();
                            String imgPath = mergedContact.getImage();

                            AppDebugLog.println("mergedContact Old imgPath : " + mergedContact.getId() + " : " + mergedContact.getName() + " : " + imgPath);

                            // Rename the image path of the merged contact with its new Id
                            File oldImgFile = new File(imgPath);
                            AppDebugLog.println("Img File : " + oldImgFile.exists() + " : " + oldImgFile.getAbsolutePath());

                            File imgDir = appData.getImageDirectory();

                            if (imgDir != null) {
                                // With id 42 the file becomes contact_img_42.jpg inside the image
                                // directory.
                                String mNewImgFilename = String.format("contact_img_%s.jpg", id);
                                imgPath = imgDir.getAbsolutePath() + File.separator + mNewImgFilename;
                            }

                            // When there is no image directory, imgPath is unchanged and the file
                            // is renamed to its own path.
                            // Update the merged contact with updated imgPath; a failed rename
                            // (e.g. no image file) keeps the old path.
                            if (oldImgFile.renameTo(new File(imgPath))) {
                                mergedContact.setImage(imgPath);
                            }

                            // Save the updated merged contact
                            appData.updateContact(mergedContact);

                            AppDebugLog.println("mergedContact imgPath : " + mergedContact.getId() + " : " + mergedContact.getName() + " : " + imgPath);
                        }

                        publishProgress(i + 1);
                        // The entry is recorded whenever the group existed, even when
                        // getMergedContact returned null, so onPostExecute removes it from the
                        // screen either way.
                        mergedKeys.add(key);
                    }
                }
            }

            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // The dialog is set to null once dismissed, so a late update after that is dropped.
            if (mProgressDialog == null)
                return;

            mProgressDialog.setProgress(progress[0]);
        }

        protected void onPostExecute(Void unused) {
            // The removals happen here on the UI thread rather than in doInBackground, so the
            // adapter never sees the list and map change mid-draw; every entry in mergedKeys has a
            // phone part, so index 1 exists.
            for (String key : mergedKeys) {
                sortedNameKeyList.remove(key);  // Removed the entry of the merged contacts from sortedKeys
                duplicatePhoneHashmap.remove(key.split("&&")[1]);   // Removed the entry of the merged contacts from duplicatePhoneHashmap
            }
            AppDebugLog.println("In onPostExecute : " + sortedNameKeyList.size() + " : " + duplicatePhoneHashmap.size());

            // refresh the screen
            isSelectAll = true;
            checkBoxClicked();

            cancelProgressDialog();
            // The interstitial comes after the dialog is dismissed; its closing reaches adClosed,
            // which may finish the screen.
            DuplicatePhonesActivity.super.showInterstitialAd();
        }
    }

    private void showProgressDialog() {
        // An existing dialog is reused; cancelProgressDialog sets the field to null so the next
        // call builds a new one.
        if (mProgressDialog == null)
            mProgressDialog = new ProgressDialog(this);

        mProgressDialog.setMessage(progressBarMsg);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgress(0);
        // The maximum starts at zero here and is set to the selection size in onPreExecute.
        mProgressDialog.setMax(0);

        if (!isFinishing())
            mProgressDialog.show();
    }

    private void cancelProgressDialog() {
        // When the activity is finishing the dialog is left as it is and the field keeps its
        // value.
        if (isFinishing())
            return;

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        cancelProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Only the row checkbox uses this listener, so other view ids are ignored.
        if (id == R.id.checkBox) {
            checkBoxClicked(v);
        }
    }
}
