/*
 * Shows the app's contacts as a list grouped under letter header rows, with a letter strip for
 * jumping, a search over names and phone numbers, and toolbar actions for rating, language change
 * and a full reload from the phone book. onCreateView builds the view once and calls initialize,
 * whose ReadDBContactsTask does one of two things: it sends the user to ReadContactsActivity when
 * ApplicationData holds no contacts, or it goes on to readContactAccounts and showContacts.
 * showContacts sorts the list and calls generateContactMap, which fills cellPositions,
 * sectionIndexes and alphabets; PhoneBookAdapter reads those three lists directly, so they must be
 * rebuilt whenever the list changes order or size. The isSearchList flag switches both the adapter
 * and the click handler between the sectioned list and flat search results. Long work runs in
 * AsyncTasks that drive one shared ProgressDialog through setProgressBar and updateList.
 */
package com.norrozo.ui.contacts;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

import com.norrozo.custom.AppDebugLog;
import com.norrozo.customviews.ContactImageView;
import com.norrozo.data.AppConstant;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.interfaces.ActivityInterface;
import com.norrozo.ui.MainActivity;
import com.norrozo.ui.ReadContactsActivity;
import com.lps.norrozo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The fragment is its own listener for view clicks, list item clicks, list touches and dialog
 * buttons, so the two onClick overloads tell sources apart by view id and by dialog identity.
 */
