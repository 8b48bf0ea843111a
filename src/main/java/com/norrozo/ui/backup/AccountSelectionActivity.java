/*
 * Lets the user copy contacts from one account to another. The list shows a "from" header, then
 * the accounts that hold contacts, then a "to" header, then device accounts plus those same
 * accounts. A tap records the source or destination depending on which side of the "to" header the
 * row sits. Once both are chosen, a toolbar action shows an overlay, then a confirmation dialog,
 * and then MigrateContactsTask copies the contacts off the UI thread. After the copy, the task
 * refreshes the shared account data, clears the selection, rebuilds the list and shows an
 * interstitial ad.
 */
package com.norrozo.ui.backup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrozo.custom.AppDebugLog;
import com.norrozo.custom.CustomActivity;
import com.norrozo.custom.CustomAdListener;
import com.norrozo.data.AppConstant;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.ContactAccount;
import com.norrozo.interfaces.ActivityAdMobInterface;
import com.norrozo.interfaces.ActivityInterface;
import com.norrozo.interfaces.InterstitialAdInterface;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lps.norrozo.R;

import java.util.ArrayList;

/**
 * The activity itself acts as the list click, dialog button and animation listener.
 * setProgressBar, updateList, displayAd and adClosed are interface overrides that other code can
 * call into.
 */
public class AccountSelectionActivity extends CustomActivity implements ActivityAdMobInterface, AdapterView.OnItemClickListener, DialogInterface.OnClickListener, Animation.AnimationListener, ActivityInterface, InterstitialAdInterface {

    private ApplicationData appData;
    /**
     * Reassigned from the shared ApplicationData each time setListItems runs, so it always
     * reflects the last setContactAccounts() load.
     */
    private ArrayList<ContactAccount> contactAccounts;
    private LayoutInflater inflater;

    private AccountListAdapter adapter;

    private ProgressDialog mProgressDialog;
    /**
     * Raw list holding String section headers and ContactAccount rows together; the adapter tells
     * them apart with instanceof.
     */
    private ArrayList listItems;

    /**
     * Kept so onClick can tell the copy confirmation apart from any other dialog reporting to this
     * listener.
     */
    private AlertDialog moveConfirmDialog;

    // UI Elements
    private Toolbar toolbar;
    private ListView listView;
    /**
     * Overlay summarising the chosen source and destination; hidden at start and shown or hidden
     * only through the fade helpers.
     */
    private RelativeLayout bgrAlertView;

    private AdView mAdView;

    // Menu Item
    private MenuItem btnCopyContacts;

    // Animation
    private Animation fadeIn, fadeOut;
    /**
     * Shared by both fades: onAnimationEnd sets the final visibility on whichever view the most
     * recent fade started on.
     */
    private View currentAnimatingView;

    /**
     * Compared by reference in the adapter and onItemClick, so they must be the same objects that
     * sit in listItems.
     */
    private ContactAccount srcAccount, destAccount;
    /**
     * Index of the "to" header in listItems; rows before it are source choices and rows after it
     * are destination choices.
     */
    private int sectionPosition;

    /**
     * These values must match the numeric tags of the overlay's option views, which optionSelected
     * parses.
     */
    private final int OPTION_COPY = 1;
    private final int OPTION_CANCEL = 2;

