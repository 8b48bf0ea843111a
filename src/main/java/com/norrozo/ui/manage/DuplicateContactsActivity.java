/*
 * Lists groups of contacts that the shared ApplicationData holds as duplicates, and merges them
 * either all at once or one group at a time on another screen. Each entry of the sorted key list
 * carries a map key after "&&", and that map key picks the group's contacts from the hash map. The
 * adapter, the merge task and onResume all resolve rows this way. Merge all asks for confirmation,
 * then runs a background task that keeps the first contact of each group and folds the others into
 * it. The task then drops the merged entries, refreshes the list and shows an interstitial ad, and
 * closing that ad may finish the screen. Tapping a row opens the manual merge screen, and onResume
 * removes that row's group when the shared merged flag comes back set.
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

/**
 * This activity is the confirmation dialog's click listener, the list's item click listener and
 * the interstitial ad's listener, so all three callbacks arrive here.
 */
public class DuplicateContactsActivity extends CustomActivity implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, InterstitialAdInterface {
    private ListView listview;
    private Toolbar toolbar;

    private DuplicateContactAdapter adapter;
    private MenuItem btnMerge;
    private ProgressDialog mProgressDialog;
    private String progressBarMsg = "";

    private ApplicationData appData;
    /**
     * Position of the row opened for manual merge, or -1 when none is pending; onResume uses it as
     * an index into sortedNameKeyList.
     */
    private int clickedPosition;
    /**
     * Entries in display order, with the map key after "&&"; row n shows the group of entry n. For
     * example, an entry "Ann&&k7" maps to the group stored under "k7".
     */
    private ArrayList<String> sortedNameKeyList;
    /**
     * Groups of contacts by map key; the first contact of each group is the one the others are
     * merged into, and the map's size is the list's row count.
     */
    private HashMap<String, ArrayList<Contact>> duplicateContactHashMap;

    /* ===========================================================
    INITIALIZATION
    ===============================================================*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_duplicate_contacts);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        listview = (ListView) findViewById(R.id.duplicateContactList);

        initialize();
    }

    /* ===========================================================
    SETUP METHODS
    ===============================================================*/

    private void initialize() {

        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);
        // -1 marks that no row has been opened, so onResume leaves the list alone until a row is
        // tapped.
        clickedPosition = -1;

        setToolbar();
        loadAds();
        //Get Contact Data
        sortedNameKeyList = appData.getSortedNameKeyList();
        duplicateContactHashMap = appData.getHashMap();
        // Without the groups there is nothing to show, so the screen closes before the adapter is
        // set up.
        if (duplicateContactHashMap == null) {
            finish();
            return;
        }

