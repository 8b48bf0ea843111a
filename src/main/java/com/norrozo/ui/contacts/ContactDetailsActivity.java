/*
 * Shows one contact's details and lets the user call, message, email, open a website or delete the
 * contact. The contact comes from one of three lists in ApplicationData, picked by the "Flag" and
 * "position" intent extras. initialize resolves the contact and finishes the activity at once when
 * none is found. setContactDetails fills the header, and setListItems flattens the contact's
 * groups into two parallel lists that the inner adapter reads. Icon taps in list rows reach
 * onClick, which hands the row's Field to performAction; calls and SMS first pass a runtime
 * permission flow whose state is kept in the cur* and is* fields between callbacks.
 */
package com.norrozo.ui.contacts;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrozo.custom.AppDebugLog;
import com.norrozo.custom.CustomAdListener;
import com.norrozo.customviews.ContactImageView;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.data.ContactAccount;
import com.norrozo.data.Field;
import com.norrozo.data.Group;
import com.norrozo.interfaces.ActivityAdMobInterface;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lps.norrozo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class ContactDetailsActivity extends AppCompatActivity implements View.OnClickListener, ActivityAdMobInterface, DialogInterface.OnClickListener {

    private ApplicationData appData;
    private TextView contactName, nickName, organization, title;
    private ListView listView;
    private PhoneBookDetailsAdapter adapter;
    /**
     * Mixed raw list: each group contributes its name as a String header followed by its Field
     * objects, and getItemViewType tells the two apart by type.
     */
    private ArrayList listItems;
    /**
     * Kept index-for-index with listItems: "" for each header row and the owning group's name for
     * each field row, which is how getView and performAction know a field's kind.
     */
    private ArrayList<String> fieldTypes;
    /**
     * Index of the contact in the source list named by flag; it is also stored as the tag of the
     * big contact image.
     */
    private int position;
    private ImageView contactImage;

    private Toolbar toolbar;
    /**
     * Names the source list ("MergeContact", "ContactList" or "ImportList"); it stays null when
     * the intent has no "Flag" extra.
     */
    private String flag;
    private AdView mAdView;
    private Contact contact;
    private final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 1001, MY_PERMISSIONS_REQUEST_SMS = 1002;
    /**
     * Which permission request is pending, so the dialog onClick retries the matching call or SMS
     * action.
     */
    private int curRequestCode;
    /**
     * Number saved before a permission request so the result callback can finish the same action.
     */
    private String curPhoneNumber;
    /**
     * isNeverAskAgain records that the last denial came with no rationale allowed,
     * isGoToSettingsAlertShown marks that the user tapped again afterwards, and isPermissionCheck
     * is set once the settings screen has been opened.
     */
    private boolean isPermissionCheck, isNeverAskAgain = false, isGoToSettingsAlertShown;
    private ContactImageView contactCircle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_details);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        contactName = (TextView) findViewById(R.id.name);
        nickName = (TextView) findViewById(R.id.nickName);

        organization = (TextView) findViewById(R.id.organization);
        title = (TextView) findViewById(android.support.v4.R.id.title);
        listView = (ListView) findViewById(R.id.contactDetails);

        mAdView = (AdView) findViewById(R.id.adView);

        contactImage = (ImageView) findViewById(R.id.contactImage);
        contactCircle = (ContactImageView) findViewById(R.id.contactImageCircle);

        // Runs after every view is looked up, because initialize and setContactDetails write into
        // these fields.
        initialize();
    }

    private void initialize() {

        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);

        Intent in = this.getIntent();
        // Without this extra flag stays null, and the first equalsIgnoreCase inside the try
        // throws; the catch leaves contact null, so the activity finishes below.
        if (in.hasExtra("Flag")) {
            flag = in.getStringExtra("Flag");
        }

        try {
            // A missing "position" extra keeps the field's default of 0 here, and an index past
            // the end of the shared list throws inside the try.
            if (flag.equalsIgnoreCase("MergeContact")) {
                if (in.hasExtra("position")) {
                    position = in.getIntExtra("position", 0);
                }
                contact = appData.getSharedArrayList().get(position);
            } else if (flag.equalsIgnoreCase("ContactList")) {
                if (in.hasExtra("position")) {
                    position = in.getIntExtra("position", 0);
                    // This guard only rejects a negative index or an empty list; an index at or
                    // past the size still throws on get and ends in the catch with contact null.
                    if (!(position >= 0 && appData.getContacts().size() > 0)) {
                        finish();
                        return;
                    } else {
                        contact = appData.getContacts().get(position);
                    }
                }
            } else if (flag.equalsIgnoreCase("ImportList")) {
                if (in.hasExtra("position")) {
                    position = in.getIntExtra("position", 0);
                    if (!(position >= 0 && appData.getImportedContacts().size() > 0)) {
                        finish();
                        return;
                    } else {
                        contact = appData.getImportedContacts().get(position);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppDebugLog.println("In initialize of ContactDetailsActivity : " + e.getLocalizedMessage());
        }

        AppDebugLog.println("contact In initialize of ContactDetailsActivity : " + contact);

        // Single exit for every failed lookup (missing flag or position, unknown flag, bad index),
        // and it comes before any code that reads contact.
        if (contact == null) {
            finish();
            return;
        }

        setToolbar();

        // Resets the permission state and builds empty lists; setContactDetails fills these lists
        // later.
        curPhoneNumber = "";
        curRequestCode = 0;
        isPermissionCheck = false;
        isGoToSettingsAlertShown = false;
        listItems = new ArrayList();
        fieldTypes = new ArrayList<String>();

        // The banner starts hidden and becomes visible only through displayAd, which the ad
        // listener calls for this activity.
        mAdView.setVisibility(View.GONE);

        if (!appData.isProVersion()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new CustomAdListener(this));
        }

        setContactDetails();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mAdView = (AdView) findViewById(R.id.adView);
        // The view is looked up again and handed to ApplicationData to renew the ad after a
        // configuration change.
        appData.renewAd(mAdView);
    }

    private void setToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(contact.getName());
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));
        Drawable backBtnDrawable = ContextCompat.getDrawable(this, R.drawable.icon_back);
        // SRC_ATOP tints the back icon with the toolbar's menu button color.
        backBtnDrawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(backBtnDrawable);
        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        backClicked();
                    }
                }
        );
    }

    private void backClicked() {
        finish();
    }

    @Override
    protected void onPause() {

        AppDebugLog.println("mAdView In onPause : " + mAdView);

        if (mAdView != null) {
            // Pauses and destroys the ad along with the activity; the null checks cover a view the
            // layout did not supply.
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        AppDebugLog.println("mAdView In onDestroy : " + mAdView);

        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }


    private void setContactDetails() {
        contactName.setText(contact.getName());
        // Nickname, organization and title are made visible only when they are non-empty;
        // otherwise their views keep whatever visibility the layout gives them.
        if (contact.getNickName().length() > 0) {
            nickName.setVisibility(View.VISIBLE);
            nickName.setText(contact.getNickName());
        }
        if (contact.getOrganization().length() > 0) {
            organization.setVisibility(View.VISIBLE);
            organization.setText(contact.getOrganization());
        }
        if (contact.getTitle().length() > 0) {
            title.setVisibility(View.VISIBLE);
            title.setText(contact.getTitle());
        }

        Bitmap contactImg;
        // Both image views start hidden, and exactly one of them is shown below.
        contactImage.setVisibility(View.GONE);
        contactCircle.setVisibility(View.GONE);
        // A bitmap already held by the contact is used first; only when it is null is the image
        // path decoded at the big-image size from the dimension resources.
        contactImg = contact.getContactImage();

        if (contactImg == null) {
            String contactImage = contact.getImage();
            int height = (int) getResources().getDimension(R.dimen.bigimage_Height);
            int width = (int) getResources().getDimension(R.dimen.bigimage_width);
            contactImg = appData.decodeFile(contactImage, width, height);
        }

        // With no bitmap, an initials circle is shown: the first character of the name ("#" if the
        // name is empty) plus the first character of the last name when there is one, e.g. name
        // "Ann" and last name "Ko" give "AK".
        if (contactImg == null) {
            contactCircle.setVisibility(View.VISIBLE);
            String firstLetter = "";
            String str = "";
            str = contact.getName();
            str = str.length() > 0 ? str : "#";
            firstLetter = str.substring(0, 1);
            if (contact.getLastName().length() > 0) {
                str = contact.getLastName();
                firstLetter += str.substring(0, 1);
            }

            contactCircle.setFirstLetter(firstLetter);
            contactCircle.setCircleColor(contact.getContactImgCircleColor());
        } else {
            contactImage.setVisibility(View.VISIBLE);
            contactImage.setImageBitmap(contactImg);
            contactImage.setTag(position);
        }

        // setList runs after this ApplicationData call on the contact.
        appData.setContactGroupIndexes(contact);
        setList();
    }

    private void setListItems() {

        listItems.clear();
        fieldTypes.clear();
        // Sorts the contact's own group list in place by Group's natural ordering, so headers
        // appear in that order on every rebuild.
        Collections.sort(contact.getGroupList());

        // Example: groups Email with one field and Phone with two give listItems [ "Email", e1,
        // "Phone", p1, p2 ] and fieldTypes [ "", "Email", "", "Phone", "Phone" ].
        for (Group group : contact.getGroupList()) {
            listItems.add(group.getGroupName());
            fieldTypes.add("");
            for (Field field : group.getFields()) {
                fieldTypes.add(group.getGroupName());
                listItems.add(field);
            }
        }
    }

    private void setList() {
        // Rebuilds the rows in place; the adapter is created once and reads listItems directly, so
        // a notify is enough to refresh it.
        setListItems();
        if (adapter == null) {
            adapter = new PhoneBookDetailsAdapter(this);
            listView.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Adapter over the activity's listItems and fieldTypes, using one layout for group headers and
     * another for field rows, each with a view holder.
     */
    private class PhoneBookDetailsAdapter extends BaseAdapter {

        private static final int TYPE_GROUP = 0, TYPE_FIELD = 1;

        LayoutInflater mInflater;

        public PhoneBookDetailsAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemViewType(int position) {
            // Any element that is not a Field, which means the String group names, is treated as a
            // header.
            if (listItems.get(position) instanceof Field) {
                return TYPE_FIELD;
            } else {
                return TYPE_GROUP;
            }
        }

        @Override
        public int getViewTypeCount() {
            // Two view types let the ListView hand back only a recycled view of the same kind, so
            // the holder cast on the view's tag matches the layout.
            return 2;
        }

        @Override
        public int getCount() {
            return listItems.size();
        }

        @Override
        public Object getItem(int pos) {
            return listItems.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View view = null;

            int itemViewType = getItemViewType(position);

            if (itemViewType == TYPE_GROUP) {

                GroupHolder groupHolder;
                if (convertView == null) {
                    groupHolder = new GroupHolder();
                    convertView = mInflater.inflate(R.layout.cell_group_contact_details, null);
                    groupHolder.groupName = (TextView) convertView.findViewById(R.id.groupName);
                    convertView.setTag(groupHolder);
                } else {
                    groupHolder = (GroupHolder) convertView.getTag();
                }

                view = convertView;
                String groupName = (String) listItems.get(position);

                groupHolder.groupName.setText(groupName);

            } else {
                FieldHolder holder;
                if (convertView == null) {
                    holder = new FieldHolder();
                    convertView = mInflater.inflate(R.layout.cell_field_contact_details, null);

                    holder.field = (TextView) convertView.findViewById(R.id.field);
                    holder.iconField = (ImageView) convertView.findViewById(R.id.iconField);
                    holder.iconField1 = (ImageView) convertView.findViewById(R.id.iconField1);
                    convertView.setTag(holder);
                } else {
                    holder = (FieldHolder) convertView.getTag();
                }

                view = convertView;

                // Both icons are hidden first because a recycled row may still show icons from an
                // earlier field of another kind.
                holder.iconField1.setVisibility(View.GONE);
                holder.iconField.setVisibility(View.GONE);
                Field field = (Field) listItems.get(position);
                // The row text is the label, two spaces, then the value; the Account case below
                // parses this same string.
                String value = field.getFieldLabel() + ("  " + field.getFieldValue());
                holder.field.setText(value);

                // fieldTypes holds the group name for this row; a group name matching none of the
                // cases shows the text with both icons hidden.
                switch (fieldTypes.get(position)) {

                    case "Phone":
                        // The second icon (iconField1) appears only on devices with telephony and
                        // carries its own Field tag, so onClick can route it separately from
                        // iconField.
                        if (isTelephonyServiceAvailable()) {
                            holder.iconField1.setVisibility(View.VISIBLE);
                            holder.iconField.setVisibility(View.VISIBLE);
                            holder.iconField1.setTag(R.id.iconField1, field);
                            holder.iconField1.setOnClickListener(ContactDetailsActivity.this);
                            holder.iconField.setImageResource(R.drawable.btn_call);
                            holder.iconField.setColorFilter(getResources().getColor(R.color.colorPrimaryDark),
                                    PorterDuff.Mode.SRC_IN);
                            holder.iconField1.setColorFilter(getResources().getColor(R.color.colorPrimaryDark),
                                    PorterDuff.Mode.SRC_IN);
                        }
                        break;
                    case "Email":
                        holder.iconField.setVisibility(View.VISIBLE);
                        holder.iconField.setImageResource(R.drawable.btn_email);
                        holder.iconField.setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
                        break;

                    case "Website":
                        holder.iconField.setVisibility(View.VISIBLE);
                        holder.iconField.setImageResource(R.drawable.btn_website);
                        holder.iconField.setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
                        break;

                    case "Account":
                        holder.iconField.setVisibility(View.VISIBLE);
                        holder.iconField.setImageResource(R.drawable.group_icon);
                        // Clears any tint left on a recycled view so the account icon keeps its
                        // own colors.
                        holder.iconField.setColorFilter(Color.argb(0, 0, 0, 0));

                        // The account type is the text before the first space and the name is the
                        // text after the last space; e.g. label "TypeA" with value "Name" gives
                        // "TypeA  Name", so acType is "TypeA" and acName is "Name". The two spaces
                        // always present mean indexOf never returns -1 here.
                        int index = value.indexOf(" ");
                        String acType = value.substring(0, index).trim();
                        String acName = value.substring(value.lastIndexOf(" ") + 1).trim();
                        ContactAccount ca = appData.getContactAccountByAccountNameType(acName, acType);

                        holder.field.setText(acName);

                        AppDebugLog.println("ContactAccount in details : " + contact.getName() + " : " + acName + " : " + acType + " : " + ca);

                        // Empty label and value give "  ", so both parts are empty and the phone
                        // account's name and icon are used; a lookup that fails with either part
                        // non-empty keeps the plain name and the default group icon.
                        if (ca != null) {
                            appData.setContactAccountDetails(ca);
                            holder.iconField.setImageDrawable(ca.getAccountIcon());
                        } else if ((acName.length() <= 0)
                                && (acType.length() <= 0)) {
                            // No account name or type: the contact belongs to the phone account
                            ContactAccount phoneAc = appData.getPhoneContactAccount();
                            holder.field.setText(phoneAc.getAccountDisplayName());
                            holder.iconField.setImageDrawable(phoneAc.getAccountIcon());
                        }
                        break;
                }

                // Every field row tags iconField with its Field and routes taps to the activity,
                // even when the icon stays hidden for this kind of field.
                holder.iconField.setTag(R.id.iconField, field);
                holder.iconField.setOnClickListener(ContactDetailsActivity.this);
            }

            return view;
        }

        private class GroupHolder {
            public TextView groupName;
        }

        private class FieldHolder {
            public TextView field;
            public ImageView iconField;
            public ImageView iconField1;
        }
    }

    /**
     * Takes a View so it can be bound as a click handler; nothing changes unless the user
     * confirms.
     */
    public void deleteContact(View v) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirmation")
                .setMessage("Are you sure to delete contact?")
                .setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {



                                // On "Yes" the contact is removed through ApplicationData and both
                                // flags are set there before the activity closes.
                                appData.deleteContact(contact);
                                appData.isAnyContactModified = true;
                                appData.isAnyContactDeleted = true;

                                finish();
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void deleteContacts(View v) {
    }

    public void selectImage(View v) {

    }

    private boolean verifyFieldValue(Field field) {

        int i = listItems.indexOf(field);
        String gName = fieldTypes.get(i);
        String fLabel = field.getFieldLabel(), fValue = field.getFieldValue();

        AppDebugLog.println("In verifyFieldValue : " + i + " : " + gName + " : " + fLabel + " : " + fValue);
        boolean isValid = false;

        switch (gName) {

            case "Phone":
                String expression = "^[+]?[0-9]{10,13}$";
                isValid = fValue.matches(expression);
                break;
            case "Email":
                String regex = "[a-zA-Z0-9._-]+@[a-zA-Z]+\\.+[a-zA-Z]+";
                isValid = Pattern.matches(regex, fValue);
                break;

            case "Website":
                regex = "(www.)?([a-zA-Z0-9]+).[a-zA-Z0-9]*.[a-z]{3}.?([a-z]+)?";
                isValid = Pattern.matches(regex, fValue);
                break;

            case "Account":
                break;
        }

        AppDebugLog.println("isValid In verifyFieldValue : " + isValid);

        return true;
    }

    /**
     * Maps a tapped field to an action through the parallel fieldTypes entry; indexOf finds the
     * first element equal to the field, and kinds other than Phone, Email and Website do nothing.
     */
    private void performAction(Field field, String actionType) {

        int i = listItems.indexOf(field);
        String gName = fieldTypes.get(i);
        String fLabel = field.getFieldLabel(), fValue = field.getFieldValue();

        AppDebugLog.println("In performAction : " + isNeverAskAgain + " : " + i + " : " + actionType + " : " + gName + " : " + fLabel + " : " + fValue);

        switch (gName) {

            case "Phone":
                curPhoneNumber = fValue;
                // An action type of "1" opens messaging; any other value places a call.
                if (actionType.equalsIgnoreCase("1")) {
                    // If the previous denial was a permanent one, this tap arms the settings alert
                    // that onRequestPermissionsResult shows when the request is refused again.
                    if (isNeverAskAgain) {
                        isGoToSettingsAlertShown = true;
                    }
                    smsPhone(curPhoneNumber, true);
                } else {
                    if (isNeverAskAgain) {
                        isGoToSettingsAlertShown = true;
                    }
                    callPhone(curPhoneNumber, true);
                }
                break;
            case "Email":
                sendEmail(fValue);
                break;

            case "Website":
                openWebSite(fValue);
                break;
        }
    }

    private void callPhone(String curPhoneNumber, boolean isCheck) {

        try {
            AppDebugLog.println("In callPhone : " + curPhoneNumber);

            // On Android M and above, a missing CALL_PHONE permission turns this call into a
            // request, and onRequestPermissionsResult resumes the call with isCheck false. Below
            // M, or with the permission granted, the call starts at once.
            if ((isCheck) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                    (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)) {

                curRequestCode = MY_PERMISSIONS_REQUEST_CALL_PHONE;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
            } else {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + curPhoneNumber));
                // Exceptions from startActivity, such as no handler or a refused permission, are
                // caught and logged, so a failed call shows nothing to the user.
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);

            }
        } catch (Exception e) {
            e.printStackTrace();
            AppDebugLog.println("Exception in callPhone : " + e.getLocalizedMessage());
        }
    }

    private void smsPhone(String curPhoneNumber, boolean isCheck) {

        try {
            AppDebugLog.println("In smsPhone : " + curPhoneNumber);

            // Follows the same permission pattern as callPhone, using SEND_SMS and its own request
            // code.
            if ((isCheck) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                    (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)) {

                curRequestCode = MY_PERMISSIONS_REQUEST_SMS;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, MY_PERMISSIONS_REQUEST_SMS);
            } else {
                // Opens a messaging screen with the number filled in through the "address" extra
                // and the mms-sms type, so the user sends the message.
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.putExtra("address", curPhoneNumber);
                smsIntent.setType("vnd.android-dir/mms-sms");
                startActivity(smsIntent);
            }

        } catch (Exception e) {
            e.printStackTrace();
            AppDebugLog.println("Exception in smsPhone : " + e.getLocalizedMessage());
        }
    }

    private void sendEmail(String toAdd) {
        try {

            String[] to = {toAdd};
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setData(Uri.parse("mailto:"));
            // The chooser lists apps that handle message/rfc822, and EXTRA_EMAIL fills in the
            // single recipient.
            email.setType("message/rfc822");
            email.putExtra(Intent.EXTRA_EMAIL, to);
            try {
                // the user can choose the email client
                startActivity(Intent.createChooser(email, "Send mail..."));

                AppDebugLog.println("Mail Sent : ");

            } catch (ActivityNotFoundException ex) {
                // No app can take the intent, so the user gets a short notice instead of an error.
                Toast.makeText(ContactDetailsActivity.this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            AppDebugLog.println("Exception in sendEmail : " + e.getLocalizedMessage());
        }
    }

    private void openWebSite(String website) {
        try {
            if (!website.startsWith("http://") && !website.startsWith("https://"))
                website = "http://" + website;

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(website)));
        } catch (Exception e) {
            e.printStackTrace();
            AppDebugLog.println("Exception in openWebSite : " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view's id, reads the Field stored under that id as a keyed tag, and
        // passes the view's plain tag as the action type; views with no Field tag are ignored.
        switch (v.getId()) {
            case R.id.iconField1:
                Field field1 = (Field) v.getTag(R.id.iconField1);
                if (field1 != null) {
                    performAction(field1, v.getTag().toString());
                }
                break;
            case R.id.iconField:
                field1 = (Field) v.getTag(R.id.iconField);
                if (field1 != null) {
                    performAction(field1, v.getTag().toString());
                }
                break;
        }
    }

    @Override
    public void displayAd(boolean value) {
        if (value) {
            mAdView.setVisibility(View.VISIBLE);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Cleared on every result, so only the most recent denial counts as permanent.
        isNeverAskAgain = false;

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CALL_PHONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppDebugLog.println("Permission Granted : ");
                    callPhone(curPhoneNumber, false);
                } else {
                    AppDebugLog.println("Call Permission Declined : ");

                    // After a denial, a false rationale result means the user chose not to be
                    // asked again and the system will now refuse without a prompt.
                    if (!shouldShowRequestPermissionRationale("android.permission.CALL_PHONE")) {
                        isNeverAskAgain = true;
                    }
                }
                break;

            case MY_PERMISSIONS_REQUEST_SMS:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppDebugLog.println("Permission Granted : ");
                    smsPhone(curPhoneNumber, false);
                } else {
                    AppDebugLog.println("Permission Declined : ");

                    if (!shouldShowRequestPermissionRationale("android.permission.SEND_SMS")) {
                        isNeverAskAgain = true;
                    }
                }
                break;
        }

        AppDebugLog.println("isNeverAskAgain isGoToSettingsAlertShown : " + isNeverAskAgain + " : " + isGoToSettingsAlertShown);

        // The settings alert appears only on a permanent denial that follows an earlier one; e.g.
        // the first "don't ask again" refusal just sets isNeverAskAgain, the next tap sets
        // isGoToSettingsAlertShown in performAction, and the refusal that follows shows the alert.
        if (isNeverAskAgain && isGoToSettingsAlertShown) {
            appData.showUserAlert(this, getString(R.string.alert_title_msg), getString(R.string.alert_body_settings_permission), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    goToSettings();
                }
            });
        }
    }

    @Override
    protected void onResume() {

        AppDebugLog.println("isPermissionCheck in OnResume : " + isPermissionCheck);

        super.onResume();
        AppDebugLog.println("mAdView in OnResume : " + mAdView);
        if (mAdView != null) {
            mAdView.resume();
        }
        // After returning from the settings screen the alert flag is cleared, so another permanent
        // denial needs a new tap before the alert shows again.
        if (isPermissionCheck) {
            isGoToSettingsAlertShown = false;
        }
    }

    private void goToSettings() {
        Intent myAppSettings = new Intent();
        myAppSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens this app's own details page in system settings, where permissions can be granted
        // by hand.
        myAppSettings.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(myAppSettings);

        isPermissionCheck = true;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The positive button retries the pending action with the permission check on, picked by
        // curRequestCode; when no request has been made (code 0) nothing happens.
        if (i == DialogInterface.BUTTON_POSITIVE) {
            if (curRequestCode == MY_PERMISSIONS_REQUEST_CALL_PHONE) {
                callPhone(curPhoneNumber, true);
            } else if (curRequestCode == MY_PERMISSIONS_REQUEST_SMS) {
                smsPhone(curPhoneNumber, true);
            }
        }
    }

    public static boolean isIntentAvailable(Context context, String action) {

        final PackageManager packageManager = context.getPackageManager();

        final Intent intent = new Intent(action);

        // True when at least one activity resolves a plain intent with this action under the
        // default category.
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return resolveInfo.size() > 0;
    }

    public boolean isTelephonyServiceAvailable() {
        // Result is whether the device reports the telephony feature; both return paths give that
        // same value.
        boolean hasTelephony = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        if (hasTelephony) {
            return true;
        }
        return hasTelephony;
    }
}
