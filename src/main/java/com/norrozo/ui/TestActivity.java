/*
 * Reads the phone book into the database on a background thread once READ_CONTACTS is granted,
 * showing a non-cancelable progress dialog meanwhile. onCreate checks the permission and either
 * starts the worker thread directly or asks for the permission. onRequestPermissionsResult starts
 * the same worker when the permission is granted. getContacts posts the dialog's show and dismiss
 * through a Handler, around the two ApplicationData calls.
 */
package com.norrozo.ui;

import static android.Manifest.permission.READ_CONTACTS;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.norrozo.data.ApplicationData;
import com.norrozo.database.DataBaseHelper;
import com.lps.norrozo.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TestActivity extends AppCompatActivity {

    String dbversion;
    int counter;
    String newupdateversion;
    private String lastUpdate;

    private static final int REQUEST_READ_CONTACTS = 100;

    private Handler updateBarHandler;

    private ProgressDialog pDialog;

    DataBaseHelper myDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        lastUpdate = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

        myDb = new DataBaseHelper(getApplicationContext());

        pDialog = new ProgressDialog(TestActivity.this);
        pDialog.setMessage("Reading contacts...");
        pDialog.setCancelable(false);

        // Created in onCreate, so it is tied to the main looper and its posts run on the UI
        // thread, in the order they were posted, so the show always runs before the dismiss.
        updateBarHandler = new Handler();

        // getContacts runs on a new thread because both ApplicationData calls in it run
        // synchronously, one after the other.
        if(ActivityCompat.checkSelfPermission(TestActivity.this, READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getContacts();
                }
            }).start();
        } else {
            requestReadContactsPermission();
        }
    }

    protected void requestReadContactsPermission() {
        // Asked again after a denial too; only "don't ask again" keeps the system from asking.
        ActivityCompat.requestPermissions(TestActivity.this, new String[]{READ_CONTACTS}, REQUEST_READ_CONTACTS);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_CONTACTS: {
                // An empty result array means the request was interrupted; on a denial nothing
                // starts and the dialog never appears.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getContacts();
                        }
                    }).start();
                }
            }
            break;
        }
    }

    public void getContacts(){
        updateBarHandler.post(new Runnable() {
            @Override
            public void run() {
                pDialog.show();
            }
        });
        ApplicationData appData = ApplicationData.getSharedInstance();
        // Both calls run on the worker thread in order, so the insert starts only after the read
        // returns; the null arguments are passed as they stand.
        appData.readPhoneBookContacts(null);
        appData.insertContactsIntoDB(null);
        // Posted only after both calls return, so the dialog stays up for the whole read and
        // insert.
        updateBarHandler.post(new Runnable() {
            @Override
            public void run() {
                pDialog.dismiss();
            }
        });
    }

}
