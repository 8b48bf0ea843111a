/*
 * Runs a one-shot contact import as a foreground service and reports its progress through the
 * service's own notification. onStartCommand posts an ongoing notification, then starts an
 * AsyncTask that reads phone-book contacts through ApplicationData; when that task finishes it
 * starts a second task that inserts them into the database and refreshes the shared contact data.
 * Both steps share the notification builder field and the current status text, and setProgressBar
 * rebuilds the notification from them. At the end the service leaves the foreground, posts a
 * completion notice, tells a registered client and stops itself.
 */
package com.norrozo.services;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import com.norrozo.custom.AppDebugLog;
import com.norrozo.data.ApplicationData;
import com.norrozo.interfaces.ActivityInterface;
import com.norrozo.interfaces.ServiceCallBacks;
import com.norrozo.ui.ReadContactsActivity;
import com.lps.norrozo.R;

public class ReadContactsService extends IntentService implements ActivityInterface {

    /**
     * Notification id used by every notify call and by startForeground, so each update replaces
     * the same notification; initialize sets it from the low 32 bits of the current time in
     * milliseconds, which can be negative.
     */
    public int SERVICE_ID;
    private ApplicationData appData;
    private Context context;
    private NotificationManager notificationManager;
    private Notification notification;
    private Notification.Builder builder;
    /**
     * Status text shown before the "(current/max)" counter; each task's doInBackground sets it and
     * setProgressBar reads it.
     */
    private String contentText;
    private ServiceCallBacks serviceCallBacks;
    /**
     * One binder returned to every client that binds, so all clients reach this same instance.
     */
    private final IBinder binder = new LocalBinder();
    private NotificationChannel channel = null;

    public ReadContactsService() {
        super("ReadContactsService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // Binder given to clients
    public class LocalBinder extends Binder {
        /**
         * A bound client calls this to get the service, then registers for progress with
         * setServiceCallBacks.
         */
        public ReadContactsService getService() {
            // Return this instance so clients can call public methods
            return ReadContactsService.this;
        }
    }

    @Override
    public void onCreate() {
        AppDebugLog.println("In onCreate of ReadContactsService : ");
        initialize();
    }

    /**
     * Runs once per service instance from onCreate, so the id, manager and channel exist before
     * onStartCommand builds any notification.
     */
    private void initialize() {

        contentText = "";

        SERVICE_ID = (int) System.currentTimeMillis();
        AppDebugLog.println("SERVICE_ID In initialize of ReadContactsService : " + SERVICE_ID);

        appData = ApplicationData.getSharedInstance();
        context = appData.getContext();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        String name = getClass().getSimpleName();
        AppDebugLog.println("name : " + name);

        // Notification channels exist only from Android O; on older versions channel stays null
        // and is passed to createNotificationBuilder as null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = appData.getNotificationChannel(name, name, name);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppDebugLog.println("In onStartCommand of ReadContactsService : " + intent);

        // A null intent gets no notification and starts no import.
        if(intent != null) {

            // Posting the notification first also creates the builder that both tasks'
            // onPreExecute methods reuse.
            showNotification("");
            readContactsFromPhoneBook();

        }

        return 1;
    }

    @Override
    public void onDestroy() {
        AppDebugLog.println("In onDestroy of ReadContactsService : ");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppDebugLog.println("In onHandleIntent of ReadContactsService : " + intent);
    }

    public void setServiceCallBacks(ServiceCallBacks callBacks) {
        this.serviceCallBacks = callBacks;
    }

    /**
     * Builds the tap action that opens ReadContactsActivity, using the isReadFinish extra to say
     * whether the import is done; SINGLE_TOP reuses an instance already on top instead of stacking
     * another.
     */
    public PendingIntent getPendingIntent(boolean isReadFinish) {
        // The request code comes from the current time, so PendingIntents made in different
        // milliseconds are separate entries and FLAG_UPDATE_CURRENT does not merge them into one.
        int notificationID = (int) System.currentTimeMillis();
        Intent intent = new Intent(context, ReadContactsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("isReadFinish", isReadFinish);
        return PendingIntent.getActivity(context, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Replaces the builder field with a new builder and posts the in-progress notification, which
     * is ongoing and not auto-cancelled, so it cannot be swiped away during the import.
     */
    protected void showNotification(String label) {
        AppDebugLog.println("In showNotification of : " + this + " : " + label);

        builder = null;
        notification = null;
        builder = appData.createNotificationBuilder(this, channel);
        setNotificationContent(label, "");
        builder.setSmallIcon(R.drawable.ic_launcher_white);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setContentIntent(getPendingIntent(false));
        // setColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            builder.setColor(ContextCompat.getColor(context, R.color.notification_small_icon_bgr__color));
        }

        notification = getNotification(builder);
        notificationManager.notify(SERVICE_ID, notification);
        startForeground(SERVICE_ID, notification); // keeps the service in the foreground so the OS does not kill it
    }

    /**
     * Posts the completion notice under the same id, so it replaces the progress notification; it
     * is auto-cancelled on tap, opens the activity with isReadFinish true, and DEFAULT_ALL adds
     * the default sound, vibration and lights.
     */
    protected void showCompleteNotification() {
        AppDebugLog.println("In showCompleteNotification of : " + this);

        builder = null;
        notification = null;
        builder = appData.createNotificationBuilder(this, channel);
        setNotificationContent(context.getString(R.string.lbl_you_can_use_app), "");
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        builder.setSmallIcon(R.drawable.icon_service_done);
        builder.setAutoCancel(true);

        builder.setContentIntent(getPendingIntent(true));
        if (Build.VERSION.SDK_INT >= 21) {
            builder.setColor(ContextCompat.getColor(context, R.color.notification_small_icon_bgr__color));
        }
        Notification finishNotification = getNotification(builder);
        finishNotification.defaults = Notification.DEFAULT_ALL;
        notificationManager.notify(SERVICE_ID, finishNotification);
    }

    /**
     * Example: title "Reading" and message "(3/10)" appear as title "Reading" with text "(3/10)"
     * on N and later, but before N as the app name with text "Reading(3/10)".
     */
    private void setNotificationContent(String title, String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setContentTitle(title);
            builder.setContentText(message);
        } else {
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(title + message);
        }
    }

    /**
     * Chooses the build path by API level: N and later show the timestamp and use the decorated
     * style, Jelly Bean through M add the large icon and call build(), and older versions use the
     * legacy getNotification().
     */
    private Notification getNotification(Notification.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return generateNougatNotification(builder);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return generateJellyBeanNotification(builder);
        } else {
            return generateNotification(builder);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private Notification generateNougatNotification(Notification.Builder builder) {

        builder.setShowWhen(true);
        builder.setStyle(new Notification.DecoratedCustomViewStyle());
        return builder.build();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Notification generateJellyBeanNotification(Notification.Builder builder) {

        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_launcher));
        return builder.build();
    }

    private Notification generateNotification(Notification.Builder builder) {

        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_launcher));
        return builder.getNotification();
    }

    /**
     * From Honeycomb on, the task runs on the thread pool executor, so it is not queued behind
     * other AsyncTasks on the default serial executor.
     */
    private void readContactsFromPhoneBook() {

        ReadPhoneBookContactsTask readPhoneBookContactsTask = new ReadPhoneBookContactsTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            readPhoneBookContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            readPhoneBookContactsTask.execute();
        }

    }

