/*
 * Shows a set of duplicate contacts, copied from the shared list in ApplicationData, in a
 * drag-to-reorder list, with a one-row list below it previewing the contact that merging them
 * would produce. Dropping a row reorders the duplicates in place, and the preview is rebuilt from
 * the new order by appData.getMergedContact. The merge menu item starts a background task that
 * marks each duplicate merged, removes it from the app's contact list, stores the merged contact,
 * then moves its image to a file named after the stored id and saves it again. When the task ends
 * an interstitial ad is shown, and its adClosed callback returns RESULT_OK with "isFinish" set to
 * the caller. Tapping a row in either list hands contacts to ContactDetailsActivity through the
 * shared list.
 */
package com.norrozo.ui.manage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.tlv.TouchListView;
import com.norrozo.custom.AppDebugLog;
import com.norrozo.custom.CustomActivity;
import com.norrozo.custom.CustomAdListener;
import com.norrozo.customviews.ContactImageView;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.interfaces.ActivityAdMobInterface;
import com.norrozo.interfaces.InterstitialAdInterface;
import com.norrozo.ui.contacts.ContactDetailsActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lps.norrozo.R;

import java.io.File;
import java.util.ArrayList;

public class MergeContactActivity extends CustomActivity implements ActivityAdMobInterface, AdapterView.OnItemClickListener,  InterstitialAdInterface {

    private Toolbar toolbar;
    private AdView mAdView;
    private MergeContactAdapter mergeContactAdapter;
    private TouchListView selectedContactsListView;
    private ListView mergeContactsListView;
    private MenuItem btnMerge;

