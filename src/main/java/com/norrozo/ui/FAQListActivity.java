/*
 * Shows a searchable list of FAQs whose questions expand to show their answers, with a banner ad
 * below. On start it uses the FAQs already held by ApplicationData, or requests them from a web
 * service when none are held; the reply arrives in backgroundActivityComp, which rebuilds the list
 * when the server reports new content. setList fills allFAQs with the entries for the app
 * language, falling back to English, and copies them into faqs, the list the adapter actually
 * displays. Search callbacks refilter faqs from allFAQs and collapse every group, so no group
 * stays open while list positions change.
 */
package com.norrozo.ui;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;

import com.norrozo.custom.AppDebugLog;
import com.norrozo.custom.CustomAdListener;
import com.norrozo.customviews.CustomTextView;
import com.norrozo.data.AppConstant;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.FAQ;
import com.norrozo.interfaces.ActivityAdMobInterface;
import com.norrozo.network.RequestTask;
import com.norrozo.network.RequestTaskDelegate;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lps.norrozo.R;

import java.util.ArrayList;
import java.util.Locale;

public class FAQListActivity extends AppCompatActivity implements RequestTaskDelegate, ActivityAdMobInterface, SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    private ExpandableListView expandableListView;
    /**
     * Entries currently on screen, either all of allFAQs or the search matches; the adapter reads
     * this list by position.
     */
    private ArrayList<FAQ> faqs;
    /**
     * Every FAQ for the chosen language; it is rebuilt only when setList runs with isInitial true,
     * and searches filter from it without changing it.
     */
    private ArrayList<FAQ> allFAQs;
    private ExpandableListAdapter adapter;
    private LayoutInflater inflater;
    private ApplicationData appData;

    /**
     * The one loading dialog; it is null whenever no dialog is showing, which lets
     * showProgressDialog avoid opening a second one.
     */
    private ProgressDialog pdialog;
    private AdView mAdView;
    private MenuItem btnRefresh;
    private Toolbar toolbar;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faqlist);

        searchView = (SearchView) findViewById(R.id.search);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mAdView = (AdView) findViewById(R.id.adView);
        expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);

        initialize();
    }

    private void initialize() {
        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);
        inflater = LayoutInflater.from(this);

        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        // Looks up the framework's id for the SearchView magnifier icon by name, then hides the
        // icon with zero size and GONE so the search field has no leading icon.
        int searchImgId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView v = (ImageView) searchView.findViewById(searchImgId);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
        v.setLayoutParams(layoutParams);
        v.setVisibility(View.GONE);

        // Links the search view to this activity's searchable configuration; because it is not
        // iconified, the text field shows expanded rather than as a button.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);

        setInitialUI();
        setToolbar();

        allFAQs = new ArrayList<>();
        faqs = new ArrayList<FAQ>();
        // If FAQs are already held, the list is built now; otherwise the list and adapter are
        // built only when the reply reports an update.
        if (appData.getFaqs().size() <= 0) {
            sendFAQRequest();
        } else {
            setList(true);
        }

        // Keeps the search field from taking focus and raising the keyboard when the screen opens.
        searchView.clearFocus();
    }

    private void setToolbar() {

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_faq));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));

        Drawable navigationIcon = ContextCompat.getDrawable(this, R.drawable.icon_back);
        navigationIcon.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(navigationIcon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_faq, menu);
        // Treats the first menu item as the refresh button, so this depends on the item order in
        // menu_faq.
        btnRefresh = menu.getItem(0);
        btnRefresh.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both branches return false, so the refresh is sent but the event is not reported as
        // consumed.
        if (id == R.id.action_refresh) {
            sendFAQRequest();
            return false;
        }

        return false;
    }

    private void sendFAQRequest() {
        // The request body is a small XML document with this app's package name and the FAQ
        // version held by appData.
        String postContent = String.format(Locale.getDefault(), "<data><package>%s</package><version>%s</version></data>", getPackageName(), appData.getFAQVersion());
        String requestURL = "http://services.example/webservices/getMergerFaqsList.php";

        AppDebugLog.println("requestURL in sendFAQRequest :" + requestURL);
        AppDebugLog.println("postContent in sendFAQRequest :" + postContent);

        RequestTask faqRequestTask = new RequestTask(requestURL, AppConstant.HttpRequestType.FAQRequest, null);
        faqRequestTask.delegate = this;
        // The URL goes to both the constructor and execute, together with the body; the result
        // comes back through the delegate set above.
        faqRequestTask.execute(requestURL, postContent);
        // The dialog opens after the task starts, and backgroundActivityComp closes it first
        // thing.
        showProgressDialog(getString(R.string.alert_title_loading1), getString(R.string.alert_body_wait));
    }

    @Override
    public void backgroundActivityComp(String result, AppConstant.HttpRequestType type) {

        cancelProgressDialog();
        // The outcome is read from appData, not from the result string.
        AppConstant.HTTPResponseCode responseCode = appData.getResponseCode();
        AppDebugLog.println("responseCode in backgroundActivityComp : " + responseCode);
        // On a server error the method shows an alert and returns, leaving the list, focus and
        // keyboard as they were.
        if (responseCode == AppConstant.HTTPResponseCode.ServerError) {
            appData.showUserAlert(this, getString(R.string.alert_title_error), getString(R.string.alert_body_servererror), null);
            return;
        }

        switch (type) {
            case FAQRequest:
                // Only UpdateAvailable rebuilds the list from appData; UpdateNotAvailable and any
                // other code leave the current list in place.
                if (responseCode == AppConstant.HTTPResponseCode.UpdateAvailable) {
                    setList(true);
                } else if (responseCode == AppConstant.HTTPResponseCode.UpdateNotAvailable) {
                }
                break;
        }

        searchView.clearFocus();
        hideSoftKeyboard();
    }

    /**
     * With isInitial true, rebuilds allFAQs from appData, resets faqs to all of it and shows or
     * hides the search view; with false, only refreshes the adapter for the faqs that searchList
     * set. The first call creates the adapter and sets noRecords as its empty view.
     */
    private void setList(boolean isInitial) {

        if (isInitial) {
            allFAQs.clear();
            for (FAQ faq : appData.getFaqs()) {
                // The match ignores case, so an app language "EN" keeps FAQs tagged "en"; the
                // contains check skips any entry equal to one already added.
                if (appData.getAppLanguage().equalsIgnoreCase(faq.getLanguage())) {
                    if (!allFAQs.contains(faq)) {
                        allFAQs.add(faq);
                    }
                }
            }

            // Show English FAQs if no FAQ exists for the language selected by the user.
            if (allFAQs.size() == 0 && !appData.getAppLanguage().equalsIgnoreCase("en")) {
                for (FAQ faq : appData.getFaqs()) {
                    if ("en".equalsIgnoreCase(faq.getLanguage())) {
                        if (!allFAQs.contains(faq)) {
                            allFAQs.add(faq);
                        }
                    }
                }
            }

            faqs.clear();
            faqs.addAll(allFAQs);
            AppDebugLog.println("FAQs in initialize :" + appData.getFaqs().size() + " : " + allFAQs.size() + " : " + faqs);

            // The search view is hidden when there is nothing to search.
            if (allFAQs.size() > 0) {
                searchView.setVisibility(View.VISIBLE);
            } else {
                searchView.setVisibility(View.GONE);
            }
        }

        if (adapter == null) {
            adapter = new ExpandableListAdapter();
            expandableListView.setEmptyView(findViewById(R.id.noRecords));
            expandableListView.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
    }

    public void searchList(String query) {
        String text = query.toLowerCase();
        faqs.clear();
        if (text.isEmpty()) {
            faqs.addAll(allFAQs);
        } else {
            for (FAQ faq : allFAQs) {
                if (faq.getAnswer().toLowerCase().contains(text) ||
                        faq.getQuestion().toLowerCase().contains(text)) {
                    faqs.add(faq);
                }
            }
        }

        AppDebugLog.println("faqs In searchList : " + String.valueOf(faqs.size()));
        // Passes false so allFAQs is not rebuilt and the filtered result stays on screen.
        setList(false);
    }

    @Override
    public boolean onClose() {
        // Closing the search view restores the full list.
        searchList("");
        collapseAll();
        // Each search callback returns false so SearchView's own default handling still runs.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        searchList(query);
        collapseAll();
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        searchList(query);
        collapseAll();
        return false;
    }

    /**
     * Uses the adapter created by setList; it runs after each refilter because each group index
     * now points to a different FAQ.
     */
    private void collapseAll() {
        for (int i = 0, count = adapter.getGroupCount(); i < count; i++) {
            expandableListView.collapseGroup(i);
        }
    }

    /**
     * Maps each FAQ in faqs to one group showing the question, with exactly one child showing the
     * answer; both are looked up by group position.
     */
    private class ExpandableListAdapter extends BaseExpandableListAdapter {

        public ExpandableListAdapter() {

        }

        @Override
        public int getGroupCount() {
            return faqs.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return faqs.get(groupPosition);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // The only child is at position 0; getChildView takes the answer from faqs.
            return childPosition;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Ids are list positions, which change with every search, so they are not reported as
         * stable.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            View cell = getGroupCell(groupPosition, isExpanded, convertView, parent);
            ((ImageView) cell.findViewById(R.id.imgArrow)).setImageResource(isExpanded ? R.drawable.arrow_open : R.drawable.arrow_close);
            return cell;
        }

        private View getGroupCell(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupHolder holder;
            // A recycled row keeps its holder in its tag, so findViewById runs only when the row
            // is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_faq_question, parent, false);
                holder = new GroupHolder();
                holder.txtQuestion = (CustomTextView) convertView.findViewById(R.id.txtQuestion);
                convertView.setTag(holder);
            } else {
                holder = (GroupHolder) convertView.getTag();
            }

            FAQ faq = faqs.get(groupPosition);
            holder.txtQuestion.setText(faq.getQuestion());
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildHolder holder;
            if (convertView == null) {
                holder = new ChildHolder();
                convertView = inflater.inflate(R.layout.cell_faq_answer, parent, false);
                holder.txtAnswer = (CustomTextView) convertView.findViewById(R.id.txtAnswer);
                convertView.setTag(holder);
            } else {
                holder = (ChildHolder) convertView.getTag();
            }

            FAQ faq = faqs.get(groupPosition);
            holder.txtAnswer.setText(faq.getAnswer());
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Answers are display-only, so tapping one does nothing.
            return false;
        }

        private class GroupHolder {
            CustomTextView txtQuestion;
        }

        private class ChildHolder {
            CustomTextView txtAnswer;
        }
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
        // The ad pauses before super.onPause, mirroring onResume, where it resumes after
        // super.onResume.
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
        // Dismisses the loading dialog here so it does not outlive the activity.
        cancelProgressDialog();
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        AppDebugLog.println("onKeyUp");
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppDebugLog.println("onKeyDown");
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void displayAd(boolean display) {
        // Switches the banner between visible and gone, so a hidden ad takes no layout space.
        if (display) {
            mAdView.setVisibility(View.VISIBLE);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    @Override
    public void percentageDownloadCompleted(int percentage, Object object) {

    }

    @Override
    public void timeOut() {

    }

    @Override
    public void codeError(int code) {

    }

    private void setInitialUI() {
        // The listener is given this activity, which implements the ad interface that displayAd
        // belongs to.
        mAdView.setAdListener(new CustomAdListener(this));

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);
    }

    public void hideSoftKeyboard() {
        // Closing the keyboard needs a window token from a focused view; with no focused view
        // nothing happens.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void showProgressDialog(String title, String message) {
        // No dialog opens while the activity is finishing, and a call made while a dialog already
        // exists does nothing.
        if (!isFinishing()) {
            if (pdialog == null) {
                pdialog = ProgressDialog.show(this, title, message);
            }
        }
    }

    private void cancelProgressDialog() {
        // Setting pdialog to null after dismissing lets the next request open a new dialog;
        // nothing happens while the activity is finishing.
        if (!isFinishing()) {
            if (pdialog != null && pdialog.isShowing()) {
                pdialog.dismiss();
                pdialog = null;
            }
        }
    }
}
