/*
 * Shows a list of contact-cleanup categories with a count for each, taken over the contacts of the
 * accounts the user picks. The categories are contacts unused for 3, 6 or 12 months, never used,
 * or missing a name, phone or email. The account choice is kept in ApplicationData's remove-screen
 * filter as account ids joined by "~". tabChanged loads that filter on first show or after
 * contacts change, and filterContacts rebuilds filteredContacts from allContacts. Background tasks
 * then read usage if ApplicationData asks for it, fill a list and count per category, and hand the
 * counts to the overview adapter. Tapping a category passes its list through ApplicationData to
 * UnUsedContactsActivity or MissingFieldActivity.
 */
package com.norrozo.ui.delete;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrozo.custom.AppDebugLog;
import com.norrozo.data.AppConstant;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.data.ContactAccount;
import com.norrozo.data.Field;
import com.norrozo.data.Group;
import com.norrozo.interfaces.ActivityInterface;
import com.norrozo.ui.MainActivity;
import com.lps.norrozo.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Passed as the ActivityInterface to readMultipleContactUsages; setProgressBar is its override
 * that moves the shared progress dialog.
 */
public class DeleteContactsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, ActivityInterface {
    /**
     * Kept across onCreateView calls, so the layout is inflated once per instance, and a non-null
     * view is what tabChanged checks to know the page exists.
     */
    private View view = null;
    private ListView listView, accountDialogListView;
    private LayoutInflater inflater;
    private ProgressDialog mProgressDialog;
    /**
     * Keys are the four time-span constants below. Each value is the list getUnUsedContacts fills
     * for that span, which optionSelected later hands on.
     */
    private HashMap<Integer, ArrayList<Contact>> unUsedContactsMap;
    /**
     * One count per row of unUsedOptions, indexed by row position, with 0 for section rows. It is
     * replaced only in GetMissingContactsTask.onPostExecute.
     */
    private ArrayList<Integer> unUsedContactsCountList;
    /**
     * filteredContacts is the part of allContacts that belongs to the selected accounts, and every
     * count method scans it. The missing* lists are filled by those methods and passed on by
     * optionSelected.
     */
    private ArrayList<Contact> allContacts, filteredContacts, missingNameContacts, missingEmailContacts, missingPhoneContacts;
    /**
     * Entry 0 of contactAccounts is handled as the "all accounts" row by filterOptionSelected and
     * AccountListAdapter. selectedAccounts holds the dialog's current checks, including entry 0
     * when all are checked.
     */
    private ArrayList<ContactAccount> selectedAccounts, contactAccounts;
    private ApplicationData appData;
    private Context context;
    /**
     * The "~"-joined ids of the filter last applied, e.g. "3~7". When it is empty no choice has
     * been made yet, and the startup path shows the account dialog.
     */
    private String curAccountStr;
    private MainActivity mainActivity;
    private ManageContactAdapter adapter;
    private AccountListAdapter accountListAdapter;
    /**
     * Keys into unUsedContactsMap and the "position" extra for UnUsedContactsActivity. They are
     * not the overview row positions 1 to 4, which manageContactsCount maps onto them.
     */
    private final int NOT_USED_LAST_3_MONTHS = 0, NOT_USED_LAST_6_MONTHS = 1, NOT_USED_LAST_12_MONTHS = 2, USED_NEVER = 3;
    private String[] unUsedOptions;
    /**
     * isFirstTime makes the first tabChanged load the filter even without a modification flag.
     * isAllAccountSelected makes filterContacts take every contact instead of matching accounts.
     */
    private boolean isFirstTime, isAllAccountSelected;
    /**
     * Builder of the account dialog while it is open; either button sets it back to null.
     */
    private AlertDialog.Builder accountSelectionDialog;
    private MenuItem btnFilter, btnProVersion;

    public DeleteContactsFragment() {
    }

    /**
     * Called when this page becomes the current tab. It does nothing until the view exists, then
     * refills null fields and loads the stored filter.
     */
    public void tabChanged() {
        AppDebugLog.println("view in tabChanged of DeleteContactsFragment : " + view);
        if (view != null) {
            checkForNull();
            setCurAccountStrAtStartUp();
        }
    }

    public void tabUnSelected() {
    }

    @Override
    public void updateList() {
    }

