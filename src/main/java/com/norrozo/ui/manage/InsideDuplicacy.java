/*
 * Lists groups of duplicate contacts that the shared ApplicationData supplies as a sorted key list
 * and a map, where the text after "&&" in each key names a map entry. Tapping a row opens
 * SelectContactsForMergeActivity for that position, and onResume drops the group if appData
 * reports a merge. The merge menu item asks for confirmation, then a background task merges every
 * group. That task removes the merged groups on the UI thread, refreshes the list and shows an
 * interstitial ad. When the ad closes, merge flags are set on appData and the screen closes if no
 * groups remain.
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
 * Acts as its own confirmation-dialog listener, row-click listener and ad callback, so all three
 * kinds of event arrive in this class.
 */
public class InsideDuplicacy extends CustomActivity implements DialogInterface.OnClickListener,AdapterView.OnItemClickListener, InterstitialAdInterface
{
    private Toolbar toolbar;
    private ListView listview;
    private InsideDuplicatePhoneAdapter adapter;
    /**
     * Sets the row order; each entry is split on "&&" and its second part is the map key, e.g.
     * "a&&b" selects the group under "b".
     */
    private ArrayList<String> sortedNameKeyList;

    /**
     * Its size drives the row count, the merge button's visibility and the early finish in
     * adClosed.
     */
    private HashMap<String, ArrayList<Contact>> insideDuplicatePhoneHashmap;
    private ProgressDialog mProgressDialog;
    private MenuItem btnMerge;