    /**
     * Set by optionSelected but only read for logging in migrateContacts.
     */
    private int selectedOption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_selection);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        listView = (ListView) findViewById(R.id.listView);
        mAdView = (AdView) findViewById(R.id.adView); // This line is used for the Ads
        bgrAlertView = (RelativeLayout) findViewById(R.id.bgr);

        // Must run after the views are looked up, since initialize and its helpers use toolbar,
        // listView, mAdView and bgrAlertView.
        initialize();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume the AdView.
        if (mAdView != null)
            mAdView.resume();
    }

    @Override
    public void onPause() {
        // Pause the AdView.
        if (mAdView != null)
            mAdView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Destroy the AdView.
        if (mAdView != null)
            mAdView.destroy();

        // Dismisses any progress dialog still showing so it is not left on a window that is going
        // away.
        cancelProgressDialog();

        super.onDestroy();
    }

    /**
     * Order matters: accounts are reloaded before they are read, listItems exists before
     * setListItems fills it, and the list is filled before setList attaches the adapter. Clearing
     * both selections keeps the copy action hidden when the menu is built.
     */
    private void initialize() {

        setToolbar();

        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);

        inflater = LayoutInflater.from(this);

        appData.setContactAccounts();

        contactAccounts = appData.getContactAccounts();

        listItems = new ArrayList();

        srcAccount = null;
        destAccount = null;
        selectedOption = 0;

        setInitialUI();
        loadAds();
        setListeners();
        setListItems();
        setList();
    }

    /**
     * The banner stays hidden until displayAd(true) and is only requested for non-pro users. The
     * interstitial is configured and preloaded either way.
     */
    private void loadAds() {
        mAdView.setVisibility(View.GONE);
        if (!appData.isProVersion()) {
            // Set up a blank AdRequest
            final AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new CustomAdListener(this));
        }

        super.setDialogShown(false);
        super.setInterstitialAdUnitId(getString(R.string.backup_contacts_interstitial_ad_unit_id));
        super.setInterstitialAdInterface(this);
        super.loadInterstitialAd();
    }

    @Override
    public void adClosed() {
        // Preloads the next interstitial so one is ready for the next completed copy.
        super.loadInterstitialAd();
    }

    private void setToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_toolbar));

        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));

        Drawable backIcon = ContextCompat.getDrawable(this, R.drawable.icon_back);
        backIcon.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_IN);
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
        getMenuInflater().inflate(R.menu.menu_account_selection, menu);

        // Kept so onItemClick can reveal the action once both accounts are picked. That means the
        // menu must be created before the first account tap.
        btnCopyContacts = menu.findItem(R.id.action_copy_contacts);

        Drawable copyIcon = ContextCompat.getDrawable(this, R.drawable.icon_change_account);
        copyIcon.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_IN);
        btnCopyContacts.setIcon(copyIcon);

        // Visibility comes from the current selection, so a menu rebuilt after a selection still
        // shows the action.
        if (srcAccount == null || destAccount == null)
            btnCopyContacts.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_copy_contacts:

                btnCopyContacts = item;

                moveContacts();

                return true;
        }
        // False lets other handlers process items this activity does not handle.
        return false;
    }

    private void setInitialUI() {
        bgrAlertView.setVisibility(View.GONE);
    }

    private void setListeners() {
        listView.setOnItemClickListener(this);
    }

    /**
     * Example: contact accounts A and B, device accounts D and A. The result is [From, A, B, To,
     * D, A, B], with sectionPosition 3. B is added to the destination side because it is not among
     * the device accounts.
     */
    private void setListItems() {
        listItems.clear();

        contactAccounts = appData.getContactAccounts();

        AppDebugLog.println("contactAccounts in setListItems : " + contactAccounts.size());

        // Copied into a new list so appending contact accounts below does not alter the list held
        // by appData.
        ArrayList<ContactAccount> deviceAccounts = new ArrayList(appData.getDeviceAccounts());

        // When only the "All" pseudo-account exists, listItems stays empty and the txtNoRecords
        // empty view is shown instead.
        if ((contactAccounts.size() == 1) && (contactAccounts.get(0).getId() == AppConstant.ALL_CONTACTS_ACCOUNT_ID) &&
                (contactAccounts.get(0).getAccountName().equalsIgnoreCase(getString(R.string.lbl_all))))
            return;

        listItems.add(getString(R.string.lbl_from));

        for (final ContactAccount contactAccount : contactAccounts) {
            // The "All" pseudo-account is skipped whether it matches by id or only by its
            // localised label.
            if ((contactAccount.getId() == AppConstant.ALL_CONTACTS_ACCOUNT_ID) || (contactAccount.getAccountName().equalsIgnoreCase(getString(R.string.lbl_all))))
                continue;

            listItems.add(contactAccount);

            // Duplicate check relies on ContactAccount.equals; matched accounts keep the device
            // list's instance on the destination side.
            if (!deviceAccounts.contains(contactAccount))
                deviceAccounts.add(contactAccount);
        }

        sectionPosition = listItems.size();

        AppDebugLog.println("sectionPosition in setListItems : " + sectionPosition);

        // To Section
        listItems.add(getString(R.string.lbl_to));

        for (final ContactAccount contactAccount : deviceAccounts) {
            if ((contactAccount.getId() == AppConstant.ALL_CONTACTS_ACCOUNT_ID) || (contactAccount.getAccountName().equalsIgnoreCase(getString(R.string.lbl_all))))
                continue;

            listItems.add(contactAccount);
        }
    }

    /**
     * The adapter is created once. Later calls only redraw rows, which refreshes the ticks and
     * enabled states after a selection changes.
     */
    private void setList() {
        if (adapter == null) {
            adapter = new AccountListAdapter();
            listView.setAdapter(adapter);
            listView.setEmptyView(findViewById(R.id.txtNoRecords));
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing until both accounts are chosen. If the overlay is already visible, fadeInView
     * ignores the request, but the texts are still refreshed.
     */
    private void moveContacts() {
        AppDebugLog.println("In moveContacts : " + srcAccount + " : " + destAccount);

        if ((srcAccount == null) || (destAccount == null))
            return;

        ((ImageView) findViewById(R.id.iconFromAccount)).setImageDrawable(srcAccount.getAccountIcon());
        ((TextView) findViewById(R.id.txtFromAccount)).setText(srcAccount.getAccountDisplayName() + "\n" + srcAccount.getAccountName());

        ((ImageView) findViewById(R.id.iconToAccount)).setImageDrawable(destAccount.getAccountIcon());
        ((TextView) findViewById(R.id.txtToAccount)).setText(destAccount.getAccountDisplayName() + "\n" + destAccount.getAccountName());

        fadeInView(bgrAlertView, 500, 0);
    }

    /**
     * The clicked view's tag must hold a numeric string, or parseInt throws. Either option fades
     * the overlay out, but only the copy option opens the confirmation dialog.
     */
    public void optionSelected(final View view) {

        selectedOption = 0;

        final int optionSelected = Integer.parseInt(view.getTag().toString());

        if (optionSelected == OPTION_COPY) {

            selectedOption = OPTION_COPY;

            moveConfirmDialog = appData.showConfirmationAlert(this, getString(R.string.alert_title_confirm), getString(R.string.alert_body_copy_confirm), getString(R.string.yes), getString(R.string.no), this, this);
        }

        fadeOutView(bgrAlertView, 500, 0);
    }

    /**
     * From Honeycomb on, the task is run on the thread-pool executor so it does not queue behind
     * other AsyncTasks on the default serial executor.
     */
    private void migrateContacts() {

        if ((srcAccount == null) || (destAccount == null))
            return;

        AppDebugLog.println("In migrateContacts : " + selectedOption + " : " + srcAccount + " : " + destAccount);

        final MigrateContactsTask executeTask = new MigrateContactsTask();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            executeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            executeTask.execute();
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Only the confirmation dialog is handled. The positive button starts the copy before
        // closing the dialog, and the negative button just closes it.
        if (dialog.equals(moveConfirmDialog)) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.cancel();
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    migrateContacts();
                    dialog.cancel();
                    break;
            }
        }
    }

    /**
     * ListView positions map straight onto listItems because the list has no header views. For the
     * example list [From, A, B, To, D, A, B], tapping position 2 selects B as the source and
     * position 4 selects D as the destination.
     */
    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, int position, long id) {
        AppDebugLog.println("position In onItemClick : " + position);

        final Object object = listItems.get(position);
        if (object instanceof ContactAccount) {
            final ContactAccount contactAccount = (ContactAccount) object;

            AppDebugLog.println("contactAccount In onItemClick : " + contactAccount);

            if (position < sectionPosition)
                srcAccount = contactAccount;
            else
                destAccount = contactAccount;

            // Relies on btnCopyContacts having been set in onCreateOptionsMenu.
            if ((srcAccount != null) && (destAccount != null))
                btnCopyContacts.setVisible(true);

            setList();
        }
    }

    /**
     * The view is made visible before the alpha animation starts so the fade is seen. The single
     * fadeIn instance is reused and retimed on each call.
     */
    private void fadeInView(final View view, final int duration, final int startOffset) {
        if (view.getVisibility() != View.VISIBLE) {
            if (fadeIn == null) {
                fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setAnimationListener(this);
            }

            fadeIn.setDuration(duration);
            fadeIn.setStartOffset(startOffset);

            view.setVisibility(View.VISIBLE);

            currentAnimatingView = view;

            view.startAnimation(fadeIn);
        }
    }

    /**
     * The view stays visible while fading; onAnimationEnd sets it to GONE once fadeOut finishes.
     */
    private void fadeOutView(final View view, final int duration, final int startOffset) {
        if (view.getVisibility() == View.VISIBLE) {
            if (fadeOut == null) {
                fadeOut = new AlphaAnimation(1.0f, 0.0f);
                fadeOut.setAnimationListener(this);
            }

            currentAnimatingView = view;

            fadeOut.setDuration(duration);
            fadeOut.setStartOffset(startOffset);

            view.startAnimation(fadeOut);
        }
    }

    @Override
    public void onAnimationStart(final Animation animation) {
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        // Matched against the shared animation instances to decide which final visibility to apply
        // to currentAnimatingView.
        if (animation.equals(fadeIn)) {
            currentAnimatingView.setVisibility(View.VISIBLE);
            currentAnimatingView.clearAnimation();
        } else if (animation.equals(fadeOut)) {
            currentAnimatingView.setVisibility(View.GONE);
            currentAnimatingView.clearAnimation();
        }
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread around doInBackground, which runs on a
     * worker thread.
     */
    private class MigrateContactsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            String progressMessage = getString(R.string.msg_copy_contacts);

            // Show a ProgressDialog
            showProgressDialog(progressMessage);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Reads the selection fields from the worker thread; they are cleared only later, in
            // onPostExecute. Accounts are reloaded afterwards so contact counts in the rebuilt
            // list are current.
            appData.migrateContacts(AccountSelectionActivity.this, srcAccount, destAccount, srcAccount.getContacts(), false);

            appData.setContactAccounts();

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            AppDebugLog.println("In PostExecute Of MigrateContactsTask : ");

            srcAccount = null;
            destAccount = null;

            // Marks the shared application data as having changed contacts.
            appData.isAnyContactModified = true;

            // The list is rebuilt from the reloaded accounts with no selection, so every row shows
            // unticked.
            setListItems();
            setList();

            cancelProgressDialog();

            showInterstitialAd();
        }
    }

    /**
     * The dialog instance is reused while it exists. It starts at 0 of 100 until setProgressBar
     * rescales it, and it cannot be cancelled. It is not shown once the activity is finishing.
     */
    private void showProgressDialog(final String message) {
        AppDebugLog.println("In showProgressDialog : " + mProgressDialog + " : " + message);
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

        // The reference is cleared only when the dialog was showing, so a dialog that was created
        // but never shown is kept for reuse.
        if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * The maximum becomes the record count: 250 records with 100 processed shows 40%. Updates are
     * ignored when no dialog exists or the activity is finishing.
     */
    @Override
    public void setProgressBar(final int noOfRecords, final int noOfRecordsProcessed) {
        if (isFinishing())
            return;

        if (mProgressDialog == null)
            return;

        mProgressDialog.setMax(noOfRecords);
        mProgressDialog.setProgress(noOfRecordsProcessed);
    }

    @Override
    public void updateList() {
        AppDebugLog.println("In updateList : ");

        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void displayAd(final boolean isDisplay) {
        if (isDisplay)
            mAdView.setVisibility(View.VISIBLE);
        else
            mAdView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open overlay, and only leaves the screen when no overlay is
        // showing.
        if (bgrAlertView.getVisibility() == View.VISIBLE)
            fadeOutView(bgrAlertView, 500, 0);
        else
            super.onBackPressed();
    }

    /**
     * Two view types make ListView recycle a convertView only into a row of the same kind, which
     * the holder casts in getView depend on.
     */
    private class AccountListAdapter extends BaseAdapter {
        private final int SECTION = 0;
        private final int CELL = 1;

        public AccountListAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return listItems.size();
        }

        @Override
        public Object getItem(int position) {
            return listItems.get(position);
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
            if (listItems.get(position) instanceof ContactAccount)
                return CELL;
            else
                return SECTION;
        }

        /**
         * Headers cannot be clicked, and neither can any row holding the currently selected source
         * or destination object, in either section.
         */
        @Override
        public boolean isEnabled(final int position) {
            if (getItemViewType(position) == SECTION)
                return false;

            final ContactAccount contactAccount = (ContactAccount) listItems.get(position);

            if (((srcAccount != null) && (contactAccount == srcAccount)) || ((destAccount != null) && (contactAccount == destAccount)))
                return false;

            return true;
        }

        /**
         * Section rows show the header text; account rows show the display name with contact
         * count, the account name, the icon and a tick.
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final View vi;

            if (getItemViewType(position) == SECTION) {
                final SectionHolder sHolder;

                if (convertView == null) {
                    vi = inflater.inflate(R.layout.section_account_selection, null);

                    sHolder = new SectionHolder();
                    sHolder.txtSection = (TextView) vi.findViewById(R.id.txtSection);

                    vi.setTag(sHolder);
                } else {
                    vi = convertView;
                    sHolder = (SectionHolder) vi.getTag();
                }

                String sectionName = (String) listItems.get(position);

                sHolder.txtSection.setText(sectionName);

            } else {
                final CellHolder cHolder;

                if (convertView == null) {
                    vi = inflater.inflate(R.layout.cell_account_selection, null);

                    cHolder = new CellHolder();
                    cHolder.accountNameTxt = (TextView) vi.findViewById(R.id.accountNameTxt);
                    cHolder.accountTypeTxt = (TextView) vi.findViewById(R.id.accountTypeTxt);
                    cHolder.checkbox = (ImageView) vi.findViewById(R.id.checkbox);
                    cHolder.accountIcon = (ImageView) vi.findViewById(R.id.iconAccount);

                    vi.setTag(cHolder);
                } else {
                    vi = convertView;
                    cHolder = (CellHolder) vi.getTag();
                }

                cHolder.accountTypeTxt.setVisibility(View.VISIBLE);

                ContactAccount contactAccount = (ContactAccount) listItems.get(position);
                String accountName = contactAccount.getAccountDisplayName();
                String accountType = contactAccount.getAccountName();
                // The count shown is the number of contacts currently loaded in this account.
                int contactCount = contactAccount.getContacts().size();

                cHolder.accountNameTxt.setText(accountName + " : " + contactCount);
                cHolder.accountTypeTxt.setText(accountType);

                if (contactAccount != null)
                    cHolder.accountIcon.setImageDrawable(contactAccount.getAccountIcon());
                else {
                    cHolder.accountIcon.setImageResource(R.drawable.group_icon);
                    cHolder.accountIcon.setColorFilter(ContextCompat.getColor(AccountSelectionActivity.this, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
                }

                // The tick is reset to unchecked on every call because recycled rows may still
                // show an earlier state.
                cHolder.checkbox.setColorFilter(ContextCompat.getColor(AccountSelectionActivity.this, R.color.colorPrimaryDark));

                cHolder.checkbox.setImageResource(R.drawable.unchecked);
                cHolder.checkbox.setTag(0);

                // The position checks limit each tick to its own section, so an account listed on
                // both sides is ticked only where it was picked.
                if ((contactAccount == srcAccount) && (position < sectionPosition)) {
                    cHolder.checkbox.setImageResource(R.drawable.checked);
                    cHolder.checkbox.setTag(1);
                }

                if ((contactAccount == destAccount) && (position > sectionPosition)) {
                    cHolder.checkbox.setImageResource(R.drawable.checked);
                    cHolder.checkbox.setTag(1);
                }
            }

            return vi;
        }

        /**
         * View holders cached as tags so recycled rows skip repeated findViewById lookups.
         */
        private class SectionHolder {
            TextView txtSection;
        }

        private class CellHolder {
            TextView accountNameTxt;
            TextView accountTypeTxt;
            ImageView checkbox;
            ImageView accountIcon;
        }
    }
}