    @Override
    public void onAttach(Context con) {
        super.onAttach(con);
        // mainActivity is set here and again in initialize and checkForNull, because later steps
        // need getActivity cast to MainActivity.
        mainActivity = (MainActivity) getActivity();
        AppDebugLog.println("view in onAttach of DeleteContactsFragment : " + view + " : " + mainActivity + " : " + getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppDebugLog.println("view in onCreate of DeleteContactsFragment : " + view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppDebugLog.println("view in onActivityCreated of DeleteContactsFragment : " + view);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppDebugLog.println("view in onResume of DeleteContactsFragment : " + view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppDebugLog.println("In onCreateView of DeleteContactsFragment : " + view);
        // On later calls the kept view is returned as is, so initialize runs only once per
        // fragment instance.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_delete_contacts, container, false);
            // Needed for onCreateOptionsMenu to be called, which adds the pro-version and filter
            // buttons.
            setHasOptionsMenu(true);
            listView = (ListView) view.findViewById(R.id.listView);
            initialize();
            // Opened straight from a tab that is not next to it, the page is made only after
            // MainActivity's tabChanged call has passed it by, so that call is made here.
            if (getUserVisibleHint()) {
                tabChanged();
            }
        }
        return view;
    }

    /**
     * Public hook that re-runs counting when ApplicationData marks contacts as modified. It passes
     * false, so filterContacts does not skip the work even when the account string is unchanged.
     */
    public void resume() {
        checkForNull();
        AppDebugLog.println("In resume of DeleteContactsFragment : " + appData.isAnyContactModified);
        if (appData.isAnyContactModified) {
            filterContacts(false);
            appData.isAnyContactMerged = false;
        }
    }

    /**
     * Must run after listView is found, because setListeners uses it. The inflater must be set
     * before setInitialUI, which inflates the dialog's list view.
     */
    private void initialize() {
        isFirstTime = true;
        appData = ApplicationData.getSharedInstance();
        context = appData.getContext();
        mainActivity = (MainActivity) getActivity();
        inflater = LayoutInflater.from(mainActivity);
        isAllAccountSelected = false;
        curAccountStr = "";
        unUsedContactsCountList = new ArrayList<Integer>();
        filteredContacts = new ArrayList<Contact>();
        selectedAccounts = new ArrayList<ContactAccount>();
        // These hold the lists ApplicationData returns, so the later filtering reads whatever
        // those lists contain at that moment.
        allContacts = appData.getContacts();
        contactAccounts = appData.getContactAccounts();
        missingNameContacts = new ArrayList<Contact>();
        missingEmailContacts = new ArrayList<Contact>();
        missingPhoneContacts = new ArrayList<Contact>();
        unUsedContactsMap = new HashMap<Integer, ArrayList<Contact>>();
        // Row labels; their count sets how many overview rows there are and which positions the
        // count task walks.
        unUsedOptions = context.getResources().getStringArray(R.array.unused_options);
        setInitialUI();
        setListeners();
    }

    private void setInitialUI() {
        setAccountList();
    }

    /**
     * Does real work only on the first call or after a modification flag. It clears both flags
     * itself, so later tab switches keep the current counts.
     */
    private void setCurAccountStrAtStartUp() {
        AppDebugLog.println("In setCurAccountStrAtStartUp of DeleteContactsFragment : " + view + " : " + appData.isAnyContactModified + " : " + isFirstTime + " : " + isAllAccountSelected);
        curAccountStr = appData.getRemoveScreenAccountFilter();
        if (appData.isAnyContactModified || isFirstTime) {
            appData.isAnyContactModified = false;
            isFirstTime = false;
            AppDebugLog.println("curAccountStr In setCurAccountStrAtStartUp of setCurAccountStrAtStartUp : " + curAccountStr);
            // May clear the stored filter when contacts must reload, so curAccountStr is read
            // again inside it.
            setSelectedAccountsAtStartUp();
            if (curAccountStr.length() > 0) {
                selectedAccounts.clear();
                // "3~7" gives ids 3 and 7, and ids with no matching account are dropped.
                // Integer.parseInt throws on a part that is not numeric.
                for (String id : curAccountStr.split("~")) {
                    ContactAccount account = appData.getContactAccountById(Integer.parseInt(id));
                    if (account != null) {
                        selectedAccounts.add(account);
                    }
                }
                AppDebugLog.println("selectedAccounts In setCurAccountStrAtStartUp of DeleteContactsFragment : " + selectedAccounts.size());
            }

            // With no stored selection the dialog asks for one, and counting waits until OK is
            // pressed.
            if (curAccountStr.length() <= 0) {
                showAccountSelectionDialog();
            } else {
                // The "all accounts" id sets isAllAccountSelected.
                if (appData.isAllAccountsFilter(curAccountStr)) {
                    isAllAccountSelected = true;
                } else {
                    isAllAccountSelected = false;
                }
                filterContacts(false);
            }
        }
    }

    /**
     * Clearing the stored filter when contacts must reload sends the startup path to the account
     * dialog instead of reusing old ids.
     */
    private void setSelectedAccountsAtStartUp() {
        if (appData.shouldReloadContacts()) {
            appData.setRemoveScreenAccountFilter("");
        }
        curAccountStr = appData.getRemoveScreenAccountFilter();
        AppDebugLog.println("curAccountStr in setSelectedAccountsAtStartUp : " + curAccountStr);
        if (curAccountStr.length() > 0) {
            selectedAccounts.clear();
            for (String id : curAccountStr.split("~")) {
                ContactAccount account = appData.getContactAccountById(Integer.parseInt(id));
                if (account != null) {
                    selectedAccounts.add(account);
                }
            }
            if (appData.isAllAccountsFilter(curAccountStr)) {
                isAllAccountSelected = true;
            } else {
                isAllAccountSelected = false;
            }
        }
    }

    private void setListeners() {
        listView.setOnItemClickListener(this);
    }

    /**
     * Fills any null field from ApplicationData, the activity or new empty lists. Fields already
     * set are left alone, so calling it again changes nothing that exists.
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
        if (selectedAccounts == null) {
            selectedAccounts = new ArrayList<ContactAccount>();
        }
        if (unUsedContactsCountList == null) {
            unUsedContactsCountList = new ArrayList<Integer>();
        }
        if (filteredContacts == null) {
            filteredContacts = new ArrayList<Contact>();
        }
        if (allContacts == null) {
            allContacts = appData.getContacts();
        }
        if (contactAccounts == null) {
            contactAccounts = appData.getContactAccounts();
        }
        if (missingPhoneContacts == null) {
            missingPhoneContacts = new ArrayList<Contact>();
        }
        if (missingNameContacts == null) {
            missingNameContacts = new ArrayList<Contact>();
        }
        if (missingEmailContacts == null) {
            missingEmailContacts = new ArrayList<Contact>();
        }
        if (unUsedOptions == null) {
            // Resources are read only while the fragment is attached; otherwise unUsedOptions
            // stays null until a later call.
            if (isAdded()) {
                unUsedOptions = context.getResources().getStringArray(R.array.unused_options);
            }
        }
        if (listView == null) {
            if (view != null) {
                listView = (ListView) view.findViewById(R.id.listView);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses the progress dialog before the fragment goes, also while the activity is
        // finishing, when cancelProgressDialog does nothing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    // region Menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_manage_contacts, menu);

        // Items are taken by index, 0 for pro version and 1 for filter, so menu_manage_contacts
        // must keep that order.
        btnProVersion = menu.getItem(0);
        btnProVersion.getIcon().setColorFilter(ContextCompat.getColor(mainActivity, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
        if (appData.isProVersion()) {
            btnProVersion.setVisible(false);
        }

        btnFilter = menu.getItem(1);
        btnFilter.getIcon().setColorFilter(ContextCompat.getColor(mainActivity, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
        btnFilter.setVisible(true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // false is returned for handled items too, so the selection is not reported as consumed.
        switch (itemId) {
            case R.id.action_filter:
                filterClicked();
                break;

            case R.id.action_pro_version:
                proVersionClicked();
                break;

            default:
                return false;
        }

        return false;
    }

    private void proVersionClicked() {
        if (isAdded() && mainActivity != null) {
            appData.showConfirmationAlert(mainActivity, context.getString(R.string.alert_title_msg), context.getString(R.string.alert_body_buy_pro_version), context.getString(R.string.btn_check), context.getString(R.string.btn_no_thanks), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    // The positive button switches MainActivity to the pro-version tab.
                    mainActivity.changeTab(AppConstant.TAB_PRO_VERSION);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.cancel();
                }
            });
        }
    }

    // endregion

    // region Filter
    private void filterClicked() {
        showAccountSelectionDialog();
    }

    private void setAccountList() {
        // The adapter and item listener are attached only when accountListAdapter is still null.
        accountDialogListView = (ListView) inflater.inflate(R.layout.view_filter_accounts_dialog, null);
        if (accountListAdapter == null) {
            accountListAdapter = new AccountListAdapter();
            accountDialogListView.setAdapter(accountListAdapter);
            accountDialogListView.setOnItemClickListener(this);
        }
        accountListAdapter.notifyDataSetChanged();
    }

    /**
     * Both buttons close the dialog. OK applies the checks in selectedAccounts, and Cancel
     * rebuilds them from curAccountStr.
     */
    private void showAccountSelectionDialog() {
        AppDebugLog.println("In showAccountSelectionDialog : " + contactAccounts.size() + " : " + accountListAdapter.getCount() + " : " + curAccountStr + " : " + selectedAccounts.size());
        for (ContactAccount account : contactAccounts) {
            AppDebugLog.println("contactAccount In showAccountSelectionDialog : " + account.getAccountName() + " : " + account.getAccountType());
        }
        for (ContactAccount account : selectedAccounts) {
            AppDebugLog.println("selectedAccount In showAccountSelectionDialog : " + account);
        }

        // Every dialog reuses the same list view, and a view can have only one parent, so it is
        // detached from the previous dialog before setView.
        if (accountDialogListView.getParent() != null) {
            ((ViewGroup) accountDialogListView.getParent()).removeView(accountDialogListView);
        }

        accountSelectionDialog = new AlertDialog.Builder(getActivity())
                .setTitle(context.getString(R.string.alert_title_select_account))
                .setCancelable(false);
        accountSelectionDialog.setView(accountDialogListView)
                .setPositiveButton(context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // true lets filterContacts return early when the checked ids equal the
                        // current filter, leaving the counts as they are.
                        filterContacts(true);
                        accountSelectionDialog = null;
                    }
                })
                .setNegativeButton(context.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setSelectedAccounts();
                        dialog.cancel();
                        accountSelectionDialog = null;
                    }
                }).create().show();
    }

    /**
     * Reads the checked state from the tag that AccountListAdapter set (1 checked, 0 not). Row 0
     * toggles every account, and other rows toggle one. With entry 0 plus three accounts (size 4)
     * and two checked, checking the third gives size 3 == 4 - 1, so entry 0 is added and all is
     * set. Unchecking any account also drops entry 0.
     */
    private void filterOptionSelected(View v, int position) {
        ContactAccount account = contactAccounts.get(position);
        ImageView checkOption = (ImageView) v.findViewById(R.id.checkbox);
        int isChecked = (Integer) checkOption.getTag();
        AppDebugLog.println("In OnItemClick : " + position + " : " + isChecked + " : " + account + " : " + curAccountStr + " : " + selectedAccounts.size());

        if (position == 0) {
            // Row 0 starts from an empty list either way. Checking it then adds every account, and
            // unchecking leaves the list empty.
            selectedAccounts.clear();
            if (isChecked == 0) {
                isAllAccountSelected = true;
                selectedAccounts.addAll(contactAccounts);
                checkOption.setTag("1");
            } else {
                isAllAccountSelected = false;
                checkOption.setTag("0");
            }
        } else {
            if (selectedAccounts.contains(account)) {
                selectedAccounts.remove(account);
                selectedAccounts.remove(contactAccounts.get(0));
                isAllAccountSelected = false;
            } else {
                selectedAccounts.add(account);
                if (selectedAccounts.size() == (contactAccounts.size() - 1)) {
                    selectedAccounts.add(contactAccounts.get(0));
                    isAllAccountSelected = true;
                }
            }
        }
        accountListAdapter.notifyDataSetChanged();
    }

    /**
     * Restores the selection from curAccountStr. Empty parts are skipped, so an empty string
     * leaves nothing selected, and duplicate ids are added once. The string is also written back
     * as the stored filter.
     */
    private void setSelectedAccounts() {
        AppDebugLog.println("curAccountStr In setSelectedAccounts : " + curAccountStr + " : " + selectedAccounts.size());
        selectedAccounts.clear();
        for (String id : curAccountStr.split("~")) {
            if (id.length() > 0) {
                ContactAccount account = appData.getContactAccountById(Integer.parseInt(id));
                if (account != null) {
                    if (!selectedAccounts.contains(account)) {
                        selectedAccounts.add(account);
                    }
                }
            }
        }
        accountListAdapter.notifyDataSetChanged();
        appData.setRemoveScreenAccountFilter(curAccountStr);
    }

    /**
     * With specific accounts, a contact is kept once if any of its accounts is selected, and ids
     * join in selection order. Otherwise every contact is kept, all accounts are marked selected
     * and the ids join in contactAccounts order, e.g. ids 1, 3, 7 give "1~3~7".
     */
    private void filterContacts(boolean isFilterClicked) {
        AppDebugLog.println("In filterContacts : " + selectedAccounts.size() + " : " + curAccountStr);
        for (ContactAccount account : selectedAccounts) {
            AppDebugLog.println("selectedAccount In filterContacts : " + account.getAccountName());
        }
        String tmpAccountStr = "";
        filteredContacts.clear();
        // An empty selection falls to the else branch, so OK with nothing checked shows every
        // contact.
        if (selectedAccounts.size() > 0 && !isAllAccountSelected) {
            for (int i = 0; i < selectedAccounts.size(); i++) {
                ContactAccount account = selectedAccounts.get(i);
                for (int j = 0; j < allContacts.size(); j++) {
                    Contact contact = allContacts.get(j);
                    if (contact.getContactAccounts().contains(account)) {
                        if (!filteredContacts.contains(contact)) {
                            filteredContacts.add(contact);
                        }
                    }
                }
                if (tmpAccountStr.length() <= 0) {
                    tmpAccountStr = Integer.toString(account.getId());
                } else {
                    tmpAccountStr = tmpAccountStr + "~" + account.getId();
                }
            }
        } else {
            filteredContacts.addAll(allContacts);
            selectedAccounts.clear();
            selectedAccounts.addAll(contactAccounts);
            for (ContactAccount account : contactAccounts) {
                if (contactAccounts.indexOf(account) == 0) {
                    tmpAccountStr = Integer.toString(account.getId());
                } else {
                    tmpAccountStr = tmpAccountStr + "~" + account.getId();
                }
            }
        }

        AppDebugLog.println("tmpAccountStr In filterContacts : " + isFilterClicked + " : " + tmpAccountStr + " : " + curAccountStr);
        if ((isFilterClicked && tmpAccountStr.equalsIgnoreCase(curAccountStr))) {
            return;
        }

        // The new string becomes both the current and the stored filter before counting starts.
        curAccountStr = tmpAccountStr;
        appData.setRemoveScreenAccountFilter(curAccountStr);

        AppDebugLog.println("filteredContacts In filterContacts : " + curAccountStr + " : " + appData.getRemoveScreenAccountFilter() + " : " + filteredContacts.size());
        AppDebugLog.println("shouldReadContactUsage In filterContacts : " + appData.shouldReadContactUsage());

        // Usage is read first when ApplicationData asks for it, because the unused counts depend
        // on last-used dates. FindContactsUsageTask then calls getMissingContacts itself.
        if (appData.shouldReadContactUsage()) {
            findContactsUsages();
        } else {
            getMissingContacts();
        }
    }
    // endregion

    // region Manage Contacts Overview
    private void getMissingContacts() {
        GetMissingContactsTask task = new GetMissingContactsTask();
        // From Honeycomb on, the thread pool lets this task run beside other AsyncTasks instead of
        // on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Maps overview rows to counts: rows 1 to 4 go to the four time spans and 6 to 8 to name,
     * phone and email. Other rows, such as sections 0 and 5, give 0. A span's list is put in the
     * map on first use, because getUnUsedContacts reads and clears the list it finds there.
     */
    private int manageContactsCount(int position) {
        int totalContacts = 0;
        switch (position) {
            case 1:
                if (!unUsedContactsMap.containsKey(NOT_USED_LAST_3_MONTHS)) {
                    ArrayList<Contact> unUsedContacts = new ArrayList<Contact>();
                    unUsedContactsMap.put(NOT_USED_LAST_3_MONTHS, unUsedContacts);
                }
                totalContacts = getUnUsedContacts(NOT_USED_LAST_3_MONTHS);
                break;

            case 2:
                if (!unUsedContactsMap.containsKey(NOT_USED_LAST_6_MONTHS)) {
                    ArrayList<Contact> unUsedContacts = new ArrayList<Contact>();
                    unUsedContactsMap.put(NOT_USED_LAST_6_MONTHS, unUsedContacts);
                }
                totalContacts = getUnUsedContacts(NOT_USED_LAST_6_MONTHS);
                break;

            case 3:
                if (!unUsedContactsMap.containsKey(NOT_USED_LAST_12_MONTHS)) {
                    ArrayList<Contact> unUsedContacts = new ArrayList<Contact>();
                    unUsedContactsMap.put(NOT_USED_LAST_12_MONTHS, unUsedContacts);
                }
                totalContacts = getUnUsedContacts(NOT_USED_LAST_12_MONTHS);
                break;

            case 4:
                if (!unUsedContactsMap.containsKey(USED_NEVER)) {
                    ArrayList<Contact> unUsedContacts = new ArrayList<Contact>();
                    unUsedContactsMap.put(USED_NEVER, unUsedContacts);
                }
                totalContacts = getUnUsedContacts(USED_NEVER);
                break;

            case 6: // Missing Name
                totalContacts = getMissingNameContacts();
                break;

            case 7: // Missing Phone
                totalContacts = getMissingPhoneContacts();
                break;

            case 8: // Missing Email
                totalContacts = getMissingEmailContacts();
                break;

            default:
                break;
        }
        return totalContacts;
    }

    /**
     * Runs on the count task's thread. A contact counts as missing a phone when it has no "Phone"
     * group, or when every field in that group has an empty value.
     */
    private int getMissingPhoneContacts() {
        showProgressDialog(context.getString(R.string.msg_finding_missing_phones));
        missingPhoneContacts.clear();
        int totalContacts = 0, totalCount = filteredContacts.size(), currentCount, fieldValueCount;
        boolean isFieldNameFound;
        for (int i = 0; i < filteredContacts.size(); i++) {
            Contact contact = filteredContacts.get(i);
            // The contact's 1-based place, e.g. 5 of 40, for the progress bar.
            currentCount = filteredContacts.indexOf(contact) + 1;
            isFieldNameFound = true;
            updateProgressDialog(totalCount, currentCount);
            Group phoneGroup = appData.getGroupByName(contact, "Phone");
            if (phoneGroup != null) {
                // a group without any field counts as missing
                isFieldNameFound = false;
                for (Field field : phoneGroup.getFields()) {
                    fieldValueCount = field.getFieldValue().length();
                    if (fieldValueCount > 0) {
                        isFieldNameFound = true;
                        break;
                    } else {
                        isFieldNameFound = false;
                    }
                }
            } else {
                isFieldNameFound = false;
            }
            // Contacts already in the list are not counted twice.
            if (!missingPhoneContacts.contains(contact)) {
                if (isFieldNameFound == false) {
                    totalContacts++;
                    missingPhoneContacts.add(contact);
                }
            }
        }
        AppDebugLog.println("Total Missing Phone Contacts : " + totalContacts + " : " + missingPhoneContacts.size());
        return totalContacts;
    }

    /**
     * Same rules as the phone check, applied to the "Email" group: no group or only empty values
     * counts as missing.
     */
    private int getMissingEmailContacts() {
        showProgressDialog(context.getString(R.string.msg_finding_missing_emails));
        missingEmailContacts.clear();
        int totalContacts = 0, totalCount = filteredContacts.size(), currentCount, fieldValueCount;
        boolean isFieldNameFound;
        for (int i = 0; i < filteredContacts.size(); i++) {
            Contact contact = filteredContacts.get(i);
            currentCount = filteredContacts.indexOf(contact) + 1;
            isFieldNameFound = true;
            updateProgressDialog(totalCount, currentCount);
            Group emailGroup = appData.getGroupByName(contact, "Email");
            if (emailGroup != null) {
                // a group without any field counts as missing
                isFieldNameFound = false;
                for (Field field : emailGroup.getFields()) {
                    fieldValueCount = field.getFieldValue().length();
                    if (fieldValueCount > 0) {
                        isFieldNameFound = true;
                        break;
                    } else {
                        isFieldNameFound = false;
                    }
                }
            } else {
                isFieldNameFound = false;
            }
            if (!missingEmailContacts.contains(contact)) {
                if (isFieldNameFound == false) {
                    totalContacts++;
                    missingEmailContacts.add(contact);
                }
            }
        }
        AppDebugLog.println("Total Missing Email Contacts : " + totalContacts + " : " + missingEmailContacts.size());
        return totalContacts;
    }

    /**
     * A name that is null or has zero length counts as missing, and each contact is added once.
     */
    private int getMissingNameContacts() {
        showProgressDialog(context.getString(R.string.msg_finding_missing_names));
        missingNameContacts.clear();
        Contact contact;
        int totalContacts = 0, currentCount, totalCount = filteredContacts.size();
        for (int i = 0; i < filteredContacts.size(); i++) {
            contact = filteredContacts.get(i);
            currentCount = filteredContacts.indexOf(contact) + 1;
            updateProgressDialog(totalCount, currentCount);
            if (contact.getName() == null || contact.getName().length() <= 0) {
                if (!missingNameContacts.contains(contact)) {
                    totalContacts++;
                    missingNameContacts.add(contact);
                }
            }
        }
        AppDebugLog.println("Total Missing Name Contacts : " + totalContacts + " : " + missingNameContacts.size());
        return totalContacts;
    }

    /**
     * The cutoff is now minus 3, 6 or 12 months. A contact counts unless its last-used date parses
     * and falls after the cutoff, so an empty or unparsable date counts. With 6 months, one used 2
     * months ago is skipped and one used 8 months ago counts. The map must already hold a list for
     * timeSpan.
     */
    private int getUnUsedContacts(int timeSpan) {
        Contact contact;
        ArrayList<Contact> unUsedContacts = unUsedContactsMap.get(timeSpan);
        unUsedContacts.clear();
        int totalUnUsedContacts = 0;
        for (int i = 0; i < filteredContacts.size(); i++) {
            contact = filteredContacts.get(i);
            Calendar cal = Calendar.getInstance();
            String lastUsedDateTime = contact.getLastUsedDateTimeStr();
            switch (timeSpan) {
                case NOT_USED_LAST_3_MONTHS:
                    cal.add(Calendar.MONTH, -3);
                    break;

                case NOT_USED_LAST_6_MONTHS:
                    cal.add(Calendar.MONTH, -6);
                    break;

                case NOT_USED_LAST_12_MONTHS:
                    cal.add(Calendar.MONTH, -12);
                    break;

                case USED_NEVER:
                    // Never used means an empty last-used string; continue skips the date check
                    // below.
                    if (lastUsedDateTime.length() > 0) {
                    } else {
                        totalUnUsedContacts++;
                        if (!unUsedContacts.contains(contact)) {
                            unUsedContacts.add(contact);
                        }
                    }
                    continue;

                default:
                    break;
            }

            if (lastUsedDateTime.length() > 0) {
                Date contactLastUsedDate = appData.getDateFromdateString(AppConstant.dateFormat, lastUsedDateTime);
                // The cutoff is formatted and parsed with the same AppConstant.dateFormat as the
                // contact's date, so both dates are compared at that format's precision.
                Date compareToDate = appData.getDateFromdateString(AppConstant.dateFormat, appData.getDateStringFromDate(AppConstant.dateFormat, cal.getTime()));
                if (contactLastUsedDate != null && compareToDate != null) {
                    if (contactLastUsedDate.after(compareToDate)) {
                        continue;
                    }
                }
            }

            totalUnUsedContacts++;
            if (!unUsedContacts.contains(contact)) {
                unUsedContacts.add(contact);
            }
        }
        return totalUnUsedContacts;
    }

    /**
     * Case-insensitive equality that gives false when either string is null.
     */
    public boolean compare(String str1, String str2) {
        if (str1 != null && str2 != null) {
            return (str1.equalsIgnoreCase(str2));
        } else {
            return false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The overview list and the dialog list share this listener, and the parent tells them
        // apart.
        if (parent == accountDialogListView) {
            filterOptionSelected(v, position);
        } else {
            optionSelected(position);
        }
    }

    /**
     * Lists go through ApplicationData instead of intent extras. The "position" extra tells the
     * activity which span or field it is, with 0 for name, 1 for phone and 2 for email.
     */
    private void optionSelected(int position) {
        Intent intent = null;
        isFirstTime = false;
        switch (position) {
            case 1: {
                appData.setUnUsedContacts(unUsedContactsMap.get(NOT_USED_LAST_3_MONTHS));
                intent = new Intent(mainActivity, UnUsedContactsActivity.class);
                intent.putExtra("position", NOT_USED_LAST_3_MONTHS);
            }
            break;

            case 2: {
                appData.setUnUsedContacts(unUsedContactsMap.get(NOT_USED_LAST_6_MONTHS));
                intent = new Intent(mainActivity, UnUsedContactsActivity.class);
                intent.putExtra("position", NOT_USED_LAST_6_MONTHS);
            }
            break;

            case 3: {
                appData.setUnUsedContacts(unUsedContactsMap.get(NOT_USED_LAST_12_MONTHS));
                intent = new Intent(mainActivity, UnUsedContactsActivity.class);
                intent.putExtra("position", NOT_USED_LAST_12_MONTHS);
            }
            break;

            case 4: {
                appData.setUnUsedContacts(unUsedContactsMap.get(USED_NEVER));
                intent = new Intent(mainActivity, UnUsedContactsActivity.class);
                intent.putExtra("position", USED_NEVER);
            }
            break;

            case 6: // Contacts with Missing Name
            {
                appData.setMissingFieldContacts(missingNameContacts);
                intent = new Intent(mainActivity, MissingFieldActivity.class);
                intent.putExtra("position", 0);
            }
            break;

            case 7: // Contacts with Missing Phone
            {
                appData.setMissingFieldContacts(missingPhoneContacts);
                intent = new Intent(mainActivity, MissingFieldActivity.class);
                intent.putExtra("position", 1);
            }
            break;

            case 8: // Contacts with Missing Email
            {
                appData.setMissingFieldContacts(missingEmailContacts);
                intent = new Intent(mainActivity, MissingFieldActivity.class);
                intent.putExtra("position", 2);
            }
            break;

            default:
                break;
        }
        // Section rows and unknown positions leave intent null, so nothing starts.
        if (intent != null) {
            mainActivity.startActivity(intent);
        }
    }
    // endregion

    // region Manage Contacts Overview Listview Adapter
    private class ManageContactAdapter extends BaseAdapter {
        /**
         * Rows 0 and 5 are section headers, which isEnabled makes unclickable. The other rows are
         * cells with a label, a count and an icon.
         */
        private final int SECTION = 0, CELL = 1;

        public ManageContactAdapter() {
        }

        @Override
        public int getCount() {
            return unUsedOptions.length;
        }

        @Override
        public Object getItem(int position) {
            return unUsedOptions[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0 || position == 5) {
                return SECTION;
            } else {
                return CELL;
            }
        }

        @Override
        public boolean isEnabled(int position) {
            if (getItemViewType(position) == SECTION) {
                return false;
            }
            return true;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == SECTION) {
                cellHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.section_manage_optionlist, parent, false);
                    holder = new cellHolder();
                    holder.option_name = (TextView) convertView.findViewById(R.id.section_name);
                    convertView.setTag(holder);
                } else {
                    holder = (cellHolder) convertView.getTag();
                }
                holder.option_name.setText(unUsedOptions[position]);
            } else {
                cellHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.cell_manage_optionlist, parent, false);
                    holder = new cellHolder();
                    holder.option_name = (TextView) convertView.findViewById(R.id.manage_option_name);
                    holder.count = (TextView) convertView.findViewById(R.id.manage_contact_count);
                    holder.optionImage = (ImageView) convertView.findViewById(R.id.manageOptionImage);
                    convertView.setTag(holder);
                } else {
                    holder = (cellHolder) convertView.getTag();
                }
                // The count list is empty until the first count task finishes, so cells are left
                // unfilled until then.
                if (position < unUsedContactsCountList.size()) {
                    holder.option_name.setText(unUsedOptions[position]);
                    holder.count.setText(Integer.toString(unUsedContactsCountList.get(position)));

                    // set image
                    String imgName = "unused_option_" + position;
                    // The icon is looked up by name, e.g. "unused_option_3". -1 means there is no
                    // such drawable, and the view keeps its current image.
                    int resId = appData.getResId(imgName, mainActivity, R.drawable.class);
                    if (resId != -1) {
                        holder.optionImage.setImageResource(resId);
                    }
                    holder.optionImage.setColorFilter(ContextCompat.getColor(mainActivity, R.color.transparent));
                    // Rows after the second section, the missing-field rows, are tinted. The
                    // transparent filter above resets views reused from other rows.
                    if (position > 5) {
                        holder.optionImage.setColorFilter(ContextCompat.getColor(mainActivity, R.color.colorPrimaryDark));
                    }
                }
            }
            return convertView;
        }

        private class cellHolder {
            TextView option_name, count;
            ImageView optionImage;
        }
    }
    // endregion

    // region Manage Contacts Overview AsyncTask
    private class FindContactsUsageTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isAdded()) {
                // The dialog is shown only while attached, because the message comes from the
                // fragment's context.
                showProgressDialog(context.getString(R.string.msg_finding_contact_usage));
            }
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Reads usage for every contact from ApplicationData, not only the filtered ones, with
            // this fragment as the progress receiver.
            appData.readMultipleContactUsages(DeleteContactsFragment.this, appData.getContacts());
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Clearing the flag makes later filter changes skip the usage read. Counting is
            // chained here so it starts only after usage is known.
            appData.setShouldReadContactUsage(false);
            getMissingContacts();
        }
    }

    private class GetMissingContactsTask extends AsyncTask<Integer, Void, Integer> {
        /**
         * Counts are gathered in the task's own list during background work and copied on the UI
         * thread in onPostExecute, so the adapter's list changes only there.
         */
        private final ArrayList<Integer> counts = new ArrayList<Integer>();

        @Override
        protected Integer doInBackground(Integer... params) {
            // Runs off the UI thread. Each count method posts its own progress message through
            // showProgressDialog. The counts go to the adapter's list in onPostExecute.
            if (unUsedOptions == null) {
                if (isAdded()) {
                    unUsedOptions = context.getResources().getStringArray(R.array.unused_options);
                }
            }
            if (unUsedOptions != null) {
                for (int j = 0; j < unUsedOptions.length; j++) {
                    // Section rows get a placeholder 0, so that counts stay aligned with row
                    // positions.
                    if (j == 0 || j == 5) {
                        counts.add(0);
                    } else {
                        counts.add(manageContactsCount(j));
                    }
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            unUsedContactsCountList.clear();
            unUsedContactsCountList.addAll(counts);
            // The dialog opened by the count methods is closed before the list is refreshed.
            cancelProgressDialog();
            setList();
        }
    }

    private void findContactsUsages() {
        FindContactsUsageTask task = new FindContactsUsageTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    // endregion

    private void setList() {
        // The adapter is refreshed only while the fragment is attached and the activity is not
        // finishing. It is created and attached the first time.
        if (isAdded() && mainActivity != null && !mainActivity.isFinishing()) {
            checkForNull();
            if (adapter == null) {
                adapter = new ManageContactAdapter();
                listView.setAdapter(adapter);
            }
            adapter.notifyDataSetChanged();
        }
    }

    // region Account List Adapter
    private class AccountListAdapter extends BaseAdapter {
        public AccountListAdapter() {
        }

        @Override
        public int getCount() {
            // One row per account, with entry 0 as the "all accounts" row.
            return contactAccounts.size();
        }

        @Override
        public Object getItem(int position) {
            return contactAccounts.get(position);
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
            // Row 0 shows only its display name; other rows also show the account name.
            if (position == 0) {
                holder.accountTypeTxt.setVisibility(View.GONE);
            }

            ContactAccount account = contactAccounts.get(position);
            String accountName = account.getAccountDisplayName();
            holder.accountNameTxt.setText(accountName);
            holder.accountTypeTxt.setText(account.getAccountName());

            if (account != null) {
                holder.accountIcon.setImageDrawable(account.getAccountIcon());
            } else {
                holder.accountIcon.setImageResource(R.drawable.group_icon);
                holder.accountIcon.setColorFilter(ContextCompat.getColor(mainActivity, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
            }

            holder.checkbox.setColorFilter(ContextCompat.getColor(mainActivity, R.color.colorPrimaryDark));

            // The tag records the checked state as an Integer, which filterOptionSelected reads
            // back on tap.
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
    // endregion

    // region ProgressDialog Methods
    @Override
    public void setProgressBar(int total, int progress) {
        // Ignored while the activity is finishing, or before a dialog exists.
        if (isAdded() && mainActivity != null && mainActivity.isFinishing()) {
            return;
        }
        if (mProgressDialog == null) {
            return;
        }
        mProgressDialog.setMax(total);
        mProgressDialog.setProgress(progress);
    }

    /**
     * Can be called from the background thread, since the work is posted to the UI thread. One
     * horizontal, non-cancelable dialog is reused for every counting step, and only its message
     * changes.
     */
    private void showProgressDialog(final String message) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(mainActivity);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialog.setCancelable(false);
                }
                mProgressDialog.setMessage(message);
                if (isAdded() && mainActivity != null && !mainActivity.isFinishing()) {
                    mProgressDialog.show();
                }
            }
        });
    }

    private void cancelProgressDialog() {
        // The dialog is dismissed and dropped only while attached and showing; otherwise the
        // reference stays for onDestroy.
        if (isAdded() && mainActivity != null && !mainActivity.isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Called from the background count loops for each contact; it sets max and progress only while
     * attached.
     */
    private void updateProgressDialog(int totalCount, int currentCount) {
        if (isAdded() && !mainActivity.isFinishing() && mProgressDialog != null) {
            mProgressDialog.setMax(totalCount);
            mProgressDialog.setProgress(currentCount);
        }
    }

    // endregion
}
