/*
 * Imports contacts into the phone book as a foreground service, optionally deleting every phone
 * contact first. onStartCommand takes the target account and contacts from ApplicationData's
 * temporary list, posts an ongoing notification and starts a delete task, which chains into a save
 * task, or the save task directly. Both tasks report progress by rebuilding one notification
 * through the shared builder field and SERVICE_ID. When saving ends, the save task leaves the
 * foreground, stops the service for its own start id and posts a dismissable completion notice
 * under the same id.
 */
package com.norrozo.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;

import com.norrozo.custom.AddPhoneBookContact;
import com.norrozo.custom.AppDebugLog;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.data.ContactAccount;
import com.norrozo.data.Field;
import com.norrozo.data.Group;
import com.lps.norrozo.R;

import java.util.ArrayList;
import java.util.Locale;

public class ImportContactsService extends IntentService {

    /**
     * Boolean extra; when true, every phone contact is deleted before the import starts.
     */
    public static final String IS_DELETE_FIRST = "isDeleteFirst";


    /**
     * Notification id used for the foreground notice, each progress update and the completion
     * notice, so each post replaces the one before; it comes from the clock truncated to int, so
     * it can be negative.
     */
    public int SERVICE_ID;
    private ApplicationData appData;
    private Context context;

    private ArrayList<Contact> selectedContacts;
    private ContactAccount selectedContactAccount;
    /**
     * Start id of the latest onStartCommand; a SaveContactsTask copies it when created, and on the
     * delete path that is only after deletion ends.
     */
    private int lastStartId;
    /**
     * Replaced by showNotification and showCompleteNotification and changed in place by the tasks,
     * so every progress post uses whichever builder was made last.
     */
    private Notification.Builder builder;
    private NotificationManager notificationManager;
    private Notification notification;
    /**
     * Created only on Android O and later; on older versions it stays null and is passed to the
     * builder factory as null.
     */
    private NotificationChannel channel = null;


    public ImportContactsService() {
        super("ImportContactsService");
    }

    @Override
    public void onCreate() {

        AppDebugLog.println("In onCreate of ImportContactsService : ");

        initialize();
    }