public class ContactListFragment extends Fragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, View.OnTouchListener,
        DialogInterface.OnClickListener, ActivityInterface {

    private ApplicationData appData;
    private Context context;
    private LayoutInflater inflater;
    private MainActivity mainActivity;

    private ListView listView;
    private PhoneBookAdapter adapter;
    private LinearLayout alphabetContainer;
    private ImageView btnCancelSearch;
    private EditText searchText;
    private TextInputLayout searchInputLayout;

    /**
     * Taken from ApplicationData and handed to the adapter when it is created; it is re-read in
     * reloadContacts, showContacts and ReadDBContactsTask, and sorting it in place reorders what
     * the adapter shows.
     */
    private ArrayList<Contact> contacts;
    /**
     * Matches for the current search text, in the order of contacts; handed to the adapter on
     * every text change.
     */
    private ArrayList<Contact> searchList;
    /**
     * One entry per list row when not searching: a header row holds an index into alphabets, and a
     * contact row holds an index into contacts.
     */
    private ArrayList<Integer> cellPositions;
    /**
     * Row positions of the header rows, in the order their letters were first met; the adapter
     * uses membership in this list to tell a header row from a contact row.
     */
    private ArrayList<Integer> sectionIndexes;
    /**
     * Section letters in first-seen order, with "#" standing for every name that does not start
     * with a letter.
     */
    private ArrayList<String> alphabets;
    private MenuItem btnRateApp;
    private MenuItem btnChangeLang;
    private MenuItem btnReloadContacts;
    private ProgressDialog mProgressDialog;
    private AlertDialog.Builder dialog;
    /**
     * Inflated once and kept, so later onCreateView calls return the same hierarchy without
     * setting up again; tabChanged treats null as the view not being built yet.
     */
    private View view = null;
    /**
     * True while the search box holds text; the adapter then shows searchList as plain rows
     * without headers, and item clicks map positions through searchList instead of cellPositions.
     */
    private boolean isSearchList = false;
    /**
     * Values passed to DBUpdateTask to choose between replacing and updating the database.
     */
    private final int FLAG_RPLACE_DB = 0;
    private final int FLAG_UPDATE_DB = 1;

    /**
     * Set from appData.checkForDBUpdate when the view is built and cleared when DBUpdateTask
     * finishes.
     */
    public boolean newDBAvailable = false;
    private AlertDialog.Builder languageDialog;
    /**
     * Request code for ReadContactsActivity; onActivityResult ignores results with any other code.
     */
    private final int REQUEST_CODE = 9999;
    /**
     * Kept so the fragment-wide dialog onClick can tell the reload confirmation apart from any
     * other dialog using this listener.
     */
    private android.app.AlertDialog reloadContactsDialog;

    /**
     * The platform recreates fragments through this no-argument constructor, which leaves
     * mainActivity to be filled in by onAttach or onCreateView.
     */
    public ContactListFragment() {

    }

    /**
     * Lint's ValidFragment check is suppressed because this constructor takes an argument; the
     * stored activity is replaced in onAttach anyway.
     */
    @SuppressLint("ValidFragment")
    public ContactListFragment(MainActivity mainActivity) {
        AppDebugLog.println("In ContactListFragment : " + mainActivity);
        this.mainActivity = mainActivity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Overwrites whatever the constructor stored with the activity that actually hosts the
        // fragment, so the cast fails if the host is not a MainActivity.
        mainActivity = (MainActivity) getActivity();
        AppDebugLog.println("view in onAttach of ContactListFragment : " + view
                + " : " + mainActivity + " : " + getActivity());
    }

    /**
     * Called from outside when this tab is shown. It does nothing until onCreateView has built the
     * view, since reloadContacts relies on the views and lists set up there; checkForNull first
     * refills any missing references.
     */
    public void tabChanged() {
        AppDebugLog.println("view in tabChanged of ContactListFragment : "
                + view);
        if (view != null) {
            checkForNull();
            reloadContacts();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppDebugLog.println("In onCreateView : " + mainActivity + " : "
                + getActivity());
        // The null check makes setup run once per fragment instance, so returning to the tab
        // reuses the inflated view and the loaded lists.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_contact_list, container,
                    false);
            // Without this call the fragment's onCreateOptionsMenu would not be invoked.
            setHasOptionsMenu(true);

            listView = (ListView) view.findViewById(R.id.phoneBookContacts);
            alphabetContainer = (LinearLayout) view
                    .findViewById(R.id.alphabets);
            btnCancelSearch = (ImageView) view.findViewById(R.id.btnCancel);
            searchText = (EditText) view.findViewById(R.id.searchText);
            searchInputLayout = (TextInputLayout) view
                    .findViewById(R.id.searchContainer);

            appData = ApplicationData.getSharedInstance();
            context = appData.getContext();

            // Falls back to the host activity if no activity reference was stored yet.
            if (mainActivity == null) {
                mainActivity = (MainActivity) getActivity();
            }

            appData.setActivityOrientation(mainActivity);
            this.inflater = LayoutInflater.from(mainActivity);

            contacts = appData.getContacts();

            // When a newer database is available the activity shows its update background;
            // updateDB or replaceDB later clear newDBAvailable through DBUpdateTask.
            newDBAvailable = appData.checkForDBUpdate();
            if (newDBAvailable) {
                mainActivity.showUpdateBGR();
            }
            initialize();
        }
        return view;
    }

    /**
     * The lists are created before readDBContacts because the task's onPostExecute, which runs
     * later on the UI thread, fills them through showContacts; the text watcher registered last
     * ignores changes until the adapter exists.
     */
    private void initialize() {
        searchList = new ArrayList<Contact>();
        cellPositions = new ArrayList<Integer>();
        sectionIndexes = new ArrayList<Integer>();
        alphabets = new ArrayList<String>();

        readDBContacts();
        setInitialUI();
        setListners();
    }

    /**
     * Re-fetches any reference that is still null, and builds the inflater from the activity when
     * there is one, otherwise from the application context.
     */
    private void checkForNull() {
        if (appData == null) {
            appData = ApplicationData.getSharedInstance();
        }
        if (context == null) {
            context = appData.getContext();
        }
        if (mainActivity == null) {
            mainActivity = (MainActivity) getActivity();
        }

        if (inflater == null) {
            if (mainActivity != null) {
                inflater = LayoutInflater.from(mainActivity);
            } else {
                inflater = LayoutInflater.from(context);
            }
        }
    }

    public void tabUnSelected() {

    }

    @Override
    public void onResume() {
        super.onResume();
        AppDebugLog.println("In onResume of ContactListFragment : ");

        // Re-reads the list and applies the modified and deleted flags from ApplicationData each
        // time the fragment resumes.
        reloadContacts();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items are fetched by position, so menu_contacts must list at least three items and each
        // of the first three needs an icon, because setColorFilter is called on it directly.
        inflater.inflate(R.menu.menu_contacts, menu);
        btnRateApp = menu.getItem(0);
        Drawable iconRateApp = btnRateApp.getIcon();
        iconRateApp.setColorFilter(
                ContextCompat.getColor(mainActivity,
                        R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
        btnRateApp.setVisible(true);

        btnChangeLang = menu.getItem(1);
        Drawable iconChangeLang = btnChangeLang.getIcon();
        iconChangeLang.setColorFilter(
                ContextCompat.getColor(mainActivity,
                        R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
        btnChangeLang.setVisible(true);

        btnReloadContacts = menu.getItem(2);
        Drawable iconReload = btnReloadContacts.getIcon();
        iconReload.setColorFilter(
                ContextCompat.getColor(mainActivity,
                        R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
        btnReloadContacts.setVisible(true);


        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_rate_app:
                appData.openApplicationInPlayStore(mainActivity,
                        mainActivity.getPackageName());
                break;
            case R.id.action_change_lang:
                showSelectionDialog();
                break;
            case R.id.action_reload_contacts:
                loadFromPhoneBook();
                break;
            default:
                break;
        }

        // Returning false lets normal menu processing continue after this handler.
        return false;
    }

    /**
     * The list order changes only when isAnyContactModified is set; otherwise the adapter is just
     * rebound to the current list and the count hint refreshed.
     */
    private void reloadContacts() {
        contacts = appData.getContacts();
        AppDebugLog.println("In reloadContacts of ContactListFragment : "
                + appData.isAnyContactModified + " : " + contacts.size());
        // The modified flag is consumed here: the list is sorted (contacts added since are at its
        // end), the section map is rebuilt once and the flag is cleared.
        if (appData.isAnyContactModified) {
            Collections.sort(contacts);
            generateContactMap();
            appData.isAnyContactModified = false;
        }

        if (adapter != null) {
            AppDebugLog.println("isSearchList In onResume of ContactListFragment : "
                    + isSearchList + " : " + searchList.size());
            if (isSearchList) {
                // onItemClick records the searchList position of the result it opens; when
                // ApplicationData reports a deletion, that entry is dropped so the results stay in
                // step with the full list.
                if (appData.isAnyContactDeleted) {
                    searchList.remove(searchList.get(appData
                            .getDeletedContactPosition()));
                    appData.isAnyContactDeleted = false;
                }
                adapter.setContacts(searchList);
            } else {
                adapter.setContacts(contacts);
            }

            adapter.notifyDataSetChanged();
        }
        setContactCount();
    }

    /**
     * The letter strip stays hidden until contacts are loaded; showContacts and setContactCount
     * show it when the list is not empty and no search is active.
     */
    private void setInitialUI() {
        alphabetContainer.setVisibility(View.GONE);
    }

    private void setListners() {
        btnCancelSearch.setOnClickListener(this);
        listView.setOnTouchListener(this);
        listView.setOnItemClickListener(this);

        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Text typed before ReadDBContactsTask has produced an adapter is ignored, because
                // the guard requires the adapter.
                if (contacts != null && adapter != null && searchList != null) {
                    searchList.clear();
                    String searchString = searchText.getText().toString();
                    boolean isPhoneNumberSearch = false;
                    if (searchString.length() > 0) {
                        btnCancelSearch.setVisibility(View.VISIBLE);
                        // A query that starts with a digit is also matched against phone numbers,
                        // e.g. "07" is checked against names and numbers, while "a7" is checked
                        // only against names.
                        isPhoneNumberSearch = Character.isDigit(searchString
                                .charAt(0));
                    } else {
                        btnCancelSearch.setVisibility(View.GONE);
                    }

                    AppDebugLog.println("isPhoneNumberSearchRequired : "
                            + isPhoneNumberSearch);

                    // Each text change rescans the whole list, so results always come from all
                    // contacts rather than narrowing the previous results.
                    for (int i = 0; i < contacts.size(); i++) {
                        Contact contact = contacts.get(i);
                        checkContactForSearchResult(searchString, contact,
                                isPhoneNumberSearch);
                    }

                    // With empty text every name matches the empty pattern, so searchList ends up
                    // holding the contacts in the same order as contacts; handing it to the
                    // adapter then still lines up with cellPositions, which index the full list.
                    if (searchString.length() > 0) {
                        isSearchList = true;
                        alphabetContainer.setVisibility(View.GONE);
                    } else {
                        isSearchList = false;
                        alphabetContainer.setVisibility(View.VISIBLE);
                    }
                    adapter.setContacts(searchList);
                    adapter.notifyDataSetChanged();

                    setContactCount();

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void checkContactForSearchResult(String searchString,
                                             Contact contact, boolean isPhoneNumberSearch) {
        // Pattern.quote turns the query into a literal, case-insensitive substring match, so
        // characters such as "+" or "(" are not read as regex syntax.
        String name = contact.getName().toString();
        boolean isFound = Pattern
                .compile(Pattern.quote(searchString), Pattern.CASE_INSENSITIVE)
                .matcher(name).find();
        if (isPhoneNumberSearch) {
            ArrayList<String> contactNumList = contact.getPhoneNumbers();
            // Any number containing the query marks the contact as found; numbers are compared as
            // stored, so "1 2" does not match "12".
            for (String phoneNo : contactNumList) {
                if (Pattern
                        .compile(Pattern.quote(searchString),
                                Pattern.CASE_INSENSITIVE).matcher(phoneNo)
                        .find()) {
                    isFound = true;
                }
            }
        }

        // The contains check keeps a contact from being listed twice within one pass.
        if (isFound && !searchList.contains(contact)) {
            searchList.add(contact);
        }
    }

    private void loadFromPhoneBook() {
        // Shows a yes/no confirmation whose buttons both report to this fragment's dialog onClick;
        // the returned dialog is stored so that onClick can recognise it.
        if (isAdded() && mainActivity != null) {
            reloadContactsDialog = appData
                    .showConfirmationAlert(mainActivity,
                            context.getString(R.string.alert_title_confirm),
                            context.getString(R.string.msg_load_contacts),
                            context.getString(R.string.yes),
                            context.getString(R.string.no), this, this);
        }
    }

    private void setContactCount() {
        // The hint shows the number of contacts listed: search results while searching, otherwise
        // the full list size, passed as the argument of the searchHint format string.
        int count = isSearchList ? searchList.size() : contacts.size();

        if (isAdded())
            searchInputLayout.setHint(String.format(
                    context.getString(R.string.searchHint), count));

        // Outside search mode the letter strip is shown only when there is at least one contact.
        if (!isSearchList) {
            if (alphabetContainer != null) {
                alphabetContainer.setVisibility(View.VISIBLE);
                if (contacts.size() <= 0) {
                    alphabetContainer.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Rebuilds the three section lists and the letter strip from contacts in list order. For names
     * Al, Ann, Bo: Al opens section A (sectionIndexes gets 0, cellPositions gets alphabet index
     * 0), then adds its own index 0; Ann adds 1; Bo opens B (sectionIndexes gets 3, cellPositions
     * gets 1) and adds 2. Result: cellPositions [0,0,1,1,2], sectionIndexes [0,3], alphabets
     * [A,B], i.e. rows A, Al, Ann, B, Bo.
     */
    private void generateContactMap() {
        alphabets.clear();
        cellPositions.clear();
        sectionIndexes.clear();

        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = contacts.get(i);

            // Contacts with an empty name get no row, so the sectioned list does not show them.
            if (contact.getName().length() > 0) {
                String firstLetter = contact.getName().substring(0, 1)
                        .toUpperCase();
                // Any first character that is not a letter, such as a digit or a symbol, falls
                // under one shared "#" section.
                if (!Character.isLetter(firstLetter.charAt(0))) {
                    firstLetter = "#";
                }

                // A contact whose letter already has a section is appended at the current end of
                // cellPositions, so its row sits under that letter's header only when it is
                // adjacent in the list to the other contacts with that letter.
                if (alphabets.indexOf(firstLetter) == -1) {
                    sectionIndexes.add(cellPositions.size());
                    cellPositions.add(alphabets.size());
                    alphabets.add(firstLetter);
                }
                cellPositions.add(i);
            }
        }
        // Old letter views are removed first so that repeated calls do not duplicate the strip.
        alphabetContainer.removeAllViews();
        TextView txtAlphabet;
        int sectionIndex;
        for (String alphabet : alphabets) {
            sectionIndex = sectionIndexes.get(alphabets.indexOf(alphabet));
            txtAlphabet = (TextView) inflater.inflate(R.layout.view_alphabet,
                    alphabetContainer, false);
            txtAlphabet.setText(alphabet);
            // The tag holds the header's row position (3 for B in the example above), which
            // alphabetClicked reads back to scroll the list.
            txtAlphabet.setTag(R.id.txtAplhabet, sectionIndex);
            txtAlphabet.setOnClickListener(this);
            alphabetContainer.addView(txtAlphabet);
        }
    }

    /**
     * Reached through onClick's R.id.txtAplhabet case, so the root view of view_alphabet must
     * carry that id; setSelection then brings the header row to the top.
     */
    private void alphabetClicked(View view) {
        TextView textView = (TextView) view;
        int sectionIndex = Integer.parseInt(textView.getTag(R.id.txtAplhabet)
                .toString());
        AppDebugLog.println("sectionIndex In alphabetClicked : " + sectionIndex);
        listView.setSelection(sectionIndex);
    }

    private void readPhoneBookContacts() {
        Intent launchReadContacts = new Intent(mainActivity,
                ReadContactsActivity.class);
        // The result comes back to onActivityResult under REQUEST_CODE.
        startActivityForResult(launchReadContacts, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppDebugLog.println("In onActivityResult of ContactList Fragment : "
                + requestCode + " : " + resultCode);
        if (requestCode == REQUEST_CODE) {
            // Only a successful read leads to the guidance alert and showContacts, with the rate,
            // update and purchase dialogs held back.
            if (resultCode == android.app.Activity.RESULT_OK) {
                mainActivity.showAlertForGuidance();
                showContacts(false);
            }
        }
    }

    private void readDBContacts() {
        ReadDBContactsTask task = new ReadDBContactsTask();
        // On API 11 and later the task goes on the thread pool so it does not wait behind other
        // AsyncTasks on the default serial executor; every task here is started the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    private void readContactAccounts() {
        // Accounts are read in the background only when ApplicationData asks for a reload;
        // otherwise the target accounts are set straight away on the calling thread.
        if (appData.shouldReloadContacts()) {
            ReadContactAccountsTask task = new ReadContactAccountsTask();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        } else {
            appData.setTargetContactAccounts();
        }
    }

    /**
     * Prepares ApplicationData's circle colors and phone number list, sorts and indexes contacts,
     * binds the adapter on first use and sets the visibility of the search bar and letter strip.
     * It also ends the loading state started by ReadDBContactsTask by dismissing the progress
     * dialog and clearing the keep-screen-on flag, and finally asks ApplicationData to read the
     * phone book contacts.
     */
    private void showContacts(boolean showDialogs) {
        try {
            appData.setContactImgCircleColors();
            appData.setContactPhoneNumberList();

            Collections.sort(contacts);

            setContactCount();

            AppDebugLog.println("Total Contacts in showContacts : "
                    + contacts.size());
            // Every contact's checked mark is reset whenever the list is shown.
            for (int i = 0; i < contacts.size(); i++) {
                Contact contact = contacts.get(i);
                contact.isChecked = false;
            }

            generateContactMap();
            alphabetContainer.setVisibility(View.VISIBLE);

            // The adapter is created only once and later calls just refresh it; the ListView shows
            // the noRecords view whenever the adapter has no rows.
            if (adapter == null) {
                contacts = appData.getContacts();
                adapter = new PhoneBookAdapter(mainActivity, contacts);
                listView.setAdapter(adapter);
                listView.setEmptyView(view.findViewById(R.id.noRecords));
            }

            adapter.notifyDataSetChanged();

            // The search bar and the letter strip are both hidden when there are no contacts,
            // which leaves only the empty view.
            if (view != null) {
                RelativeLayout searchBar = (RelativeLayout) view
                        .findViewById(R.id.searchBar);
                searchBar.setVisibility(View.VISIBLE);
                if (contacts.size() <= 0) {
                    searchBar.setVisibility(View.GONE);
                }
            }

            if (!isSearchList) {
                alphabetContainer.setVisibility(View.VISIBLE);
                if (contacts.size() <= 0) {
                    alphabetContainer.setVisibility(View.GONE);
                }
            }

            cancelProgressDialog();

            // Pairs with the addFlags call in ReadDBContactsTask.onPreExecute.
            mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            AppDebugLog.println("showDialogs in showContacts : " + showDialogs);

            // Only the first load from the database passes true; a return from
            // ReadContactsActivity and the isReadFinish case pass false.
            if (showDialogs) {
                mainActivity.checkForAppRateDialog();
                mainActivity.sendLatestApplicationRequest();
                mainActivity.showProVersionPurchaseDialog();
            }

            appData.readPhoneBookContacts();

        } catch (Exception e) {
            AppDebugLog.println("Exception in showContacts : "
                    + e.getLocalizedMessage());
        }
    }

    private void cancelButtonPressed() {
        clearSearchResult();
    }

    /**
     * Puts the adapter back on the full list; the sectioned layout returns because isSearchList is
     * now false.
     */
    private void clearSearchResult() {
        searchText.setText("");
        searchList.clear();
        isSearchList = false;
        if (adapter != null) {
            adapter.setContacts(contacts);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position,
                            long id) {
        // Header rows are disabled through isEnabled, so position always refers to a contact row
        // here.
        Intent launchDetailView = new Intent(mainActivity.getApplicationContext(),
                ContactDetailsActivity.class);

        if (!isSearchList) {
            // In the sectioned list the row position is turned into the contact's index in
            // contacts through cellPositions, e.g. row 4 in the Al, Ann, Bo example gives 2.
            launchDetailView.putExtra("position", cellPositions.get(position));
        } else {
            // For a search result, the searchList position is remembered so reloadContacts can
            // drop the entry if the contact is deleted, and the extra carries the contact's index
            // in the full list.
            appData.setDeletedContactPosition(position);
            launchDetailView.putExtra("position", contacts.indexOf(searchList.get(position)));
        }
        launchDetailView.putExtra("Flag", "ContactList");
        mainActivity.startActivity(launchDetailView);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCancel:
                cancelButtonPressed();
                break;
            case R.id.txtAplhabet:
                alphabetClicked(view);
                break;
            default:
                break;
        }

    }

    @Override
    public void setProgressBar(int maxValue, int curValue) {
        // Progress reports are applied only while the fragment is attached, the activity is not
        // finishing and a dialog exists; reaching the maximum, e.g. 250 of 250, triggers
        // updateList.
        if (isAdded() && mainActivity != null && !mainActivity.isFinishing()) {
            if (mProgressDialog != null) {
                mProgressDialog.setMax(maxValue);
                mProgressDialog.setProgress(curValue);

                if (curValue == maxValue) {
                    updateList();
                }
            }
        }
    }

    @Override
    public void updateList() {
        // Posting to the UI thread lets this be called from the worker threads of the tasks that
        // pass this fragment to ApplicationData as its ActivityInterface.
        mainActivity.runOnUiThread(new Runnable() {
                                       @Override
                                       public void run() {
                                           cancelProgressDialog();
                                           AppDebugLog.println("In updateList : ");
                                           if (adapter != null) {

                                               // Only the order, the rows and the count are
                                               // refreshed here; the section lists keep their
                                               // current contents.
                                               Collections.sort(contacts);
                                               adapter.notifyDataSetChanged();
                                               setContactCount();
                                           }
                                       }
                                   }
        );
    }

    /**
     * Reads the contact accounts behind a progress dialog, then has ApplicationData set its target
     * accounts and clears the reload request so the next load skips this task.
     */
    private class ReadContactAccountsTask extends
            AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(context.getString(R.string.alert_body_wait));
        }

        @Override
        protected Void doInBackground(Void... params) {
            AppDebugLog
                    .println("In doInBackground of ReadContactAccountsTask : "
                            + appData.getTmpContacts().size());
            // Passes the fragment as ActivityInterface, which is how setProgressBar and updateList
            // can be reached during the read.
            appData.readContactAccounts(ContactListFragment.this, appData.getContacts());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            AppDebugLog.println("In onPostExecute of ReadContactAccountsTask : "
                    + result);
            cancelProgressDialog();

            appData.setTargetContactAccounts();

            if (appData.shouldReloadContacts()) {
                appData.setReloadContacts(false);
            }

        }

    }

    /**
     * Loads contacts from the app database only when ApplicationData's list is empty, then decides
     * on the UI thread whether to import from the phone book or show the list.
     */
    private class ReadDBContactsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(context.getString(R.string.msg_reading_contacts_from_db));
            // The screen stays on until showContacts clears the flag; after an empty database that
            // happens only once ReadContactsActivity returns successfully.
            mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        protected Void doInBackground(Void... params) {
            AppDebugLog.println("In doInBackground of ReadPhoneBookContactsTask: ");
            // A null list skips the read, just as an already filled one does.
            if (appData.getContacts() != null && appData.getContacts().size() <= 0) {
                appData.readContactList(ContactListFragment.this);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            AppDebugLog.println("In onPostExecute of ReadPhoneBookContactsTask : ");
            contacts = appData.getContacts();
            AppDebugLog.println("After DB Reading In onPostExecute of ReadPhoneBookContactsTask : "
                    + contacts.size() + " : " + appData.shouldReloadContacts());
            // A database that is still empty after the read sends the user to ReadContactsActivity
            // to import from the phone book.
            if (contacts.size() == 0) {
                cancelProgressDialog();
                readPhoneBookContacts();

            } else {
                readContactAccounts();

                // When the activity was started with isReadFinish set to true, the guidance alert
                // replaces the rate, update and purchase dialogs.
                if (mainActivity.getIntent().getBooleanExtra("isReadFinish", false)) {
                    mainActivity.showAlertForGuidance();
                    showContacts(false);
                } else {
                    showContacts(true);
                }
            }
        }

    }

    /**
     * Uses the window token of the focused view, or of the search field when nothing has focus,
     * because hiding the keyboard needs a token from this window.
     */
    private void hideSoftKeyBoard() {
        View view = mainActivity.getCurrentFocus();
        if (view == null) {
            view = searchText;
        }
        InputMethodManager inputManager = (InputMethodManager) mainActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_MASK strips the pointer index and 0 is ACTION_DOWN, so the keyboard closes at the
        // start of any touch on the list; returning false leaves scrolling and clicks to the list.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == 0) {
            hideSoftKeyBoard();
        }
        return false;
    }

    /**
     * One dialog instance is reused between calls and reset to a horizontal bar at 0 of 100 that
     * the user cannot cancel; it is shown only while the fragment is attached and the activity is
     * not finishing.
     */
    private void showProgressDialog(String msg) {
        AppDebugLog.println("In showProgressDialog : " + mProgressDialog
                + " : " + msg);
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mainActivity);
        }

        mProgressDialog.setMessage(msg);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgress(0);
        mProgressDialog.setMax(100);

        if (isAdded() && mainActivity != null && !mainActivity.isFinishing())
            mProgressDialog.show();
    }

    private void cancelProgressDialog() {
        AppDebugLog.println("In cancelProgressDialog : ");
        if (isAdded() && mainActivity != null && !mainActivity.isFinishing()) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                // Dropping the reference makes the next showProgressDialog create a new dialog.
                mProgressDialog = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses a progress dialog that is still showing before the fragment goes away.
        cancelProgressDialog();
        super.onDestroy();
    }

    /**
     * Serves two row layouts from the fragment's shared section lists: header and contact rows in
     * the sectioned view, and contact rows only in search mode.
     */
    private class PhoneBookAdapter extends BaseAdapter implements SectionIndexer {
        private Context context;
        /**
         * The list currently bound, either the full contacts or searchList; inside the adapter it
         * shadows the fragment field of the same name.
         */
        private ArrayList<Contact> contacts;
        private HashMap<String, Integer> alphaIndexer;
        private String[] sections;

        public PhoneBookAdapter(Context context, ArrayList<Contact> contactArray) {
            this.context = context;
            this.contacts = contactArray;
            this.alphaIndexer = new HashMap<String, Integer>();
        }

        /**
         * Walks the list backwards so that each first letter keeps the smallest index at which it
         * occurs; for Al, Ann, Bo the map ends as A to 0 and B to 2, and sections becomes the
         * sorted keys [A, B].
         */
        private void generateSections() {
            int size = contacts.size();
            alphaIndexer.clear();
            for (int i = size - 1; i >= 0; i--) {
                Contact contact = contacts.get(i);
                String firstLetter = contact.getName().substring(0, 1);
                alphaIndexer.put(firstLetter, i);
            }
            Set<String> sectionLetters = alphaIndexer.keySet();
            Iterator<String> it = sectionLetters.iterator();
            List<String> sectionList = new ArrayList<String>();
            while (it.hasNext()) {
                sectionList.add(it.next());
            }
            Collections.sort(sectionList);
            sections = new String[sectionList.size()];
            sectionList.toArray(sections);
        }

        /**
         * Only swaps the reference; callers follow it with notifyDataSetChanged.
         */
        public void setContacts(ArrayList<Contact> listOfContacts) {
            this.contacts = listOfContacts;
        }

        /**
         * Header rows: for a header position, the entry in cellPositions is an index into
         * alphabets.
         */
        private View getSectionCell(int position, View row, ViewGroup parent) {

            cellHolder holder = null;
            // A recycled row passed in has the same view type, so its tag holds a holder made for
            // this layout.
            if (row == null) {
                row = inflater.inflate(R.layout.cell_alphabet_section, parent,
                        false);
                holder = new cellHolder();

                holder.name = (TextView) row.findViewById(R.id.txtTitle);
                row.setTag(holder);
            } else {
                holder = (cellHolder) row.getTag();
            }

            String alphabet = alphabets.get(cellPositions.get(position));
            holder.name.setText(alphabet);
            return row;
        }

        /**
         * Contact rows: in search mode the position indexes the bound list directly; otherwise it
         * is translated through cellPositions.
         */
        private View getGeneralCell(int position, View row, ViewGroup parent) {
            cellHolder holder = null;

            if (row == null) {
                row = inflater.inflate(R.layout.cell_contactlist, parent, false);
                holder = new cellHolder();

                holder.name = (TextView) row.findViewById(R.id.name);
                holder.contactImage = (ImageView) row.findViewById(R.id.contactImage);
                holder.contactCircle = (ContactImageView) row.findViewById(R.id.contactImageCircle);

                row.setTag(holder);
            } else {
                holder = (cellHolder) row.getTag();
            }
            Contact contact = null;

            if (isSearchList) {
                if (contacts.size() > position) {
                    contact = contacts.get(position);
                }
            } else {
                int cellPos = -1;
                if (cellPositions.size() > position) {
                    cellPos = cellPositions.get(position);
                }

                if (contacts.size() > cellPos) {
                    contact = contacts.get(cellPos);
                }
            }

            if (contact != null) {
                holder.name.setText(contact.getName());

                String imagePath = contact.getImage();
                // The image is decoded at the row's image dimensions on every bind.
                int imgW = (int) context.getResources().getDimension(R.dimen.image_width);
                int imgH = (int) context.getResources().getDimension(R.dimen.image_Height);

                Bitmap img = appData.decodeFile(imagePath, imgW, imgH);

                holder.contactImage.setVisibility(View.GONE);
                holder.contactCircle.setVisibility(View.GONE);

                // Without a decodable image, a colored circle with the first letter of the name,
                // or "#" for an empty name, is shown instead; both views are hidden first so a
                // recycled row never shows both.
                if (img == null) {
                    holder.contactCircle.setVisibility(View.VISIBLE);

                    String name = contact.getName();
                    name = name.length() > 0 ? name : "#";
                    String firstLetter = name.substring(0, 1);

                    holder.contactCircle.setFirstLetter(firstLetter);
                    holder.contactCircle.setCircleColor(contact.getContactImgCircleColor());
                    holder.contactCircle.setTag(position);
                } else {
                    holder.contactImage.setVisibility(View.VISIBLE);
                    holder.contactImage.setImageBitmap(img);
                    holder.contactImage.setTag(position);
                }

            }

            return row;
        }

        /**
         * Search mode has no headers, so the row count equals the result count; otherwise it
         * includes the header rows.
         */
        @Override
        public int getCount() {
            if (isSearchList) {
                return contacts.size();
            } else {
                return cellPositions.size();
            }
        }

        @Override
        public Object getItem(int position) {
            if (sectionIndexes.indexOf(position) != -1) {
                return alphabets.get(cellPositions.get(position));
            } else {
                return contacts.get(cellPositions.get(position));
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Dispatches by view type so that each recycled row is bound by the method that built its
         * layout.
         */
        @Override
        public View getView(int position, View row, ViewGroup parent) {

            switch (getItemViewType(position)) {
                case AppConstant.CELL_TYPE_SECTION:
                    row = getSectionCell(position, row, parent);
                    break;
                case AppConstant.CELL_TYPE_GENERAL:
                    row = getGeneralCell(position, row, parent);
                    break;
            }

            return row;
        }

        /**
         * Membership in sectionIndexes marks header rows, e.g. positions 0 and 3 in the
         * generateContactMap example.
         */
        @Override
        public int getItemViewType(int position) {
            if (isSearchList) {
                return AppConstant.CELL_TYPE_GENERAL;
            } else {
                if (sectionIndexes.indexOf(position) != -1) {
                    return AppConstant.CELL_TYPE_SECTION;
                } else {
                    return AppConstant.CELL_TYPE_GENERAL;
                }
            }
        }

        /**
         * Disabling the headers keeps them from being clicked or selected.
         */
        @Override
        public boolean isEnabled(int position) {
            if (getItemViewType(position) == AppConstant.CELL_TYPE_SECTION) {
                return false;
            }
            return true;

        }

        /**
         * Returns the first index that generateSections recorded in alphaIndexer for the section's
         * letter.
         */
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

        /**
         * Caches a row's child views in its tag so that recycled rows skip findViewById.
         */
        private class cellHolder {
            TextView name;
            ImageView contactImage;
            ContactImageView contactCircle;
        }

    }

    /**
     * The builder and its item listener are made on the first call and reused; each call creates
     * and shows a new dialog from it.
     */
    private void showSelectionDialog() {
        if (languageDialog == null) {
            languageDialog = new AlertDialog.Builder(mainActivity);

            languageDialog.setTitle(R.string.msg_select_language);
            languageDialog.setNegativeButton(context.getString(R.string.cancelButton),
                    null);

            languageDialog.setCancelable(true);

            // Both arrays are read with the same index, so language_codes_list must list its codes
            // in the same order as the names in language_list and be at least as long.
            final String[] languageCodes = getResources().getStringArray(
                    R.array.language_codes_list);
            final String[] languages = getResources().getStringArray(
                    R.array.language_list);

            languageDialog.setItems(languages,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface languageChooser,
                                            final int selectedLngCodeIndex) {

                            // Choosing a language first asks for confirmation, since applying it
                            // restarts the app.
                            if (isAdded() && mainActivity != null) {
                                appData.showConfirmationAlert(mainActivity,
                                        context.getString(R.string.alert_title_msg),
                                        context.getString(R.string.alert_body_app_restart),
                                        context.getString(R.string.button_ok),
                                        context.getString(R.string.cancelButton),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface confirmDialog,
                                                                int which) {
                                                AppDebugLog
                                                        .println("Selected Lng : "
                                                                + selectedLngCodeIndex
                                                                + " : "
                                                                + languages[selectedLngCodeIndex]
                                                                + " : "
                                                                + languageCodes[selectedLngCodeIndex]);
                                                // The account filter is a "~"-separated string; it
                                                // is checked for the lbl_all text before the
                                                // language is changed.
                                                String curAccountStr = appData.getManageScreenAccountFilter();
                                                ArrayList<String> accountList = new ArrayList<String>(Arrays.asList(curAccountStr.split("~")));
                                                boolean isAllAccountSelected = accountList.contains(context
                                                        .getString(R.string.lbl_all));
                                                AppDebugLog.println("isAllAccountSelected in curAccountStr :"
                                                        + isAllAccountSelected);
                                                appData.setAppLanguage(languageCodes[selectedLngCodeIndex]);
                                                appData.changeAppLanguage(appData.getAppLanguage());

                                                if (isAllAccountSelected) {//To add ALL default in account list
                                                    // The first element is replaced with lbl_all read
                                                    // again after changeAppLanguage, and the list is
                                                    // rejoined with "~", e.g. "All~Work" becomes the
                                                    // freshly read label followed by "~Work". The label
                                                    // is taken to be at index 0, whatever position
                                                    // contains matched.
                                                    accountList.remove(0);
                                                    accountList.add(0, context
                                                            .getString(R.string.lbl_all));
                                                    String newAccountStr = "";
                                                    for (String string : accountList) {
                                                        if (newAccountStr.length() <= 0) {
                                                            newAccountStr = string;
                                                        } else {
                                                            newAccountStr = newAccountStr + "~" + string;
                                                        }
                                                    }
                                                    AppDebugLog.println("newAccountStr :" + newAccountStr);
                                                    appData.setManageScreenAccountFilter(newAccountStr);
                                                    appData.setRemoveScreenAccountFilter(newAccountStr);
                                                }

                                                restartApplication();
                                            }
                                        }, null);
                            }
                        }
                    });

        }

        languageDialog.create().show();

    }

    /**
     * Used after a language change: starts the app's launch activity with FLAG_ACTIVITY_CLEAR_TOP,
     * clears the shared ApplicationData instance and finishes the current activity.
     */
    public void restartApplication() {
        Intent intent = mainActivity.getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(mainActivity.getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        ApplicationData.setSharedInstance(null);
        mainActivity.finish();
    }

    /**
     * Shared by both buttons of the reload confirmation; only the positive button starts the
     * reload, and any other dialog reaching this listener is ignored.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (dialogInterface == reloadContactsDialog) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                reloadContactsFromPhonebook();
            }
            dialogInterface.cancel();
        }
    }

    /**
     * Empties the stored contacts, merged contacts, accounts and account filters, then sets
     * isAnyContactModified so the next reloadContacts sorts and re-indexes. Clearing the section
     * lists leaves the sectioned adapter with no rows until they are rebuilt. The all-contacts
     * account is added back before ReadContactsActivity is started.
     */
    private void reloadContactsFromPhonebook() {
        appData.deleteContact(null);
        appData.deleteContactId(null);
        appData.getMergedContacts().clear();
        appData.getContactAccounts().clear();

        appData.setManageScreenAccountFilter("");
        appData.setRemoveScreenAccountFilter("");
        appData.isAnyContactModified = true;
        searchList.clear();
        cellPositions.clear();
        sectionIndexes.clear();
        alphabets.clear();
        appData.getContactAccounts().add(appData.createContactAccountForAllContacts());
        readPhoneBookContacts();

    }

    /**
     * Runs either createLatestDB or updateDB in the background depending on the flag, then on the
     * UI thread hides the update background, dismisses the progress dialog and runs initialize
     * again.
     */
    private class DBUpdateTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            int flag = params[0];

            if (flag == FLAG_RPLACE_DB) {
                appData.createLatestDB(true); //Boolean value = true if replace DB Option is selected
            } else {
                appData.updateDB(ContactListFragment.this);
            }

            return flag;
        }

        @Override
        protected void onPostExecute(Integer result) {
            mainActivity.hideUpdateBGR();
            cancelProgressDialog();
            // initialize replaces the section and search lists with new ones and starts
            // ReadDBContactsTask, which reads the database only if ApplicationData's contact list
            // is empty.
            initialize();
            newDBAvailable = false;
        }

    }

    /**
     * Shows the progress dialog before the task starts, so the task's progress reports and its
     * dismissal in onPostExecute have a dialog to act on.
     */
    public void updateDB() {
        AppDebugLog.println("Update DB Selected : ");
        showProgressDialog(context.getString(R.string.dialog_msg_db_updation));

        DBUpdateTask task = new DBUpdateTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, FLAG_UPDATE_DB);
        } else {
            task.execute(FLAG_UPDATE_DB);
        }

    }

    /**
     * Follows the same flow as updateDB, but passes FLAG_RPLACE_DB so the task calls
     * createLatestDB(true).
     */
    public void replaceDB() {
        AppDebugLog.println("Replace DB Selected : ");
        showProgressDialog(context.getString(R.string.dialog_msg_db_replace));

        DBUpdateTask task = new DBUpdateTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, FLAG_RPLACE_DB);
        } else {
            task.execute(FLAG_RPLACE_DB);
        }

    }

}
