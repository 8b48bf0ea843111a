/*
 * Lets the user pick contacts from a sectioned, searchable list, narrow them by account, and then
 * either write them to a vCard 3.0 file that is shared when an interstitial ad closes, or copy
 * them to the SIM. Contacts come from the shared ApplicationData instance. filteredContacts is
 * what the list shows, selectedContacts is what the buttons act on, and each Contact's isChecked
 * flag mirrors the selection row by row. Search text and the account dialog both rebuild
 * filteredContacts through FilterContactsTask, whose result goes through updateList into
 * generateContactMap, which lays out header and contact rows for PhoneBookAdapter. Export and copy
 * run in background tasks under a progress dialog, and when done they clear the search and the
 * whole selection.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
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
import android.widget.SectionIndexer;
import android.widget.TextView;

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
import com.norrozo.data.VCFFile;
import com.norrozo.interfaces.ActivityAdMobInterface;
import com.norrozo.interfaces.ActivityInterface;
import com.norrozo.interfaces.InterstitialAdInterface;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lps.norrozo.R;

import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.io.text.VCardWriter;
import ezvcard.parameter.ImageType;
import ezvcard.property.Address;
import ezvcard.property.Anniversary;
import ezvcard.property.Birthday;
import ezvcard.property.Email;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own listener for contact rows, account dialog rows, buttons, letter views and list
 * touches, so onClick and onItemClick tell the sources apart by view id or by which list sent the
 * event. Its interface methods setProgressBar, updateList, displayAd and adClosed are how the
 * background tasks and ad callbacks report back to the screen.
 */
@SuppressWarnings({"ResourceType"})
public class ExportContactsActivity extends CustomActivity implements ActivityAdMobInterface, AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener, ActivityInterface, InterstitialAdInterface {

