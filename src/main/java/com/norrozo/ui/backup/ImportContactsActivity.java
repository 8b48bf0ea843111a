/*
 * Shows the contacts of a vCard file and imports a chosen subset into the phone. initialize
 * resolves the file path from the intent, and then ImportVCardContactsTask parses the file off the
 * UI thread into allContacts, sorts it and copies it into filteredContacts. Search and the account
 * filter later rebuild filteredContacts from allContacts. generateContactMap turns
 * filteredContacts into row tables (alphabets, cellPositions, sectionIndexes) that
 * PhoneBookAdapter and the letter index read. Checked contacts collect in selectedContacts. Saving
 * passes through an optional target-account dialog and a confirmation overlay, then hands the
 * account and the contacts to ImportContactsService through appData's shared temporary list.
 */
package com.norrozo.ui.backup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.norrozo.custom.AndroidCustomField;
import com.norrozo.custom.AndroidCustomFieldScribe;
import com.norrozo.custom.AppDebugLog;
import com.norrozo.custom.CustomActivity;
import com.norrozo.custom.CustomAdListener;
import com.norrozo.customviews.ContactImageView;
import com.norrozo.customviews.CustomTabView;
import com.norrozo.data.AppConstant;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.data.ContactAccount;
import com.norrozo.data.Field;
import com.norrozo.data.Group;
import com.norrozo.interfaces.ActivityAdMobInterface;
import com.norrozo.interfaces.ActivityInterface;
import com.norrozo.interfaces.InterstitialAdInterface;
import com.norrozo.services.ImportContactsService;
import com.norrozo.ui.contacts.ContactDetailsActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lps.norrozo.R;

import ezvcard.VCard;
import ezvcard.io.text.VCardReader;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.Impp;
import ezvcard.property.Nickname;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Url;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is its own listener for ads, list rows, clicks, touches and dialogs, so onClick
 * tells views apart by id and onItemClick tells the lists apart by parent.
 */
public class ImportContactsActivity extends CustomActivity implements ActivityAdMobInterface, AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener, DialogInterface.OnClickListener, ActivityInterface, InterstitialAdInterface {

    private PhoneBookAdapter adapter;
    private ListView listView;
    /**
     * Every contact parsed from the file, sorted once the import ends. Search and filtering never
     * remove anything from it; they always rebuild filteredContacts from it instead.
     */
    private ArrayList<Contact> allContacts;
    /**
     * The contacts currently shown. The row tables and the adapter index into this list, and so
     * does the position that onItemClick passes to ContactDetailsActivity.
     */
    private ArrayList<Contact> filteredContacts;
    /**
     * Checked contacts, in the order they were checked. It can hold contacts outside the current
     * search or filter, since neither of those changes it.
     */
    private ArrayList<Contact> selectedContacts;
    /**
     * Contacts already handed to the import service; getGeneralCell paints their rows with the
     * saved colour.
     */
    private ArrayList<Contact> savedContacts;
    private ApplicationData appData;
    /**
     * Toolbar items captured in onCreateOptionsMenu. They are null until the menu exists, which is
     * why setList checks btnSelection before using it.
     */
    private MenuItem btnSelection, btnSave;
    /**
     * True while the select-all icon shows checked; toolbarCheckBoxClicked reads it to choose
     * between selecting everything and clearing the selection.
     */
    private boolean isCheckedAll;
    private Context context;
    private LayoutInflater inflater;
    private EditText searchText;
    /**
     * Scratch list that FilterContactsTask fills off the UI thread and copies into
     * filteredContacts only in onPostExecute.
     */
    private ArrayList<Contact> tmpList = new ArrayList<>();
    private Toolbar toolbar;
    /**
     * Row index of each letter header outside search mode, in the same order as alphabets.
     */
    private ArrayList<Integer> sectionIndexes;
    /**
     * Distinct first letters of the shown names, with "#" standing for every name that does not
     * start with a letter.
     */
    private ArrayList<String> alphabets;
    /**
     * One entry per list row outside search mode. A header row stores its index into alphabets,
     * and a contact row stores its index into filteredContacts.
     */
    private ArrayList<Integer> cellPositions;
    private LinearLayout llAlphabetContainer;
    private AdView mAdView;
    /**
     * Path of the vCard file, set once in initialize and read by readContactsFromVCF on the
     * background thread.
     */
    private String vCardPath;


