/*
 * Lists groups of contacts that ApplicationData keeps in a shared map, and merges the groups the
 * user picks. Each row stands for an entry of the shared sorted key list, whose text after "&&" is
 * the key of one group in the map. Checkbox taps and the select-all menu item fill a selection of
 * those entries, and the merge menu item is shown only while it is not empty. After the user
 * confirms, MergeContactsTask merges each selected group in the background and removes it from the
 * list and the map. Then an interstitial ad is shown, and closing it ends the screen once no
 * groups remain.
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

/**
 * Handles four kinds of callback itself: checkbox taps in rows, the confirmation dialog's buttons,
 * row clicks and the interstitial ad's close event.
 */
public class DuplicateEmailsActivity extends CustomActivity implements View.OnClickListener, DialogInterface.OnClickListener, AdapterView.OnItemClickListener, InterstitialAdInterface {

    private ListView listview;

    private ApplicationData appData;
    /**
     * Row index that was last opened for a manual merge, or -1 when there is none; onResume reads
     * it.
     */
    private int clickedPosition;
    /**
     * True while every entry is selected; checkBoxClicked() uses it to decide between selecting
     * all entries and clearing the selection.
     */
    private boolean isSelectAll;
    /**
     * Kept equal to the size of selectedContactKeys by both checkbox handlers.
     */
    private int selectCount;
    private boolean isTablet;
    private Toolbar toolbar;
    private MenuItem btnMerge;
    private MenuItem btnCheckBox;
    /**
     * Holds full sorted entries ("...&&key"), not bare map keys, so they can be matched against
     * sortedNameKeyList and the row tags.
     */
    private ArrayList<String> selectedContactKeys;
    private DuplicateEmailAdapter adapter;
    /**
     * Shared with ApplicationData: removals made here change the map that the merge screens also
     * see.
     */
    private HashMap<String, ArrayList<Contact>> duplicateEmailHashmap;
    private ArrayList<String> keyList;
    private Set<String> keys;
    private String progressBarMsg="";
    private ProgressDialog mProgressDialog;
    /**
     * Shared list that sets the row order; position n in the adapter maps to its entry n.
     */
    private ArrayList<String> sortedNameKeyList;
    /**
     * Filled by setRevisedMap() with the selected entries that are skipped because their group
     * overlaps an earlier selected group.
     */
    private ArrayList<String> removedKeys;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_duplicate_emails);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        listview = (ListView) findViewById(R.id.duplicateEmailList);

        initialize();
    }

    private void initialize() {
        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);
        clickedPosition = -1;

        setToolbar();

        loadAds();

        // The map is read before any state that uses it is set up, so a missing map ends the
        // screen early.
        duplicateEmailHashmap = ApplicationData.getSharedInstance().getHashMap();

        if (duplicateEmailHashmap == null) {
            finish();
            return;
        }

        keyList = new ArrayList<>(duplicateEmailHashmap.keySet());
        keys = duplicateEmailHashmap.keySet();

        isSelectAll = false;
        selectCount = 0;
        selectedContactKeys = new ArrayList<>();
        sortedNameKeyList = appData.getSortedNameKeyList();
        removedKeys = new ArrayList<>();

        // Creates the adapter the first time; the same method only refreshes the list later.
        setList();

    }

    /**
     * Starts loading the interstitial early so it is ready when a merge finishes; adClosed() is
     * called back through the interface set here.
     */
    private void loadAds() {
        setDialogShown(false);
        setInterstitialAdUnitId(getString(R.string.merge_contacts_interstitial_ad_unit_id));
        setInterstitialAdInterface(this);
        loadInterstitialAd();
    }

    /**
     * Runs after the ad shown at the end of a merge is closed; it marks the shared data as changed
     * and leaves the screen when no groups remain.
     */
    @Override
    public void adClosed() {
        AppDebugLog.println("In adClosed of DuplicateEmailsActivity : "+duplicateEmailHashmap.size());
        appData.isAnyContactMerged = true;
        appData.isAnyContactModified = true;

        if(duplicateEmailHashmap.size() <= 0) {
            finish();
        }
    }

    /**
     * When the row opened in onItemClick led to a merge, that row's entry and group are removed
     * here. The flag and position are then reset so the same row is not removed twice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppDebugLog.println("In onResume of DuplicateEmailsActivity : "+ appData.isAnyContactMerged+" : "+ clickedPosition+" : "+duplicateEmailHashmap.size());
        if(appData.isAnyContactMerged && clickedPosition != -1 && clickedPosition < sortedNameKeyList.size()) {
            String sortedKey = sortedNameKeyList.get(clickedPosition);
            // For example, the entry "Ann&&ann@x" gives the map key "ann@x"; an entry without "&&"
            // is left in place.
            String[] keyArr = sortedKey.split("&&");
            if(keyArr.length > 1) {
                String key = keyArr[1];
                if(duplicateEmailHashmap.containsKey(key)) {
                    sortedNameKeyList.remove(sortedKey);
                    duplicateEmailHashmap.remove(key);
                    AppDebugLog.println("After In onResume of DuplicateEmailsActivity : "+ clickedPosition+" : "+duplicateEmailHashmap.size());
                    setList();
                }
            }
            appData.isAnyContactMerged = false;
            clickedPosition = -1;
        }
    }

    private void setToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_duplicate_emails));
        toolbar.setTitleTextColor(ContextCompat.getColor(this,R.color.toolbar_title_txt_color));

        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.icon_back);
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(upArrow);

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
        getMenuInflater().inflate(R.menu.menu_merge_with_selection, menu);

        btnMerge = menu.findItem(R.id.action_merge);
        Drawable mergeIcon = ContextCompat.getDrawable(this, R.drawable.icon_merge);
        mergeIcon.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnMerge.setIcon(mergeIcon);
        // The merge item starts hidden and is shown only while at least one entry is selected.
        btnMerge.setVisible(false);

        btnCheckBox = menu.findItem(R.id.action_checkbox);
        Drawable checkboxIcon = ContextCompat.getDrawable(this, R.drawable.icon_unchecked);
        checkboxIcon.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnCheckBox.setIcon(checkboxIcon);

        // With no groups, select-all would have nothing to act on, so it is hidden.
        if(duplicateEmailHashmap.size() <= 0) {
            btnCheckBox.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_checkbox:
                btnCheckBox = item;
                checkBoxClicked();
                return true;
            case R.id.action_merge:
                btnMerge = item;
                mergeClicked();
                return true;

        }

        return false;
    }

    /**
     * Nothing happens with an empty selection. Otherwise the confirmation dialog reports its
     * buttons to onClick(DialogInterface, int).
     */
    private void mergeClicked() {
        if(selectedContactKeys.size() > 0) {
            appData.showConfirmationAlert(this, getString(R.string.alert_title_confirm),
                    getString(R.string.alert_body_automerge), getString(R.string.button_ok),
                    getString(R.string.button_cancel), DuplicateEmailsActivity.this);
        }
    }

    /**
     * Toggles between all entries selected and none, always rebuilding the selection from scratch.
     * The merge item's visibility follows the new count, and the list is redrawn so that the row
     * checkboxes match.
     */
    private void checkBoxClicked() {
        selectedContactKeys.clear();
        if (!isSelectAll) {
            isSelectAll = true;
            btnCheckBox.setIcon(R.drawable.icon_checked);
            for(String key : sortedNameKeyList) {
                selectedContactKeys.add(key);
            }
            selectCount = selectedContactKeys.size();
        } else {
            isSelectAll = false;
            selectCount = 0;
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
     * Called after every change to the selection, the list or the map, so that the rows are
     * redrawn from the current state.
     */
    private void setList() {
        if(adapter == null) {
            adapter = new DuplicateEmailAdapter(this);
            listview.setAdapter(adapter);
            listview.setEmptyView(findViewById(R.id.msgDuplicateEmail));
            listview.setOnItemClickListener(this);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Only row checkboxes send clicks here, because getView registers this activity as their
     * listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.checkBox:
                checkBoxClicked(v);
                break;
        }
    }

    /**
     * The row position is passed on so SelectContactsForMergeActivity can find the same group;
     * onResume later uses clickedPosition.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.clickedPosition = position;
        // Only a merge made in the screens opened here counts in onResume.
        appData.isAnyContactMerged = false;
        Intent intent;
        intent = new Intent(DuplicateEmailsActivity.this, SelectContactsForMergeActivity.class);
        intent.putExtra("position", clickedPosition);

        startActivity(intent);
    }

    /**
     * Only the OK button starts work. The progress dialog has to exist before execute() because
     * onPreExecute sets its maximum.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                dialog.cancel();
                progressBarMsg = getResources().getString(R.string.alert_body_duplicate_emails_merging);
                showProgressDialog();
                new MergeContactsTask().execute();
                break;
        }
    }

    /**
     * Draws one row per group, reading the activity's map, sorted list and selection directly
     * instead of keeping its own copies.
     */
    private class DuplicateEmailAdapter extends BaseAdapter {

        Context context;
        ArrayList<Contact> similarContacts;
        LayoutInflater mInflater;

        public DuplicateEmailAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The row count comes from the map while rows are drawn from sortedNameKeyList, so the
            // two must shrink together; every removal in this class removes from both.
            return duplicateEmailHashmap.size();
        }

        @Override
        public Object getItem(int position) {
            // The row's group, found through its sorted entry as in getView.
            String[] keyArr = sortedNameKeyList.get(position).split("&&");
            return keyArr.length > 1 ? duplicateEmailHashmap.get(keyArr[1]) : null;
        }

        @Override
        public long getItemId(int id) {
            // The position doubles as the item id.
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            cellHolder holder;
            // Rows are reused: views are looked up once and kept in the tag, then rebound below
            // for each position.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_duplicate_emails, null);
                holder = new cellHolder();
                holder.nameHeading = (TextView) convertView.findViewById(R.id.duplicateEmailHeading);
                holder.similarNames = (TextView) convertView.findViewById(R.id.duplicateEmailNames);
                holder.key = (TextView) convertView.findViewById(R.id.keyDuplicateEmail);
                holder.image = (ImageView) convertView.findViewById(R.id.duplicateEmailContactImage);
                holder.checkbox = (ImageView) convertView.findViewById(R.id.checkBox);
                holder.contactCircle = (ContactImageView) convertView.findViewById(R.id.contactImageCircle);
                convertView.setTag(holder);
            } else {
                holder = (cellHolder) convertView.getTag();
            }

            // A position beyond the sorted list, an entry without "&&" or an empty group all
            // return the row as it is, without binding.
            if(position < sortedNameKeyList.size()) {
                String sortedKey = sortedNameKeyList.get(position);
                String[] keyArr = sortedKey.split("&&");
                if(keyArr.length < 2) {
                    return convertView;
                }
                String key = keyArr[1];
                similarContacts = duplicateEmailHashmap.get(key);

                if(similarContacts == null || similarContacts.size() <= 0) {
                    return convertView;
                }

                holder.nameHeading.setText(similarContacts.get(0).getName());

                // The first contact is the heading and the rest are joined by spaces; for example,
                // [Ann, Bob, Cy] gives the heading "Ann" and the names "Bob Cy".
                String similarNames = "";
                for (int i = 1; i < similarContacts.size(); i++) {
                    Contact contact = similarContacts.get(i);
                    if (i == 1) {
                        similarNames = similarNames + contact.getName();
                    } else {
                        similarNames = similarNames + " " + contact.getName();
                    }
                }

                holder.similarNames.setText(similarNames);

                holder.key.setText(key);
                int width, height;
                width = (int)getResources().getDimension(R.dimen.image_width);
                height = (int)getResources().getDimension(R.dimen.image_Height);
                // The first contact's image is decoded to the row's image size; a null result
                // means there is no usable image, and the letter circle is used.
                Bitmap img = appData.decodeFile(similarContacts.get(0).getImage(), width, height);

                // Both views are hidden first because a reused row may still show the other one.
                holder.image.setVisibility(View.GONE);
                holder.contactCircle.setVisibility(View.GONE);
                if(img == null) {
                    holder.contactCircle.setVisibility(View.VISIBLE);
                    String contactNameStr = similarContacts.get(0).getName();
                    // An empty name falls back to "#", so substring(0, 1) always has a character
                    // to take.
                    contactNameStr = contactNameStr.length() > 0 ? contactNameStr : "#";
                    String firstLetter = contactNameStr.substring(0, 1);
                    holder.contactCircle.setFirstLetter(firstLetter);
                    holder.contactCircle.setCircleColor(similarContacts.get(0).getContactImgCircleColor());
                    holder.contactCircle.setTag(position);
                } else {
                    holder.image.setVisibility(View.VISIBLE);
                    holder.image.setImageBitmap(img);
                    holder.image.setTag(position);
                }


                // The check state comes from the selection on every bind, so reused rows never
                // keep another row's state.
                if (selectedContactKeys.contains(sortedKey)) {
                    holder.checkbox.setImageResource(R.drawable.checked);
                } else {
                    holder.checkbox.setImageResource(R.drawable.unchecked);
                }
                holder.checkbox.setColorFilter(ContextCompat
                        .getColor(DuplicateEmailsActivity.this, R.color.colorAccent));
                // The full sorted entry is stored as the tag, so checkBoxClicked(View) can add or
                // remove exactly this row's entry.
                holder.checkbox.setTag(sortedKey);
                holder.checkbox.setOnClickListener(DuplicateEmailsActivity.this);
            }
            return convertView;
        }

        private class cellHolder {
            TextView nameHeading;
            TextView similarNames;
            TextView key;
            ImageView image;
            ImageView checkbox;
            ContactImageView contactCircle;
        }
    }

    /**
     * Toggles one entry. Selecting the last unselected entry turns on select-all, and removing any
     * entry turns it off; for example, with 3 rows, the third selection makes selectCount 3 and
     * shows the checked icon.
     */
    private void checkBoxClicked(View v) {
        String key = (String)((ImageView) v).getTag();
        boolean contains = selectedContactKeys.contains(key);
        AppDebugLog.println("In checkBoxClicked : "+key);
        if(! contains) {
            selectCount++;
            selectedContactKeys.add(key);
            if(selectCount == sortedNameKeyList.size()) {
                isSelectAll = true;
                btnCheckBox.setIcon(R.drawable.icon_checked);
            }
        } else {
            selectCount--;
            selectedContactKeys.remove(key);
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

    // Drops selected keys whose contacts already appear under an earlier selected key
    private void setRevisedMap() {
        // Cleared first because the list is reused between merges.
        removedKeys.clear();

        AppDebugLog.println("Before selectedContactKeys in setRevisedMap : "+selectedContactKeys.size());
        for(String selectedContactKey : selectedContactKeys) {
            AppDebugLog.println("selectedContactKey in setRevisedMap : "+selectedContactKey);
        }

        // Each group that is kept is compared only with the entries after it. For example,
        // selected [A&&k1, B&&k2, C&&k3] with k1={x,y}, k2={y,z} and k3={w} drops B, since y is in
        // both, leaving [A&&k1, C&&k3].
        for(int i = 0; i < selectedContactKeys.size(); i++) {
            String sortedKey = selectedContactKeys.get(i);
            // An entry already dropped is not used to drop others, so only kept groups decide.
            if(removedKeys.contains(sortedKey)) {
                continue;
            }
            String[] keyArr = sortedKey.split("&&");
            if(keyArr.length > 1) {
                String key = keyArr[1];
                ArrayList<Contact> contacts = duplicateEmailHashmap.get(key);
                if(contacts == null) {
                    continue;
                }
                for(Contact contact : contacts) {
                    for(int j = i+1; j < selectedContactKeys.size(); j++) {
                        String nextSortedKey = selectedContactKeys.get(j);
                        String[] nextKeyArr = nextSortedKey.split("&&");
                        if(nextKeyArr.length > 1) {
                            String nextKey = nextKeyArr[1];
                            ArrayList<Contact> tempContacts = duplicateEmailHashmap.get(nextKey);
                            if(tempContacts == null) {
                                continue;
                            }
                            if(tempContacts.contains(contact)) {
                                if(! removedKeys.contains(selectedContactKeys.get(j))) {
                                    removedKeys.add(selectedContactKeys.get(j));
                                }
                            }
                        }
                    }
                }
            }
        }

        AppDebugLog.println("removedKeys in setRevisedMap : "+removedKeys.size());
        // Removal happens after the scan, so the indexes used above stay valid while scanning.
        for(String removedKey : removedKeys) {
            AppDebugLog.println("removedKey in setRevisedMap : "+removedKey);
            if(selectedContactKeys.contains(removedKey)) {
                selectedContactKeys.remove(removedKey);
            }
        }

        AppDebugLog.println("After selectedContactKeys in setRevisedMap : "+selectedContactKeys.size());
    }

    /**
     * Merges the selected groups off the UI thread and reports progress by position in the revised
     * selection. The list and the map are changed only after the work ends.
     */
    private class MergeContactsTask extends AsyncTask<Void, Integer, Void> {
        // Entries of the merged groups, removed from the list and the map in onPostExecute, on the
        // UI thread the adapter reads them on.
        private ArrayList<String> mergedKeys = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The maximum is the selection size before setRevisedMap() trims it in the background.
            int total = selectedContactKeys.size();
            AppDebugLog.println("total in onPreExecute of MergeContactsTask : "+total);
            mProgressDialog.setMax(total);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Overlapping groups are removed first, so no contact is merged into two new contacts.
            setRevisedMap();
            for(int i = 0; i < selectedContactKeys.size(); i++) {
                String sortedKey = selectedContactKeys.get(i);
                String[] keyArr = sortedKey.split("&&");
                if(keyArr.length > 1) {
                    String key = keyArr[1];
                    AppDebugLog.println("key in MergeContactsTask : "+key);

                    ArrayList<Contact> contacts = duplicateEmailHashmap.get(key);

                    AppDebugLog.println("contacts in MergeContactsTask : "+contacts);
                    // Groups that are missing or empty are skipped; they add no progress and no
                    // merged entry.
                    if(contacts != null && contacts.size() > 0) {
                        Contact mergedContact = appData.getMergedContact(contacts);
                        if(mergedContact != null) {
                            ArrayList<Contact> duplicateContacts = mergedContact.getDuplicateContacts();
                            // Each original contact is flagged as merged and saved, taken out of
                            // the shared contact list, and recorded once in the new contact's
                            // duplicate list.
                            for(int j = 0; j < contacts.size(); j++) {
                                Contact contact = contacts.get(j);
                                contact.setMerged(true);
                                appData.updateContact(contact);
                                if(appData.getContacts().contains(contact)) {
                                    appData.getContacts().remove(contact);
                                }
                                if(! duplicateContacts.contains(contact)) {
                                    duplicateContacts.add(contact);
                                }
                            }
                            // The new contact is inserted before its id is read, and that id names
                            // the image file.
                            appData.insertContact(mergedContact);
                            int id = (int)mergedContact.getId();
                            String imgPath = mergedContact.getImage();
                            AppDebugLog.println("mergedContact Old imgPath : "+mergedContact.getId()+" : "+mergedContact.getName()+" : "+imgPath);
                            File file = new File(imgPath);
                            AppDebugLog.println("Img File : "+file.exists()+" : "+file.getAbsolutePath());

                            File dir = appData.getImageDirectory();

                            if(dir != null) {
                                // For example, id 42 gives "<image dir>/contact_img_42.jpg"; with
                                // no image directory, the path stays as it was.
                                imgPath = dir.getAbsolutePath()+File.separator+String.format("contact_img_%s.jpg",id);

                            }

                            // A failed rename (e.g. no image file) keeps the old path.
                            if(file.renameTo(new File(imgPath))) {
                                mergedContact.setImage(imgPath);
                            }
                            appData.updateContact(mergedContact);
                            AppDebugLog.println("mergedContact imgPath : "+mergedContact.getId()+" : "+mergedContact.getName()+" : "+imgPath);
                        }
                        // Progress is i+1 of the revised selection, so the bar can stop short of
                        // the maximum set before revision.
                        publishProgress(i+1);
                        // Only entries that contain "&&" reach this line, so the split(...)[1] in
                        // onPostExecute always finds a key.
                        mergedKeys.add(sortedKey);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (mProgressDialog == null) {
                return;
            }
            mProgressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Each merged entry is removed from both the sorted list and the map, which keeps the
            // adapter's count and rows in step.
            for(String sortedKey : mergedKeys) {
                sortedNameKeyList.remove(sortedKey);
                duplicateEmailHashmap.remove(sortedKey.split("&&")[1]);
            }
            AppDebugLog.println("In onPostExecute : "+sortedNameKeyList.size()+" : "+duplicateEmailHashmap.size());
            // Setting the flag first makes checkBoxClicked() take its clearing branch: the
            // selection is emptied, the merge item hidden and the list redrawn.
            isSelectAll = true;
            checkBoxClicked();
            cancelProgressDialog();
            showInterstitialAd();
        }
    }

    /**
     * The dialog is reused if it exists. Progress and maximum are reset to 0 here, and
     * onPreExecute sets the real maximum.
     */
    private void showProgressDialog() {
        if(mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(DuplicateEmailsActivity.this);
        }

        mProgressDialog.setMessage(progressBarMsg);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgress(0);
        mProgressDialog.setMax(0);

        // Showing a dialog on a finishing activity is avoided.
        if(! isFinishing()) {
            mProgressDialog.show();
        }
    }

    /**
     * The reference is cleared only when the dialog was actually dismissed, and onProgressUpdate
     * checks for null.
     */
    private void cancelProgressDialog() {
        if(! isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Dismisses a progress dialog that is still showing before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        cancelProgressDialog();
        super.onDestroy();
    }
}
