/*
 * Lists groups of contacts with similar names, taken as a sorted key list and a map from
 * ApplicationData, and lets the user merge them. Each list entry has the form "text&&groupKey",
 * and the part after "&&" is the map key of that group's contacts. Row checkboxes and the toolbar
 * select-all item fill selectedContactKeys; the merge item asks for confirmation, and
 * MergeContactsTask merges each selected group off the UI thread before an interstitial ad is
 * shown. Tapping a row opens SelectContactsForMergeActivity, and onResume then drops that row's
 * group from the list and the map if a merge was reported.
 */
package com.norrozo.ui.manage;

import android.annotation.SuppressLint;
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

/**
 * Acts as listener for row checkbox clicks, the merge confirmation dialog, row taps and the
 * interstitial's close callback.
 */
public class SimilarNamesActivity extends CustomActivity implements View.OnClickListener,
        DialogInterface.OnClickListener, AdapterView.OnItemClickListener, InterstitialAdInterface{

    private ListView listview;
    private Toolbar toolbar;
    private ProgressDialog mProgressDialog;
    /**
     * Message for showProgressDialog, set just before each call.
     */
    private String progressBarMsg = "";
    private ApplicationData appData;
    /**
     * Entries in display order; the text after "&&" is the key into similarNamesHashMap, while
     * selection and removal work on the whole entry.
     */
    private ArrayList<String> sortedNameKeyList;
    private HashMap<String, ArrayList<Contact>> similarNamesHashMap;
    /**
     * Assigned in onCreateOptionsMenu and refreshed in onOptionsItemSelected; both checkbox
     * handlers change their icon or visibility.
     */
    private MenuItem btnMerge, btnCheckBox;
    private SimilarNamesAdapter adapter;
    /**
     * Number of selected entries; the checkbox handlers keep it in step with selectedContactKeys,
     * and it decides whether the merge item shows.
     */
    private int selectCount;
    /**
     * Whole sorted-list entries of the selected groups, not the bare map keys.
     */
    private ArrayList<String> selectedContactKeys;
    /**
     * Whether the toolbar item currently shows the checked icon, which decides the branch
     * checkBoxClicked() takes.
     */
    private boolean isSelectAll;
    /**
     * Position of the last tapped row, or -1 when onResume has nothing pending.
     */
    private int clickedPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_similar_names);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        listview = (ListView) findViewById(R.id.similarNamesList);

        // Runs after the views are found, because setToolbar and setList use toolbar and listview.
        this.initialize();
    }

    private void initialize() {

        this.appData = ApplicationData.getSharedInstance();
        this.appData.setActivityOrientation(this);
        // -1 means no tapped row is waiting for onResume.
        this.clickedPosition = -1;

        this.setToolbar();
        this.loadAds();

        this.sortedNameKeyList = this.appData.getSortedNameKeyList();
        this.similarNamesHashMap = this.appData.getHashMap();

        // Without a group map there is nothing to list, so the screen closes before any adapter is
        // built.
        if(this.similarNamesHashMap == null) {
            this.finish();
            return;
        }

        this.isSelectAll = false;
        this.selectCount = 0;
        this.selectedContactKeys = new ArrayList<>();

        this.setList();
    }

    /**
     * Sets up CustomActivity's interstitial with this screen's ad unit and registers this activity
     * for adClosed; the ad is shown only at the end of a merge, in onPostExecute.
     */
    private void loadAds() {
        super.setDialogShown(false);
        super.setInterstitialAdUnitId(this.getString(R.string.merge_contacts_interstitial_ad_unit_id));
        super.setInterstitialAdInterface(this);
        super.loadInterstitialAd();
    }

    /**
     * Runs after the interstitial that follows MergeContactsTask: sets the merge and modification
     * flags on ApplicationData and closes the screen when the map has no groups left.
     */
    @Override
    public void adClosed() {

        AppDebugLog.println("In adClosed of SimilarNamesActivity : " + this.similarNamesHashMap.size());

        this.appData.isAnyContactMerged = true;
        this.appData.isAnyContactModified = true;

        if(this.similarNamesHashMap.size() <= 0) {
            this.finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        AppDebugLog.println("In onResume of SimilarNamesActivity : " + this.appData.isAnyContactMerged + " : " + this.clickedPosition + " : " + this.similarNamesHashMap.size());

        // Handles the return from SelectContactsForMergeActivity: onItemClick cleared
        // isAnyContactMerged, so it is true here only if a merge was reported since the tap.
        // Example: tapping row 2 with entry "a&&b" removes that entry from the list and key "b"
        // from the map, then rebinds. The flag and position are reset whether or not anything was
        // removed.
        if(this.appData.isAnyContactMerged && this.clickedPosition != -1 && this.clickedPosition < this.sortedNameKeyList.size()) {
            String selectedKey = this.sortedNameKeyList.get(this.clickedPosition);
            // An entry without "&&" splits into a single part and stays in the list.
            String arrSelectedKey[] = selectedKey.split("&&");
            if(arrSelectedKey.length > 1) {
                selectedKey = arrSelectedKey[1];
                if(this.similarNamesHashMap.containsKey(selectedKey)) {
                    this.sortedNameKeyList.remove(this.sortedNameKeyList.get(this.clickedPosition));
                    this.similarNamesHashMap.remove(selectedKey);
                    AppDebugLog.println("After In onResume of SimilarNamesActivity : " + this.clickedPosition + " : " + this.similarNamesHashMap.size());
                    this.setList();
                }
            }
            this.appData.isAnyContactMerged = false;
            this.clickedPosition = -1;
        }

    }

    private void setToolbar() {

        this.setSupportActionBar(this.toolbar);
        this.getSupportActionBar().setTitle(this.getString(R.string.title_similar_names));
        this.toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));

        // The back icon is tinted with the menu button color before it becomes the navigation
        // icon.
        Drawable backIcon = ContextCompat.getDrawable(SimilarNamesActivity.this, R.drawable.icon_back);
        backIcon.setColorFilter(ContextCompat.getColor(SimilarNamesActivity.this, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
        this.toolbar.setNavigationIcon(backIcon);

        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backClicked();
            }
        });
    }

    private void backClicked() {
         this.finish();
    }

    /**
     * The merge item starts hidden until something is selected, and the select-all item is hidden
     * when there are no groups.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        this.getMenuInflater().inflate(R.menu.menu_merge_with_selection, menu);
        this.btnMerge = menu.findItem(R.id.action_merge);

        Drawable mergeIcon = ContextCompat.getDrawable(SimilarNamesActivity.this, R.drawable.icon_merge);
        mergeIcon.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        this.btnMerge.setIcon(mergeIcon);
        this.btnMerge.setVisible(false);

        this.btnCheckBox = menu.findItem(R.id.action_checkbox);

        Drawable checkboxIcon = ContextCompat.getDrawable(SimilarNamesActivity.this, R.drawable.icon_unchecked);
        checkboxIcon.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        this.btnCheckBox.setIcon(checkboxIcon);

        if(this.similarNamesHashMap.size() <= 0) {
            this.btnCheckBox.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

            case R.id.action_merge:
                // The stored item is refreshed from the event before the handler changes its icon
                // or visibility.
                this.btnMerge = item;
                this.mergeClicked();
                return true;

            case R.id.action_checkbox:
                this.btnCheckBox = item;
                this.checkBoxClicked();
                return true;

            default:
                return false;
        }

    }

    /**
     * Asks for confirmation only when something is selected; this activity is the dialog listener,
     * so OK arrives at onClick(DialogInterface, int).
     */
    private void mergeClicked() {
        if(this.selectedContactKeys.size() > 0) {

            this.appData.showConfirmationAlert(this, this.getString(R.string.alert_title_confirm), this.getString(R.string.alert_body_automerge),
                    this.getString(R.string.button_ok), this.getString(R.string.button_cancel), this);
        }
    }

    /**
     * Toggles select-all: the selection is cleared first, then either refilled with every
     * sorted-list entry or left empty, and selectCount, the toolbar icon and merge visibility
     * follow. Example: with 3 groups and none selected, one call selects all 3 and shows merge; a
     * second call empties the selection and hides it.
     */
    private void checkBoxClicked() {

        this.selectedContactKeys.clear();

        if(!this.isSelectAll) {
            this.isSelectAll = true;
            this.btnCheckBox.setIcon(R.drawable.icon_checked);

            for(String key : this.sortedNameKeyList) {
                this.selectedContactKeys.add(key);
            }
            this.selectCount = this.selectedContactKeys.size();
        } else {
            this.selectCount = 0;
            this.isSelectAll = false;
            this.btnCheckBox.setIcon(R.drawable.icon_unchecked);
        }

        if (this.selectCount > 0) {
            this.btnMerge.setVisible(true);
        } else {
            this.btnMerge.setVisible(false);
        }

        // Rebinding redraws every row's checkbox from selectedContactKeys.
        this.setList();
    }

    /**
     * Creates and wires the adapter on the first call, then on every call asks the list to rebind;
     * this is how changes to the list, the map or the selection reach the screen.
     */
    private void setList() {

        if(this.adapter == null) {
            this.adapter = new SimilarNamesAdapter(this);
            this.listview.setAdapter(this.adapter);
            // The message view appears whenever the adapter reports zero rows.
            this.listview.setEmptyView(this.findViewById(R.id.msgSimilarNames));
            this.listview.setOnItemClickListener(this);
        }
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, int pos, long id) {

        // The position is kept so onResume can drop this group if the next screen merges it;
        // an earlier merge must not count.
        this.clickedPosition = pos;
        this.appData.isAnyContactMerged = false;
        Intent i = new Intent(this, SelectContactsForMergeActivity.class);
        i.putExtra("position", clickedPosition);
        this.startActivity(i);

    }

    /**
     * Confirmation callback for the merge alert: on OK the alert is cancelled, the progress dialog
     * is shown and MergeContactsTask starts; other buttons do nothing.
     */
    @Override
    public void onClick(final DialogInterface dialog, int which) {

        if (which == DialogInterface.BUTTON_POSITIVE) {
            dialog.cancel();

            this.progressBarMsg = this.getResources().getString(R.string.alert_body_similar_names_merging);
            // The dialog must exist before the task starts, because onPreExecute sets its maximum.
            this.showProgressDialog();
            new MergeContactsTask().execute();
        }

    }

    /**
     * Receives clicks from row checkboxes, whose listener getView sets to this activity.
     */
    @Override
    public void onClick(final View v) {

        int id = v.getId();

        if (id == R.id.checkBox) {
            this.checkBoxClicked(v);
        }

    }

    /**
     * Toggles one row's entry, read from the tag getView put on the checkbox. Adding raises
     * selectCount and marks select-all when it reaches the list size; removing lowers it and
     * always clears select-all. Example: with 2 of 3 selected, tapping the third gives 3 == 3, so
     * the toolbar shows checked.
     */
    private void checkBoxClicked(View v) {

        ImageView img = (ImageView) v;
        String key = (String) img.getTag();
        if(!this.selectedContactKeys.contains(key)) {
            this.selectCount++;
            this.selectedContactKeys.add(key);

            if(this.selectCount == this.sortedNameKeyList.size()) {
                this.isSelectAll = true;
                this.btnCheckBox.setIcon(R.drawable.icon_checked);
            }

        } else {
            this.selectCount--;
            this.selectedContactKeys.remove(key);
            this.isSelectAll = false;
            this.btnCheckBox.setIcon(R.drawable.icon_unchecked);
        }

        if (this.selectCount > 0) {
            this.btnMerge.setVisible(true);
        } else {
            this.btnMerge.setVisible(false);
        }

        this.setList();
    }

    /**
     * Reuses an existing dialog and resets it to a horizontal bar at zero that the user can't
     * cancel; onPreExecute sets the real maximum.
     */
    private void showProgressDialog() {

        if(this.mProgressDialog == null) {
            this.mProgressDialog = new ProgressDialog(this);
        }

        this.mProgressDialog.setMessage(this.progressBarMsg);
        this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.mProgressDialog.setCancelable(false);
        this.mProgressDialog.setProgress(0);
        this.mProgressDialog.setMax(0);
        // Showing a dialog on a finishing activity can fail because its window is going away, so
        // it is skipped then.
        if(!this.isFinishing()){
            this.mProgressDialog.show();
        }
    }

    /**
     * Dismisses the dialog and drops it, so the next showProgressDialog builds a new one; a dialog
     * that isn't showing is kept.
     */
    private void cancelProgressDialog() {
        if (!this.isFinishing() && this.mProgressDialog != null) {
            if (this.mProgressDialog.isShowing()) {
                this.mProgressDialog.dismiss();
                this.mProgressDialog = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        this.cancelProgressDialog();
        super.onDestroy();
    }

    /**
     * Binds one row per group, reading the activity's sorted list, map and selection directly, so
     * a rebind after any change shows the current state.
     */
    private class SimilarNamesAdapter extends BaseAdapter {
        LayoutInflater mInflater;
        Context context;
        /**
         * Group of the row currently being bound; overwritten on each getView.
         */
        ArrayList<Contact> similarContacts;

        public SimilarNamesAdapter(Context c) {
            this.context = c;
            this.mInflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            // The row count comes from the map, while rows are looked up by position in the sorted
            // list; onResume and onPostExecute remove from both together.
            return similarNamesHashMap.size();
        }

        @Override
        public Object getItem(int position) {
            // The row's group, found through its sorted entry as in getView.
            String[] arrKey = sortedNameKeyList.get(position).split("&&");
            return arrKey.length > 1 ? similarNamesHashMap.get(arrKey[1]) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            cellHolder holder;
            String nameKey, selectedKey;
            ImageView checkbox, image;
            Bitmap bMap;
            int imgWidth, imgHeight;
            ContactImageView contactCircle;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_similar_names, null);
                holder = new cellHolder();
                holder.nameHeading = (TextView) convertView.findViewById(R.id.similarNameHeading);
                holder.similarNames = (TextView) convertView.findViewById(R.id.similarNames);
                holder.key = (TextView) convertView.findViewById(R.id.keySimilarNames);
                holder.image = (ImageView) convertView.findViewById(R.id.similarNameContactImage);
                holder.checkbox = (ImageView) convertView.findViewById(R.id.checkBox);
                holder.contactCircle = (ContactImageView) convertView.findViewById(R.id.contactImageCircle);
                convertView.setTag(holder);
            } else {
                holder = (cellHolder) convertView.getTag();
            }

            if (position < sortedNameKeyList.size()) {
                nameKey = sortedNameKeyList.get(position);
                String arrKey[] = nameKey.split("&&");

                if (arrKey.length >= 2) {
                    selectedKey = arrKey[1];
                    this.similarContacts = similarNamesHashMap.get(selectedKey);
                    if (this.similarContacts != null && this.similarContacts.size() > 0) {

                        // Contact Heading
                        holder.nameHeading.setText(this.similarContacts.get(0).getName());
                        // selectedKey is reused to join the names of every contact after the
                        // first. Example: group [Ann, Anne, Anna] gives heading "Ann" and text
                        // "Anne Anna".
                        selectedKey = "";

                        for(int i = 1; i < this.similarContacts.size(); i++) {
                            Contact contact = this.similarContacts.get(i);

                            if(i == 1) {
                                selectedKey += contact.getName();
                            } else  {
                                selectedKey += " " + contact.getName();
                            }
                        }

                        // Set names in List view
                        holder.similarNames.setText(selectedKey);

                        // Set key
                        holder.key.setText(arrKey[1]);

                        // Set Image
                        imgWidth = (int) this.context.getResources().getDimension(R.dimen.image_width);
                        imgHeight = (int) this.context.getResources().getDimension(R.dimen.image_Height);

                        // The first contact's image is decoded at the row's image size; when
                        // decodeFile returns null, the letter circle is shown instead.
                        bMap = appData.decodeFile(this.similarContacts.get(0).getImage(), imgWidth, imgHeight);
                        image = holder.image;
                        contactCircle = holder.contactCircle;

                        // Both views are hidden first because a recycled row may be showing
                        // either.
                        image.setVisibility(View.GONE);
                        contactCircle.setVisibility(View.GONE);

                        if(bMap == null) {

                            contactCircle.setVisibility(View.VISIBLE);
                            String name = similarContacts.get(0).getName();
                            // An empty name falls back to "#", so substring(0, 1) always has a
                            // character to take.
                            if(name.length() <= 0) {
                                name = "#";
                            }
                            String firstLetter = name.substring(0, 1);
                            contactCircle.setFirstLetter(firstLetter);
                            contactCircle.setCircleColor(this.similarContacts.get(0).getContactImgCircleColor());
                            contactCircle.setTag(position);

                        } else {

                            image.setVisibility(View.VISIBLE);
                            image.setImageBitmap(bMap);
                            image.setTag(position);
                        }

                        // Set checkbox for selection
                        checkbox = holder.checkbox;

                        // The checked state is looked up by the whole entry, the same form both
                        // checkbox handlers store.
                        if(selectedContactKeys.contains(nameKey)) {
                            checkbox.setImageResource(R.drawable.checked);
                        } else {
                            checkbox.setImageResource(R.drawable.unchecked);
                        }
                        checkbox.setColorFilter(ContextCompat.getColor(SimilarNamesActivity.this, R.color.colorAccent));
                        // The tag carries the whole entry to checkBoxClicked(View).
                        checkbox.setTag(nameKey);
                        checkbox.setOnClickListener(SimilarNamesActivity.this);
                    }
                }
            }
            return convertView;
        }

        /**
         * Holds a row's child views in the row's tag, so recycled rows skip findViewById.
         */
        private class cellHolder {
            TextView nameHeading, similarNames, key;
            ImageView image, checkbox;
            ContactImageView contactCircle;
        }
    }

    /**
     * Merges each selected group on a worker thread and moves the progress bar as it goes.
     * Afterwards, on the UI thread, it removes the merged groups, clears the selection and shows
     * the interstitial.
     */
    private class MergeContactsTask extends AsyncTask<Void, Integer, Void> {
        // Entries of the merged groups, removed from the list and the map in onPostExecute.
        private ArrayList<String> mergedKeys = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            int total = selectedContactKeys.size();
            AppDebugLog.println("total in onPreExecute of MergeContactsTask : " + total);
            // The maximum is the selection size, and progress is published as the 1-based position
            // in the selection.
            mProgressDialog.setMax(total);
        }

        @Override
        protected Void doInBackground(Void... params) {

            String selectedKey, nameKey;
            String[] arrKey;
            ArrayList<Contact> similarContacts;

            for (int i = 0; i < selectedContactKeys.size(); i++) {
                selectedKey = selectedContactKeys.get(i);

                arrKey = selectedKey.split("&&");
                // An entry without "&&" has no map key, so it is skipped with no progress and is
                // not removed later.
                if (arrKey.length <= 1) {
                    continue;
                }
                nameKey = arrKey[1];

                AppDebugLog.println("key in MergeContactsTask : " + selectedKey);

                similarContacts = similarNamesHashMap.get(nameKey);

                AppDebugLog.println("contacts in MergeContactsTask : " + similarContacts);

                if (similarContacts != null && similarContacts.size() > 0) {
                    // getMergedContact builds one contact from the group; if it returns null, the
                    // database steps are skipped, but the entry is still added to mergedKeys
                    // below.
                    Contact mergedContact = appData.getMergedContact(similarContacts);

                    if (mergedContact != null) {

                        ArrayList<Contact> mergedDuplicates = mergedContact.getDuplicateContacts();
                        Contact c;
                        // Each source contact is marked merged and saved, removed from appData's
                        // contact list, and added once to the merged contact's duplicates.
                        for (int j = 0; j < similarContacts.size(); j++) {
                            c = similarContacts.get(j);
                            c.setMerged(true);
                            appData.updateContact(c);

                            if(appData.getContacts().contains(c)) {
                                appData.getContacts().remove(c);
                            }

                            if(!mergedDuplicates.contains(c)) {
                                mergedDuplicates.add(c);
                            }
                        }

                        appData.insertContact(mergedContact);
                        // The id is read after insertContact and is used to name the image file.
                        int id = (int) mergedContact.getId();

                        String imgPath = mergedContact.getImage();

                        AppDebugLog.println("mergedContact Old imgPath : " + mergedContact.getId() + " : " + mergedContact.getName() + " : " + imgPath);

                        File oldImg = new File(imgPath);
                        AppDebugLog.println("Img File : " + oldImg.exists() + " : " + oldImg.getAbsolutePath());

                        File imgDir = appData.getImageDirectory();
                        if(imgDir != null) {
                            // Example: id 42 gives "contact_img_42.jpg" in the image directory;
                            // with no directory, imgPath stays the old path.
                            String name = String.format("contact_img_%s.jpg", id);
                            imgPath = imgDir.getAbsolutePath() + File.separator + name;
                        }

                        // A failed rename (e.g. no image file) keeps the old path.
                        if(oldImg.renameTo(new File(imgPath))) {
                            mergedContact.setImage(imgPath);
                        }

                        // Saved again so the stored record has the final image path.
                        appData.updateContact(mergedContact);

                        AppDebugLog.println("mergedContact imgPath : " + mergedContact.getId() + " : " + mergedContact.getName() + " : " + imgPath);

                    }

                    // Because progress uses the position in the selection, skipped entries leave
                    // gaps, but the last selected group still brings the bar to its maximum.
                    publishProgress(i + 1);
                    // Merged groups leave both the sorted list and the map in onPostExecute, on the
                    // UI thread, so the adapter shows only groups that were not merged.
                    mergedKeys.add(selectedKey);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // cancelProgressDialog sets the dialog to null, so late updates are dropped.
            if (mProgressDialog == null) {
                return;
            }
            mProgressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Each entry is removed from the list as a whole and from the map by its part after
            // "&&"; only entries that passed the split check in doInBackground are here, so index
            // 1 exists.
            for (String selectedKey : mergedKeys) {
                sortedNameKeyList.remove(selectedKey);
                similarNamesHashMap.remove(selectedKey.split("&&")[1]);
            }
            AppDebugLog.println("In onPostExecute : " + sortedNameKeyList.size() + " : " + similarNamesHashMap.size());

            // Setting isSelectAll first makes checkBoxClicked take its clearing branch: the
            // selection is emptied, the count goes to zero, merge is hidden and the rows rebind.
            isSelectAll = true;
            checkBoxClicked();

            cancelProgressDialog();

            // adClosed, registered in loadAds, handles what follows once the ad closes.
            SimilarNamesActivity.super.showInterstitialAd();
        }
    }

}
