/*
 * Shows a contact-reading screen that either runs ReadContactsService with live progress or, when
 * opened with a true isReadFinish extra, goes straight to the finished view. With no extra,
 * initialize starts and binds the service, and onServiceConnected registers this activity as the
 * service's callback target. From then on, progressChange updates the bar on the UI thread, and
 * serviceTaskFinished swaps to the finish view and stops the service. okClicked closes the screen
 * with RESULT_OK, and also opens MainActivity when the extra was true. onDestroy drops the
 * callback and unbinds.
 */
package com.norrozo.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrozo.custom.AppDebugLog;
import com.norrozo.data.ApplicationData;
import com.norrozo.interfaces.ServiceCallBacks;
import com.norrozo.services.ReadContactsService;
import com.lps.norrozo.R;

public class ReadContactsActivity extends AppCompatActivity implements ServiceCallBacks {

    private ApplicationData appData;
    private Context context;

    private Toolbar toolbar;
    private LinearLayout readContainer, finishContainer;
    private ProgressBar progressBar;
    private TextView txtProgressMsg;

    /**
     * Set only when onServiceConnected delivers the local binder; it stays null when the service
     * was already running and no bind was made.
     */
    private ReadContactsService readContactsService;
    /**
     * isBound records whether onDestroy owes an unbindService call; isReadFinish comes only from
     * the launching intent and is never set by serviceTaskFinished.
     */
    private boolean isBound = false, isReadFinish = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_contacts);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        readContainer = (LinearLayout) findViewById(R.id.readContainer);
        finishContainer = (LinearLayout) findViewById(R.id.finishContainer);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        txtProgressMsg = (TextView) findViewById(R.id.txtProgressMsg);

        initialize();
    }

    private void initialize() {
        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);
        context = this;
        setToolbar();
        // Three cases: a true extra shows the finish view; a false extra leaves both containers as
        // the layout inflates them and starts nothing; no extra shows the reading view and starts
        // the service.
        if (getIntent().hasExtra("isReadFinish")) {
            this.isReadFinish = getIntent().getBooleanExtra("isReadFinish", false);
            AppDebugLog.println("isReadFinish In initialize of ReadContactsActivity : " + isReadFinish);
            if (isReadFinish) {
                readContainer.setVisibility(View.GONE);
                finishContainer.setVisibility(View.VISIBLE);

                // Stops a read left running by an earlier launch, since the finished state is
                // already being shown.
                if (isReadContactsServiceRunning())
                    stopService(new Intent(this, ReadContactsService.class));
            }
        } else {
            readContainer.setVisibility(View.VISIBLE);
            finishContainer.setVisibility(View.GONE);
            startReadContactsService();
        }
    }

    private void setToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.app_name));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));
    }

    private void goToContactList() {
        AppDebugLog.println("isReadFinish In goToContactList of ReadContactsActivity : " + isReadFinish);
        Intent intent = new Intent();
        // The result is set before any launch, so a caller that used startActivityForResult gets
        // RESULT_OK in both branches.
        setResult(RESULT_OK, intent);
        if (isReadFinish) {
            intent.setClass(this, MainActivity.class);
            intent.putExtra("isReadFinish", isReadFinish);
            startActivity(intent);
        }
        this.isReadFinish = false;
        finish();
    }

    public void okClicked(View v) {
        goToContactList();
    }

    @Override
    public void onBackPressed() {
        // Back is only logged and super is not called, so Back never leaves this screen and the
        // user must press OK.
        AppDebugLog.println("isReadFinish In onBackPressed of ReadContactsActivity : " + isReadFinish);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the callback first keeps the service, which is started and not just bound, from
        // calling serviceTaskFinished or progressChange on a destroyed activity.
        if (readContactsService != null)
            readContactsService.setServiceCallBacks(null);
        if (isBound)
            unbindService(serviceConnection);
    }

    private boolean isReadContactsServiceRunning() {
        boolean isServiceRunning = appData.isMyServiceRunning(ReadContactsService.class);
        AppDebugLog.println("isReadContactsServiceRunning In ReadContactsActivity : " + isServiceRunning);
        return isServiceRunning;
    }

    private void startReadContactsService() {
        // If the service is already running, it is neither started nor bound here, so this screen
        // receives no progress from it.
        if (!isReadContactsServiceRunning()) {
            Intent intent = new Intent(this, ReadContactsService.class);
            // The service is started as well as bound, so it keeps running after unbind until
            // stopService or its own stop at the end of the read.
            startService(intent);
            // Bound from here on, so onDestroy unbinds even before onServiceConnected.
            isBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }


    /// For connecting to the service

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            isBound = true;
            // The cast holds because the service runs in this process and hands back its own
            // LocalBinder.
            ReadContactsService.LocalBinder binder = (ReadContactsService.LocalBinder) service;
            readContactsService = binder.getService();
            AppDebugLog.println("In onServiceConnected of ReadContactsActivity : " + className + " : " + readContactsService);
            readContactsService.setServiceCallBacks(ReadContactsActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppDebugLog.println("In onServiceDisconnected of ReadContactsActivity : " + name);
            isBound = false;
        }
    };

    @Override
    public void serviceTaskFinished() {
        AppDebugLog.println("In serviceTaskFinished of ReadContactsActivity : ");
        readContainer.setVisibility(View.GONE);
        finishContainer.setVisibility(View.VISIBLE);

        if (isReadContactsServiceRunning())
            stopService(new Intent(this, ReadContactsService.class));

    }

    @Override
    public void progressChange(final int max, final int progress, final String message) {
        // runOnUiThread lets progressChange be called from any thread; for example, max 200 and
        // progress 50 fill a quarter of the bar next to the message.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setMax(max);
                progressBar.setProgress(progress);
                txtProgressMsg.setText(message);
            }
        });
    }

}
