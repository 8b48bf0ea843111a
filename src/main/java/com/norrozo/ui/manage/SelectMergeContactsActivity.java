/*
 * Presents one group of similar contacts as a checklist so the user can choose which ones go to
 * MergeContactActivity. initialize uses the "position" extra to pick a key from ApplicationData's
 * sorted key list, takes the part after "&&" as the group key, and loads that group from the
 * shared map. All contacts start checked in both similarContacts and selectedContacts, and groups
 * of at most two skip straight to the merge screen. Taps flip a contact's isChecked flag, keep
 * selectedContacts in step and switch the merge menu item on or off. goToMerge fills
 * ApplicationData's shared list with the selection before launching, and a returned isFinish
 * closes this screen.
 */
package com.norrozo.ui.manage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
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

import com.norrozo.custom.AppDebugLog;
import com.norrozo.custom.CustomAdListener;
import com.norrozo.customviews.ContactImageView;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.interfaces.ActivityAdMobInterface;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lps.norrozo.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectMergeContactsActivity extends AppCompatActivity implements ActivityAdMobInterface, AdapterView.OnItemClickListener {

    private Toolbar toolbar;
    private ListView listview;
    private MergeListAdapter adapter;

    private ApplicationData appData;
    /**
     * Shared key list from ApplicationData; position picks the entry whose group is listed here.
     */
    private ArrayList<String> sortedNameKeyList;
    /**
     * Set from the "position" extra, or left at 0 when the extra is absent.
     */
    private int position;
    private HashMap<String, ArrayList<Contact>> hashMap, mergedHashMap;
    /**
     * similarContacts is the whole group and drives the list; selectedContacts is the checked
     * subset that goToMerge publishes.
     */
    private ArrayList<Contact> similarContacts, selectedContacts;
    /**
     * Request code for the merge screen, matched again in onActivityResult.
     */
    private final int REQUEST_CODE = 9999;

    /**
     * Held from onCreateOptionsMenu so cellClicked can change its visibility.
     */
    private MenuItem btnMerge;

    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_merge_contacts);

        toolbar = findViewById(R.id.toolbar);
        listview = findViewById(R.id.mergeList);

        mAdView = findViewById(R.id.adView);

        // Called last because it uses toolbar, listview and mAdView, which must already be found.
        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }
        adapter.setNotifyOnChange(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK answer from the merge screen with "isFinish" true closes this screen;
        // otherwise the user stays on the checklist.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {

            boolean isFinish = data.getBooleanExtra("isFinish", false);
            AppDebugLog.println("isFinish In onActivityResult : " + isFinish);

            if (isFinish) {
                finish();
            }

        }

    }

    // ============================================================================================
    // region - Intialize layout Method

    private void initialize() {

        // Any missing piece below (no keys, no map, key lacking "&&", absent or empty group) ends
        // in finish() with nothing shown.
        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);
        sortedNameKeyList = appData.getSortedNameKeyList();

        Intent intent = getIntent();
        if (intent.hasExtra("position")) {
            position = intent.getIntExtra("position", 0);
        }

        if (sortedNameKeyList.size() > 0) {

            setToolbar();
            String key = sortedNameKeyList.get(position);
            // The part after "&&" is the key of the group of similar contacts
            String[] keyArray = key.split("&&");
            hashMap = appData.getHashMap();

            AppDebugLog.println("In initialize : " + keyArray.length + " : " + hashMap);

            // Example: a key "A&&x" splits into ["A", "x"] and "x" selects the group; a key with
            // no "&&" splits into one element and the screen closes.
            if (hashMap != null && keyArray.length >= 2) {

                String identifyName = keyArray[1];

                AppDebugLog.println("key In initialize of SelectMergeContactsActivity : " + position + " : " + identifyName);

                ArrayList<Contact> similarArray = hashMap.get(identifyName);

                if (similarArray != null && similarArray.size() > 0) {

                    // Only references are copied, so setting isChecked below also changes the
                    // Contact objects stored in the shared map.
                    similarContacts = new ArrayList<Contact>(similarArray);

                    for (Contact contact : similarContacts) {
                        contact.isChecked = true;
                    }

                    // Starts with every contact selected, so the checked set equals the whole
                    // group until a row is unchecked.
                    selectedContacts = new ArrayList<Contact>(similarContacts);

                    // Hidden until displayAd(true); no ad is requested in the pro version.
                    mAdView.setVisibility(View.GONE);
                    if (!appData.isProVersion()) {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mAdView.loadAd(adRequest);
                        mAdView.setAdListener(new CustomAdListener(this));
                    }

                    setList();

                    // With two or fewer contacts there is nothing to pick, go straight to merging
                    if (similarContacts.size() <= 2) {
                        // goToMerge(true) launches the merge screen and closes this one at once,
                        // so only groups of three or more stay here for the user to deselect.
                        goToMerge(true);
                    }

                } else {
                    finish();
                }

            } else {
                finish();
            }

        } else {
            finish();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change the banner is found again and passed to ApplicationData to
        // renew.
        mAdView = findViewById(R.id.adView);
        appData.renewAd(mAdView);
    }

    // endregion
    // --------------------------------------------------------------------------------------------------

    // ============================================================================================
    // region - setList

    private void setList() {
        // Built once and then only redrawn; it has no list of its own and always reads
        // similarContacts.
        if (adapter == null) {
            adapter = new MergeListAdapter(this);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(this);
        }

        adapter.notifyDataSetChanged();
    }

    // endregion
    // --------------------------------------------------------------------------------------------------

    // ============================================================================================
    // region - Toolbar

    private void setToolbar() {

        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getString(R.string.lbl_merge));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));

        // Tints the back arrow before installing it; the arrow simply finishes the screen.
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

    // endregion
    // --------------------------------------------------------------------------------------------------

    // ============================================================================================
    // region - Menu Methods

    /**
     * Inflate and Handle the Menu item
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_merge, menu);
        // Saved so cellClicked can later show or hide the merge item.
        btnMerge = menu.findItem(R.id.action_merge);
        Drawable drwIcon = ContextCompat.getDrawable(this, R.drawable.icon_merge);
        drwIcon.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnMerge.setIcon(drwIcon);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isActionHandled = false;

        int id = item.getItemId();


        if (id == R.id.action_merge) {
            btnMerge = item;
            mergeClicked();
            isActionHandled = true;
        }


        // false for anything but the merge item, which is the only one handled here.
        return isActionHandled;
    }

    // endregion
    // --------------------------------------------------------------------------------------------------

    // ============================================================================================
    // region - mergeClicked

    private void mergeClicked() {
        goToMerge(false);
    }

    /**
     * finishAfterStart true finishes this screen right after the merge screen is started.
     */
    private void goToMerge(boolean finishAfterStart) {

        // The merge screen gets the selection only through this shared list, emptied first so an
        // earlier selection does not leak in; the Intent has no extras.
        appData.getSharedArrayList().clear();
        appData.getSharedArrayList().addAll(selectedContacts);

        Intent i = new Intent(this, MergeContactActivity.class);
        startActivityForResult(i, REQUEST_CODE);

        // Finishing straight after the launch means no result is delivered back to this screen for
        // that launch.
        if (finishAfterStart) {
            finish();
        }

    }

    // endregion
    // --------------------------------------------------------------------------------------------------

    // ============================================================================================
    // region - cellClicked

    private void cellClicked(View view) {

        ImageView checkBoxImageView = (ImageView) view;
        // The checkbox carries its Contact as a tag, set in getView.
        Contact contact = (Contact) checkBoxImageView.getTag();

        // Flips the Contact's isChecked, which getView draws from, and adds or removes it in
        // selectedContacts; remove(Object) takes out the first equal element.
        if (!contact.isChecked) {
            selectedContacts.add(contact);
            contact.isChecked = true;
        } else {
            selectedContacts.remove(contact);
            contact.isChecked = false;
        }

        // Visible with two or more checked, or with one checked when the group holds only one.
        // Example: a group of four with one checked hides the item; checking a second shows it
        // again.
        if (selectedContacts.size() >= 2 || (selectedContacts.size() == 1 && similarContacts.size() == 1)) {
            btnMerge.setVisible(true);
        } else {
            btnMerge.setVisible(false);
        }

        // Redraws so each row's tick matches its contact's isChecked.
        setList();
    }

    // endregion
    // --------------------------------------------------------------------------------------------------

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // A tap on any part of the row looks up that row's checkbox and toggles it through
        // cellClicked; a row without one is ignored.
        ImageView checkBoxImageView = (ImageView) view.findViewById(R.id.mergeListCheckBox);
        if (checkBoxImageView != null) {
            cellClicked(checkBoxImageView);
        }

    }

    /**
     * The ArrayAdapter gets resource 0 and no backing list; getCount, getItem and getItemId are
     * overridden so rows are read from similarContacts.
     */
    private class MergeListAdapter extends ArrayAdapter<Contact> {

        Context context;
        LayoutInflater mInflater;

        public MergeListAdapter(Context context) {
            super(context, 0);

            this.context = context;
            mInflater = LayoutInflater.from(context);

        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            cellHolder holder;

            // View holder pattern: a fresh row is inflated and gets a cellHolder as its tag, and a
            // recycled row reuses that holder.
            if (convertView == null) {

                convertView = mInflater.inflate(R.layout.cell_select_merge_contacts, null);

                holder = new cellHolder();
                holder.contactName = (TextView) convertView.findViewById(R.id.mergeListName);
                holder.checkBox = (ImageView) convertView.findViewById(R.id.mergeListCheckBox);
                holder.image = (ImageView) convertView.findViewById(R.id.mergeListImage);
                holder.contactCircle = (ContactImageView) convertView.findViewById(R.id.contactImageCircle);

                convertView.setTag(holder);

            } else {
                holder = (cellHolder) convertView.getTag();
            }

            // Positions beyond similarContacts are not bound and the row comes back as it was.
            if (position < similarContacts.size()) {

                Contact contact = similarContacts.get(position);

                holder.contactName.setText(contact.getName());

                int imgWidth = (int) getResources().getDimension(R.dimen.image_width);
                int imgHeight = (int) getResources().getDimension(R.dimen.image_Height);

                // The image is decoded on every bind at the image_width and image_Height sizes;
                // null switches the row to the letter circle.
                Bitmap mImg = appData.decodeFile(contact.getImage(), imgWidth, imgHeight);

                // Both image views start hidden because a recycled row may still show the view its
                // last contact used.
                holder.image.setVisibility(View.GONE);
                holder.contactCircle.setVisibility(View.GONE);

                if (mImg == null) {

                    holder.contactCircle.setVisibility(View.VISIBLE);

                    String profileName = contact.getName();

                    // An empty name becomes "#" so the first-letter substring below never fails.
                    if (profileName.length() <= 0) {
                        profileName =  "#";
                    }

                    String firstLetter = profileName.substring(0, 1);
                    holder.contactCircle.setFirstLetter(firstLetter);
                    holder.contactCircle.setCircleColor(contact.getContactImgCircleColor());
                    holder.contactCircle.setTag(position);

                } else {

                    holder.image.setVisibility(View.VISIBLE);
                    holder.image.setImageBitmap(mImg);
                    holder.image.setTag(position);

                }

                // Set to unchecked first so a recycled row cannot keep a tick from the contact it
                // showed before.
                holder.checkBox.setImageResource(R.drawable.unchecked);

                if (contact.isChecked) {
                    holder.checkBox.setImageResource(R.drawable.checked);
                }

                holder.checkBox.setColorFilter(ContextCompat.getColor(SelectMergeContactsActivity.this, R.color.colorAccent));

                // cellClicked reads this tag to know which contact was tapped.
                holder.checkBox.setTag(contact);

            }

            return convertView;
        }

        private class cellHolder {

            TextView contactName;
            ImageView checkBox;
            ImageView image;
            ContactImageView contactCircle;

        }

        @Override
        public int getCount() {
            // similarContacts is not altered after initialize, so the row count stays fixed and
            // only the ticks change.
            return similarContacts.size();
        }

        @Override
        public Contact getItem(int i) {
            return similarContacts.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row id equals position.
            return i;
        }

    }

    @Override
    public void displayAd(boolean isDisplay) {
        if (isDisplay) {
            // Toggles the banner; initialize keeps it hidden until this is called with true.
            mAdView.setVisibility(View.VISIBLE);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

}