    private class ReadPhoneBookContactsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Progress (0, 0) removes any progress bar until the first setProgressBar call.
            setNotificationContent("", "");
            updateNotificationProgress(0, 0);
            notificationManager.notify(SERVICE_ID, getNotification(builder));
        }

        @Override
        protected Void doInBackground(Void... params) {
            AppDebugLog.println("In doInBackground of ReadPhoneBookContactsTask: ");
            contentText = context.getString(R.string.msg_reading_contacts);
            // Passes this service as the ActivityInterface, so the read can report progress
            // through setProgressBar.
            appData.readPhoneBookContacts(ReadContactsService.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            AppDebugLog.println("In onPostExecute of ReadPhoneBookContactsTask : ");
            AppDebugLog.println("Reading from PhoneBook Finished.Lets Save to DB.");
            // onPostExecute runs only after doInBackground returns, so the insert never starts
            // before the read has finished.
            saveContactsToDB();
        }
    }

    private void saveContactsToDB() {

        InsertContactsToDBTask insertContactsToDBTask = new InsertContactsToDBTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            insertContactsToDBTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            insertContactsToDBTask.execute();
        }

    }

    private class InsertContactsToDBTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            setNotificationContent("", "");
            updateNotificationProgress(0, 0);
            notificationManager.notify(SERVICE_ID, getNotification(builder));
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Logs how many contacts the read step left in appData's temporary list.
            AppDebugLog.println("In doInBackground of InsertContactsToDBTask : " + appData.getTmpContacts().size());
            contentText = context.getString(R.string.msg_inserting_contacts);
            appData.insertContactsIntoDB(ReadContactsService.this);
            // Both calls run on the worker thread, before onPostExecute uses the refreshed data on
            // the main thread.
            appData.setContactImgCircleColors();
            return null;
        }

        @Override
        protected void onPostExecute(Void s) {

            // On the main thread, rebuilds the account and phone-number data, marks contacts as
            // modified and clears any pending reload request.
            appData.setContactAccounts();
            appData.setTargetContactAccounts();
            AppDebugLog.println("In onPostExecute of InsertContactsToDBTask : " + s);

            appData.setContactPhoneNumberList();
            appData.isAnyContactModified = true;

            if (appData.shouldReloadContacts() == true) {
                appData.setReloadContacts(false);
            }

            // The service leaves the foreground first, so the completion notification that follows
            // is dismissable and stays once the service stops. It is posted before the callback.
            // The callback is skipped when no client has registered.
            stopForeground(true);
            showCompleteNotification();

            if (serviceCallBacks != null) {
                serviceCallBacks.serviceTaskFinished();
            }
            // Stops the service once both tasks are done; a later start creates a new instance,
            // which gets a new SERVICE_ID in initialize.
            stopSelf();
        }
    }

    /**
     * Notification progress bars are set only from Ice Cream Sandwich; the null check covers a
     * call made before showNotification has created a builder.
     */
    private void updateNotificationProgress(int maxValue, int currentValue) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (builder != null) {
                builder.setProgress(maxValue, currentValue, false);
            }
        }
    }

    @Override
    public void setProgressBar(int maxValue, int currentValue) {
        updateNotificationProgress(maxValue, currentValue);
        String progress = "(" + currentValue + "/" + maxValue + ")";
        setNotificationContent(contentText, progress);
        notificationManager.notify(SERVICE_ID, getNotification(builder));
        if (serviceCallBacks != null) {
            serviceCallBacks.progressChange(maxValue, currentValue, contentText + "\n" + progress);
        }
    }

    @Override
    public void updateList() {
    }

}
