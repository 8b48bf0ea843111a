/*
 * Lets the user choose which contacts from one group of similar contacts are merged, then hands
 * the chosen ones to MergeContactActivity. initialize reads the group key at the incoming position
 * from ApplicationData's sorted key list and looks that group up in the shared map. It marks every
 * contact checked and copies them into selectedContacts, and it jumps straight to merging when the
 * group has two or fewer entries. Row taps toggle a contact in selectedContacts and show or hide
 * the merge menu item, while the private adapter draws rows straight from similarContacts.
 * goToMerge passes the selection through ApplicationData's shared list, and this screen closes
 * when the merge screen answers with isFinish.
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

public class SelectContactsForMergeActivity extends AppCompatActivity implements ActivityAdMobInterface, AdapterView.OnItemClickListener {

    private Toolbar toolbar;
    private ListView listview;
    private MergeListAdapter adapter;

    private ApplicationData appData;
    /**
     * Keys shared with other screens through ApplicationData; the entry at position selects which
     * group of similar contacts is shown.
     */
    private ArrayList<String> sortedNameKeyList;
    /**
     * Index into sortedNameKeyList, taken from the "position" extra; it stays 0 when the extra is
     * absent.
     */
    private int position;
    private HashMap<String, ArrayList<Contact>> hashMap, mergedHashMap;
    /**
     * similarContacts holds every contact of the group in list order and backs the adapter;
     * selectedContacts holds those currently checked and is what goToMerge hands on.
     */
    private ArrayList<Contact> similarContacts, selectedContacts;
    /**
     * Tags the startActivityForResult call in goToMerge so onActivityResult reacts only to the
     * merge screen's answer.
     */
    private final int REQUEST_CODE = 9999;

    /**
     * Merge action from the options menu; cellClicked toggles its visibility, so it is only set
     * once onCreateOptionsMenu has run.
     */
    private MenuItem btnMerge;

    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contacts_for_merge);

        toolbar = findViewById(R.id.toolbar);
        listview = findViewById(R.id.mergeList);

        mAdView = findViewById(R.id.adView);

        // initialize needs toolbar, listview and mAdView already looked up, so it runs after the
        // findViewById calls.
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
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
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

        // Closes this screen too when the merge screen returns OK with "isFinish" set; any other
        // answer leaves the current selection open.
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

        // Each failed lookup below (empty key list, no map, key without "&&", missing or empty
        // group) finishes the activity without showing a list.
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

            // For a key such as "A&&x", split gives ["A", "x"] and "x" is looked up in the map; a
            // key without "&&" yields a one-element array and the screen finishes.
            if (hashMap != null && keyArray.length >= 2) {

                String identifyName = keyArray[1];

                AppDebugLog.println("key In initialize of SelectContactsForMergeActivity : " + position + " : " + identifyName);

                ArrayList<Contact> similarArray = hashMap.get(identifyName);

                if (similarArray != null && similarArray.size() > 0) {

                    // The copy constructor copies references only, so the isChecked flags set
                    // below land on the same Contact objects held in the shared map.
                    similarContacts = new ArrayList<Contact>(similarArray);

                    for (Contact contact : similarContacts) {
                        contact.isChecked = true;
                    }

                    // Everything starts selected, so selectedContacts begins equal to
                    // similarContacts until the user unchecks a row.
                    selectedContacts = new ArrayList<Contact>(similarContacts);

                    // The banner stays hidden until displayAd(true); an ad is requested only when
                    // the app is not the pro version.
                    mAdView.setVisibility(View.GONE);
                    if (!appData.isProVersion()) {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mAdView.loadAd(adRequest);
                        mAdView.setAdListener(new CustomAdListener(this));
                    }

                    setList();

                    // With two or fewer contacts there is nothing to pick, go straight to merging
                    if (similarContacts.size() <= 2) {
                        // goToMerge(true) starts the merge screen and finishes this one, so a
                        // group of one or two is never left open for selection; with three or more
                        // the user can deselect rows first.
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
        // Looks the banner up again after a configuration change and lets ApplicationData renew
        // it.
        mAdView = findViewById(R.id.adView);
        appData.renewAd(mAdView);
    }

    // endregion
    // --------------------------------------------------------------------------------------------------

    // ============================================================================================
    // region - setList

    private void setList() {
        // The adapter is created once; later calls only redraw, because it reads similarContacts
        // directly instead of keeping its own copy.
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

        // The back icon is tinted to the toolbar menu color before it is set; tapping it finishes
        // the screen.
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
        // Keeps the merge item so cellClicked can show or hide it later.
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


        // Only the merge item is consumed; any other item returns false.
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
     * When finishAfterStart is true this screen finishes right after starting the merge screen.
     */
    private void goToMerge(boolean finishAfterStart) {

        // The selection is handed over through ApplicationData's shared list, cleared first so
        // nothing from an earlier merge remains; the Intent itself carries no extras.
        appData.getSharedArrayList().clear();
        appData.getSharedArrayList().addAll(selectedContacts);

        Intent i = new Intent(this, MergeContactActivity.class);
        startActivityForResult(i, REQUEST_CODE);

        // When this screen finishes right after the start, no result is delivered back here, so
        // onActivityResult is not reached for that launch.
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
        // getView set the checkbox's tag to its row's Contact, which is how a tap finds the
        // contact to toggle.
        Contact contact = (Contact) checkBoxImageView.getTag();

        // Toggling updates both the Contact's flag, read by getView, and selectedContacts;
        // remove(Object) drops the first element equal to contact.
        if (!contact.isChecked) {
            selectedContacts.add(contact);
            contact.isChecked = true;
        } else {
            selectedContacts.remove(contact);
            contact.isChecked = false;
        }

        // Merge shows with at least two selected, or with the single contact of a one-contact
        // group. Example: in a group of three, unchecking one leaves two and keeps it visible;
        // unchecking a second leaves one of three and hides it.
        if (selectedContacts.size() >= 2 || (selectedContacts.size() == 1 && similarContacts.size() == 1)) {
            btnMerge.setVisible(true);
        } else {
            btnMerge.setVisible(false);
        }

        // Redraws so the checkbox image follows the new isChecked value.
        setList();
    }

    // endregion
    // --------------------------------------------------------------------------------------------------

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // A tap anywhere on the row toggles it by finding the row's checkbox and passing it to
        // cellClicked; rows without one are ignored.
        ImageView checkBoxImageView = (ImageView) view.findViewById(R.id.mergeListCheckBox);
        if (checkBoxImageView != null) {
            cellClicked(checkBoxImageView);
        }

    }

    /**
     * Rows come straight from similarContacts: the ArrayAdapter is built with resource 0 and no
     * list, and getCount, getItem and getItemId are overridden to read the activity's list.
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

            // Rows are recycled; a new row inflates the cell layout and stores a cellHolder in its
            // tag so later binds skip findViewById.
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

            // Binds only positions inside similarContacts; any other position returns the row
            // unchanged.
            if (position < similarContacts.size()) {

                Contact contact = similarContacts.get(position);

                holder.contactName.setText(contact.getName());

                int imgWidth = (int) getResources().getDimension(R.dimen.image_width);
                int imgHeight = (int) getResources().getDimension(R.dimen.image_Height);

                // Each bind decodes the contact's image scaled to the image_width and image_Height
                // dimensions; a null result falls back to the letter circle.
                Bitmap mImg = appData.decodeFile(contact.getImage(), imgWidth, imgHeight);

                // Both image views are hidden first because a recycled row may still show
                // whichever one its previous contact used.
                holder.image.setVisibility(View.GONE);
                holder.contactCircle.setVisibility(View.GONE);

                if (mImg == null) {

                    holder.contactCircle.setVisibility(View.VISIBLE);

                    String profileName = contact.getName();

                    // An empty name falls back to "#" so substring(0, 1) always has a character to
                    // take.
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

                // Reset to unchecked before testing isChecked so a recycled row never keeps the
                // previous contact's tick.
                holder.checkBox.setImageResource(R.drawable.unchecked);

                if (contact.isChecked) {
                    holder.checkBox.setImageResource(R.drawable.checked);
                }

                holder.checkBox.setColorFilter(ContextCompat.getColor(SelectContactsForMergeActivity.this, R.color.colorAccent));

                // Stores the contact on the checkbox for cellClicked to read back.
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
            // The count follows similarContacts, which is not changed after initialize, so only
            // the checked flags vary while the screen is open.
            return similarContacts.size();
        }

        @Override
        public Contact getItem(int i) {
            return similarContacts.get(i);
        }

        @Override
        public long getItemId(int i) {
            // A row's id is simply its position.
            return i;
        }

    }

    @Override
    public void displayAd(boolean isDisplay) {
        if (isDisplay) {
            // Shows or hides the banner; initialize leaves it hidden until this is called with
            // true.
            mAdView.setVisibility(View.VISIBLE);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

}