    /**
     * Position of the row last tapped, or -1 when no result is awaited; read and reset in
     * onResume.
     */
    private int clickedPosition;
    private ApplicationData appData;
    /**
     * Set before showProgressDialog, which copies it into the dialog.
     */
    private String progressBarMsg="";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inside_duplicacy);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        listview = (ListView)findViewById(R.id.insideDuplicatePhonesList);

        initialize();
    }

    private void initialize()
    {
        this.appData = ApplicationData.getSharedInstance();
        this.appData.setActivityOrientation(this);

        // -1 means no tapped row is waiting for a merge result.
        this.clickedPosition = -1;
        setToolbar();
        loadAds();

        sortedNameKeyList = appData.getSortedNameKeyList();
        insideDuplicatePhoneHashmap = appData.getHashMap();

        // With no map there is nothing to list; finish() does not leave the method, so the return
        // stops setList from running on null data.
        if(insideDuplicatePhoneHashmap==null)
        {
            finish();
            return;
        }

        setList();
    }

    //Initialize Interstitial Ad
    private void loadAds()
    {
        // The callback is registered before loading so adClosed can reach this activity.
        setDialogShown(false);
        setInterstitialAdUnitId(getString(R.string.merge_contacts_interstitial_ad_unit_id));
        setInterstitialAdInterface(this);
        loadInterstitialAd();
    }

    @Override
    public void adClosed()
    {
        AppDebugLog.println("In adClosed of InsideDuplicacy : "+insideDuplicatePhoneHashmap.size());

        // Both flags are set in appData only after the interstitial shown by the bulk merge
        // closes.
        appData.isAnyContactMerged = true;
        appData.isAnyContactModified = true;

        if(insideDuplicatePhoneHashmap.size()<=0)
            finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppDebugLog.println("In onResume of InsideDuplicacy : "+appData.isAnyContactMerged+" : "+clickedPosition+" : "+insideDuplicatePhoneHashmap.size());

        // The bound check guards against a list that shrank since the tap; the merge flag was
        // cleared in onItemClick, so only a merge done after that tap counts.
        if(appData.isAnyContactMerged && clickedPosition!=-1 && clickedPosition<sortedNameKeyList.size())
        {
            String nameKey = sortedNameKeyList.get(clickedPosition);
            String[] arr = nameKey.split("&&");
            if(arr.length>1)
            {
                String name = arr[1];
                if(insideDuplicatePhoneHashmap.containsKey(name))
                {
                    // The String argument selects remove(Object), so the entry is removed by value
                    // and the list and map stay in step for the adapter.
                    sortedNameKeyList.remove(nameKey);
                    insideDuplicatePhoneHashmap.remove(name);
                    AppDebugLog.println("After In onResume of InsideDuplicacy : "+clickedPosition+" : "+insideDuplicatePhoneHashmap.size());
                    setList();
                }
            }

            // Reset even when no group was removed, so a later resume does not act on the same tap
            // again.
            appData.isAnyContactMerged = false;
            clickedPosition = -1;
        }

    }

    private void setToolbar()
    {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_activity_inside_duplicacy));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));
        Drawable icon = ContextCompat.getDrawable(InsideDuplicacy.this,R.drawable.icon_back);
        icon.setColorFilter(ContextCompat.getColor(this,R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(icon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()    {
            @Override
            public void onClick(View v) {
                backClicked();
            }
        });
    }

    private void backClicked()
    {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_merge, menu);
        // Kept so the item can be hidden when no groups remain.
        btnMerge = menu.findItem(R.id.action_merge);
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.icon_merge);
        icon.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnMerge.setIcon(icon);

        // With no groups there is nothing to merge, so the button is hidden.
        if(insideDuplicatePhoneHashmap.size()<=0)
            btnMerge.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_merge)
        {
            this.btnMerge = item;
            mergeClicked();
            return true;
        }
        return false;
    }

    private void mergeClicked()
    {
        // An empty map shows no dialog.
        if(insideDuplicatePhoneHashmap.size()>0)
        {
            // Passing this routes the button press to onClick below.
            appData.showConfirmationAlert(InsideDuplicacy.this, getString(R.string.alert_title_confirm), getString(R.string.alert_body_automerge), getString(R.string.button_ok), getString(R.string.button_cancel), this);
        }

    }

    private void setList()
    {
        // The adapter is built once; later calls only refresh the rows from the current list and
        // map.
        if(adapter==null)
        {
            adapter = new InsideDuplicatePhoneAdapter(this);
            listview.setAdapter(adapter);
            // The message view appears whenever getCount returns 0.
            listview.setEmptyView(findViewById(R.id.msgInsideDuplicatePhone));
            listview.setOnItemClickListener(this);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Saved so onResume knows which group to remove if the merge succeeds; an earlier merge
        // must not count.
        clickedPosition = position;
        appData.isAnyContactMerged = false;
        Intent intent = new Intent(InsideDuplicacy.this, SelectContactsForMergeActivity.class);
        // The receiving activity gets the row position under "position".
        intent.putExtra("position",clickedPosition);
        startActivity(intent);
    }


    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Only the positive button starts the bulk merge.
        if(which==DialogInterface.BUTTON_POSITIVE)
        {
            dialog.cancel();
            progressBarMsg = getResources().getString(R.string.msg_inside_duplicacy_merging);
            // The dialog must exist before execute(), because onPreExecute sets the maximum on
            // mProgressDialog.
            showProgressDialog();
            new MergeAllDuplicateContactsTask().execute();
        }
    }

    //To show Progress Dialog
    private void showProgressDialog()
    {
        // An existing dialog is reused; the maximum stays 0 until the task's onPreExecute sets it.
        if(mProgressDialog==null)
            mProgressDialog = new ProgressDialog(InsideDuplicacy.this);

        mProgressDialog.setMessage(progressBarMsg);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgress(0);
        mProgressDialog.setMax(0);

        // Showing a dialog on a finishing activity is skipped.
        if(!isFinishing())
            mProgressDialog.show();
    }

    //To hide Progress Dialog
    private void cancelProgressDialog()
    {
        if(!isFinishing()){
            // Clearing the field makes the next showProgressDialog build a new dialog and lets
            // onProgressUpdate see that none is showing.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        cancelProgressDialog();
        super.onDestroy();
    }

    /**
     * Merges every group in the background, then removes the merged groups from the list and map
     * on the UI thread.
     */
    private class MergeAllDuplicateContactsTask extends AsyncTask<Void, Integer, Void>
    {
        // Entries of the merged groups; they leave the list and the map the adapter reads only in
        // onPostExecute, on the UI thread.
        private ArrayList<String> mergedKeys = new ArrayList<String>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // One progress step per key, e.g. 5 keys give a maximum of 5.
            int max = sortedNameKeyList.size();
            mProgressDialog.setMax(max);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            int i;
            int pos=0;
            // The loop only reads the list and map, so indexes stay stable while it runs.
            for(i=0; i<sortedNameKeyList.size(); i++)
            {
                String nameKey = sortedNameKeyList.get(i);
                String[] arr = nameKey.split("&&");
                if(arr.length>1)
                {
                    String name = arr[1];
                    ArrayList<Contact> duplicateContactsList = insideDuplicatePhoneHashmap.get(name);
                    // Missing or empty groups are skipped: they send no progress and stay listed.
                    if(duplicateContactsList!=null && duplicateContactsList.size()>0)
                    {
                        // If no merged contact comes back, progress is still sent and the key is
                        // still recorded, so the group leaves the list.
                        Contact contact = appData.getMergedContact(duplicateContactsList);
                        if(contact!=null)
                        {
                            ArrayList<Contact> duplicateContacts = contact.getDuplicateContacts();
                            // Each source contact is marked merged and saved, taken out of
                            // appData's contact list, and added once to the merged contact's
                            // duplicates.
                            for(int j=0; j<duplicateContactsList.size(); j++)
                            {
                                Contact con = duplicateContactsList.get(j);
                                con.setMerged(true);
                                appData.updateContact(con);

                                if(appData.getContacts().contains(con))
                                    appData.getContacts().remove(con);

                                if(!duplicateContacts.contains(con))
                                    duplicateContacts.add(con);
                            }

                            // The id is read after insertContact and names the image file.
                            appData.insertContact(contact);

                            int id = (int) contact.getId();
                            String imgPath = contact.getImage();

                            AppDebugLog.println("mergedContact Old imgPath : "+contact.getId()+" : "+contact.getName()+" : "+imgPath);
                            File imageFile = new File(imgPath);
                            AppDebugLog.println("Img File : "+imageFile.exists()+" : "+imageFile.getAbsolutePath());

                            File mediaStorageDir = appData.getImageDirectory();
                            if(mediaStorageDir!=null)
                                imgPath = mediaStorageDir.getAbsolutePath() + File.separator+String.format("contact_img_%s.jpg",id);
                            File toFile = new File(imgPath);

                            // A failed rename (e.g. no image file) keeps the old path.
                            if(imageFile.renameTo(toFile))
                                contact.setImage(imgPath);
                            appData.updateContact(contact);

                            AppDebugLog.println("mergedContact imgPath : "+contact.getId()+" : "+contact.getName()+" : "+imgPath);
                        }

                        // Sends the count before this group, so the first merged group publishes 0
                        // and the second publishes 1.
                        publishProgress(pos++);

                        // Removal is deferred to onPostExecute so the adapter never sees the list
                        // or map change off the UI thread.
                        mergedKeys.add(nameKey);
                    }
                }

            }
            return null;

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The dialog may already have been dismissed and cleared.
            if(mProgressDialog==null)
                return;
            mProgressDialog.setProgress(values[0]);

        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            for(String nameKey : mergedKeys)
            {
                sortedNameKeyList.remove(nameKey);
                // Every recorded key passed the arr.length>1 check, so index 1 exists.
                insideDuplicatePhoneHashmap.remove(nameKey.split("&&")[1]);
            }
            AppDebugLog.println("In onPostExecute : "+sortedNameKeyList.size()+" : "+insideDuplicatePhoneHashmap.size());
            // The dialog is dismissed and the rows refreshed before the ad; closing the ad then
            // reaches adClosed.
            cancelProgressDialog();
            setList();
            showInterstitialAd();
        }
    }

    /**
     * Reads the activity's list and map directly instead of holding its own copy.
     */
    private class InsideDuplicatePhoneAdapter extends BaseAdapter
    {

        Context context;
        LayoutInflater mInflater;
        ArrayList<Contact> similarContacts;

        public InsideDuplicatePhoneAdapter(Context activity) {
        /*context of parent activity of this adapter is passed
        here while instantiation of this adapter using constructor*/
            this.context=activity;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The count comes from the map while rows are looked up through the sorted list, so
            // both must lose a group together.
            return insideDuplicatePhoneHashmap.size();
        }

        @Override
        public Object getItem(int i)
        {
            // The row's group, found through its sorted entry as in getView.
            String[] arr = sortedNameKeyList.get(i).split("&&");
            // A key without "&&" has no group and yields null.
            return arr.length>1 ? insideDuplicatePhoneHashmap.get(arr[1]) : null;
        }



        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            cellHolder holder;
            // New rows store their views in a holder tag; recycled rows reuse it to avoid repeated
            // lookups.
            if (view == null) {
                view = mInflater.inflate(R.layout.cell_inside_duplicacy, null);

                holder = new cellHolder();
                holder.nameHeading = (TextView) view.findViewById(R.id.duplicatePhoneHeading);
                holder.similarNames = (TextView) view.findViewById(R.id.duplicatePhoneNames);
                holder.key = (TextView) view.findViewById(R.id.keyDuplicatePhone);
                holder.image = (ImageView)view.findViewById(R.id.duplicatePhoneContactImage);

                holder.contactCircle = (ContactImageView)view.findViewById(R.id.contactImageCircle);

                view.setTag(holder);
            } else {
                holder = (cellHolder) view.getTag();
            }

            // A position past the list leaves the recycled row as it was.
            if(position<sortedNameKeyList.size())
            {
                String nameKey = sortedNameKeyList.get(position);
                String[] arr = nameKey.split("&&");
                if(arr.length>=2)
                {
                    String name = arr[1];
                    similarContacts = insideDuplicatePhoneHashmap.get(name);
                    if(similarContacts!=null && similarContacts.size()>0)
                    {
                        holder.nameHeading.setText(similarContacts.get(0).getName());
                        String similarNames = "";
                        // Names after the first are joined with single spaces, e.g. [Ann, Anne,
                        // Anna] gives heading "Ann" and the text "Anne Anna".
                        for(int i=1; i<similarContacts.size(); i++)
                        {
                            Contact contact = similarContacts.get(i);
                            if(i==1)
                                similarNames = similarNames + contact.getName();
                            else
                                similarNames = similarNames + " "+ contact.getName();
                        }
                        holder.similarNames.setText(similarNames);

                        holder.key.setText(name);

                        int width = (int)getResources().getDimension(R.dimen.image_width);
                        int height = (int)getResources().getDimension(R.dimen.image_Height);
                        // The first contact's image is decoded at the row's image size; null means
                        // no image was decoded.
                        Bitmap bitmap = appData.decodeFile(similarContacts.get(0).getImage(),width,height);

                        // Both views are hidden first so a recycled row never shows the image and
                        // the circle together.
                        holder.image.setVisibility(View.GONE);
                        holder.contactCircle.setVisibility(View.GONE);

                        if(bitmap==null)
                        {
                            holder.contactCircle.setVisibility(View.VISIBLE);
                            String contactName = similarContacts.get(0).getName();
                            // An empty name becomes "#" so substring(0,1) has a character to take.
                            if(contactName.length()<=0)
                                contactName="#";
                            String firstLetter = contactName.substring(0,1);
                            holder.contactCircle.setFirstLetter(firstLetter);
                            holder.contactCircle.setCircleColor(similarContacts.get(0).getContactImgCircleColor());
                            // The tag records which row this view currently shows.
                            holder.contactCircle.setTag(position);
                        } else {
                            holder.image.setVisibility(View.VISIBLE);
                            holder.image.setImageBitmap(bitmap);
                            holder.image.setTag(position);
                        }

                    }
                }
            }

            return view;
        }

        /**
         * Holds one row's views, attached as the row's tag.
         */
        private class cellHolder {
            TextView nameHeading;
            TextView similarNames;
            TextView key;
            ImageView image;

            ContactImageView contactCircle;
        }
    }

}