    /**
     * Horizontal progress dialog driven through setProgressBar. It is separate from pDialog, which
     * is the spinner shown while reading or filtering.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Delete-first checkbox inside the confirmation overlay. Its state is kept in the tag under
     * R.id.checkbox as the string "0" or "1".
     */
    private ImageView checkBoxDeletePhoneContacts;
    /**
     * Confirmation overlay shown before importing. onBackPressed hides it before doing anything
     * else.
     */
    private RelativeLayout bgrAlerts;
    private TextInputLayout searchInputLayout;
    private ImageView btnCancelSearch;
    /**
     * True while the search box has text. In that mode the adapter lists filteredContacts
     * directly, without letter headers.
     */
    private boolean isSearchList = false;
    /**
     * Tag values of the overlay's Yes, No and checkbox views, read by optionSelected.
     */
    private static final int OPTION_YES = 0, OPTION_NO = 1, OPTION_CHECKBOX = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_contacts);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        bgrAlerts = (RelativeLayout) findViewById(R.id.bgrAlerts);
        bgrAlerts.setVisibility(View.GONE);

        checkBoxDeletePhoneContacts = (ImageView) findViewById(R.id.checkbox);


        listView = (ListView) findViewById(R.id.listView);
        llAlphabetContainer = (LinearLayout) findViewById(R.id.alphabets);

        btnCancelSearch = (ImageView) findViewById(R.id.btnCancel);
        searchText = (EditText) findViewById(R.id.searchText);
        searchInputLayout = (TextInputLayout) findViewById(R.id.searchContainer);


        mAdView = (AdView) findViewById(R.id.adView);

        // Runs after all the view lookups above, because initialize and the methods it calls use
        // these fields.
        initialize();
    }


    @Override
    public void onResume() {
        super.onResume();

        if (mAdView != null) {
            mAdView.resume();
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
        // Both dialogs are dismissed so that neither stays attached to the destroyed activity.
        cancelDialog();
        cancelProgressDialog();
        super.onDestroy();
    }


    /**
     * Sets up shared state in the order the later steps need. Accounts are loaded into appData
     * before the "all accounts" entry and the target accounts are read from it. Every list exists
     * before the import task starts, because that task fills them.
     */
    private void initialize() {
        setToolbar();

        context = this;
        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);

        appData.setContactAccounts();

        inflater = LayoutInflater.from(this);

        vCardPath = "";
        // The path comes from the "vCardPath" extra when present. Otherwise the intent's data Uri
        // is resolved to a file path, and if that fails the raw Uri string is used as it is.
        if (getIntent().hasExtra("vCardPath")) {
            vCardPath = getIntent().getStringExtra("vCardPath");
        } else {
            vCardPath = ApplicationData.getPath(appData.getContext(), getIntent().getData());
            if (vCardPath == null) {
                vCardPath = getIntent().getDataString();
            }
        }

        AppDebugLog.println("vCardPath in initialize : " + vCardPath + " : " + getIntent().getData());
        // With no path there is nothing to read: the activity closes, and the return skips
        // creating the lists and starting the import.
        if (vCardPath.length() <= 0) {
            finish();
            return;
        }

        allContacts = new ArrayList<>();
        filteredContacts = new ArrayList<>();
        selectedContacts = new ArrayList<>();
        savedContacts = new ArrayList<>();
        isCheckedAll = false;

        selectedAccounts = new ArrayList<>();
        filterContactAccounts = new ArrayList<>();
        // The "all accounts" entry always sits at index 0, because later code only appends.
        // filterOptionSelected and FilterAccountListAdapter both treat position 0 as this entry.
        filterContactAccounts.add(appData.getContactAccountById(AppConstant.ALL_CONTACTS_ACCOUNT_ID));

        cellPositions = new ArrayList<>();
        sectionIndexes = new ArrayList<>();
        alphabets = new ArrayList<>();

        // Accounts the contacts can be saved into. When the list is empty, saving skips the
        // account picker and selectedContactAccount stays null.
        targetAccounts = appData.getTargetAccounts();
        AppDebugLog.println("targetAccounts in initialize : " + targetAccounts.size());
        selectedContactAccount = null;

        loadAds();

        setInitialUI();

        setListeners();

        setAccountList();

        // Started last, once the lists, the listeners and the account picker's list exist.
        readFromVCFFile();
    }

    /**
     * The back icon is tinted with SRC_ATOP, so its shape stays and only its colour changes;
     * tapping it closes the activity.
     */
    private void setToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_toolbar));
        toolbar.setTitleTextColor(ContextCompat.getColor(ImportContactsActivity.this, R.color.toolbar_title_txt_color));

        Drawable backIcon = ContextCompat.getDrawable(ImportContactsActivity.this, R.drawable.icon_back);
        backIcon.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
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

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_import_contacts, menu);

        // The items are kept for later visibility changes. The import may finish before or after
        // the menu is built, so each item's visibility is set here from the current state.
        btnSelection = menu.findItem(R.id.action_checkbox);
        btnFilter = menu.findItem(R.id.action_filter);
        btnSave = menu.findItem(R.id.action_save);

        Drawable rightIcon = ContextCompat.getDrawable(ImportContactsActivity.this, R.drawable.icon_save);
        rightIcon.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnSave.setIcon(rightIcon);
        // Save shows only while at least one contact is selected.
        if (selectedContacts.size() <= 0)
            btnSave.setVisible(false);

        Drawable btnSelectionIcon = ContextCompat.getDrawable(ImportContactsActivity.this, R.drawable.icon_unchecked);
        btnSelectionIcon.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnSelection.setIcon(btnSelectionIcon);

        if (filteredContacts.size() <= 0)
            btnSelection.setVisible(false);

        Drawable btnFilterIcon = ContextCompat.getDrawable(ImportContactsActivity.this, R.drawable.icon_filter);
        btnFilterIcon.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnFilter.setIcon(btnFilterIcon);
        // The filter button needs the filter dialog, which setFilterAccountList creates only when
        // the file named at least one account.
        btnFilter.setVisible(filterAccountListAdapter != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each case stores the tapped item before acting, so the handlers change the same item
        // that the toolbar shows.
        switch (id) {
            case R.id.action_checkbox:
                btnSelection = item;
                toolbarCheckBoxClicked();
                return true;

            case R.id.action_save:
                btnSave = item;
                saveClicked();
                return true;

            case R.id.action_filter:
                btnFilter = item;
                filterClicked();
                return true;
        }

        return false;
    }


    private void filterClicked() {
        showFilterAccountSelectionDialog();
    }

    /**
     * Looks up the banner view again after the configuration change and lets appData reload the ad
     * into it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mAdView = (AdView) findViewById(R.id.adView);
        appData.renewAd(mAdView);
    }

    /**
     * The banner stays hidden until displayAd is asked to show it, and pro versions request no
     * banner at all. The interstitial is set up in either case.
     */
    private void loadAds() {
        mAdView.setVisibility(View.GONE);
        if (!appData.isProVersion()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new CustomAdListener(this));
        }

        super.setDialogShown(false);
        super.setInterstitialAdUnitId(this.getString(R.string.backup_contacts_interstitial_ad_unit_id));
        super.setInterstitialAdInterface(this);
        super.loadInterstitialAd();
    }

    /**
     * Requests the next interstitial after the current one closes.
     */
    @Override
    public void adClosed() {
        super.loadInterstitialAd();
    }

    private void setInitialUI() {
        llAlphabetContainer.setVisibility(View.GONE);
    }

    /**
     * The touch listener on the list only hides the keyboard. Row taps and the search cancel
     * button go to this activity's onItemClick and onClick.
     */
    private void setListeners() {
        btnCancelSearch.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnTouchListener(this);

        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // There is no list to search until the import has created the adapter.
                if (adapter == null)
                    return;

                String searchString = searchText.getText().toString();

                // Any text switches to search mode, so the letter column hides and the cancel
                // button appears. Empty text restores the letter column and hides the cancel
                // button.
                if (searchString.length() > 0) {
                    isSearchList = true;

                    btnCancelSearch.setVisibility(View.VISIBLE);
                    llAlphabetContainer.setVisibility(View.GONE);
                } else {
                    isSearchList = false;

                    llAlphabetContainer.setVisibility(View.VISIBLE);
                    btnCancelSearch.setVisibility(View.GONE);
                }

                // The adapter reads filteredContacts directly, so the list is cleared and refilled
                // here on the UI thread before updateList redraws it.
                filteredContacts.clear();

                for (Contact contact : allContacts) {
                    String contactName = contact.getName().toString();

                    // The search text is quoted so it matches as a literal, case-insensitive
                    // substring of the name. filteredContacts is rebuilt from allContacts on every
                    // keystroke, and once the file named accounts, the account filter applies too.
                    Pattern pattern = Pattern.compile(Pattern.quote(searchString), Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(contactName);

                    // isMatchedContact checks the name again, because isSearchList is already true
                    // at this point, and then applies the ticked accounts. For example, the text
                    // "an" keeps "Ann" and "Dan", and narrows them further to the ticked accounts.
                    if (matcher.find() && (filterAccountListAdapter == null || isMatchedContact(contact))) {
                        if (!filteredContacts.contains(contact)) {
                            filteredContacts.add(contact);
                        }
                    }
                }

                updateList();

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Runs once the import succeeds. It fills the count hint and the row tables first, because the
     * adapter created next reads them.
     */
    private void setList() {
        setContactCount();
        generateContactMap();

        // The adapter is created only here, so code that checks adapter for null treats the list
        // as not loaded yet.
        if (adapter == null) {
            adapter = new PhoneBookAdapter();
            listView.setAdapter(adapter);

            View emptyView = findViewById(R.id.txtNoRecords);
            listView.setEmptyView(emptyView);
        }

        // Hands the shown list to appData, the same list that the positions from onItemClick index
        // into.
        appData.setImportedContacts(filteredContacts);

        if (btnSelection != null)
            btnSelection.setVisible(true);

        // With no contacts, the select-all button and the whole search bar are hidden.
        if (filteredContacts.size() <= 0) {
            if (btnSelection != null)
                btnSelection.setVisible(false);

            View searchBar = findViewById(R.id.searchBar);
            searchBar.setVisibility(View.GONE);
        }
    }

    /**
     * The hint fills the count placeholder of the searchHint string; for example, 42 shown
     * contacts put 42 into it.
     */
    private void setContactCount() {
        int contactCount = filteredContacts.size();
        searchInputLayout.setHint(String.format(getString(R.string.searchHint), contactCount));

        // The letter column shows only outside search mode, and only when at least one contact is
        // shown.
        if (isSearchList) {
            llAlphabetContainer.setVisibility(View.GONE);
        } else {
            llAlphabetContainer.setVisibility(View.VISIBLE);

            if (filteredContacts.size() <= 0) {
                llAlphabetContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the row tables from filteredContacts. A new first letter adds a header row: its row
     * index goes to sectionIndexes, and its cellPositions entry is its index into alphabets. Every
     * contact then adds a row holding its own index. Example: Ann, Bob and Bea give alphabets [A,
     * B], cellPositions [0, 0, 1, 1, 2] and sectionIndexes [0, 2], so row 2 is the B header and
     * row 4 is Bea.
     */
    private void generateContactMap() {
        alphabets.clear();
        cellPositions.clear();
        sectionIndexes.clear();

        for (int i = 0; i < filteredContacts.size(); i++) {
            Contact contact = filteredContacts.get(i);
            String alphabet;
            // A contact with an empty name gets no row outside search mode.
            if (contact.getName().length() > 0) {
                alphabet = contact.getName().substring(0, 1).toUpperCase();
                // Digits, symbols and other non-letters all share one "#" section.
                if (!Character.isLetter(alphabet.charAt(0))) {
                    alphabet = "#";
                }

                // A letter seen before adds no second header, so a letter's contacts sit together
                // under its header only when the list is sorted.
                if (alphabets.indexOf(alphabet) == -1) {
                    sectionIndexes.add(cellPositions.size());
                    cellPositions.add(alphabets.size());
                    alphabets.add(alphabet);
                }
                cellPositions.add(i);
            }
        }
        AppDebugLog.println("In generateContactMap : " + alphabets.size() + " : " + sectionIndexes.size() + " : " + cellPositions.size());

        // The letter column is rebuilt to match the tables. Each letter view carries its header's
        // row index as a tag for alphabetClicked.
        llAlphabetContainer.removeAllViews();

        for (String alphabet : alphabets) {
            int sectionIndex = sectionIndexes.get(alphabets.indexOf(alphabet));

            TextView txtAplhabet = (TextView) inflater.inflate(R.layout.view_alphabet, llAlphabetContainer, false);
            txtAplhabet.setText(alphabet);
            txtAplhabet.setTag(R.id.txtAplhabet, sectionIndex);
            txtAplhabet.setOnClickListener(this);
            llAlphabetContainer.addView(txtAplhabet);
        }
    }

    /**
     * Scrolls so that the tapped letter's header row is at the top, using the row index that
     * generateContactMap stored in the tag.
     */
    private void alphabetClicked(View v) {
        TextView txtAlphabet = (TextView) v;
        int sectionIndex = Integer.parseInt(txtAlphabet.getTag(R.id.txtAplhabet).toString());
        AppDebugLog.println("sectionIndex In alphabetClicked : " + sectionIndex);
        listView.setSelection(sectionIndex);
    }


    /**
     * From Honeycomb on, execute runs tasks one after another on a shared serial executor. The
     * thread pool executor lets the import start without waiting behind other tasks.
     */
    private void readFromVCFFile() {
        ImportVCardContactsTask task = new ImportVCardContactsTask();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);
        else
            task.execute(new Boolean[0]);
    }

    /**
     * Account picker shown before saving when target accounts exist. Its list view and adapter are
     * created once, in setAccountList.
     */
    private ListView accountDialogListView;
    private AlertDialog accountSelectionDialog;
    private AccountListAdapter accountListAdapter;
    private ArrayList<ContactAccount> targetAccounts;
    /**
     * Account picked in the picker. It stays null when saving skips the picker, and either way it
     * goes first in the service's list.
     */
    private ContactAccount selectedContactAccount;

    /**
     * The list is inflated without a parent so that a dialog can take it as its view. Its row taps
     * reach onItemClick, which calls accountSelected.
     */
    private void setAccountList() {
        accountDialogListView = (ListView) inflater.inflate(R.layout.view_filter_accounts_dialog, null);

        if (accountListAdapter == null) {
            accountListAdapter = new AccountListAdapter();
            accountDialogListView.setAdapter(accountListAdapter);
            accountDialogListView.setOnItemClickListener(this);
        }
        accountListAdapter.notifyDataSetChanged();
    }

    private void showAccountSelectionDialog() {
        AppDebugLog.println("In showAccountSelectionDialog : " + targetAccounts.size() + " : " + accountListAdapter.getCount());
        for (ContactAccount contactAccount : targetAccounts) {
            AppDebugLog.println("contactAccount In showAccountSelectionDialog : " + contactAccount.getAccountName() + " : " + contactAccount.getAccountType());
        }
        // A view can have only one parent, so the list is detached from the earlier dialog before
        // the new dialog takes it.
        if (accountDialogListView.getParent() != null) {
            ((ViewGroup) accountDialogListView.getParent()).removeView(accountDialogListView);
        }

        // The later setCancelable(false) replaces the earlier true, so only the Cancel button or a
        // row tap closes this dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.alert_title_save_contacts))
                .setCancelable(true)
                .setView(accountDialogListView)
                .setPositiveButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        accountSelectionDialog = null;
                        dialog.cancel();

                    }
                })
                .setCancelable(false);

        accountSelectionDialog = builder.create();
        accountSelectionDialog.show();
    }

    /**
     * A row tap stores the account, closes the picker and opens the confirmation overlay.
     */
    private void accountSelected(int position) {
        selectedContactAccount = targetAccounts.get(position);
        accountSelectionDialog.cancel();
        accountSelectionDialog = null;
        showSaveContactsDialog();
    }


    /**
     * Toggles between selecting every filtered contact and none. Selecting adds the contacts of
     * the current filtered view to those already selected; unselecting clears the whole selection
     * and its check marks.
     */
    private void toolbarCheckBoxClicked() {

        // Without an adapter, no contacts have been loaded yet.
        if (adapter == null)
            return;

        if (!isCheckedAll) {
            isCheckedAll = true;

            btnSave.setVisible(true);

            Drawable rightIcon = ContextCompat.getDrawable(ImportContactsActivity.this, R.drawable.icon_checked);
            rightIcon.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
            btnSelection.setIcon(rightIcon);

            // The shown contacts are removed first so none is added twice, and are then placed at
            // the front. Example: a selection [X, A] with shown contacts [A, B] becomes [A, B, X].
            selectedContacts.removeAll(filteredContacts);
            selectedContacts.addAll(0, filteredContacts);

            for (Contact contact : filteredContacts) {
                contact.isChecked = true;
            }
        } else {
            isCheckedAll = false;

            btnSave.setVisible(false);

            Drawable rightIcon = ContextCompat.getDrawable(ImportContactsActivity.this, R.drawable.icon_unchecked);
            rightIcon.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
            btnSelection.setIcon(rightIcon);

            // Every selected contact is unmarked, including ones hidden by the current search or
            // filter, before the selection is emptied.
            for (Contact contact : selectedContacts) {
                contact.isChecked = false;
            }
            selectedContacts.clear();
        }

        // Redraws the rows so that each checkbox matches its contact's isChecked flag.
        adapter.notifyDataSetChanged();
    }

    /**
     * Toggles one contact. The row's checkbox carries its Contact as the tag, set in
     * getGeneralCell.
     */
    private void checkBoxClicked(View view) {
        ImageView checkbox = (ImageView) view;
        Contact contact = (Contact) checkbox.getTag();

        if (contact.isChecked) {
            contact.isChecked = false;

            // Unchecking any one contact makes the select-all icon show unchecked.
            isCheckedAll = false;

            checkbox.setImageResource(R.drawable.unchecked);
            checkbox.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this, R.color.colorAccent));

            Drawable rightIcon = ContextCompat.getDrawable(ImportContactsActivity.this, R.drawable.icon_unchecked);
            rightIcon.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
            btnSelection.setIcon(rightIcon);

            selectedContacts.remove(contact);
            // Save hides once the last selection is removed.
            if (selectedContacts.size() <= 0)
                btnSave.setVisible(false);
        } else {
            contact.isChecked = true;

            btnSave.setVisible(true);

            checkbox.setImageResource(R.drawable.checked);
            checkbox.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this, R.color.colorAccent));

            selectedContacts.add(contact);

            // Select-all turns checked when the two counts match, for example 3 checked out of 3
            // shown. The test compares counts only.
            if (selectedContacts.size() == filteredContacts.size()) {
                isCheckedAll = true;
                Drawable rightIcon = ContextCompat.getDrawable(ImportContactsActivity.this, R.drawable.icon_checked);
                rightIcon.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
                btnSelection.setIcon(rightIcon);
            }
        }
    }


    private void cancelButtonPressed() {
        clearSearchResult();
    }

    /**
     * Clearing the text also triggers the text watcher, which rebuilds filteredContacts.
     * isSearchList is reset here as well before the redraw.
     */
    private void clearSearchResult() {
        searchText.setText("");
        isSearchList = false;

        updateList();

        hideSoftKeyBoard();
    }


    /**
     * Dispatches by view id to the handlers for row checkboxes, letter index views and the search
     * cancel button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.checkbox:
                checkBoxClicked(v);
                break;

            case R.id.txtAplhabet:
                alphabetClicked(v);
                break;

            case R.id.btnCancel:
                cancelButtonPressed();
                break;
        }
    }

    /**
     * Three lists share this listener and are told apart by parent. In search mode a row position
     * is already a filteredContacts index; otherwise cellPositions maps it, so row 3 in the Ann,
     * Bob, Bea example gives contact 1. Header rows are disabled, so taps on them never reach
     * here.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (parent == listView) {
            AppDebugLog.println("Contact position In onItemClick : " + position);
            Intent i = new Intent(this, ContactDetailsActivity.class);
            if (isSearchList) {
                i.putExtra("position", position);
            } else {
                i.putExtra("position", cellPositions.get(position));
            }
            i.putExtra("Flag", "ImportList");
            startActivity(i);

        } else if(parent == accountDialogListView) {
            AppDebugLog.println("Account position In onItemClick : " + position);
            accountSelected(position);
        }else if(parent == filterAccountDialogListView) {
            AppDebugLog.println("Filter Account position In onItemClick : " + position);
            filterOptionSelected(view, position);
        }
    }

    /**
     * Part of ActivityAdMobInterface; it shows or hides the banner.
     */
    @Override
    public void displayAd(boolean shouldDisplay) {
        if (shouldDisplay) {
            mAdView.setVisibility(View.VISIBLE);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Hiding the keyboard needs a window token. It comes from the focused view, or from the search
     * field when nothing has focus.
     */
    private void hideSoftKeyBoard() {
        View view = this.getCurrentFocus();
        if (view == null)
            view = searchText;

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * A touch that starts on the list hides the keyboard. Returning false leaves scrolling and row
     * taps to the list.
     */
    @Override
    public boolean onTouch(View v, MotionEvent e) {

        int action = e.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                hideSoftKeyBoard();

                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Spinner shown while reading the file or filtering; at most one exists at a time.
     */
    private ProgressDialog pDialog;

    /**
     * Skipped while the activity is finishing or while a spinner is already showing.
     */
    private void showDialog(String title, String message) {
        AppDebugLog.println("In showDialog : ");
        if (!isFinishing() && pDialog == null) {
            pDialog = ProgressDialog.show(this, title, message);
            pDialog.setCancelable(false);
        }
    }

    /**
     * Resets pDialog so that showDialog can create a new spinner later.
     */
    private void cancelDialog() {
        AppDebugLog.println("In cancelDialog : ");
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    /**
     * Reuses one dialog and resets it to 0 out of 100 each time; setProgressBar moves it on from
     * there.
     */
    private void showProgressDialog(String message) {
        AppDebugLog.println("In showProgressDialog : " + mProgressDialog + " : " + message);
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }

        mProgressDialog.setMessage(message);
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

        if (!isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Updates are dropped once the activity is finishing or when no progress dialog exists.
     * Example: maxValue 200 with progressValue 50 fills a quarter of the bar.
     */
    @Override
    public void setProgressBar(int maxValue, int progressValue) {

        if (ImportContactsActivity.this.isFinishing()) {
            return;
        }

        if (mProgressDialog == null) {
            return;
        }

        mProgressDialog.setMax(maxValue);
        mProgressDialog.setProgress(progressValue);
    }

    /**
     * The redraw runs on the UI thread, so callers on other threads can use this method. The
     * adapter check makes it do nothing until the import has built the list. appData gets the list
     * at call time, outside the posted block.
     */
    @Override
    public void updateList() {
        AppDebugLog.println("In updateList : ");
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    setContactCount();
                    generateContactMap();

                    adapter.notifyDataSetChanged();
                }
            }
        });
        appData.setImportedContacts(filteredContacts);
    }

    /**
     * Adapter over the row tables. Outside search mode it shows the header and contact rows
     * described by cellPositions. In search mode it shows filteredContacts directly, one row per
     * contact.
     */
    private class PhoneBookAdapter extends BaseAdapter implements SectionIndexer {

        private HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
        private String[] sections;

        public PhoneBookAdapter() {
        }

        @Override
        public int getCount() {

            // Example: Ann, Bob and Bea give five rows with their headers, but three rows in
            // search mode.
            if (isSearchList) {
                return filteredContacts.size();
            } else {
                return cellPositions.size();
            }
        }

        @Override
        public Object getItem(int position) {

            // Header rows map to their letter; every other row maps to its contact.
            if (sectionIndexes.indexOf(position) != -1) {
                return alphabets.get(cellPositions.get(position));
            } else {
                return filteredContacts.get(cellPositions.get(position));
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Two view types, header and contact, so the list reuses a recycled row only for a row of
         * the same kind.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            int ViewType = AppConstant.CELL_TYPE_GENERAL;
            // Search mode never has headers, because positions there index filteredContacts
            // directly.
            if (!isSearchList && sectionIndexes.indexOf(position) != -1) {
                ViewType = AppConstant.CELL_TYPE_SECTION;
            } else {
                ViewType = AppConstant.CELL_TYPE_GENERAL;
            }

            return ViewType;
        }

        /**
         * Header rows can't be tapped or selected.
         */
        @Override
        public boolean isEnabled(int position) {
            return (getItemViewType(position) != AppConstant.CELL_TYPE_SECTION);
        }


        @Override
        public int getPositionForSection(int sectionIndex) {
            String letter = sections[sectionIndex];

            return alphaIndexer.get(letter);
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }

        @Override
        public Object[] getSections() {
            return sections;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            switch (type) {
                case AppConstant.CELL_TYPE_GENERAL: {
                    convertView = getGeneralCell(position, convertView, parent);
                    break;
                }


                case AppConstant.CELL_TYPE_SECTION: {
                    convertView = getSectionCell(position, convertView, parent);
                    break;
                }
            }

            return convertView;
        }

        /**
         * Reuses the holder of a recycled view and fills in the letter through the header's index
         * into alphabets.
         */
        private View getSectionCell(int position, View convertView, ViewGroup parent) {
            CellHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_alphabet_section, null);
                holder = new CellHolder();
                holder.name = (TextView) convertView.findViewById(R.id.txtTitle);

                convertView.setTag(holder);
            } else {
                holder = (CellHolder) convertView.getTag();
            }

            holder.name.setText(alphabets.get(cellPositions.get(position)));

            return convertView;
        }

        /**
         * Resolves the row's contact the same way getCount counts rows. The bounds checks cover
         * the tables and the list being out of step; with no contact, the row view is returned
         * unchanged.
         */
        private View getGeneralCell(int position, View convertView, ViewGroup parent) {
            CellHolder holder;
            Contact contact = null;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_contact_selection, null);
                holder = new CellHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.contactImage = (ImageView) convertView.findViewById(R.id.contactImage);
                holder.contactCircle = (ContactImageView) convertView.findViewById(R.id.contactImageCircle);
                holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
                holder.accountsContainer = (LinearLayout) convertView.findViewById(R.id.accountsContainer);

                convertView.setTag(holder);
            } else {
                holder = (CellHolder) convertView.getTag();
            }

            if (isSearchList) {
                if (filteredContacts.size() > position) {
                    contact = filteredContacts.get(position);
                }
            } else {
                if (cellPositions.size() > position && filteredContacts.size() > cellPositions.get(position)) {
                    contact = filteredContacts.get(cellPositions.get(position));
                }
            }

            if (contact != null) {
                holder.name.setText(contact.getName());

                Bitmap photo = contact.getContactImage();
                holder.contactImage.setVisibility(View.GONE);
                holder.contactCircle.setVisibility(View.GONE);

                // Without a photo, a coloured circle shows the first character of the name, or "#"
                // when the name is empty.
                if (photo == null) {
                    holder.contactCircle.setVisibility(View.VISIBLE);

                    String name = contact.getName();

                    if (name.length() <= 0) {
                        name = "#";
                    }

                    String firstLetter = name.substring(0, 1);
                    holder.contactCircle.setFirstLetter(firstLetter);
                    holder.contactCircle.setCircleColor(contact.getContactImgCircleColor());
                    holder.contactCircle.setTag(position);

                } else {
                    holder.contactImage.setVisibility(View.VISIBLE);
                    holder.contactImage.setImageBitmap(photo);
                    holder.contactImage.setTag(position);
                }

                // The checkbox is reset on every bind, because a recycled row still shows the
                // previous contact's state.
                holder.checkbox.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark));
                holder.checkbox.setImageResource(R.drawable.unchecked);
                holder.checkbox.setTag(contact);

                if (contact.isChecked) {
                    holder.checkbox.setImageResource(R.drawable.checked);
                }

                holder.checkbox.setOnClickListener(ImportContactsActivity.this);

                // Account icons are rebuilt on every bind. An account that lacks either a type or
                // a name gets no icon.
                holder.accountsContainer.removeAllViews();
                ArrayList<ContactAccount> accounts = contact.getContactAccounts();
                for (ContactAccount account : accounts) {
                    if (account.getAccountType() != null && account.getAccountName() != null) {
                        ImageView icon = (ImageView) inflater.inflate(R.layout.view_acocount_icon, holder.accountsContainer, false);
                        icon.setImageDrawable(account.getAccountIcon());
                        holder.accountsContainer.addView(icon);
                    }

                }

                if (convertView != null) {

                    // Contacts already sent to the service get the saved colour. Others are set
                    // back to white, since the view may have been recycled from a saved row.
                    if (contact != null && savedContacts.contains(contact)) {
                        //If contact is saved
                        convertView.setBackgroundColor(ContextCompat.getColor(ImportContactsActivity.this, R.color.saved_contact_cell_color));
                    } else {
                        convertView.setBackgroundColor(ContextCompat.getColor(ImportContactsActivity.this, R.color.white));
                    }
                }
            }
            return convertView;
        }

        private class CellHolder {
            public TextView name;
            public LinearLayout accountsContainer;
            public ContactImageView contactCircle;
            public ImageView contactImage, checkbox;
        }
    }

    /**
     * Handles the confirmation overlay, with the view's tag choosing the action. Yes hides the
     * overlay and starts the import with the delete-first choice. No only hides it. The checkbox
     * flips its tag between "0" and "1" and changes its image to match.
     */
    public void optionSelected(View v) {
        switch (Integer.parseInt(v.getTag().toString())) {

            case OPTION_YES:
                bgrAlerts.setVisibility(View.GONE);

                if (checkBoxDeletePhoneContacts.getTag(R.id.checkbox).toString().equalsIgnoreCase("1")) {
                    startImportService(true);
                }else{
                    startImportService(false);
                }

                break;

            case OPTION_NO:
                bgrAlerts.setVisibility(View.GONE);
                break;

            case OPTION_CHECKBOX:
                if (checkBoxDeletePhoneContacts.getTag(R.id.checkbox).toString().equalsIgnoreCase("0")) {
                    checkBoxDeletePhoneContacts.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this, R.color.colorAccent));
                    checkBoxDeletePhoneContacts.setTag(R.id.checkbox, "1");
                    checkBoxDeletePhoneContacts.setImageResource(R.drawable.checked);
                } else {
                    checkBoxDeletePhoneContacts.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this, R.color.colorAccent));
                    checkBoxDeletePhoneContacts.setTag(R.id.checkbox, "0");
                    checkBoxDeletePhoneContacts.setImageResource(R.drawable.unchecked);
                }
                break;
        }
    }

    /**
     * Saving needs at least one selected contact. With target accounts the user picks one first,
     * and accountSelected then opens the overlay; otherwise the overlay opens directly.
     */
    private void saveClicked() {
        if (selectedContacts.size() > 0) {

            if (targetAccounts.size() > 0) {
                showAccountSelectionDialog();
            } else {
                showSaveContactsDialog();
            }
        }
    }

    /**
     * The delete-first checkbox is reset to unchecked each time the overlay opens.
     */
    private void showSaveContactsDialog() {
        checkBoxDeletePhoneContacts.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this, R.color.colorAccent));
        checkBoxDeletePhoneContacts.setTag(R.id.checkbox, "0");
        checkBoxDeletePhoneContacts.setImageResource(R.drawable.unchecked);

        bgrAlerts.setVisibility(View.VISIBLE);
    }

    /**
     * Runs only when the service is not already running; otherwise an alert is shown. The
     * service's input goes through appData's temporary list: the picked account first, which may
     * be null, then the selected contacts, for example [account, Ann, Bea].
     */
    private void startImportService(boolean isDeleteFirst) {
        if (!appData.isMyServiceRunning(ImportContactsService.class)) {
            // Recorded before the selection is cleared below, so these rows get the saved colour.
            savedContacts.addAll(selectedContacts);

            ArrayList currentList = appData.getTmpList();
            currentList.clear();
            currentList.add(selectedContactAccount);
            currentList.addAll(selectedContacts);

            Intent serviceIntent = new Intent(this, ImportContactsService.class);
            serviceIntent.putExtra("isDeleteFirst", isDeleteFirst);
            startService(serviceIntent);

            // Setting isCheckedAll first makes toolbarCheckBoxClicked take its clearing branch,
            // which unchecks everything and hides Save.
            isCheckedAll = true;
            toolbarCheckBoxClicked();

            super.showInterstitialAd();

        } else {
            appData.showUserAlert(this, getString(R.string.alert_title_msg), getString(R.string.alert_body_service_already_running));
        }
    }


    /**
     * Runs on the import task's thread and appends one Contact per vCard to allContacts. Any
     * exception is caught here, so reading stops at that card, the contacts added before it are
     * kept, and the task still reports success.
     */
    private void readContactsFromVCF() {
        File vCardFile = new File(vCardPath);
        AppDebugLog.println("In readContactsFromVCF : "+vCardFile.exists()+" : "+vCardFile.getAbsolutePath());

        VCardReader reader = null;

        try {
            reader = new VCardReader(vCardFile);
            // Registering the scribe makes the reader parse the custom account property into
            // AndroidCustomField objects, which are read further down.
            reader.registerScribe(new AndroidCustomFieldScribe());
            VCard vcard;
            // readNext returns null once the file is exhausted.
            while ((vcard = reader.readNext()) != null) {

                Contact contact = new Contact();
                // Each contact gets its circle colour from appData; the colour is used when the
                // contact has no photo.
                appData.setContactImgCircleColor(contact);

                FormattedName formattedName = vcard.getFormattedName();
                if (formattedName != null) {
                    contact.setName(formattedName.getValue().trim());
                }

                StructuredName structuredName = vcard.getStructuredName();
                if (structuredName != null) {
                    String firstName = structuredName.getGiven();
                    String lastName = structuredName.getFamily();
                    if (firstName != null)
                        contact.setFirstName(firstName.trim());

                    if (lastName != null)
                        contact.setLastName(lastName.trim());
                }

                // Only the first nickname is kept.
                Nickname nickName = vcard.getNickname();
                if (nickName != null) {
                    for (String nName : nickName.getValues()) {
                        contact.setNickName(nName.trim());
                        break;
                    }
                }

                // The first organization value becomes the company and the second becomes the
                // title; any further values are ignored.
                Organization org = vcard.getOrganization();
                if (org != null) {
                    for (String orgName : org.getValues()) {
                        int pos = org.getValues().indexOf(orgName);
                        if (pos == 0) {
                            contact.setOrganization(orgName.trim());
                        } else if (pos == 1) {
                            contact.setTitle(orgName.trim());
                            break;
                        }
                    }
                }

                // Every photo is decoded, and each decoded one replaces the one before, so the
                // last readable photo is kept.
                List<Photo> photos = vcard.getPhotos();
                for (Photo photo : photos) {
                    byte[] data = photo.getData();

                    if (data != null) {
                        Bitmap bitmap = appData.decodeBitmapFromBytes(data);
                        if (bitmap != null) {
                            contact.setContactImage(bitmap);
                        }
                    }
                }

                // These are the contact's own lists, and the blocks below fill them in place.
                ArrayList<Group> groupList = contact.getGroupList();
                ArrayList<ContactAccount> contactAccounts = contact.getContactAccounts();

                //Read all customs fields, if any
                if (vcard.getProperties(AndroidCustomField.class).size() > 0) {

                    // One "Account" group collects a field per account entry, labelled with the
                    // account type and valued with the account name.
                    Group group = new Group();
                    group.setGroupType("Account");
                    group.setGroupName("Account");
                    groupList.add(group);

                    for (AndroidCustomField customField : vcard.getProperties(AndroidCustomField.class)) {
                        List<String> items = customField.getValues();
                        // An entry needs both the account type and the account name; shorter
                        // entries are skipped.
                        if (items.size() < 2) {
                            continue;
                        }
                        String accountType = items.get(0);
                        String accountName = items.get(1);

                        Field field = new Field();
                        field.setFieldLabel(accountType);
                        field.setFieldValue(accountName);

                        group.getFields().add(field);

                        // A known account is reused. An unknown one is built from the type and
                        // name, completed by appData, and given the generic group icon when no
                        // icon is found.
                        ContactAccount account = appData.getContactAccountByAccountNameType(accountName, accountType);
                        if (account == null) {
                            account = new ContactAccount();
                            account.setAccountType(accountType);
                            account.setAccountName(accountName);
                            appData.setContactAccountDetails(account);

                            if (account.getAccountIcon() == null) {
                                Drawable icon = ContextCompat.getDrawable(appData.getContext(), R.drawable.group_icon);
                                account.setAccountIcon(icon);
                            }
                        }
                        contactAccounts.add(account);

                        // Each account not yet listed becomes an entry of the filter dialog, after
                        // the "all accounts" entry.
                        if (!filterContactAccounts.contains(account)) {
                            filterContactAccounts.add(account);
                        }
                    }
                }

                //Read Phone Number(s)
                List<Telephone> contactTelephones = vcard.getTelephoneNumbers();
                // Each number becomes a field whose type comes from its FIELDTYPE parameter (0
                // when absent) and whose label comes from its TYPE parameter when present. A
                // FIELDTYPE that is not an integer throws, which ends the read in the catch below.
                if (contactTelephones.size() > 0) {

                    Group group = new Group();
                    group.setGroupName("Phone");
                    group.setGroupType("vnd.android.cursor.item/phone_v2");

                    for (Telephone phone : contactTelephones) {
                        Field field = new Field();
                        field.setFieldType(contactTelephones.indexOf(phone));

                        String fieldType = phone.getParameter("FIELDTYPE");
                        field.setFieldType(fieldType != null && fieldType.length() > 0 ? Integer.parseInt(fieldType) : 0);

                        String fieldLable = phone.getParameter("TYPE");
                        if (fieldLable != null && fieldLable.length() > 0) {
                            field.setFieldLabel(fieldLable);
                        }

                        field.setFieldValue(phone.getText());

                        group.getFields().add(field);
                    }
                    groupList.add(group);
                }

                //Read Email(s)
                List<Email> contactEmails = vcard.getEmails();
                // Emails follow the same FIELDTYPE and TYPE rules as phone numbers.
                if (contactEmails.size() > 0) {

                    Group group = new Group();
                    group.setGroupName("Email");
                    group.setGroupType("vnd.android.cursor.item/email_v2");

                    for (Email email : contactEmails) {
                        Field field = new Field();
                        field.setFieldType(contactTelephones.indexOf(email));

                        String fieldType = email.getParameter("FIELDTYPE");
                        field.setFieldType(fieldType != null && fieldType.length() > 0 ? Integer.parseInt(fieldType) : 0);

                        String fieldLable = email.getParameter("TYPE");
                        if (fieldLable != null && fieldLable.length() > 0) {
                            field.setFieldLabel(fieldLable);
                        }

                        field.setFieldValue(email.getValue());

                        group.getFields().add(field);
                    }
                    groupList.add(group);
                }

                //Read Address(es)
                List<Address> addresses = vcard.getAddresses();
                // Addresses follow the same rules and are stored as the full street address text.
                if (addresses.size() > 0) {

                    Group group = new Group();
                    group.setGroupName("Address");
                    group.setGroupType("vnd.android.cursor.item/postal-address_v2");

                    for (Address address : addresses) {
                        Field field = new Field();
                        field.setFieldType(contactTelephones.indexOf(address));

                        String fieldType = address.getParameter("FIELDTYPE");
                        field.setFieldType(fieldType != null && fieldType.length() > 0 ? Integer.parseInt(fieldType) : 0);

                        String fieldLable = address.getParameter("TYPE");
                        if (fieldLable != null && fieldLable.length() > 0) {
                            field.setFieldLabel(fieldLable);
                        }

                        field.setFieldValue(address.getStreetAddressFull());

                        group.getFields().add(field);
                    }
                    groupList.add(group);
                }

                //Read IM(s)
                List<Impp> imps = vcard.getImpps();
                // IM handles follow the same FIELDTYPE and TYPE rules.
                if (imps.size() > 0) {

                    Group group = new Group();
                    group.setGroupName("IM");
                    group.setGroupType("vnd.android.cursor.item/im");

                    for (Impp imp : imps) {
                        Field field = new Field();
                        field.setFieldType(contactTelephones.indexOf(imp));

                        String fieldType = imp.getParameter("FIELDTYPE");
                        field.setFieldType(fieldType != null && fieldType.length() > 0 ? Integer.parseInt(fieldType) : 0);

                        String fieldLable = imp.getParameter("TYPE");
                        if (fieldLable != null && fieldLable.length() > 0) {
                            field.setFieldLabel(fieldLable);
                        }

                        // The export writes "~" for each space of the handle.
                        field.setFieldValue(imp.getHandle().replace("~", " "));

                        group.getFields().add(field);
                    }
                    groupList.add(group);
                }

                //Read Url(s)
                List<Url> urls = vcard.getUrls();
                // A website's field type is its index among the URLs, so the second URL gets 1;
                // websites get no label.
                if (urls.size() > 0) {

                    Group group = new Group();
                    group.setGroupName("Website");
                    group.setGroupType("vnd.android.cursor.item/website");

                    for (Url url : urls) {
                        Field field = new Field();
                        field.setFieldType(urls.indexOf(url));
                        field.setFieldValue(url.getValue());

                        group.getFields().add(field);
                    }
                    groupList.add(group);
                }

                //Read the birthday and the anniversary, as the export writes them
                Group eventGroup = new Group();
                eventGroup.setGroupName(AppConstant.CONTACT_GROUP_EVENT);
                eventGroup.setGroupType(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
                // Index 0 holds the birthday and index 1 the anniversary, matching the order of
                // eventTypes, so the loop pairs each date with its type.
                Date[] eventDates = {vcard.getBirthday() != null ? vcard.getBirthday().getDate() : null,
                        vcard.getAnniversary() != null ? vcard.getAnniversary().getDate() : null};
                int[] eventTypes = {AppConstant.BIRTHDAY_FIELD_TYPE, AppConstant.ANNIVERSARY_FIELD_TYPE};
                // Each present date becomes a field labelled with the platform's name for that
                // event type and valued with the date formatted by VERSION_DATE_FORMAT. The group
                // is added only when it holds at least one date.
                for (int i = 0; i < eventTypes.length; i++) {
                    if (eventDates[i] != null) {
                        Field field = new Field();
                        field.setFieldType(eventTypes[i]);
                        field.setFieldLabel(getString(ContactsContract.CommonDataKinds.Event.getTypeResource(eventTypes[i])));
                        field.setFieldValue(appData.getDateStringFromDate(AppConstant.VERSION_DATE_FORMAT, eventDates[i]));
                        eventGroup.getFields().add(field);
                    }
                }
                if (eventGroup.getFields().size() > 0) {
                    groupList.add(eventGroup);
                }

                // Every vCard adds a contact, even one without a name.
                allContacts.add(contact);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppDebugLog.println("Exception In readContactsFromVCF : " + e.getLocalizedMessage());
        } finally {
            // The reader is closed whether or not parsing failed.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppDebugLog.println("Exception In finally of readContactsFromVCF : " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Reads the file off the UI thread behind a spinner that can't be cancelled, and keeps the
     * screen on while it runs.
     */
    private class ImportVCardContactsTask extends AsyncTask<Boolean, Integer, Boolean> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            showDialog(getString(R.string.alert_title_msg), getString(R.string.alert_body_importing_vcf));
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {

            try {

                readContactsFromVCF();

            } catch (Exception e) {

                return false;
            }

            return true;
        }


        /**
         * Back on the UI thread, the spinner closes and the keep-screen-on flag is cleared before
         * the list is built.
         */
        @Override
        protected void onPostExecute(Boolean success) {

            cancelDialog();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (success) {
                filteredContacts.clear();

                // Sorted by Contact's own ordering, so that names with the same first letter sit
                // together for generateContactMap.
                Collections.sort(allContacts);
                filteredContacts.addAll(allContacts);

                setList();
            }

            // Clears the "new" badge on the export tab, when appData's tab list holds that tab.
            if (appData.isExportTabNew()) {
                appData.setIsExportTabNew(false);
                if (appData.getTabList().size() > AppConstant.TAB_EXPORT_CONTACTS) {
                    CustomTabView tabView = (CustomTabView) appData.getTabList().get(AppConstant.TAB_EXPORT_CONTACTS).getCustomView();
                    ImageView imgNew = tabView.getIconNew();
                    imgNew.setVisibility(View.GONE);
                }
            }

            AppDebugLog.println("filterContactAccounts In onPostExecute of ImportVCardContactsTask : " + filterContactAccounts.size());
            // The filter button is shown only when the file named at least one account besides
            // the "all accounts" entry. At first every account is selected. When the import
            // finishes before the menu exists, onCreateOptionsMenu shows the button.
            if (filterContactAccounts.size() > 1) {
                if (btnFilter != null)
                    btnFilter.setVisible(true);
                selectedAccounts.clear();
                selectedAccounts.addAll(filterContactAccounts);

                setFilterAccountList();
            }

        }
    }

    /**
     * Account filter state. filterAccountListAdapter stays null until the file names at least one
     * account, and the search and menu code treat null as meaning no account filter.
     */
    private ListView filterAccountDialogListView;
    private AlertDialog.Builder filterAccountSelectionDialog;
    private FilterAccountListAdapter filterAccountListAdapter;
    /**
     * Index 0 is the "all accounts" entry; the rest are accounts read from the file.
     */
    private ArrayList<ContactAccount> filterContactAccounts;
    /**
     * Accounts ticked in the filter dialog. While it contains the "all accounts" entry, every
     * contact passes the account test.
     */
    private ArrayList<ContactAccount> selectedAccounts;
    private MenuItem btnFilter;

    /**
     * Creates the dialog's list and adapter once; later calls only refresh the rows.
     */
    private void setFilterAccountList() {
        filterAccountDialogListView = (ListView) inflater.inflate(R.layout.view_filter_accounts_dialog, null);

        if (filterAccountListAdapter == null) {
            filterAccountListAdapter = new FilterAccountListAdapter();
            filterAccountDialogListView.setAdapter(filterAccountListAdapter);
            filterAccountDialogListView.setOnItemClickListener(this);
        }
        filterAccountListAdapter.notifyDataSetChanged();
    }

    /**
     * Reuses the one list view, detached from any earlier dialog first. Row taps change
     * selectedAccounts at once, and OK runs the filter with whatever is ticked.
     */
    private void showFilterAccountSelectionDialog() {
        AppDebugLog.println("In showAccountSelectionDialog : " + filterContactAccounts.size() + " : " + filterAccountListAdapter.getCount() + " : " + selectedAccounts.size());
        for (ContactAccount contactAccount : filterContactAccounts) {
            AppDebugLog.println("filterContactAccount In showAccountSelectionDialog : " + contactAccount.getAccountName() + " : " + contactAccount.getAccountType());
        }

        for (ContactAccount contactAccount : selectedAccounts) {
            AppDebugLog.println("selectedAccount In showAccountSelectionDialog : " + contactAccount);
        }

        if (filterAccountDialogListView.getParent() != null) {
            ((ViewGroup) filterAccountDialogListView.getParent()).removeView(filterAccountDialogListView);
        }

        filterAccountSelectionDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.alert_title_select_account))
                .setCancelable(false);

        filterAccountSelectionDialog.setView(filterAccountDialogListView)
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        filterContacts();
                        filterAccountSelectionDialog = null;
                    }
                });

        AlertDialog alert = filterAccountSelectionDialog.create();
        alert.show();

    }

    /**
     * Updates selectedAccounts for a tapped row; the checkbox tag, 1 or 0 from
     * FilterAccountListAdapter, tells whether the row was ticked. Row 0 ticks or clears
     * everything. Any other row toggles its account: unticking also drops "all", and ticking the
     * last missing account adds "all". Example with [All, A, B] all ticked: tapping A leaves [B],
     * and tapping A again gives [B, A, All].
     */
    private void filterOptionSelected(View view, int position) {

        ContactAccount contactAccount = filterContactAccounts.get(position);
        ImageView checkbox = (ImageView) view.findViewById(R.id.checkbox);
        int isSelected = (Integer)checkbox.getTag();

        AppDebugLog.println("In OnItemClick : "+position+" : "+isSelected+" : "+contactAccount+" : "+selectedAccounts.size());

        if (position == 0) {
            selectedAccounts.clear();
            if (isSelected == 0) {
                selectedAccounts.addAll(filterContactAccounts);
                checkbox.setTag("1");

            } else {
                checkbox.setTag("0");

            }

        } else {
            if (selectedAccounts.contains(contactAccount)) {
                selectedAccounts.remove(contactAccount);
                selectedAccounts.remove(filterContactAccounts.get(0));
            } else {
                selectedAccounts.add(contactAccount);
                if (selectedAccounts.size() == filterContactAccounts.size() - 1) {
                    selectedAccounts.add(filterContactAccounts.get(0));
                }
            }

        }

        // Redraws every row's checkbox from selectedAccounts.
        filterAccountListAdapter.notifyDataSetChanged();
    }

    /**
     * Uses the thread pool executor from Honeycomb on, for the same reason as readFromVCFFile.
     */
    private void filterContacts() {
        FilterContactsTask task = new FilterContactsTask();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }

    /**
     * Rebuilds the shown list from allContacts with isMatchedContact off the UI thread, then swaps
     * it in on the UI thread. No spinner is shown during a search.
     */
    private class FilterContactsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (!isSearchList) {
                showDialog(getString(R.string.alert_title_loading1), getString(R.string.alert_body_wait));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // tmpList is filled here and copied into filteredContacts only in onPostExecute, so
            // the adapter never sees a half-built list.
            tmpList.clear();

            AppDebugLog.println("allContacts in FilterContactsTask :" + allContacts.size());
            AppDebugLog.println("selectedAccounts in FilterContactsTask :" + selectedAccounts.size());
            for (Contact contact : allContacts) {

                if (isMatchedContact(contact)) {
                    if (!tmpList.contains(contact)) {
                        tmpList.add(contact);
                    }
                }
            }

            AppDebugLog.println("filteredContacts In FilterContactsTask : " + appData.getManageScreenAccountFilter() + " : " + filteredContacts.size());

            AppDebugLog.println("shouldReadContactUsage In FilterContactsTask : " + appData.shouldReadContactUsage());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            filteredContacts.clear();
            filteredContacts.addAll(tmpList);

            updateList();

            if (!isSearchList) {
                cancelDialog();
            }
        }

    }

    /**
     * Decides whether a contact belongs in the shown list. In search mode the name must contain
     * the search text, ignoring case. Then, unless "all accounts" is ticked, the contact must
     * belong to at least one ticked account, so with nothing ticked no contact passes.
     */
    private boolean isMatchedContact(Contact contact) {

        if (isSearchList) {
            String searchString = searchText.getText().toString();
            String contactName = contact.getName().toString();

            Pattern pattern = Pattern.compile(Pattern.quote(searchString), Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(contactName);

            if (!matcher.find()) {
                return false;
            }
        }


        if (!selectedAccounts.contains(appData.getContactAccountById(AppConstant.ALL_CONTACTS_ACCOUNT_ID))) {

            ArrayList<ContactAccount> contactAccounts = contact.getContactAccounts();
            boolean isFound = false;
            for (ContactAccount selectedAccount : selectedAccounts) {
                if (contactAccounts.contains(selectedAccount)) {
                    AppDebugLog.println("filtered contact : " + contact.getName() + " : " + contact.getContactAccounts().size() + " : " + selectedAccount.getAccountName() + " : " + selectedAccount.getAccountDisplayName());
                    isFound = true;
                }
            }

            if (!isFound) {
                return false;
            }
        }
        return true;
    }

    /**
     * Back closes the confirmation overlay first; otherwise it behaves as usual.
     */
    @Override
    public void onBackPressed() {
        if (bgrAlerts.getVisibility() == View.VISIBLE) {
            bgrAlerts.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Required by DialogInterface.OnClickListener; the dialogs in this activity use their own
     * listeners.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    /**
     * Rows of the filter dialog, one per entry of filterContactAccounts.
     */
    private class FilterAccountListAdapter extends BaseAdapter {

        public FilterAccountListAdapter() {
        }

        @Override
        public int getCount() {
            return filterContactAccounts.size();
        }

        @Override
        public Object getItem(int position) {
            return filterContactAccounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            cellHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_account_selection, null);
                holder = new cellHolder();
                holder.accountTypeTxt = (TextView) convertView.findViewById(R.id.accountTypeTxt);
                holder.accountNameTxt = (TextView) convertView.findViewById(R.id.accountNameTxt);
                holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
                holder.accountIcon = (ImageView) convertView.findViewById(R.id.iconAccount);

                convertView.setTag(holder);
            } else {
                holder = (cellHolder) convertView.getTag();
            }


            holder.accountTypeTxt.setVisibility(View.VISIBLE);

            // Row 0, the "all accounts" entry, hides its second line, which shows the account
            // name.
            if (position == 0) {
                holder.accountTypeTxt.setVisibility(View.GONE);
            }
            ContactAccount account = filterContactAccounts.get(position);
            String accountName = account.getAccountDisplayName();

            holder.accountNameTxt.setText(accountName);
            holder.accountTypeTxt.setText(account.getAccountName());

            AppDebugLog.println("In getView : "+position+" : "+accountName);
            if (account != null) {
                holder.accountIcon.setImageDrawable(account.getAccountIcon());
            } else {
                holder.accountIcon.setImageResource(R.drawable.group_icon);
                holder.accountIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
            }

            // The tag records the shown state as 1 or 0 for filterOptionSelected to read.
            holder.checkbox.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark));
            if (selectedAccounts.contains(account)) {
                holder.checkbox.setImageResource(R.drawable.checked);
                holder.checkbox.setTag(1);
            } else {
                holder.checkbox.setImageResource(R.drawable.unchecked);
                holder.checkbox.setTag(0);
            }

            return convertView;
        }


        private class cellHolder {
            TextView accountTypeTxt, accountNameTxt;
            ImageView checkbox, accountIcon;
        }
    }

    /**
     * Rows of the save-target picker, one per target account. They have no checkboxes, because a
     * tap picks the account at once.
     */
    private class AccountListAdapter extends BaseAdapter {

        public AccountListAdapter() {
        }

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

            // Row 0 hides its account-name line, as the filter dialog does.
            if (position == 0) {
                holder.accountTypeTxt.setVisibility(View.GONE);
            }
            ContactAccount account = targetAccounts.get(position);

            String accountName = account.getAccountDisplayName();
            holder.accountNameTxt.setText(accountName);

            holder.accountTypeTxt.setText(account.getAccountName());

            if (account != null) {
                holder.accountIcon.setImageDrawable(account.getAccountIcon());
            } else {
                holder.accountIcon.setImageResource(R.drawable.group_icon);
                holder.accountIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
            }

            return convertView;
        }


        private class CellHolder {
            TextView accountTypeTxt, accountNameTxt;
            ImageView checkbox, accountIcon;
        }
    }


}