    private void initialize() {


        SERVICE_ID = (int) System.currentTimeMillis();

        AppDebugLog.println("SERVICE_ID In initialize of ImportContactsService : " + SERVICE_ID);

        appData = ApplicationData.getSharedInstance();

        // Resources and the content resolver come from this context taken from ApplicationData,
        // not from the service itself.
        context = appData.getContext();

        notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));

        String name = this.getClass().getSimpleName();

        AppDebugLog.println("name : " + name);

        // From Android O a notification needs a registered channel, so the channel is created
        // before any notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            channel = appData.getNotificationChannel(name, name, name);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Work is started here in AsyncTasks rather than in onHandleIntent. A null intent, as on a
     * sticky restart, starts nothing and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        AppDebugLog.println("In onStartCommand of ImportContactsService : " + intent);

        if (intent != null) {

            boolean isDeleteFirst = intent.getBooleanExtra(IS_DELETE_FIRST, false);

            // Read on every start, so a start while an import runs imports its own contacts. The
            // first entry is the target account, the remaining entries are the contacts to import
            ArrayList tmpList = appData.getTmpList();

            // The phone account is the default target and is kept when the list is empty, in which
            // case no contacts are imported.
            selectedContactAccount = appData.getPhoneContactAccount();

            if (tmpList.size() > 0)
                selectedContactAccount = (ContactAccount) tmpList.get(0);

            appData.setCurTargetAccount(selectedContactAccount);

            selectedContacts = new ArrayList<>();

            // Index 0 holds the account, so a list of [account, c1, c2] yields two contacts.
            for (int i = 1; i < tmpList.size(); i++)
                selectedContacts.add((Contact) tmpList.get(i));

            AppDebugLog.println("In onStartCommand of ImportContactsService : " + this.selectedContactAccount + " : " + selectedContacts.size());

            // Posts the ongoing notice and calls startForeground before any task starts.
            showNotification("");

            lastStartId = startId;

            if (isDeleteFirst == true)
                deletePhoneBookContacts();
            else
                saveContacts();
        } else
            stopSelf(startId);

        // A sticky restart delivers a null intent, which reaches the else branch above and stops
        // that start.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        AppDebugLog.println("In onDestroy of ImportContactsService : ");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        AppDebugLog.println("In onHandleIntent of ImportContactsService : " + intent);
    }


    /**
     * Notification.Builder.build() exists only from Jelly Bean, so older versions use
     * getNotification().
     */
    private Notification getNotification(Notification.Builder builder) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return builder.getNotification();
        else
            return builder.build();
    }

    /**
     * From Android N the message alone is the title; before it, the app name is the title and the
     * message is the body text, so an empty message gives an empty title on N and later.
     */
    private void setNotificationContent(String message) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            builder.setContentTitle(message);
        } else {
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(message);
        }
    }

    /**
     * Builds a fresh ongoing builder that cannot be swiped away and stores it in the field, so the
     * tasks' later progress updates modify this builder.
     */
    protected void showNotification(String message) {

        AppDebugLog.println("In showNotification of : " + this + " : " + message);

        builder = appData.createNotificationBuilder(this, channel);

        setNotificationContent(message);

        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        builder.setSmallIcon(R.drawable.ic_launcher_white);

        builder.setOngoing(true);
        builder.setAutoCancel(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(ContextCompat.getColor(context, R.color.notification_small_icon_bgr__color));
        }

        notification = getNotification(builder);
        // Vibration and lights only, with no default sound; the completion notice uses
        // DEFAULT_ALL.
        notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;

        notificationManager.notify(SERVICE_ID, notification);
        this.startForeground(SERVICE_ID, notification);
    }

    /**
     * A new builder drops the progress bar and ongoing flag of the old one; posted under the same
     * id after stopForeground(false), it replaces the progress notice with one the user can
     * dismiss.
     */
    protected void showCompleteNotification() {


        AppDebugLog.println("In showCompleteNotification of : " + this);

        builder = null;
        notification = null;

        builder = appData.createNotificationBuilder(this, channel);

        setNotificationContent(context.getString(R.string.msg_import_contacts_finish));

        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        builder.setSmallIcon(R.drawable.icon_service_done);

        builder.setOngoing(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(ContextCompat.getColor(context, R.color.notification_small_icon_bgr__color));
        }

        notification = getNotification(builder);
        notification.defaults = Notification.DEFAULT_ALL;

        notificationManager.notify(SERVICE_ID, notification);
    }

    /**
     * setProgress needs Ice Cream Sandwich; a max of 0, as passed at the start and end of tasks,
     * clears the bar.
     */
    private void updateNotificationProgress(int maxval, int curval) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (builder != null)
                builder.setProgress(maxval, curval, false);
        }
    }

    private void deletePhoneBookContacts() {

        DeletePhoneBookContactsTask task = new DeletePhoneBookContactsTask();

        // From Honeycomb, plain execute runs tasks one after another, so the thread pool lets
        // tasks from several starts run side by side.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }

    private void saveContacts() {

        SaveContactsTask task = new SaveContactsTask();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }


    private class DeletePhoneBookContactsTask extends AsyncTask<Void, Void, Void> {
        private ContentResolver cr;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            cr = context.getContentResolver();

            setNotificationContent("");

            updateNotificationProgress(0, 0);

            notificationManager.notify(SERVICE_ID, getNotification(builder));
        }


        @Override
        protected Void doInBackground(Void... voids) {

            AppDebugLog.println("In doInBackground of DeletePhoneBookContactsTask : ");

            int curindex = 0;
            int maxval = 0;
            int totalDeletedContacts = 0;

            Cursor cur = null;

            try {

                // Reads every contact row; for example, 120 rows make the notice count from
                // "1/120" to "120/120".
                cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

                if (cur != null) {

                    maxval = cur.getCount();
                }

                // A null cursor skips the loop, so the import still runs through onPostExecute.
                while (cur != null && cur.moveToNext()) {

                    String message = null;
                    curindex++;

                    message = String.format(Locale.getDefault(), context.getString(R.string.msg_delete_all_contacts), curindex + "/" + maxval);

                    setNotificationContent(message);

                    updateNotificationProgress(maxval, curindex);

                    notificationManager.notify(SERVICE_ID, getNotification(builder));

                    String lookup_key = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookup_key);

                    // Acting as sync adapter removes the contact for good instead of only flagging it as deleted
                    uri = uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

                    int rowAffected = cr.delete(uri, null, null);

                    if (rowAffected > 0)
                        totalDeletedContacts += rowAffected;


                    AppDebugLog.println("rowAffected In DeletePhoneBookContactsTask : " + rowAffected + " : " + uri);
                }

                AppDebugLog.println("total deleted contacts In DeletePhoneBookContactsTask : " + totalDeletedContacts);

            } catch (Exception e) {

                e.printStackTrace();

                AppDebugLog.println("Exception in DeletePhoneBookContactsTask  : " + e.getLocalizedMessage());

            } finally {
                if (cur != null) {
                    cur.close();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            AppDebugLog.println("In onPostExecute of DeletePhoneBookContactsTask : ");

            updateNotificationProgress(0, 0);
            notificationManager.notify(SERVICE_ID, getNotification(builder));


            // Creating the save task here makes it copy the service's contacts, account and start
            // id as they are at this point.
            saveContacts();
        }
    }

    private class SaveContactsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Fixed when the task is created: the service's contacts, target account and start id are
         * copied, so a later start does not change what this task imports or which start it ends.
         */
        ArrayList<Contact> selectedContacts = ImportContactsService.this.selectedContacts;
        ContactAccount selectedContactAccount = ImportContactsService.this.selectedContactAccount;
        int startId = lastStartId;
        /**
         * Fixed at creation from the copied list and used as the progress maximum.
         */
        int maxval = selectedContacts.size();

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            setNotificationContent("");

            updateNotificationProgress(maxval, 0);

            notificationManager.notify(SERVICE_ID, getNotification(builder));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            int curindex;

            for (Contact contact : selectedContacts) {

                // indexOf gives the zero-based position of the first equal contact, so three
                // contacts show "0/3", "1/3" and "2/3"; equal contacts in the list show the same
                // index.
                curindex = selectedContacts.indexOf(contact);

                String message = String.format(Locale.getDefault(), context.getString(R.string.msg_importing_contacts), curindex + "/" + maxval, contact.getName());

                setNotificationContent(message);

                updateNotificationProgress(maxval, curindex);
                notificationManager.notify(SERVICE_ID, getNotification(builder));

                ArrayList<ContactAccount> contactAccounts = contact.getContactAccounts();

                AppDebugLog.println("In doInBackground of SaveContactsTask : " + contactAccounts.size() + " : " + selectedContactAccount);

                // A contact with no account is tied to the target account: an "Account" group
                // holding one field whose label is the account type and whose value is the account
                // name is added, and the account is added to the contact's list. These changes
                // alter the Contact objects themselves, and with a null target the contact is
                // saved unchanged.
                if (contactAccounts.size() <= 0 && selectedContactAccount != null) {

                    Group tmpGrp = new Group();
                    tmpGrp.setGroupType("Account");
                    tmpGrp.setGroupName("Account");

                    ArrayList<Group> groups = contact.getGroupList();
                    groups.add(tmpGrp);

                    Field tmpField = new Field();
                    tmpField.setFieldLabel(selectedContactAccount.getAccountType());
                    tmpField.setFieldValue(selectedContactAccount.getAccountName());

                    tmpGrp.getFields().add(tmpField);

                    contactAccounts.add(selectedContactAccount);
                }

                new AddPhoneBookContact(ImportContactsService.this, contact).addContact();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            setNotificationContent(context.getString(R.string.msg_import_contacts_finish));

            updateNotificationProgress(0, 0);
            notificationManager.notify(SERVICE_ID, getNotification(builder));

            AppDebugLog.println("In onPostExecute of SaveContactsTask : ");

            // false keeps the notification while leaving the foreground; stopSelf(startId) stops
            // the service only if no newer start has arrived since this id.
            stopForeground(false);
            stopSelf(startId);

            showCompleteNotification();
        }
    }
}