        setList();
    }

    //To load interstitial ad
    private void loadAds() {
        // Points the interstitial at the merge ad unit and registers this activity as its
        // listener, then starts loading so the ad can be ready when the merge-all task finishes.
        setDialogShown(false);
        setInterstitialAdUnitId(getString(R.string.merge_contacts_interstitial_ad_unit_id));
        setInterstitialAdInterface(this);
        loadInterstitialAd();
    }

    //InterstitialAdInterface method
    @Override
    public void adClosed() {
        AppDebugLog.println("In adClosed of DuplicateContactsActivity : " + duplicateContactHashMap.size());
        // Runs after the ad shown at the end of merge all is closed. The shared flags record that
        // contacts changed, and with no groups left the screen closes.
        appData.isAnyContactMerged = true;
        appData.isAnyContactModified = true;
        if (duplicateContactHashMap.size() <= 0) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppDebugLog.println("In onResume of DuplicateContactsActivity : " + appData.isAnyContactMerged + " : " + clickedPosition + " : " + duplicateContactHashMap.size());
        if (appData.isAnyContactMerged) {

            // The position must still index the list. For position 2 holding "Ann&&k7", the group
            // "k7" is dropped from both the list and the map, so the row count and the rows stay
            // matched.
            if (clickedPosition != -1 && clickedPosition < sortedNameKeyList.size()) {
                String key = sortedNameKeyList.get(clickedPosition);
                String[] keyParts = key.split("&&");
                if (keyParts.length > 1) {
                    String mapKey = keyParts[1];
                    if (duplicateContactHashMap.containsKey(mapKey)) {

                        sortedNameKeyList.remove(key);
                        duplicateContactHashMap.remove(mapKey);
                        AppDebugLog.println("After In onResume of DuplicateContactsActivity : " + clickedPosition + " : " + duplicateContactHashMap.size());
                        setList();
                    }
                }

                // Clearing the flag and the position means a later resume does not remove another
                // group; when the position is out of range, both keep their values.
                appData.isAnyContactMerged = false;
                clickedPosition = -1;
            }
        }
    }

    private void setToolbar() {

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_duplicate_contacts));

        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));

        Drawable backIcon = ContextCompat.getDrawable(this, R.drawable.icon_back);
        // The back icon is tinted to the toolbar's menu button color, and its click only closes
        // the screen.
        backIcon.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(backIcon);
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
        getMenuInflater().inflate(R.menu.menu_merge, menu);

        btnMerge = menu.findItem(R.id.action_merge);
        Drawable mergeIcon = ContextCompat.getDrawable(this, R.drawable.icon_merge);
        mergeIcon.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnMerge.setIcon(mergeIcon);

        // With no groups, the merge action is hidden; this reflects the map's size at the time the
        // menu is created.
        if (duplicateContactHashMap.size() <= 0) {
            btnMerge.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_merge) {
            btnMerge = item;
            mergeClicked();
            return true;
        }

        // Items other than merge are reported as not handled here.
        return false;
    }

    private void mergeClicked() {
        // The confirmation only appears when there is a group to merge; its buttons come back to
        // onClick in this activity.
        if (duplicateContactHashMap.size() > 0) {
            appData.showConfirmationAlert(this, getString(R.string.alert_title_confirm), getString(R.string.alert_body_automerge), getString(R.string.button_ok), getString(R.string.button_cancel), this);
        }
    }

    /* ===========================================================
  LIST METHODS
  ===============================================================*/

    private void setList() {

        // The adapter and its listeners are created once; later calls only redraw from the current
        // list and map, and the empty view appears when the row count reaches zero.
        if (adapter == null) {
            adapter = new DuplicateContactAdapter(this);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(this);
            listview.setEmptyView(findViewById(R.id.msgDuplicateContacts));
        }
        adapter.notifyDataSetChanged();
    }

    /* ===========================================================
    DIALOG METHODS
    ===============================================================*/
    @Override
    public void onClick(DialogInterface dialog, int buttonIndex) {
        // Only the OK button starts the merge. The message is set before showProgressDialog reads
        // it, and the dialog exists before the task's onPreExecute sets its maximum.
        if (buttonIndex == DialogInterface.BUTTON_POSITIVE) {
            dialog.cancel();
            progressBarMsg = getResources().getString(R.string.alert_body_merging);
            showProgressDialog();
            new MergeAllDuplicateContactsTask().execute();
        }
    }


    /* ===========================================================
    PROGRESS DIALOG METHODS
    ===============================================================*/

    private void showProgressDialog() {

        // One dialog is reused until cancelProgressDialog clears it. Progress starts at zero with
        // a maximum of zero until the merge task sets the real one. The user can't cancel it while
        // the merge runs, and it is not shown on a finishing activity.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }

        mProgressDialog.setMessage(progressBarMsg);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgress(0);
        mProgressDialog.setMax(0);
        if (!isFinishing())
            mProgressDialog.show();
    }

    private void cancelProgressDialog() {
        if (!isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            // Clearing the reference makes the next showProgressDialog build a new dialog.
            mProgressDialog = null;
        }
    }

    /* ===========================================================
    LIFECYCLE METHODS
    ===============================================================*/
    @Override
    protected void onDestroy() {
        cancelProgressDialog();
        super.onDestroy();
    }

    /* ===========================================================
    MERGE ALL DUPLICATES TASK
    ===============================================================*/

    // Fast Dedupe Merge Logic
    private class MergeAllDuplicateContactsTask extends AsyncTask<Void, Integer, Void> {
        // Entries of the merged groups; they leave the list and the map the adapter reads only in
        // onPostExecute, on the UI thread.
        private ArrayList<String> mergedKeys = new ArrayList<String>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // One step per entry of the sorted list, counted before any entry is removed; entries
            // that doInBackground skips advance nothing, so the bar may end below its maximum.
            int max = sortedNameKeyList.size();

            mProgressDialog.setMax(max);
        }

        protected Void doInBackground(Void... nothing) {

            Contact mergedContact;
            ArrayList<Contact> similarContacts;
            ArrayList<Contact> dupContacts;

            int index = 0;
            // Each entry whose group has contacts is merged into its first contact. The others are
            // flagged as merged, saved, taken out of the shared contact list and added once to the
            // first contact's duplicates, so a group [A, B, C] leaves A with B and C among its
            // duplicates. Entries without "&&", or whose group is absent or empty, are skipped and
            // not recorded.
            for (int i = 0; i < sortedNameKeyList.size(); i++) {
                String key = sortedNameKeyList.get(i);
                String[] keyParts = key.split("&&");
                if (keyParts.length > 1) {
                    String mapKey = keyParts[1];
                    similarContacts = duplicateContactHashMap.get(mapKey);
                    if (similarContacts == null || similarContacts.size() <=0) {
                        continue;
                    }

                    mergedContact = similarContacts.get(0);
                    mergedContact.setShouldAddToPhoneBook(false);
                    dupContacts = mergedContact.getDuplicateContacts();
                    // The id is narrowed to int to build the image file name below.
                    int id = (int) mergedContact.getId();

                    for (int j = 1; j < similarContacts.size(); j++) {
                        Contact duplicateContact = similarContacts.get(j);
                        duplicateContact.setMerged(true);
                        appData.updateContact(duplicateContact);
                        if (appData.getContacts().contains(duplicateContact)) {
                            appData.getContacts().remove(duplicateContact);
                        }
                        if (!dupContacts.contains(duplicateContact)) {
                            dupContacts.add(duplicateContact);
                        }
                    }
                    String imgPath = mergedContact.getImage();
                    AppDebugLog.println("mergedContact Old imgPath : " + mergedContact.getId() + " : " + mergedContact.getName() + " : " + imgPath);
                    File imgFile = new File(imgPath);
                    AppDebugLog.println("Img File : " + imgFile.exists() + " : " + imgFile.getAbsolutePath());

                    File imageDir = appData.getImageDirectory();
                    if (imageDir != null) {
                        // With an image directory, the image moves to a name built from the kept
                        // contact's id; for example, id 42 gives contact_img_42.jpg in that
                        // directory. Without a directory, the target is the same path as the
                        // source.
                        imgPath = imageDir.getAbsolutePath() + File.separator + String.format("contact_img_%s.jpg", id);
                    }
                    // A failed rename (e.g. no image file) keeps the old path.
                    if (imgFile.renameTo(new File(imgPath))) {
                        mergedContact.setImage(imgPath);
                    }
                    appData.updateContact(mergedContact);
                    AppDebugLog.println("mergedContact imgPath : " + mergedContact.getId() + " : " + mergedContact.getName() + " : " + imgPath);

                    // Progress is the number of groups merged before this one, so three merged
                    // groups report 0, 1 and 2.
                    publishProgress(index);
                    mergedKeys.add(key);
                    index++;
                }
            }

            return null;
        }

        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The reference is null once cancelProgressDialog has run, and then updates are
            // dropped.
            if (mProgressDialog == null)
                return;
            mProgressDialog.setProgress(values[0]);

        }

        protected void onPostExecute(Void nothing) {

            // Each recorded entry had a map key after "&&", so index 1 exists here; removing the
            // entry and its group together keeps the rows matched to the map.
            for (String key : mergedKeys) {
                sortedNameKeyList.remove(key);
                duplicateContactHashMap.remove(key.split("&&")[1]);
            }
            AppDebugLog.println("In onPostExecute : " + sortedNameKeyList.size() + " : " + duplicateContactHashMap.size());

            // The dialog closes and the list redraws before the ad is shown; adClosed then decides
            // whether the screen closes.
            cancelProgressDialog();
            setList();
            showInterstitialAd();
        }
    }



    /* ===========================================================
    DUPLICATE CONTACTS ADAPTER
    ===============================================================*/

    private class DuplicateContactAdapter extends BaseAdapter {
        LayoutInflater mInflater;
        Context context;
        ArrayList<Contact> similarContacts;

        public DuplicateContactAdapter(Context c) {
            context = c;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The row count comes from the map while rows are resolved through the sorted list;
            // every removal in this activity takes out one entry and its group together.
            return duplicateContactHashMap.size();
        }

        @Override
        public Object getItem(int position) {
            // The row's group, found through its sorted entry as in getView.
            String[] keyParts = sortedNameKeyList.get(position).split("&&");
            return keyParts.length > 1 ? duplicateContactHashMap.get(keyParts[1]) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

           cellHolder holder;

            // A row keeps its holder in its tag, so the child views are looked up only when a row
            // is inflated.
            if (convertView == null) {

                convertView = mInflater.inflate(R.layout.cell_duplicate_contacts, null);

                holder = new cellHolder();
                holder.nameHeading = (TextView) convertView.findViewById(R.id.duplicateContactHeading);
                holder.similarNames = (TextView) convertView.findViewById(R.id.duplicateContactNames);
                holder.key = (TextView) convertView.findViewById(R.id.keyDuplicateContact);
                holder.contactCircle = (ContactImageView) convertView.findViewById(R.id.contactImageCircle);
                holder.image = (ImageView) convertView.findViewById(R.id.duplicateContactsContactImage);

                convertView.setTag(holder);

            } else {
                holder = (cellHolder) convertView.getTag();
            }

            // Rows that can't be resolved to a non-empty group are returned without setting any
            // text or image.
            if (position >= sortedNameKeyList.size()) {
                return convertView;
            }

            String key = sortedNameKeyList.get(position);
            String[] keyParts = key.split("&&");
            if (keyParts.length < 2) {
                return convertView;
            }
            String mapKey = keyParts[1];
            similarContacts = duplicateContactHashMap.get(mapKey);
            if (similarContacts == null || similarContacts.size()<= 0) {
                return convertView;
            }

            holder.nameHeading.setText(similarContacts.get(0).getName());

            // The other contacts' names are joined with single spaces. For example, a group [Ann,
            // Anne, Annie] shows the heading Ann and the names "Anne Annie", and a group of one
            // gives an empty string.
            String names = "";
            for (int i = 1; i < similarContacts.size(); i++) {
                Contact c = similarContacts.get(i);
                if (i == 1) {
                    names += c.getName();
                } else {
                    names += " " + c.getName();
                }
            }
            holder.similarNames.setText(names);
            holder.key.setText("All fields match.");

            int width = (int) DuplicateContactsActivity.this.getResources().getDimension(R.dimen.image_width);
            int height = (int) DuplicateContactsActivity.this.getResources().getDimension(R.dimen.image_Height);

            Bitmap bitmap = appData.decodeFile(similarContacts.get(0).getImage(),width,height);
            // Both image views are hidden first, so a recycled row shows only the one chosen
            // below; a null bitmap falls back to the letter circle.
            holder.image.setVisibility(View.GONE);
            holder.contactCircle.setVisibility(View.GONE);
            if (bitmap == null) {
                holder.contactCircle.setVisibility(View.VISIBLE);
                String name = similarContacts.get(0).getName();
                // An empty name shows "#" as its letter.
                if (name.length() <= 0) {
                    name = "#";
                }
                char firstChar = name.substring(0, 1).charAt(0);

                holder.contactCircle.setFirstLetter(firstChar + "");
                holder.contactCircle.setTag(position);
                holder.contactCircle.setCircleColor(similarContacts.get(0).getContactImgCircleColor());
            } else {

                holder.image.setVisibility(View.VISIBLE);
                holder.image.setImageBitmap(bitmap);
                holder.image.setTag(position);
            }
            return convertView;
        }

        /**
         * Views of one row, stored in the row's tag so recycled rows reuse them.
         */
        private class cellHolder {
            TextView nameHeading, similarNames, key;
            ContactImageView contactCircle;
            ImageView image;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Remembered so onResume can remove this group once the manual merge screen reports a
        // merge; an earlier merge must not count.
        clickedPosition = position;
        appData.isAnyContactMerged = false;
        Intent intent = new Intent(DuplicateContactsActivity.this, SelectContactsForMergeActivity.class);
        intent.putExtra("position", clickedPosition);
        startActivity(intent);
    }
}