    private ApplicationData appData;
    private ProgressDialog pDialog;
    private DuplicatesContactsAdapter duplicatesContactsAdapter;
    /**
     * The previewed result of the merge, rebuilt after every drop; it is also the object the merge
     * task stores and renames the image for.
     */
    private Contact mergedContact;
    /**
     * Also the backing list of DuplicatesContactsAdapter, so the adapter's remove and insert
     * reorder this list directly and getMergedContact sees the new order.
     */
    private ArrayList<Contact> duplicateContacts;
    /**
     * Holds only the single merged contact; MergeContactAdapter reads its count and items from
     * here.
     */
    private ArrayList<Contact> mergedContacts;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge_contact);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        selectedContactsListView = (TouchListView) findViewById(R.id.selectedContactsList);
        mergeContactsListView = (ListView) findViewById(R.id.mergeContactList);
        mAdView = (AdView) findViewById(R.id.adView);

        this.initialize();
    }

    private void initialize() {
        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);

        this.setToolbar();
        this.loadAds();

        mergedContacts = new ArrayList<Contact>();

        // A separate copy is taken because onItemClick clears and refills the shared list; without
        // the copy, opening a detail screen would change the duplicates shown here.
        duplicateContacts = new ArrayList<Contact>(appData.getSharedArrayList());
        // The merged contact depends on the order of the list passed in, which is why onDrop calls
        // this again after every reorder.
        mergedContact = appData.getMergedContact(duplicateContacts);
        mergedContacts.add(mergedContact);

        this.setSelectedContactsList();
        this.setMergedContactsList();
    }

    private void loadAds() {
        // The banner starts hidden and stays hidden for pro users, since no ad is requested for
        // them; displayAd switches it on or off later.
        mAdView.setVisibility(View.GONE);

        if(!appData.isProVersion()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new CustomAdListener(this));
        }

        // The interstitial is set up and loaded here, well before the merge ends, so that
        // onPostExecute can show it; the unit id and callback are set before loadInterstitialAd is
        // called.
        super.setDialogShown(false);
        super.setInterstitialAdUnitId(getString(R.string.merge_contacts_interstitial_ad_unit_id));
        super.setInterstitialAdInterface(this);
        super.loadInterstitialAd();
    }

    /**
     * The merge result reaches the caller only through this callback; the back arrow finishes
     * without setting a result, so the caller then gets the default RESULT_CANCELED.
     */
    @Override
    public void adClosed() {
        AppDebugLog.println("In adClosed of MergeContactActivity : ");

        Intent returnIntent = new Intent();
        returnIntent.putExtra("isFinish", true);
        this.setResult(RESULT_OK, returnIntent);
        this.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mAdView = (AdView) this.findViewById(R.id.adView);
        appData.renewAd(mAdView);
    }


    private void setToolbar() {
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setTitle(getString(R.string.title_merge_contact));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));

        Drawable backIcon = ContextCompat.getDrawable(this, R.drawable.icon_back);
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

        Drawable icMergeIcon = ContextCompat.getDrawable(this, R.drawable.icon_merge);
        icMergeIcon.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnMerge.setIcon(icMergeIcon);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.action_merge) {
            btnMerge = item;
            mergeClicked();
            return true;
        }

        return false;
    }

    private void mergeClicked() {
        MergeContactsTask mergeContactsTask = new MergeContactsTask();
        // On API 11 and later the task runs on the thread pool instead of the default serial
        // executor; older releases only have execute.
        if(Build.VERSION.SDK_INT >= 11) {
            mergeContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            mergeContactsTask.execute();
        }
    }

    private void showProgressDialog() {
        // The dialog is built lazily, and cancelProgressDialog drops the reference after
        // dismissing it, so the next call builds a new one.
        if(pDialog == null) {
            pDialog = new ProgressDialog(this);
            pDialog.setTitle(this.getString(R.string.alert_title_loading1));
            pDialog.setMessage(this.getString(R.string.alert_body_wait));
        }

        // A dialog is not shown on an activity that is already finishing, which would leave a
        // window attached to a dying activity.
        if(!isFinishing()) {
            pDialog.show();
        }
    }

    private void cancelProgressDialog() {
        // A dialog that exists but is not showing is kept and reused by the next
        // showProgressDialog.
        if(pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
            pDialog=null;
        }
    }

    private void setSelectedContactsList() {
        // Adapter and listeners are attached only once; later calls just redraw the rows.
        if(duplicatesContactsAdapter == null) {
            this.duplicatesContactsAdapter = new DuplicatesContactsAdapter(this);
            selectedContactsListView.setAdapter(duplicatesContactsAdapter);
            selectedContactsListView.setDropListener(onDrop);
            selectedContactsListView.setOnItemClickListener(this);
        }

        duplicatesContactsAdapter.notifyDataSetChanged();
    }

    /**
     * Moves the dragged contact from position from to position to. For example, with [A, B, C] and
     * a drop from 0 to 2, A is removed giving [B, C], then inserted at 2 giving [B, C, A]. Because
     * the adapter writes to duplicateContacts, the merged contact is then recomputed from the new
     * order. mergedContacts is cleared before the add so it still holds one entry, and the lower
     * list is redrawn.
     */
    private TouchListView.DropListener onDrop =new TouchListView.DropListener() {
        @Override
        public void drop(int from, int to) {

            Contact item = duplicatesContactsAdapter.getItem(from);

            duplicatesContactsAdapter.remove(item);
            duplicatesContactsAdapter.insert(item, to);

            mergedContact = appData.getMergedContact(duplicateContacts);

            mergedContacts.clear();
            mergedContacts.add(mergedContact);
            mergeContactAdapter.notifyDataSetChanged();
        }
    };

    private void setMergedContactsList() {
        if(mergeContactAdapter == null) {
            this.mergeContactAdapter = new MergeContactAdapter(this);
            mergeContactsListView.setAdapter(mergeContactAdapter);
            mergeContactsListView.setOnItemClickListener(this);
        }

        mergeContactAdapter.notifyDataSetChanged();
    }
    

    @Override
    protected void onResume() {
        super.onResume();

        if(mAdView != null) {
            mAdView.resume();
        }

        // Redraws the duplicate rows whenever the activity comes back, for example after returning
        // from ContactDetailsActivity; the merged-contact row is not refreshed here.
        if (duplicatesContactsAdapter != null) {
            duplicatesContactsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        // The banner is paused before the superclass call and destroyed before onDestroy
        // completes. The progress dialog is also dismissed so it is not left attached to a
        // destroyed activity.
        if(mAdView != null) {
            mAdView.pause();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if(mAdView != null) {
            mAdView.destroy();
        }

        this.cancelProgressDialog();
        super.onDestroy();
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and handle the dialog and the ad;
     * doInBackground does all the contact updates off the main thread.
     */
    private class MergeContactsTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... param) {
            // The modified flag is set first, before any contact is changed.
            appData.isAnyContactModified = true;

            ArrayList<Contact> mergedDuplicates;

            Contact contact;

            // This is the merged contact's own list, changed in place, so each duplicate added
            // below becomes part of the merged contact.
            mergedDuplicates = mergedContact.getDuplicateContacts();

            AppDebugLog.println("mergedContact name mergeClicked :" + mergedContact.getFirstName());

            for(int i = 0; i< duplicateContacts.size(); i++) {
                contact = duplicateContacts.get(i);

                AppDebugLog.println("contact name mergeClicked :" + contact.getFirstName());

                // Each duplicate is marked merged and saved before it is removed from the
                // in-memory list, so the stored record keeps the merged flag.
                contact.setMerged(true);
                appData.updateContact(contact);


                if (appData.getContacts().contains(contact)){
                    appData.getContacts().remove(contact);
                }

                // The contains check, based on Contact.equals, stops a duplicate from being listed
                // twice when getMergedContact already added it.
                if (!mergedDuplicates.contains(contact)) {
                    mergedDuplicates.add(contact);
                }
            }

            // Save merged contact string data and image with contact id
            appData.insertContact(mergedContact);

            // The id is read only after insertContact, so the image name uses the id of the stored
            // record; for id 42 the target becomes contact_img_42.jpg. The cast keeps only the low
            // 32 bits of the long id.
            int contactId = (int) mergedContact.getId();

            String imgPath = mergedContact.getImage();
            AppDebugLog.println("mergedContact Old imgPath : " + mergedContact.getId() + " : " + mergedContact.getName() + " : " + imgPath);

            File imgFile = new  File(imgPath);
            AppDebugLog.println("Img File : " + imgFile.exists() + " : " + imgFile.getAbsolutePath());

            File contactImageDirectory = appData.getImageDirectory();

            // Without an image directory, imgPath keeps the old path and the rename has no new
            // place to move the file to.
            if(contactImageDirectory != null) {
                imgPath = contactImageDirectory.getAbsolutePath() + File.separator + String.format("contact_img_%s.jpg", contactId);
            }

            // The merged contact is saved again so the stored record points at the renamed image;
            // when there is no file to rename, it keeps its old path.
            if(imgFile.renameTo(new File(imgPath))) {
                mergedContact.setImage(imgPath);
            }
            appData.updateContact(mergedContact);

            AppDebugLog.println("mergedContact imgPath : " + mergedContact.getId() + " : " + mergedContact.getName() + " : " + imgPath);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is closed and the merged flag is set before the interstitial appears;
            // finishing with a result is left to adClosed.
            cancelProgressDialog();
            appData.isAnyContactMerged = true;
            MergeContactActivity.super.showInterstitialAd();
        }
    }

    /**
     * Called with the banner's visibility; false hides it so the layout takes up no space for it.
     */
    @Override
    public void displayAd(boolean isVisible) {
        if(isVisible) {
            mAdView.setVisibility(View.VISIBLE);
        }
        else {
            mAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Both lists use this listener and are told apart by parent. For the upper list the shared
     * list is refilled with the duplicates in their current order, so position indexes the tapped
     * contact. For the lower list the shared list holds only the merged contact, so the index
     * passed is 0. "Flag" set to "MergeContact" tells the detail screen where it was opened from.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (parent == selectedContactsListView) {
            appData.getSharedArrayList().clear();
            appData.getSharedArrayList().addAll(duplicateContacts);

            Intent detailsIntent = new Intent(getApplicationContext(), ContactDetailsActivity.class);
            detailsIntent.putExtra("position", position);
            detailsIntent.putExtra("Flag", "MergeContact");
            startActivity(detailsIntent);
        }
        else if (parent == mergeContactsListView) {
            appData.getSharedArrayList().clear();
            appData.getSharedArrayList().add(mergedContact);

            Intent detailsIntent = new Intent(getApplicationContext(), ContactDetailsActivity.class);
            detailsIntent.putExtra("position", appData.getSharedArrayList().indexOf(mergedContact));
            detailsIntent.putExtra("Flag", "MergeContact");
            startActivity(detailsIntent);
        }
    }

    /**
     * Built on duplicateContacts itself rather than a copy, and getCount and getItem read that
     * same list, so drag reorders and the rows always agree; item ids are just positions.
     */
    private class DuplicatesContactsAdapter extends ArrayAdapter<Contact> {
        LayoutInflater mInflater;
        Context context;

        public DuplicatesContactsAdapter(Context context) {
            super(context, R.layout.cell_merge_contact, duplicateContacts);
            this.context = context;
            this.mInflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            return duplicateContacts.size();
        }

        @Override
        public Contact getItem(int position) {
            return duplicateContacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            cellHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_merge_contact, null);
                holder = new cellHolder();
                holder.contactName = (TextView) convertView.findViewById(R.id.mergeContactName);
                holder.image = (ImageView) convertView.findViewById(R.id.mergeContactImage);
                holder.contactCircle = (ContactImageView) convertView.findViewById(R.id.contactImageCircle);
                convertView.setTag(holder);
            } else {
                holder = (cellHolder) convertView.getTag();
            }
            // Rows are filled only when the position is within the list; otherwise the recycled
            // view is returned as it is.
            if(position < duplicateContacts.size()) {
                Contact contact;
                contact = duplicateContacts.get(position);
                holder.contactName.setText(contact.getName());

                // The dimensions are converted to pixels and cut to int, then used as the target
                // size for decoding the contact's image.
                int width = (int) getResources().getDimension(R.dimen.image_width);
                int height = (int) getResources().getDimension(R.dimen.image_Height);
                final Bitmap bitmap = appData.decodeFile(contact.getImage(), width, height);

                // Both image views are hidden first because rows are recycled; exactly one is then
                // made visible, depending on whether the decode gave a bitmap.
                holder.image.setVisibility(View.GONE);
                holder.contactCircle.setVisibility(View.GONE);
                if (bitmap == null) {

                    holder.contactCircle.setVisibility(View.VISIBLE);

                    String name = contact.getName();
                    // An empty name is replaced by "#" so substring(0, 1) has a character to take;
                    // "Anna" gives "A" and "" gives "#".
                    if (name.length() <= 0) {
                        name = "#";
                    }

                    String firstLetter = name.substring(0, 1);
                    holder.contactCircle.setFirstLetter(firstLetter);
                    holder.contactCircle.setCircleColor(contact.getContactImgCircleColor());
                    // The tag records the row position on whichever image view is shown.
                    holder.contactCircle.setTag(position);

                } else {
                    holder.image.setVisibility(View.VISIBLE);
                    holder.image.setImageBitmap(bitmap);
                    holder.image.setTag(position);
                }
            }

            return convertView;
        }

        private class cellHolder {
            TextView contactName;
            ImageView image;
            ContactImageView contactCircle;
        }
    }

    /**
     * Constructed with no backing list, so the overridden getCount and getItem, which read
     * mergedContacts, decide what the list shows.
     */
    private class MergeContactAdapter extends ArrayAdapter<Contact> {
        LayoutInflater mInflater;
        Context context;

        public MergeContactAdapter(Context context) {
            super(context, 0);
            this.context = context;
            this.mInflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            return mergedContacts.size();
        }

        @Override
        public Contact getItem(int position) {
            return mergedContacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            cellHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_merge_contact, null);
                holder = new cellHolder();
                holder.contactName = (TextView) convertView.findViewById(R.id.mergeContactName);
                // lbl is looked up in the activity's view tree, not in the row, and its text is
                // set again on every bind.
                holder.lbl = (TextView) findViewById(R.id.lblmergeContact);
                holder.image = (ImageView) convertView.findViewById(R.id.mergeContactImage);
                holder.contactCircle = (ContactImageView) convertView.findViewById(R.id.contactImageCircle);
                // The row layout's icon view, found by the support library's id, is hidden once at
                // inflation; recycled rows keep it hidden.
                holder.icon = (ImageView) convertView.findViewById(android.support.v4.R.id.icon);
                holder.icon.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (cellHolder) convertView.getTag();
            }

            Contact contact;
            // No bounds check is needed here because getCount returns the size of this same list.
            contact = mergedContacts.get(position);

            holder.contactName.setText(contact.getName());
            holder.lbl.setText(MergeContactActivity.this.getString(R.string.lbl2));

            int width = (int)MergeContactActivity.this.getResources().getDimension(R.dimen.image_width);
            int height = (int)MergeContactActivity.this.getResources().getDimension(R.dimen.image_Height);
            final Bitmap bitmap = appData.decodeFile(contact.getImage(), width, height);
            holder.image.setVisibility(View.GONE);
            holder.contactCircle.setVisibility(View.GONE);
            // Without a decoded image, the circle shows the first letter of the name, or "#" when
            // the name is empty, in the contact's circle colour.
            if(bitmap == null) {
                holder.contactCircle.setVisibility(View.VISIBLE);

                String name = contact.getName();
                if(name.length() <= 0) {
                    name = "#";
                }

                String firstLetter = name.substring(0, 1);
                holder.contactCircle.setFirstLetter(firstLetter);
                holder.contactCircle.setCircleColor(contact.getContactImgCircleColor());
                holder.contactCircle.setTag(position);

            }
            else {
                holder.image.setVisibility(View.VISIBLE);
                holder.image.setImageBitmap(bitmap);
                holder.image.setTag(position);
            }

            return convertView;
        }

        private class cellHolder {
            TextView contactName, lbl;
            ImageView image, icon;
            ContactImageView contactCircle;
        }
    }
}