    private ApplicationData appData;
    private LayoutInflater inflater;
    // listView shows the contacts; accountDialogListView is inflated once in setAccountList and
    // placed into each account dialog that is shown.
    private ListView listView, accountDialogListView;
    private LinearLayout alphabetContainer, btnContainer;
    private PhoneBookAdapter adapter;
    // pDialog is the plain loading dialog used while account filtering runs; mProgressDialog is
    // the horizontal bar for export and SIM copy. Each is set to null when dismissed, so its show
    // method creates a new one when needed.
    private ProgressDialog pDialog, mProgressDialog;
    // allContacts holds every contact as loaded. filteredContacts is the sorted subset passing the
    // search and account filters, and it is cleared and refilled in place rather than replaced.
    // selectedContacts is what export and copy act on.
    private ArrayList<Contact> allContacts, filteredContacts, selectedContacts;
    // isCheckedAll picks which branch the toolbar toggle takes next; isSearchList switches
    // PhoneBookAdapter between a flat list and the sectioned one; isFirstTime lets
    // onWindowFocusChanged run its select-all only once.
    private boolean isCheckedAll, isSearchList = false, isFirstTime;
    private ImageView btnCancelSearch;
    private EditText searchText;
    private TextInputLayout searchInputLayout;
    private MenuItem btnSelection, btnFilter;
    // Row index of each section header in the sectioned list, in the same order as alphabets, so
    // sectionIndexes.get(k) is the row where the header for alphabets.get(k) sits.
    private ArrayList<Integer> sectionIndexes;
    // One entry per row of the sectioned list: a header row holds an index into alphabets, and a
    // contact row holds an index into filteredContacts.
    private ArrayList<Integer> cellPositions;
    private ArrayList<String> alphabets;
    private AlertDialog.Builder accountSelectionDialog;
    private AccountListAdapter accountListAdapter;
    private AdView mAdView;
    // selectedAccounts starts as every account and is edited live by taps in the account dialog;
    // isMatchedContact reads it on each filter run.
    private ArrayList<ContactAccount> contactAccounts, selectedAccounts;
    private Toolbar toolbar;
    // isFromManageScreen comes from the launching intent. It makes the screen preselect
    // everything, keeps the selection equal to each filter result, and finishes after an export
    // alert instead of sharing.
    private boolean isAllAccountSelected, isFromManageScreen;
    // Path of the last written vCard, or empty when none is pending or the export failed; the
    // post-export branch and shareVCFFile both decide on it.
    private String vcfFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up before initialize because its steps use listView, searchText,
        // mAdView and the containers.
        setContentView(R.layout.activity_export_contacts);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        listView = (ListView)findViewById(R.id.listView);
        alphabetContainer = (LinearLayout)findViewById(R.id.alphabets);
        btnCancelSearch = (ImageView)findViewById(R.id.btnCancel);
        searchText = (EditText)findViewById(R.id.searchText);
        searchInputLayout = (TextInputLayout)findViewById(R.id.searchContainer);
        mAdView = (AdView) findViewById(R.id.adView);
        btnContainer = (LinearLayout)findViewById(R.id.btnContainer);
        initialize();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null)
            mAdView.resume();
    }

    @Override
    public void onPause() {
        if (mAdView != null)
            mAdView.pause();
        super.onPause();
    }

    // Both dialogs are dismissed here so neither stays attached to the window of a destroyed
    // activity.
    @Override
    public void onDestroy() {
        if (mAdView != null)
            mAdView.destroy();
        cancelDialog();
        cancelProgressDialog();
        super.onDestroy();
    }

    // Preselection waits for the first window focus rather than onCreate because
    // toolbarCheckBoxClicked sets the toolbar icon through btnSelection, which only
    // onCreateOptionsMenu assigns. Setting isCheckedAll to false first makes the toggle take its
    // select-all branch.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && isFirstTime && isFromManageScreen) {
            isCheckedAll = false;
            isFirstTime = false;
            toolbarCheckBoxClicked();
        }
    }

    // The order matters: appData's accounts are loaded before they are read, every Contact's
    // isChecked flag is reset so checks left from elsewhere don't show, and the list adapter is
    // built last, once the lists, flags and listeners exist.
    private void initialize() {
        setToolbar();
        isFirstTime = true;
        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);
        inflater = LayoutInflater.from(this);
        appData.setContactAccounts();
        allContacts = appData.getContacts();
        // These flags live on the Contact objects that appData hands out, so any other list
        // holding the same objects sees the reset too.
        for (int i = 0; i < allContacts.size(); i++)
            allContacts.get(i).isChecked = false;
        // The copy is sorted and allContacts keeps appData's order; generateContactMap needs
        // contacts with equal initials to sit next to each other.
        filteredContacts = new ArrayList<>(allContacts);
        Collections.sort(filteredContacts);
        selectedContacts =  new ArrayList<>();
        isCheckedAll = false;
        cellPositions = new ArrayList<>();
        sectionIndexes = new ArrayList<>();
        alphabets = new ArrayList<>();
        isAllAccountSelected = false;
        contactAccounts = appData.getContactAccounts();
        // Starting with every account selected lets the first filter run pass all contacts on
        // account grounds.
        selectedAccounts = new ArrayList<>(contactAccounts);
        isFromManageScreen = getIntent().getBooleanExtra("isExportContactsAllSelected", false);
        vcfFilePath = "";
        loadAds();
        setInitialUI();
        setListeners();
        setAccountList();
        setList();
    }

    // Back navigation only finishes the activity; the back icon is tinted with the toolbar menu
    // colour before it is set.
    private void setToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_toolbar));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.icon_back);
        icon.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(icon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backClicked();
            }
        });
    }


    private void backClicked(){
        this.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items are kept in fields so the selection toggle and row taps can swap the checkbox
        // icon later; both icons are tinted with the toolbar icon colour.
        getMenuInflater().inflate(R.menu.menu_export_contacts, menu);
        btnSelection = menu.findItem(R.id.action_checkbox);
        btnFilter = menu.findItem(R.id.action_filter);

        Drawable d = ContextCompat.getDrawable(this, R.drawable.icon_filter);
        d.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnFilter.setIcon(d);

        d = ContextCompat.getDrawable(this, R.drawable.icon_unchecked);
        d.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnSelection.setIcon(d);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the two handled items; any other id returns false so the framework can
        // deal with it.
        int id = item.getItemId();
        switch (id){
            case R.id.action_filter:
                btnFilter = item;
                filterClicked();
                return true;

            case R.id.action_checkbox:
                btnSelection = item;
                toolbarCheckBoxClicked();
                return true;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // This callback runs when the activity handles the change itself instead of being
        // recreated, so lists and selection are kept; the banner view is looked up again and
        // handed to appData to renew.
        super.onConfigurationChanged(newConfig);
        mAdView = (AdView) findViewById(R.id.adView);
        appData.renewAd(mAdView);
    }

    private void setInitialUI(){
        // selectedContacts is still empty here, so the export and copy buttons always start
        // hidden; the copy button is removed outright when appData reports no SIM.
        alphabetContainer.setVisibility(View.GONE);
        if (selectedContacts.size() <= 0)
            btnContainer.setVisibility(View.GONE);
        if (!appData.isSIMAvailable()) {
            findViewById(R.id.btnCopy).setVisibility(View.GONE);
        }
    }

    private void loadAds(){
        // The banner stays hidden until displayAd(true) is called, and pro users get no banner
        // request at all. The interstitial gets its unit id and this activity as callback before
        // loading, so adClosed comes back to this screen.
        mAdView.setVisibility(View.GONE);
        if (!appData.isProVersion()) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new CustomAdListener(ExportContactsActivity.this));
        }
        setDialogShown(false);
        setInterstitialAdUnitId(getString(R.string.backup_contacts_interstitial_ad_unit_id));
        setInterstitialAdInterface(this);
        loadInterstitialAd();
    }

    @Override
    public void adClosed() {
        shareVCFFile();
        // The file is offered once, after its own export, and not again after a copy to SIM.
        vcfFilePath = "";
        loadInterstitialAd();
    }

    private void setListeners(){
        findViewById(R.id.btnExport).setOnClickListener(this);
        findViewById(R.id.btnCopy).setOnClickListener(this);
        btnCancelSearch.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnTouchListener(this);
        // One TextWatcher drives search: each change flips between the flat search mode and the
        // sectioned mode, sets the cancel button and letter bar to match, and reruns the filter.
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Text can change before setList creates the adapter; the watcher skips filtering
                // until then.
                if (adapter == null) return;
                if (searchText.getText().toString().length() > 0) {
                    isSearchList = true;
                    btnCancelSearch.setVisibility(View.VISIBLE);
                    alphabetContainer.setVisibility(View.GONE);
                } else {
                    isSearchList = false;
                    alphabetContainer.setVisibility(View.VISIBLE);
                    btnCancelSearch.setVisibility(View.GONE);
                }
                filterContacts();
            }
            @Override
            public void afterTextChanged(Editable editable) { }
        });
    }

    private void setList(){
        setContactCount();
        generateContactMap();
        // The adapter is created only once; later changes go through updateList, which regenerates
        // the row map and notifies it.
        if (adapter == null) {
            adapter = new PhoneBookAdapter(this);
            listView.setAdapter(adapter);
            listView.setEmptyView(findViewById(R.id.txtNoRecords));
        }
    }

    private void setContactCount(){
        int count = filteredContacts.size();
        // The hint shows the current number of filtered contacts through the searchHint format
        // string.
        searchInputLayout.setHint(String.format(getString(R.string.searchHint), count));

        // The letter bar is hidden during search, whose rows have no sections, and also when
        // nothing passes the filter.
        if (isSearchList) {
            alphabetContainer.setVisibility(View.GONE);
        } else {
            alphabetContainer.setVisibility(View.VISIBLE);
            if (filteredContacts.size() <= 0)
                alphabetContainer.setVisibility(View.GONE);
        }
    }

    // Builds the sectioned layout in one pass over filteredContacts. Example: Ann, Bob, Bea gives
    // alphabets [A, B], sectionIndexes [0, 2] and cellPositions [0, 0, 1, 1, 2], read as rows:
    // header A, Ann, header B, Bob, Bea.
    private void generateContactMap(){
        alphabets.clear();
        cellPositions.clear();
        sectionIndexes.clear();
        for (int i = 0; i < filteredContacts.size(); i++) {
            Contact contact = filteredContacts.get(i);
            // Contacts with an empty name get no row in the sectioned list, though search mode
            // still shows them.
            if (contact.getName().length() > 0) {
                String currentSection = contact.getName().substring(0, 1).toUpperCase();
                // Any initial that is not a letter, such as a digit or a symbol, falls under the
                // single '#' section.
                if (!Character.isLetter(currentSection.charAt(0)))
                    currentSection = "#";
                if (alphabets.indexOf(currentSection) == -1) {
                    // The header's row index is taken before its own entry is appended to
                    // cellPositions, and its alphabets index before the letter is appended, so
                    // both values point at the new entries.
                    sectionIndexes.add(cellPositions.size());
                    cellPositions.add(alphabets.size());
                    alphabets.add(currentSection);
                }
                cellPositions.add(i);
            }
        }
        AppDebugLog.println("In generateContactMap : " + alphabets.size() + " : " + sectionIndexes.size() + " : " + cellPositions.size());
        // The letter bar is rebuilt on each call; each letter view carries its header row index as
        // a tag for alphabetClicked.
        alphabetContainer.removeAllViews();
        for (String alphabet : alphabets) {
            int sectionIndex = sectionIndexes.get(alphabets.indexOf(alphabet));
            TextView alphabetTxt = (TextView) inflater.inflate(R.layout.view_alphabet, alphabetContainer, false);
            alphabetTxt.setText(alphabet);
            alphabetTxt.setTag(R.id.txtAplhabet, sectionIndex);
            alphabetTxt.setOnClickListener(this);
            alphabetContainer.addView(alphabetTxt);
        }
    }

    private void alphabetClicked(View view){
        TextView alphabetTxt = (TextView)view;
        // The tag is the Integer set in generateContactMap, read back through its text form;
        // setSelection brings that header row to the top.
        int sectionIndex = Integer.parseInt(alphabetTxt.getTag(R.id.txtAplhabet).toString());
        AppDebugLog.println("sectionIndex In alphabetClicked : " + sectionIndex);
        listView.setSelection(sectionIndex);
    }

    private void exportClicked(){
        // Does nothing with an empty selection; the file is written off the UI thread in
        // ExportContactsTask.
        if (selectedContacts.size() > 0) {
            AsyncTask<Void, Void, Void> exportContactsTask = new ExportContactsTask();
            exportContactsTask.execute();
        }
    }

    private void copyToSIMClicked() {
        if (selectedContacts.size() > 0) {
            // Yes starts the copy in a background task; no clears the search and the whole
            // selection.
            appData.showConfirmationAlert(this, getString(R.string.alert_title_confirm), getString(R.string.alert_body_copy_sim_confirm), getString(R.string.yes), getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AsyncTask<Void, Void, Void> copyToSIMTask = new CopyToSIMTask();
                            copyToSIMTask.execute();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            clearSearchResult();
                            // Setting isCheckedAll to true first makes the toggle take its clear
                            // branch, unchecking the shown contacts and emptying selectedContacts;
                            // both tasks' onPostExecute use the same step.
                            isCheckedAll = true;
                            toolbarCheckBoxClicked();
                        }
                    });
        }
    }

    private void filterClicked() {
        showAccountSelectionDialog();
    }

    private void setAccountList(){
        // The dialog's ListView is inflated with no parent and kept in a field, so every account
        // dialog reuses the same view, adapter and item listener.
        accountDialogListView = (ListView) inflater.inflate(R.layout.view_filter_accounts_dialog, null);
        if (accountListAdapter == null) {
            accountListAdapter = new AccountListAdapter();
            accountDialogListView.setAdapter(accountListAdapter);
            accountDialogListView.setOnItemClickListener(this);
        }
        accountListAdapter.notifyDataSetChanged();
    }

    private void showAccountSelectionDialog() {
        AppDebugLog.println("In showAccountSelectionDialog : " + contactAccounts.size() + " : " + accountListAdapter.getCount() + " : " + selectedAccounts.size());
        for (ContactAccount contactAccount: contactAccounts) {
            AppDebugLog.println("contactAccount In showAccountSelectionDialog : " + contactAccount.getAccountName() + " : " + contactAccount.getAccountType());
        }
        for (ContactAccount selectedAccount: selectedAccounts) {
            AppDebugLog.println("selectedAccount In showAccountSelectionDialog : " + selectedAccount);
        }

        // A view can have only one parent, so the shared list is detached from the previous dialog
        // before the new one adds it.
        if ((ViewGroup) accountDialogListView.getParent() != null)
            ((ViewGroup) accountDialogListView.getParent()).removeView(accountDialogListView);

        // The dialog can't be cancelled, so OK is the only way out, and it runs the filter with
        // selectedAccounts as the taps left it; taps are not undone.
        accountSelectionDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.alert_title_select_account))
                .setCancelable(false);
        accountSelectionDialog.setView(accountDialogListView)
                .setPositiveButton(getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                filterContacts();
                                accountSelectionDialog = null;
                            }
                        }).create().show();
    }

    private void filterOptionSelected(View view, int position) {
        // Entry 0 acts as the all-accounts row. The tag read here is the 1 or 0 that
        // AccountListAdapter sets from selectedAccounts, so it tells whether the tapped row is
        // currently checked.
        ContactAccount contactAccount = contactAccounts.get(position);
        ImageView checkbox = (ImageView)view.findViewById(R.id.checkbox);
        int isSelected = (int)checkbox.getTag();
        AppDebugLog.println("In OnItemClick : " + position + " : " + isSelected + " : " + contactAccount + " : " + selectedAccounts.size());
        // Tapping entry 0 clears the selection, then either selects every entry, itself included,
        // or leaves none selected.
        if (position == 0) {
            selectedAccounts.clear();
            if (isSelected == 0) {
                isAllAccountSelected = true;
                selectedAccounts.addAll(contactAccounts);
                checkbox.setTag("1");
            } else {
                isAllAccountSelected = false;
                checkbox.setTag("0");
            }
        } else {
            if (selectedAccounts.contains(contactAccount)) {
                // Removing any single account also removes entry 0, because not every account is
                // selected any more.
                selectedAccounts.remove(contactAccount);
                selectedAccounts.remove(contactAccounts.get(0));
                isAllAccountSelected = false;
            } else {
                selectedAccounts.add(contactAccount);
                // Example with entries [All, A, B]: with A selected, tapping B gives size 2, which
                // equals 3 - 1, so entry 0 is added too and the all row shows checked.
                if (selectedAccounts.size() == (contactAccounts.size() - 1))
                {
                    selectedAccounts.add(contactAccounts.get(0));
                    isAllAccountSelected = true;
                }
            }
        }
        // Redrawing the rows resets every checkbox image and tag from selectedAccounts.
        accountListAdapter.notifyDataSetChanged();
    }

    private void filterContacts(){
        AsyncTask<Void, Void, Void> filterContactsTask = new FilterContactsTask();
        // The tasks run one at a time, so each keystroke's filter finishes after the previous one
        // and the newest query's result is the one left in the list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            filterContactsTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        else
            filterContactsTask.execute();
    }

    // A contact passes when it matches both the typed search text, if any, and the account
    // selection.
    private boolean isMatchedContact(Contact contact){
        boolean isMatch = true;
        if (isSearchList && searchText.getText().length() > 0) {
            CharSequence searchQuery = searchText.getText().toString();
            String contactName = contact.getName().toString();
            // Pattern.quote makes the query literal, so characters such as '.' or '+' match
            // themselves; with CASE_INSENSITIVE, find() is a substring test, so 'an' matches
            // 'Joanna'.
            Pattern pattern = Pattern.compile(Pattern.quote(searchQuery.toString()),  Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(contactName);
            isMatch = matcher.find();
            if (!isMatch)
                return false;
        }

        // The account check is skipped when the all-contacts account, looked up by its id, is
        // among the selected ones. Otherwise the contact must belong to at least one selected
        // account, so with none selected no contact passes.
        ContactAccount allContactsAccount = appData.getContactAccountById(AppConstant.ALL_CONTACTS_ACCOUNT_ID);
        if (!selectedAccounts.contains(allContactsAccount)) {
            ArrayList<ContactAccount> contactAccounts = contact.getContactAccounts();
            isMatch = false;
            for (int i = 0; i < selectedAccounts.size(); i++) {
                ContactAccount selectedAccount = selectedAccounts.get(i);
                if (contactAccounts.contains(selectedAccount)) {
                    AppDebugLog.println("filtered contact : " + contact.getName() + " : " + contact.getContactAccounts().size() + " : " + selectedAccount.getAccountName() + " : " + selectedAccount.getAccountDisplayName());
                    isMatch = true;
                }
            }
            if (!isMatch)
                return false;
        }
        return isMatch;
    }

    // Writes the given contacts to a new vCard 3.0 file named from the current date and time, and
    // stores its path in vcfFilePath for shareVCFFile. Any exception stops writing at that contact,
    // skips the recording step below and empties vcfFilePath, so nothing is shared.
    private void getVCF(ArrayList<Contact> list) {
        // The name carries the current date and time in AppConstant.vcfDateTimeFormat, and the
        // file goes in appData's vcf directory; vcfFilePath is set before writing so a failure can
        // clear it.
        final String vcfFileName = String.format(Locale.getDefault(), "Conatct_Merger_%s.vcf", appData.getDateStringFromDate(AppConstant.vcfDateTimeFormat, new Date()));
        vcfFilePath = appData.getVcfFilesDirectory() + File.separator + vcfFileName;
        AppDebugLog.println("vcfFilePath In getVCF : " + vcfFileName + " : " + vcfFilePath);
        File myFile = new File(vcfFilePath);
        VCardWriter writer = null;
        try {
            // ez-vcard writes each card to the file as write is called, using the version 3.0
            // syntax.
            writer = new VCardWriter(myFile, VCardVersion.V3_0);
            writer.registerScribe(new AndroidCustomFieldScribe());
            // ANNIVERSARY is not a vCard 3.0 property; without this the writer drops it.
            writer.setVersionStrict(false);
            final int totalContacts = list.size();
            for (Contact contact: list) {
                // indexOf gives the contact's first position, so for 20 contacts progress runs
                // from 0 to 19 and is reported before each card is built.
                int progress = list.indexOf(contact);
                setProgressBar(totalContacts, progress);

                VCard vCard = new VCard();

                // A photo is added only when the contact has an image path and appData returns
                // bytes; below API 14 the plain photo is used instead of the full-size one. The
                // bytes are always labelled JPEG.
                if (contact.getImage().length() > 0) {
                    byte[] contactImageData = null;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        contactImageData = appData.getContactPhoto(contact);
                    } else {
                        contactImageData = appData.getContactFullSizePhoto(contact);
                    }
                    if (contactImageData != null) {
                        Photo photo = new Photo(contactImageData, ImageType.JPEG);
                        vCard.addPhoto(photo);
                    }
                }

                vCard.setFormattedName(contact.getName());

                // FN and N are written for every contact, even when the names are empty.
                StructuredName structuredName = new StructuredName();
                structuredName.setGiven(contact.getFirstName());
                structuredName.setFamily(contact.getLastName());
                vCard.setStructuredName(structuredName);

                if (contact.getNickName().length() > 0) {
                    Nickname nickName = new Nickname();
                    nickName.getValues().add(contact.getNickName());
                    vCard.setNickname(nickName);
                }

                // Written only when an organisation is set; the title goes in as the ORG
                // property's second value, not as a TITLE property.
                if (contact.getOrganization().length() > 0) {
                    Organization organization = new Organization();
                    organization.getValues().add(contact.getOrganization());
                    organization.getValues().add(contact.getTitle());
                    vCard.setOrganization(organization);
                }

                // Fields are sorted into properties by their group's name, compared without case,
                // and groups with other names are left out. Each phone, email, address and IM
                // value carries the app's numeric field type as a FIELDTYPE parameter and its
                // label as TYPE.
                final ArrayList<Group> groupList = contact.getGroupList();
                for (Group gp: groupList) {
                    ArrayList<Field> fieldList = gp.getFields();
                    if (gp.getGroupName().equalsIgnoreCase("Phone")) {
                        for (Field field : fieldList) {
                            final int fieldType = field.getFieldType();
                            final String phoneFieldValue = field.getFieldValue();
                            final String phoneFieldLabel = field.getFieldLabel();
                            Telephone telephone = new Telephone(phoneFieldValue);
                            telephone.addParameter("FIELDTYPE", Integer.toString(fieldType));
                            telephone.addParameter("TYPE", phoneFieldLabel);
                            vCard.addTelephoneNumber(telephone);
                        }
                    } else if (gp.getGroupName().equalsIgnoreCase("Email")) {
                        for (Field field : fieldList) {
                            final int fieldType = field.getFieldType();
                            final String emailFieldValue = field.getFieldValue();
                            final String emailFieldLabel = field.getFieldLabel();
                            Email email = new Email(emailFieldValue);
                            email.addParameter("FIELDTYPE", Integer.toString(fieldType));
                            email.addParameter("TYPE", emailFieldLabel);
                            vCard.addEmail(email);
                        }
                    } else if (gp.getGroupName().equalsIgnoreCase("Address")) {
                        for (Field field : fieldList) {
                            final int fieldType = field.getFieldType();
                            final String addressFieldValue = field.getFieldValue();
                            final String addressFieldLabel = field.getFieldLabel();
                            Address address = new Address();
                            address.addParameter("FIELDTYPE", Integer.toString(fieldType));
                            address.addParameter("TYPE", addressFieldLabel);
                            // The whole stored address text goes into the street component; the
                            // other address parts stay empty.
                            address.setStreetAddress(addressFieldValue);
                            vCard.addAddress(address);
                        }
                    } else if (gp.getGroupName().equalsIgnoreCase("IM")) {
                        for (Field field : fieldList) {
                            final int fieldType = field.getFieldType();
                            String imFieldValue = field.getFieldValue();
                            final String imFieldLabel = field.getFieldLabel();
                            // Spaces in IM handles are written as '~', so a reader of these files
                            // has to map them back to spaces.
                            imFieldValue = imFieldValue.replace(" ", "~");
                            Impp impp = new Impp(imFieldValue);
                            impp.addParameter("FIELDTYPE", Integer.toString(fieldType));
                            impp.addParameter("TYPE", imFieldLabel);
                            vCard.addImpp(impp);
                        }
                    } else if (gp.getGroupName().equalsIgnoreCase("Website")) {
                        for (Field field : fieldList) {
                            final int fieldType = field.getFieldType();
                            final String urlFieldValue = field.getFieldValue();
                            final String urlFieldLabel = field.getFieldLabel();
                            // Website entries carry only the TYPE label, with no FIELDTYPE
                            // parameter.
                            Url url = new Url(urlFieldValue);
                            url.addParameter("TYPE", urlFieldLabel);
                            vCard.addUrl(url);
                        }
                    } else if (gp.getGroupName().equalsIgnoreCase("Event")) {
                        for (Field field : fieldList) {
                            final int fieldType = field.getFieldType();
                            final String dateFieldLabel = field.getFieldLabel();
                            final String dateFieldValue = field.getFieldValue();
                            AppDebugLog.println("Date in export : " + contact.getName() + " : " + dateFieldValue);
                            // Only birthday and anniversary event types are written; other event
                            // types and dates that appData can't parse, which come back null, are
                            // skipped. A later date of the same kind replaces an earlier one,
                            // since the card holds one of each.
                            if (fieldType == AppConstant.BIRTHDAY_FIELD_TYPE) {
                                Date bDate = appData.getPhoneBookContactDateFromDateString(dateFieldValue);
                                AppDebugLog.println("bDate in export : " + bDate);
                                if (bDate != null) {
                                    vCard.setBirthday(new Birthday(bDate));
                                    AppDebugLog.println("birthday : " + vCard.getBirthday());
                                }
                            } else if (fieldType == AppConstant.ANNIVERSARY_FIELD_TYPE) {
                                Date anniversaryDate = appData.getPhoneBookContactDateFromDateString(dateFieldValue);
                                AppDebugLog.println("anniversaryDate in export : " + anniversaryDate);
                                if (anniversaryDate != null) {
                                    vCard.setAnniversary(new Anniversary(anniversaryDate));
                                    AppDebugLog.println("anniversary : " + vCard.getAnniversary());
                                }
                            }
                        }
                    }
                }
                writer.write(vCard);
            }

            // The file is recorded in appData's list only after every card was written without an
            // exception.
            if (myFile.exists()) {
                VCFFile file = new VCFFile();
                file.setContactCount(list.size());
                file.setFilePath(vcfFilePath);
                file.setFileName(appData.getVCFFileName(vcfFilePath));
                appData.insertVCFFile(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppDebugLog.println("Exception in getVCF file :" + e.getLocalizedMessage());
            vcfFilePath = "";
        } finally {
            // Closing flushes what was written; a failure here is only logged and leaves
            // vcfFilePath as it is.
            try {
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
                AppDebugLog.println("Exception in finally of getVCF file :" + e.getLocalizedMessage());
            }
        }
    }

    private void shareVCFFile(){
        File vcfFile = new File(vcfFilePath);
        AppDebugLog.println("vcfFile In shareVCFFile : " + vcfFile.exists() + " : " + vcfFile.length() + " : " + vcfFile.getAbsolutePath());
        if (!vcfFile.exists()) {
            return;
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Contact Merger VCF");
        Spanned extraText;
        // Flag 0 on API 24 and up is the legacy parsing mode, matching the one-argument call used
        // on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            extraText = Html.fromHtml(appData.getVCFShareMsg(), 0);
        else
            extraText = Html.fromHtml(appData.getVCFShareMsg());
        AppDebugLog.println("extraText In shareVCFFile : " + extraText);
        shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, extraText);
        shareIntent.setType("text/x-vcard");
        ArrayList<Uri> uris = new ArrayList<Uri>();
        Uri u = Uri.parse("file://" + vcfFile.getAbsolutePath());
        uris.add(u);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uris);
        // Any exception from starting the chooser is only logged.
        try {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.title_share_contact)));
        } catch (Exception e) {
            e.printStackTrace();
            AppDebugLog.println("Exception in shareVCFFile :" + e.getLocalizedMessage());
        }
    }

    // Selecting all takes filteredContacts, so with a search or account filter active only the
    // contacts that pass it are selected. Each branch sets the toolbar icon, the filtered
    // contacts' isChecked flags and the button bar, then redraws the list.
    private void toolbarCheckBoxClicked() {
        if (adapter == null) return;
        if (!isCheckedAll) {
            isCheckedAll = true;
            btnContainer.setVisibility(View.VISIBLE);
            Drawable d = ContextCompat.getDrawable(this, R.drawable.icon_checked);
            d.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
            btnSelection.setIcon(d);
            selectedContacts.clear();
            selectedContacts.addAll(0, filteredContacts);
            for (Contact contact: filteredContacts)
                contact.isChecked = true;
        } else {
            isCheckedAll = false;
            btnContainer.setVisibility(View.GONE);
            Drawable d = ContextCompat.getDrawable(this, R.drawable.icon_unchecked);
            d.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
            btnSelection.setIcon(d);
            for (Contact contact: filteredContacts)
                contact.isChecked = false;
            selectedContacts.clear();
        }
        adapter.notifyDataSetChanged();
    }

    private void checkBoxClicked(View view) {
        ImageView checkbox =  (ImageView)view;
        if (checkbox == null) return;
        // The row's Contact comes from the checkbox tag set in getGeneralCell; the checkbox image
        // is changed here directly, so the row updates without a full redraw.
        Contact contact = (Contact) checkbox.getTag();
        if (contact.isChecked) {
            contact.isChecked = false;
            isCheckedAll = false;
            checkbox.setImageResource(R.drawable.unchecked);
            checkbox.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));

            Drawable d = ContextCompat.getDrawable(this, R.drawable.icon_unchecked);
            d.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
            btnSelection.setIcon(d);

            selectedContacts.remove(contact);
            // The buttons hide once the last selected contact is unchecked, since there is nothing
            // to export or copy.
            if (selectedContacts.size() <= 0) {
                btnContainer.setVisibility(View.GONE);
            }
        } else {
            contact.isChecked = true;
            btnContainer.setVisibility(View.VISIBLE);
            checkbox.setImageResource(R.drawable.checked);
            checkbox.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
            selectedContacts.add(contact);
            // When the selected count reaches the filtered count, the toolbar icon turns to
            // checked. Example: 3 filtered and 2 selected; checking the third gives 3 == 3.
            if (selectedContacts.size() == filteredContacts.size()) {
                isCheckedAll = true;
                Drawable d = ContextCompat.getDrawable(this, R.drawable.icon_checked);
                d.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
                btnSelection.setIcon(d);
            }
        }
    }

    private void cancelButtonPressed(){
        clearSearchResult();
    }

    private void clearSearchResult(){
        // Emptying the text also fires the TextWatcher, which leaves search mode and reruns the
        // filter; updateList refreshes the rows at once with the list as it stands.
        searchText.setText("");
        isSearchList = false;
        updateList();
        hideSoftKeyBoard();
    }

    @Override
    public void onClick(View view) {
        // Letter views from generateContactMap reach the last case by their view id, which has to
        // be R.id.txtAplhabet for alphabetClicked to run.
        switch (view.getId()){
            case R.id.btnExport:
                exportClicked();
                break;
            case R.id.btnCopy:
                copyToSIMClicked();
                break;
            case R.id.btnCancel:
                cancelButtonPressed();
                break;
            case R.id.txtAplhabet:
                alphabetClicked(view);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        AppDebugLog.println("position In onItemClick : " + position);
        if (adapterView == listView) {
            ImageView checkbox =  (ImageView) view.findViewById(R.id.checkbox);
            checkBoxClicked(checkbox);
        } else if (adapterView == accountDialogListView) {
            filterOptionSelected(view, position);
        }
    }

    // Rows of the account dialog, one per contactAccounts entry, with checks drawn from
    // selectedAccounts.
    private class AccountListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return contactAccounts.size();
        }

        @Override
        public Object getItem(int i) {
            return contactAccounts.get(i);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            cellHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.cell_account_selection, null);
                holder = new cellHolder();
                holder.accountTypeTxt = (TextView)view.findViewById(R.id.accountTypeTxt);
                holder.accountNameTxt = (TextView)view.findViewById(R.id.accountNameTxt);
                holder.checkbox = (ImageView) view.findViewById(R.id.checkbox);
                holder.accountIcon = (ImageView) view.findViewById(R.id.iconAccount);
                view.setTag(holder);
            } else {
                holder = (cellHolder) view.getTag();
            }
            // Row 0 hides the account type line; other rows show it, which recycled views need
            // reset each time.
            holder.accountTypeTxt.setVisibility(View.VISIBLE);
            if (position == 0)
                holder.accountTypeTxt.setVisibility(View.GONE);
            ContactAccount contactAccount = contactAccounts.get(position);
            String accountDisplayName = contactAccount.getAccountDisplayName();
            holder.accountNameTxt.setText(accountDisplayName);
            holder.accountTypeTxt.setText(contactAccount.getAccountName());
            AppDebugLog.println("In getView : " + position + " : " + accountDisplayName);
            if (contactAccount != null) {
                holder.accountIcon.setImageDrawable(contactAccount.getAccountIcon());
            } else {
                holder.accountIcon.setImageResource(R.drawable.group_icon);
                holder.accountIcon.setColorFilter(ContextCompat.getColor(ExportContactsActivity.this, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
            }
            holder.checkbox.setColorFilter(ContextCompat.getColor(ExportContactsActivity.this, R.color.colorPrimaryDark));
            // The checkbox's Integer tag, 1 when the account is in selectedAccounts and 0
            // otherwise, is what filterOptionSelected reads to decide a tap on row 0.
            if (selectedAccounts.contains(contactAccount)) {
                holder.checkbox.setImageResource(R.drawable.checked);
                holder.checkbox.setTag(1);
            } else {
                holder.checkbox.setImageResource(R.drawable.unchecked);
                holder.checkbox.setTag(0);
            }
            return view;
        }

        private class cellHolder {
            TextView accountTypeTxt, accountNameTxt;
            ImageView accountIcon, checkbox;
        }
    }

    @Override
    public void displayAd(boolean isToShow) {
        // Shows or hides the banner; loadAds leaves it hidden until this is called with true.
        if (isToShow)
            mAdView.setVisibility(View.VISIBLE);
        else
            mAdView.setVisibility(View.GONE);
    }

    private void hideSoftKeyBoard(){
        // hideSoftInputFromWindow needs a window token, so searchText stands in when no view has
        // focus.
        View view = this.getCurrentFocus();
        if (view == null) {
            view = searchText;
        }
        InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Masking keeps only the action code. The keyboard is hidden on each touch down in the
        // list, and returning false lets the list still scroll and report item clicks.
        final int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                hideSoftKeyBoard();
                break;
        }
        return false;
    }

    // Shows filteredContacts in two modes: in search mode row n is filteredContacts[n] with no
    // headers; otherwise rows follow cellPositions from generateContactMap, with a header before
    // each letter group.
    private class PhoneBookAdapter extends BaseAdapter implements SectionIndexer {
        private String[] sections;
        HashMap<String, Integer> alphaIndexer;

        public PhoneBookAdapter(Context context) {
            alphaIndexer = new HashMap<String, Integer>();
        }

        @Override
        public int getCount() {
            if (isSearchList)
                return filteredContacts.size();
            return cellPositions.size();
        }

        @Override
        public Object getItem(int position) {
            if (sectionIndexes.indexOf(position) != -1)
                return alphabets.get(cellPositions.get(position));
            return filteredContacts.get(cellPositions.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Headers exist only in sectioned mode; in search mode every row is a contact row.
            if (!isSearchList && sectionIndexes.indexOf(position) != -1)
                return AppConstant.CELL_TYPE_SECTION;
            return AppConstant.CELL_TYPE_GENERAL;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep recycled header and contact views apart, so each getView branch
            // gets back the holder it expects.
            return 2;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) != AppConstant.CELL_TYPE_SECTION;
        }

        @Override
        public int getPositionForSection(int section) {
            String letter = sections[section];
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
            View view = convertView;
            int nRowType = getItemViewType(position);
            switch (nRowType) {
                case AppConstant.CELL_TYPE_SECTION:
                    view = getSectionCell(position, view, parent);
                    break;
                case AppConstant.CELL_TYPE_GENERAL:
                    view = getGeneralCell(position, view, parent);
                    break;

            }
            return view;
        }

        private View getSectionCell(int position, View view, ViewGroup parent) {
            CellHolder cellHolder = null;
            if (view == null) {
                view = inflater.inflate(R.layout.cell_alphabet_section, null);
                cellHolder = new CellHolder();
                cellHolder.name = (TextView)view.findViewById(R.id.txtTitle);
                view.setTag(cellHolder);
            } else {
                cellHolder = (CellHolder) view.getTag();
            }
            // For a header row, cellPositions holds the index into alphabets.
            cellHolder.name.setText(alphabets.get(cellPositions.get(position)));
            return view;
        }

        private View getGeneralCell(int position, View view, ViewGroup parent) {
            // Recycled views keep their earlier contact's image, check state and account icons, so
            // each is reset below.
            CellHolder cellHolder = null;
            if (view == null) {
                view = inflater.inflate(R.layout.cell_contact_selection, null);
                cellHolder = new CellHolder();
                cellHolder.name = (TextView)view.findViewById(R.id.name);
                cellHolder.contactImage = (ImageView)view.findViewById(R.id.contactImage);
                cellHolder.contactCircle = (ContactImageView)view.findViewById(R.id.contactImageCircle);
                cellHolder.checkbox = (ImageView)view.findViewById(R.id.checkbox);
                cellHolder.accountsContainer = (LinearLayout)view.findViewById(R.id.accountsContainer);
                view.setTag(cellHolder);
            } else {
                cellHolder = (CellHolder) view.getTag();
            }
            Contact contact = null;
            // The bounds checks return the view unchanged when the position no longer maps to a
            // contact in the current lists.
            if (isSearchList) {
                if (filteredContacts.size() > position)
                    contact = filteredContacts.get(position);
            } else {
                if (cellPositions.size() > position && filteredContacts.size() > cellPositions.get(position))
                    contact = filteredContacts.get(cellPositions.get(position));
            }
            if (contact != null) {
                cellHolder.name.setText(contact.getName());
                String image = contact.getImage();
                // The image file is decoded at the cell's image size; with no usable image a
                // circle with the first letter, or '#' for an empty name, is drawn in the
                // contact's colour.
                int imageWidth = (int) getResources().getDimension(R.dimen.image_width), imageHeight = (int) getResources().getDimension(R.dimen.image_Height);
                Bitmap imageBitmap = appData.decodeFile(image, imageWidth, imageHeight);
                cellHolder.contactImage.setVisibility(View.GONE);
                cellHolder.contactCircle.setVisibility(View.GONE);
                if (imageBitmap == null) {
                    cellHolder.contactCircle.setVisibility(View.VISIBLE);
                    String imageText = contact.getName().length() > 0? contact.getName() : "#";
                    imageText = imageText.substring(0, 1);
                    cellHolder.contactCircle.setFirstLetter(imageText);
                    cellHolder.contactCircle.setCircleColor(contact.getContactImgCircleColor());
                    cellHolder.contactCircle.setTag(position);
                } else {
                    cellHolder.contactImage.setVisibility(View.VISIBLE);
                    cellHolder.contactImage.setImageBitmap(imageBitmap);
                    cellHolder.contactImage.setTag(position);
                }
                // The checkbox is reset to unchecked before isChecked is applied, and tagged with
                // the Contact for checkBoxClicked.
                cellHolder.checkbox.setColorFilter(ContextCompat.getColor(ExportContactsActivity.this, R.color.colorPrimaryDark));
                cellHolder.checkbox.setImageResource(R.drawable.unchecked);
                cellHolder.checkbox.setTag(contact);
                if (contact.isChecked)
                    cellHolder.checkbox.setImageResource(R.drawable.checked);
                ArrayList<ContactAccount> contactAccounts = contact.getContactAccounts();
                // The account icons are rebuilt on each bind, one per account the contact belongs
                // to.
                cellHolder.accountsContainer.removeAllViews();
                for (ContactAccount contactAccount: contactAccounts) {
                    ImageView accountImg =  (ImageView)inflater.inflate(R.layout.view_acocount_icon, cellHolder.accountsContainer, false);
                    accountImg.setImageDrawable(contactAccount.getAccountIcon());
                    cellHolder.accountsContainer.addView(accountImg);
                }
            }
            return view;
        }

        private class CellHolder {
            ImageView contactImage, checkbox;
            ContactImageView contactCircle;
            TextView name;
            LinearLayout accountsContainer;
        }
    }

    private void showDialog() {
        AppDebugLog.println("In showDialog : ");
        // Only one loading dialog exists at a time, and none is shown once the activity is
        // finishing.
        if (!isFinishing() && pDialog == null) {
            pDialog = ProgressDialog.show(this, getString(R.string.alert_title_loading1), getString(R.string.alert_body_wait));
            pDialog.setCancelable(false);
        }
    }

    private void cancelDialog() {
        AppDebugLog.println("In cancelDialog : ");
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    private void showProgressDialog(String message) {
        AppDebugLog.println("In showProgressDialog : " + mProgressDialog + " : " + message);
        // The bar is reused if it exists and restarted at 0 of 100; setProgressBar replaces the
        // max with the real count.
        if (mProgressDialog == null)
            mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(message);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgress(0);
        mProgressDialog.setMax(100);
        if (!isFinishing())
            mProgressDialog.show();
    }

    private void cancelProgressDialog() {
        AppDebugLog.println("In cancelProgressDialog : ");
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void setProgressBar(final int total, final int progress) {
        // Called from both background tasks for each contact; it does nothing once the activity is
        // finishing or the bar is gone. Example: with 50 contacts the progress runs 0 to 49
        // against a max of 50.
        if (isFinishing()) {
            return;
        }
        if(mProgressDialog == null){
            return;
        }
        mProgressDialog.setMax(total);
        mProgressDialog.setProgress(progress);
    }

    @Override
    public void updateList(){
        AppDebugLog.println("In updateList : ");
        // May be called off the UI thread, so the work is posted to it; setContactCount and
        // generateContactMap run before notifyDataSetChanged so getCount and getView see the new
        // rows.
        this.runOnUiThread( new Runnable() {
            public void run() {
                if (adapter != null) {
                    setContactCount();
                    generateContactMap();
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    // Builds the new filter result in its own list off the UI thread and swaps it into
    // filteredContacts only in onPostExecute, on the UI thread, so the adapter never reads a
    // half-built list.
    private class FilterContactsTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<Contact> tmpList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tmpList = new ArrayList<>();
            // The blocking loading dialog is shown only for account filtering, not while typing a
            // search.
            if (!isSearchList)
                showDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            tmpList.clear();
            AppDebugLog.println("allContacts in FilterContactsTask :" + allContacts.size());
            AppDebugLog.println("selectedAccounts in FilterContactsTask :" + selectedAccounts.size());
            for (int i = 0; i < allContacts.size(); i++) {
                Contact contact = allContacts.get(i);
                // The contains check keeps a contact that appears twice in allContacts from being
                // added twice.
                if (isMatchedContact(contact) && !tmpList.contains(contact))
                    tmpList.add(contact);
            }
            // Sorted as in initialize, since the section headers need equal initials side by side.
            Collections.sort(tmpList);
            AppDebugLog.println("filteredContacts In FilterContactsTask : " + appData.getManageScreenAccountFilter() + " : " + filteredContacts.size());
            AppDebugLog.println("shouldReadContactUsage In FilterContactsTask : " + appData.shouldReadContactUsage());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            filteredContacts.clear();
            filteredContacts.addAll(tmpList);
            // From the manage screen the selection follows each filter result; the contacts'
            // isChecked flags are not changed here.
            if (isFromManageScreen) {
                selectedContacts.clear();
                selectedContacts.addAll(filteredContacts);
            }
            updateList();
            if (!isSearchList)
                cancelDialog();
        }
    }

    private class ExportContactsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Keeps the screen on while the file is written; onPostExecute clears the flag again.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            showProgressDialog(getResources().getString(R.string.alert_body_exporting_vcf));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Writes selectedContacts as it stands when the task runs.
            getVCF(selectedContacts);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Cleanup comes before the result branch: the search is cleared, the whole selection
            // dropped through the clear branch of the toggle, and the keep-on flag and progress
            // bar removed.
            clearSearchResult();
            isCheckedAll = true;
            toolbarCheckBoxClicked();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            cancelProgressDialog();
            // The export tab's new mark is cleared once, the first time an export or copy
            // finishes, and only when the tab list is long enough to hold the export tab's index.
            if (appData.isExportTabNew()) {
                appData.setIsExportTabNew(false);
                if (appData.getTabList().size() > AppConstant.TAB_EXPORT_CONTACTS) {
                    TabLayout.Tab exportTab = appData.getTabList().get(AppConstant.TAB_EXPORT_CONTACTS);
                    CustomTabView customTabView = (CustomTabView) exportTab.getCustomView();
                    ImageView newImg = customTabView.getIconNew();
                    newImg.setVisibility(View.GONE);
                }
            }
            // A failed export (getVCF emptied vcfFilePath) is reported and nothing else follows.
            // From the manage screen the activity finishes after the alert and no interstitial is
            // shown. Otherwise the file is shared from adClosed when the interstitial closes.
            if (vcfFilePath.length() <= 0) {
                appData.showUserAlert(ExportContactsActivity.this, getString(R.string.alert_title_error), getString(R.string.alert_body_export_failed));
            } else if (isFromManageScreen) {
                appData.showUserAlert(ExportContactsActivity.this, getString(R.string.alert_title_msg), getString(R.string.alert_body_now_you_can_merge), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.cancel();
                        finish();
                    }
                });
            } else {
                showInterstitialAd();
            }
        }
    }

    // Copies each selected contact to the SIM through appData, one at a time, reporting progress;
    // the cleanup in onPostExecute matches ExportContactsTask, and then the interstitial is shown.
    private class CopyToSIMTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            showProgressDialog(getResources().getString(R.string.msg_copy_contacts));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            int totalContacts = selectedContacts.size();
            AppDebugLog.println("totalContacts in CopyToSIMTask : " + totalContacts);
            for (int i = 0; i < selectedContacts.size(); i++) {
                Contact contact = selectedContacts.get(i);
                appData.saveContactToSIM(contact);
                // indexOf gives the contact's first position, so for 10 contacts progress runs
                // from 0 to 9.
                int pos = selectedContacts.indexOf(contact);
                setProgressBar(totalContacts, pos);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            clearSearchResult();
            isCheckedAll = true;
            toolbarCheckBoxClicked();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            cancelProgressDialog();
            if (appData.isExportTabNew()) {
                appData.setIsExportTabNew(false);
                if (appData.getTabList().size() > AppConstant.TAB_EXPORT_CONTACTS) {
                    TabLayout.Tab exportTab = appData.getTabList().get(AppConstant.TAB_EXPORT_CONTACTS);
                    CustomTabView customTabView = (CustomTabView) exportTab.getCustomView();
                    ImageView newImg = customTabView.getIconNew();
                    newImg.setVisibility(View.GONE);
                }
            }
            showInterstitialAd();
        }
    }

}
