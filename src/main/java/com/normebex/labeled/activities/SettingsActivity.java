/*
 * Runs the app's settings screen and the work behind each entry: starting the auto-labeling
 * service, turning on SoundCloud labeling after a permission check and a confirmation dialog,
 * exporting and importing the database on background tasks, and showing license, about, rating and
 * donation screens. At creation the activity binds to the Play billing service to learn whether
 * the donation product is already owned. Results of the purchase flow (request 666), the file
 * picker (123) and permission prompts (24, 25, 3) come back through onActivityResult and
 * onRequestPermissionsResult. The nested fragment attaches every listener in onCreateView and
 * passes the SoundCloud checkbox and any export or import progress dialog to the activity through
 * setters, so that dialog field also keeps a second database operation from starting while one is
 * shown.
 */
package com.normebex.labeled.activities;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.IInAppBillingService;
import com.nbsp.materialfilepicker.MaterialFilePicker;
import com.normebex.labeled.R;
import com.normebex.labeled.core.LabeledContext;
import com.normebex.labeled.database.DatabaseExporter;
import com.normebex.labeled.database.DatabaseLoader;
import com.normebex.labeled.database.MediaStoreQuery;
import com.normebex.labeled.service.AutoLabelingService;
import com.normebex.labeled.util.IntArrayUtils;
import com.normebex.labeled.util.SettingsUtils;
import com.normebex.labeled.util.ToastHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Settings activity with license, about dialog and settings panel.
 */

public class SettingsActivity extends AppCompatActivity {

    /**
     * Log tag for every Log.e call in the activity and the nested fragment.
     */
    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Created in onCreate; the fragment's export result handler reads it through getToaster to
     * show success, error or cancel messages.
     */
    private ToastHelper toaster;
    /**
     * Null until the fragment's onCreateView hands it over through setSoundcloudPreference; the
     * confirmation dialog and the service listener check or uncheck it.
     */
    private CheckBoxPreference soundcloudPreference;
    /**
     * Non-null exactly while an export or import dialog is registered; the backup and import
     * clicks and the file-picker result do nothing while it is set, and each result or cancel
     * handler sets it back to null.
     */
    private ProgressDialog progressDialog;

    // Donating

    private static IInAppBillingService billingService;
    /**
     * Static, so the value outlives this activity instance for the life of the process; set from
     * the owned-items query on connect or from a successful purchase result, and read by the
     * donate preference to choose between launching a purchase and showing the already-donated
     * notice.
     */
    private static boolean donated = false;

    /**
     * Passed to bindService in onCreate; the static billingService it fills is what the static
     * nested fragment uses to request a buy intent.
     */
    private ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference also makes onDestroy skip unbindService, since that call is
            // guarded by billingService being non-null.
            billingService = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw binder in the AIDL proxy so its methods can be called directly.
            billingService = IInAppBillingService.Stub.asInterface(service);

            // Check if the user has already bought the donation-product.

            try {
                // Asks the billing service for the in-app items this package owns; the final null
                // argument passes no continuation token.
                Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
                // A response code of 0 is treated as success; any other code leaves donated as it
                // was.
                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> ownedSkus =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                    // Only the product whose id matches the donation_purchase_id resource counts;
                    // a missing item list is treated as nothing owned.
                    if (ownedSkus != null && ownedSkus.contains(getString(R.string.donation_purchase_id))) {
                        donated = true;
                    }
                }
            } catch (RemoteException ignored) { donated = false; }
        }
    };

    /**
     * Asks the user to confirm SoundCloud labeling. It is reached either straight from the
     * preference change listener when both network permissions are already granted, or from
     * onRequestPermissionsResult once they are granted. Only the positive button turns the option
     * on; the negative button just closes the dialog, so the checkbox stays unchecked because the
     * change listener vetoed the switch.
     */
    private void showSoundcloudDialog(final Context context) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.title(context.getString(R.string.dialog_title_soundcloud));
        builder.content(context.getString(R.string.dialog_notice_soundcloud));
        builder.positiveText(context.getString(R.string.dialog_button_ok));
        builder.negativeText(context.getString(R.string.dialog_button_nah));
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // The value is written by hand because the change listener returns false for
                // turning the option on, so the preference framework never stores true itself;
                // apply() saves it asynchronously.
                soundcloudPreference.getSharedPreferences().edit().putBoolean(
                        context.getString(R.string.preference_autolabeling_soundcloud_key),
                        true).apply();
                // Brings the checkbox in line with the value just stored.
                soundcloudPreference.setChecked(true);
            }
        });
        builder.show();
    }

    /**
     * Used by the fragment's onResume and its service listener to re-sync the checkbox with
     * storage; returns null before the fragment's onCreateView has run.
     */
    public CheckBoxPreference getSoundcloudPreference() {
        return soundcloudPreference;
    }

    public void setSoundcloudPreference(CheckBoxPreference preference) {
        this.soundcloudPreference = preference;
    }

    /**
     * The fragment registers the export dialog here before showing it, and its result handlers
     * fetch and clear it through the getter.
     */
    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * Gives the fragment's export handlers the activity's toast helper.
     */
    public ToastHelper getToaster() {
        return toaster;
    }

    // Get results from the purchase and file picker intents.

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //
        // Response after purchasing the donation product
        //
        if (requestCode == 666 && data != null) {
            int response = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title(getString(R.string.dialog_title_thanks));
            // The dialog is built and shown only when the purchase flow returned RESULT_OK; a
            // cancelled flow shows nothing.
            if (resultCode == RESULT_OK) {
                try {
                    // The purchase data is parsed as JSON, and the thanks text is set only when
                    // its productId equals the donation id; a JSONException switches the dialog to
                    // the failure text instead.
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");

                    if (sku.equals(getString(R.string.donation_purchase_id))) {
                        builder.content(getString(R.string.dialog_text_donation_successful));
                        builder.positiveText(getString(R.string.dialog_button_allright));

                        // Updating the static flag lets a later tap on the donate entry show the
                        // already-donated notice without querying billing again.
                        donated = true;
                    }
                } catch (JSONException e) {
                    builder.content(getString(R.string.dialog_text_purchase_fail));
                    builder.positiveText(getString(R.string.dialog_button_sure));

                    e.printStackTrace();
                }

                builder.build().show();
            }
        }
        //
        // Response after importing a database
        //
        else if (requestCode == 123 && resultCode == RESULT_OK) {
            // Path of the .labeled file chosen in the picker, read from the extra the picker
            // returns.
            final String filePath = data.getStringExtra("result_file_path");

            // An import starts only when no export or import dialog is registered, so a file
            // picked while one is running is dropped.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this, R.style.ProgressDialogStyle);
                progressDialog.setTitle(getString(R.string.db_io_dialog_title_importing));
                progressDialog.setMessage(getString(R.string.db_io_dialog_text_processing_file));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                // The background work starts from onShow, so the non-cancelable, indeterminate
                // dialog is already visible before loading begins.
                progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        new AsyncTask<Void, Void, Exception>() {

                            // Called from doInBackground on a worker thread; any exception from
                            // loading is returned rather than thrown, so the UI-thread handler can
                            // report it. A null result means success.
                            protected Exception importDatabase(Void... params) {
                                Exception e = null;
                                try {
                                    // The cast requires the application object to be a
                                    // LabeledContext.
                                    DatabaseLoader.loadDatabase((LabeledContext)getApplicationContext(), filePath);
                                } catch (Exception ex) {
                                    e = ex;
                                }
                                return e;
                            }

                            // Runs on the UI thread through onPostExecute: closes the dialog,
                            // toasts success or the error text followed by the exception message,
                            // and logs the failure.
                            protected void onImportResult(Exception e) {
                                progressDialog.dismiss();
                                if (e == null) {
                                    toaster.show(getBaseContext(),
                                            getString(R.string.db_io_toast_importing_success));

                                } else {
                                    toaster.show(getBaseContext(),
                                            getString(R.string.db_io_toast_importing_error)
                                                    + e.getMessage());

                                    Log.e(TAG, "Failed importing database", e);
                                }
                                // Setting the field back to null lets a new export or import
                                // start.
                                progressDialog = null;
                            }

                            // AsyncTask runs doInBackground on a worker thread and onPostExecute
                            // on the UI thread; both hand off to the helpers above.
                            @Override
                            protected Exception doInBackground(Void... params) {
                                return importDatabase(params);
                            }

                            @Override
                            protected void onPostExecute(Exception e) {
                                onImportResult(e);
                            }

                            @Override
                            protected void onCancelled() {
                                // On cancel the user gets the cancelled toast and the dialog is
                                // closed and released the same way as after a normal result.
                                super.onCancelled();
                                toaster.show(getBaseContext(), getString(R.string.db_io_toast_importing_cancelled));
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }.execute();
                    }
                });
                progressDialog.show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Created before the fragment is added, so the fragment's handlers find it through
        // getToaster.
        toaster = new ToastHelper();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // replace puts a new SettingsFragment into content_frame on every onCreate, so after the
        // activity is recreated the fresh fragment takes the place of the restored one.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsFragment()).commit();

        // Check for billing Permission and connect to Billing Service if so.

        if (ActivityCompat.checkSelfPermission(this, getString(R.string.android_billing_permission))
                == PackageManager.PERMISSION_GRANTED)
        {
            // The action and package both come from string resources; setting the package makes
            // the service intent explicit, which bindService requires on newer Android versions.
            Intent serviceIntent = new Intent(getString(R.string.android_vending_intent));
            serviceIntent.setPackage(getString(R.string.android_vending_package));
            // The binding completes asynchronously in billingConnection, so donated can still be
            // false if the donate entry is tapped before onServiceConnected runs.
            bindService(serviceIntent, billingConnection, BIND_AUTO_CREATE);
        }
        else {
            // Without the permission the service is never bound and billingService stays null.
            Log.e(TAG, getString(R.string.android_billing_permission) + " Permission not given.");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disconnect from Billing Service.

        if (billingConnection != null && billingService != null) {
            // Unbinding is guarded by a connected billingService, because calling unbindService
            // for a connection that is not bound throws.
            unbindService(billingConnection);
        }

        // Dismiss progress dialog (if a database import or export is in progress)

        if (progressDialog != null) {
            // Closing the dialog here keeps its window from outliving the activity; the background
            // task itself is not stopped.
            progressDialog.dismiss();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Stays null unless a request was denied and can no longer be asked for, so in every other
        // case no snackbar appears.
        Snackbar snackbar = null;

        // Request code 24 comes from the start-labeling and import entries, both asking for
        // READ_EXTERNAL_STORAGE. Granting does not resume the click; the user taps the entry
        // again.
        if (requestCode == 24) {

            // shouldShowRequestPermissionRationale returning false after a denial means the system
            // will not show the prompt again, so the snackbar points the user to app settings
            // instead.
            if ((grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

                snackbar = Snackbar.make(findViewById(R.id.settings),
                        getString(R.string.permission_response_access_denied_permanently),
                        Snackbar.LENGTH_LONG);
            }
        }
        else if (requestCode == 25) {

            // Request code 25 comes from the backup entry asking for WRITE_EXTERNAL_STORAGE,
            // handled the same way as code 24.
            if ((grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                snackbar = Snackbar.make(findViewById(R.id.settings),
                        getString(R.string.permission_response_access_denied_permanently),
                        Snackbar.LENGTH_LONG);
            }
        }
        else if (requestCode == 3) {

            // Request code 3 comes from the SoundCloud change listener, which asks for two
            // permissions at once; success needs a result array of length 2 with both entries
            // granted.
            if (grantResults.length != 2
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED
                    || grantResults[1] != PackageManager.PERMISSION_GRANTED) {

                // The snackbar appears if either permission can no longer be asked for; a denial
                // that can still be asked again ends silently.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.INTERNET)
                        || !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_NETWORK_STATE)) {

                    snackbar = Snackbar.make(findViewById(R.id.settings),
                            getString(R.string.permission_response_internet_denied_permanently),
                            Snackbar.LENGTH_LONG);
                }
            }
            else {
                // With both permissions granted, the confirmation dialog continues the switch the
                // change listener vetoed.
                showSoundcloudDialog(this);
            }
        }

        // Create snackbar with "open settings" action to quickly get to the app settings window
        // in android.

        if (snackbar != null) {
            // The action opens the system settings page for this app through SettingsUtils; a
            // false return is only logged.
            snackbar.setAction(getString(R.string.permission_settings), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!SettingsUtils.openAppSettings(getBaseContext())) {
                        Log.e(TAG, "Unable to start system settings activity.");
                    }
                }
            });
            snackbar.setActionTextColor(ContextCompat.getColor(getBaseContext(), R.color.snackbarAction));
            snackbar.show();
        }
    }

    /**
     * Static nested class so the framework can re-create it without an outer instance; it reaches
     * the activity only through getActivity() casts and reads the static billingService and
     * donated fields directly.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {

        /**
         * Looked up in onCreateView; disabled while the auto-labeling service runs and re-enabled
         * when it reports it has finished.
         */
        private Preference startPreference;
        /**
         * Non-null only between onServiceConnected and onPause; that non-null state is also what
         * decides whether onPause and onDestroy unbind.
         */
        private AutoLabelingService autoLabelingService;

        /**
         * Used for both the bind in onResume and the bind from the start click; on connect it
         * registers the labeling listener. The empty disconnect callback leaves the service
         * reference in place.
         */
        private ServiceConnection autoLabelingConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast works only because the service returns its in-process LocalBinder from
                // onBind.
                AutoLabelingService.LocalBinder binder = (AutoLabelingService.LocalBinder) service;
                autoLabelingService = binder.getService();
                autoLabelingService.addListener(autoLabelingListener);
            }
        };

        /**
         * Receives callbacks from the auto-labeling service while bound; only data changes and the
         * end of labeling do anything here.
         */
        private AutoLabelingService.LabelingListener autoLabelingListener = new AutoLabelingService.LabelingListener() {
            @Override
            public void onAudioStateChanged(int audioId) {
            }

            @Override
            public void onDataChanged() {
                // Refresh the soundcloud checkbox from the stored preference.

                SettingsActivity activity = (SettingsActivity) getActivity();
                if (activity != null) {
                    // Re-reads the stored value, falling back to the
                    // default_autolabeling_soundcloud boolean resource, so the checkbox shows what
                    // the service may have stored.
                    activity.getSoundcloudPreference().setChecked(getPreferenceManager().getSharedPreferences().getBoolean(
                            getString(R.string.preference_autolabeling_soundcloud_key),
                            getResources().getBoolean(R.bool.default_autolabeling_soundcloud)));
                }
            }

            @Override
            public void onLabelingFinished() {

                // Unlock the "start labeling" button.

                Activity activity = getActivity();
                // The preference is changed inside a runnable posted to the UI thread rather than
                // directly in the callback.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The running state is checked again when the runnable executes, so the
                        // entry is enabled only if the service no longer reports running by then.
                        if (!AutoLabelingService.isRunning()) {
                            startPreference.setEnabled(true);
                        }
                    }
                });
            }
        };

        /**
         * Required override; the preferences are loaded in onCreate through
         * addPreferencesFromResource instead.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            //Empty
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Loading the XML here means the preference screen exists by the time onCreateView
            // looks up each entry.
            addPreferencesFromResource(R.xml.preferences_fragment);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Set the "Start labeling" item based on the AutoLabelService.isRunning() function.

            if (AutoLabelingService.isRunning()) {
                // A run started earlier may still be going, so the entry is disabled and the
                // fragment binds to hear onLabelingFinished.
                startPreference.setEnabled(false);

                Intent intent = new Intent(getActivity(), AutoLabelingService.class);
                getActivity().bindService(intent, autoLabelingConnection, BIND_AUTO_CREATE);
            } else {
                startPreference.setEnabled(true);
            }

            // Update Soundcloud preference.

            SettingsActivity activity = (SettingsActivity) getActivity();
            if (activity != null) {
                // Re-syncs the checkbox on every resume, because the stored value may have changed
                // while the screen was paused.
                activity.getSoundcloudPreference().setChecked(getPreferenceManager().getSharedPreferences().getBoolean(
                        getString(R.string.preference_autolabeling_soundcloud_key),
                        getResources().getBoolean(R.bool.default_autolabeling_soundcloud)));
            }
        }

        @Override
        public void onPause() {
            super.onPause();

            // Unbind service on activity pause.

            if (autoLabelingService != null) {
                // The listener is removed before unbinding so the paused fragment gets no more
                // callbacks; clearing the reference makes the next onResume bind again if the
                // service is still running.
                autoLabelingService.removeListener(autoLabelingListener);
                getActivity().unbindService(autoLabelingConnection);
                autoLabelingService = null;
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Unbind service on activity destroy.

            if (autoLabelingService != null) {
                // This runs only if onPause did not already unbind, since onPause sets
                // autoLabelingService to null; a null activity skips the unbind.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.unbindService(autoLabelingConnection);
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Captured once to pass the SoundCloud checkbox to the activity below; the click
            // listeners fetch the activity again when they run.
            final SettingsActivity activity = (SettingsActivity) getActivity();

            // Start label preference

            startPreference = getPreferenceScreen().findPreference(getString(R.string.preference_autolabeling_start_key));

            // Starts auto-labeling over every song on the device once READ_EXTERNAL_STORAGE is
            // granted.
            startPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsActivity activity = (SettingsActivity) getActivity();
                    if (activity != null) {

                        // Check for READ_EXTERNAL_STORAGE and request the permission from user
                        // if not granted already.

                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                            // Only asks for the permission; labeling does not start from this tap,
                            // and the result goes to the activity with code 24.
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 24);
                        }
                        // Permission given
                        else {
                            // Create a list with all the songs from the device in it.

                            MediaStoreQuery msQuery = ((LabeledContext) activity.getApplicationContext()).getMediaStoreQuery();

                            // Add the audio ids to the intent.

                            Intent intent = new Intent(activity, AutoLabelingService.class);
                            // The action string, together with the audio id list in
                            // data_audioid_list, tells the service what to label.
                            intent.setAction("playlistsautolabel");
                            // The song ids come from the application's MediaStoreQuery as an int
                            // array and are converted to a list because putIntegerArrayListExtra
                            // takes an ArrayList of Integer.
                            intent.putIntegerArrayListExtra("data_audioid_list", IntArrayUtils.toList(msQuery.getAllSongIds(0)));

                            // Start the auto labeling service and listen for results.

                            activity.bindService(intent, autoLabelingConnection, BIND_AUTO_CREATE);
                            // Binding first registers the listener that will receive
                            // onLabelingFinished; starting the service as well keeps it running
                            // after the fragment unbinds in onPause.
                            activity.startService(intent);

                            // The item is disabled until onLabelingFinished finds that the service
                            // is no longer running.
                            startPreference.setEnabled(false);
                        }
                    }

                    return true;
                }
            });

            // Soundcloud auto labeling preference

            Preference scPreference = getPreferenceScreen().findPreference(getString(R.string.preference_autolabeling_soundcloud_key));
            // Vetoes turning SoundCloud labeling on, and lets the permission result or the
            // confirmation dialog store true later.
            scPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    // CheckBoxPreference passes its new value as a Boolean.
                    Boolean change = (Boolean) newValue;
                    boolean allowChange = true;

                    // Only switching on needs checks; switching off keeps allowChange true, so the
                    // framework stores false right away.
                    if (change) {
                        SettingsActivity activity = (SettingsActivity) getActivity();
                        if (activity != null) {
                            // Check if INTERNET and ACCESS_NETWORK_STATE permission is granted.

                            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED
                                    || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_DENIED) {

                                // Request code 3 is handled in onRequestPermissionsResult, which
                                // opens the confirmation dialog once both permissions are granted.
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE},
                                        3);
                            }
                            // Permission is granted
                            else {
                                activity.showSoundcloudDialog(getActivity());
                            }
                        }

                        // The dialog enables the preference once the user confirms.
                        allowChange = false;
                    }

                    // Returning false leaves both the stored value and the checkbox unchanged.
                    return allowChange;
                }
            });
            if (activity != null) {
                // The cast requires the XML to declare this entry as a CheckBoxPreference.
                activity.setSoundcloudPreference((CheckBoxPreference)scPreference);
            }

            // Database backup preference

            Preference backupPreference = getPreferenceScreen().findPreference(getString(R.string.preference_database_backup_key));
            // Exports the database on a background task behind a non-cancelable progress dialog
            // once WRITE_EXTERNAL_STORAGE is granted.
            backupPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final SettingsActivity activity = (SettingsActivity) getActivity();
                    // The tap is ignored while another export or import dialog is registered with
                    // the activity.
                    if (activity != null && activity.getProgressDialog() == null) {

                        // Make sure the WRITE_EXTERNAL_STORAGE permission is granted.

                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                            // Only asks for the permission; the export does not start from this
                            // tap, and the result goes to the activity with code 25.
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 25);

                        }
                        // Permission is granted
                        else {
                            ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialogStyle);
                            progressDialog.setTitle(getString(R.string.db_io_dialog_title_exporting));
                            progressDialog.setMessage(getString(R.string.db_io_dialog_text_db_serializing));
                            progressDialog.setIndeterminate(true);
                            progressDialog.setCancelable(false);
                            // As with import, the task starts from onShow so the dialog is visible
                            // before serializing begins.
                            progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    new AsyncTask<Void, Void, Exception>() {

                                        // Runs on the worker thread; only an IOException is turned
                                        // into a result, and null means the export succeeded.
                                        protected Exception exportDatabase(Void... params) {
                                            Exception e = null;
                                            try {
                                                // Uses the activity captured at click time, whose
                                                // application context must be a LabeledContext.
                                                DatabaseExporter.exportDatabase((LabeledContext) activity.getApplicationContext());
                                            } catch (IOException ex) {
                                                e = ex;
                                            }
                                            return e;
                                        }

                                        protected void onExportResult(Exception e) {
                                            // The activity is fetched again when the task
                                            // finishes; if the fragment is detached by then,
                                            // neither the dialog nor a toast is handled.
                                            SettingsActivity activity = (SettingsActivity) getActivity();
                                            if (activity != null) {
                                                ProgressDialog progressDialog = activity.getProgressDialog();
                                                ToastHelper toaster = activity.getToaster();

                                                progressDialog.dismiss();
                                                // Releases the guard so another export or import can
                                                // start.
                                                activity.setProgressDialog(null);

                                                if (e == null) {
                                                    toaster.show(getContext(),
                                                            getString(R.string.db_io_toast_exporting_success));
                                                } else {
                                                    toaster.show(getContext(),
                                                            getString(R.string.db_io_toast_exporting_error)
                                                                    + e.getMessage());
                                                    Log.e(TAG, "Failed exporting database", e);
                                                }
                                            }
                                        }

                                        @Override
                                        protected Exception doInBackground(Void... params) {
                                            return exportDatabase(params);
                                        }

                                        @Override
                                        protected void onPostExecute(Exception e) {
                                            onExportResult(e);
                                        }

                                        @Override
                                        protected void onCancelled() {
                                            // Closes and releases the dialog only if one is still
                                            // registered, so the cancelled toast appears at most
                                            // once per dialog.
                                            super.onCancelled();

                                            SettingsActivity activity = (SettingsActivity) getActivity();
                                            if (activity != null) {
                                                ProgressDialog progressDialog = activity.getProgressDialog();
                                                if (progressDialog != null) {
                                                    activity.getToaster().show(getContext(),
                                                            getString(R.string.db_io_toast_exporting_cancelled));

                                                    progressDialog.dismiss();
                                                    activity.setProgressDialog(null);
                                                }
                                            }
                                        }
                                    }.execute();
                                }
                            });

                            // Must happen before show(): show triggers onShow, which starts the
                            // task, and the result and cancel handlers fetch the dialog from the
                            // activity.
                            activity.setProgressDialog(progressDialog);
                            progressDialog.show();
                        }
                    }
                    return true;
                }
            });

            // Database import preference

            Preference importPreference = getPreferenceScreen().findPreference(getString(R.string.preference_database_import_key));
            // Opens a file picker for a .labeled backup; the chosen file is loaded in the
            // activity's onActivityResult.
            importPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Importing is refused with a short toast while auto-labeling is running.
                    if (AutoLabelingService.isRunning()) {
                        Toast.makeText(getContext(),
                                getString(R.string.db_io_toast_unable_to_import),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        SettingsActivity activity = (SettingsActivity) getActivity();
                        // Same guard as backup: nothing happens while an export or import dialog
                        // is registered.
                        if (activity != null && activity.getProgressDialog() == null) {

                            // Make sure the READ_EXTERNAL_STORAGE permission is granted.

                            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                                // Shares request code 24 with the start-labeling entry; the result
                                // handler does not tell the two apart, and the user taps again
                                // after granting.
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission
                                        .READ_EXTERNAL_STORAGE}, 24);

                            }
                            // Permission is granted
                            else {
                                // Labeled directory on the external storage.

                                File sdCardFile = Environment.getExternalStorageDirectory();
                                // The picker opens in a Labeled folder on the primary external
                                // storage and lists only names ending in .labeled;
                                // withFilterDirectories(false) keeps directories out of that
                                // filter. Because it is started with the activity and code 123,
                                // the result arrives in SettingsActivity.onActivityResult.
                                File labeledDir = new File(sdCardFile, "Labeled");

                                // Open the file picker activity

                                new MaterialFilePicker()
                                        .withActivity(getActivity())
                                        .withRequestCode(123)
                                        .withFilter(Pattern.compile(".*\\.labeled$"))
                                        .withFilterDirectories(false)
                                        .withRootPath(labeledDir.getAbsolutePath())
                                        .start();
                            }
                        }
                    }
                    return true;
                }
            });

            // Licenses preference

            Preference licensePreference = getPreferenceScreen().findPreference(getString(R.string.preference_licenses_key));
            // Builds the license dialog by adding one item view per library to the dialog's
            // content layout.
            licensePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsActivity activity = (SettingsActivity) getActivity();
                    LayoutInflater inflater = LayoutInflater.from(activity);

                    // Inflate dialog view

                    View dialogView = inflater.inflate(R.layout.dialog_licenses, null);
                    LinearLayout contentView = (LinearLayout) dialogView.findViewById(R.id.content);

                    // Load data arrays

                    String[] titles = getResources().getStringArray(R.array.library_titles);
                    // The four arrays are parallel and indexed by the same i, so each needs at
                    // least as many entries as library_titles.
                    final String[] repos = getResources().getStringArray(R.array.library_repos);
                    String[] copyrights = getResources().getStringArray(R.array.library_copyrights);
                    String[] licenses = getResources().getStringArray(R.array.library_licenses);

                    // Add all library views to the content linear layout.

                    View libraryItem;
                    for (int i = 0; i < titles.length; i++) {
                        // A final copy is needed for the click listener below; it is both shown in
                        // parentheses and opened as a URL.
                        final String repo = repos[i];
                        String text;

                        // Inflate the item view and get its view objects

                        libraryItem = inflater.inflate(R.layout.item_license, null);

                        TextView titleView = (TextView) libraryItem.findViewById(R.id.library_title);
                        TextView linkView = (TextView) libraryItem.findViewById(R.id.library_url);

                        // Set values

                        titleView.setText(titles[i]);
                        linkView.setText("(" + repo + ")");
                        linkView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The repository link opens only if some installed app can handle
                                // the URL and the fragment still has a context; otherwise the tap
                                // does nothing.
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(repo));
                                Context context = getContext();
                                if (context != null && i.resolveActivity(context.getPackageManager()) != null) {
                                    startActivity(i);
                                }
                            }
                        });

                        if (!copyrights[i].isEmpty()) {
                            text = copyrights[i] + "\n\n" + licenses[i];
                        } else {
                            text = licenses[i];
                        }

                        ((TextView) libraryItem.findViewById(R.id.library_license)).setText(text);

                        contentView.addView(libraryItem);
                    }

                    // Create + show license dialog

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                            .setView(dialogView)
                            .setPositiveButton(getString(R.string.dialog_button_ok), null);

                    // The positive button has no listener, so it only closes the dialog.
                    builder.show();

                    return true;
                }
            });

            // About preference

            Preference aboutPreference = getPreferenceScreen().findPreference(getString(R.string.preference_about_key));
            // Shows the app's version name and a button that opens the app website.
            aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsActivity activity = (SettingsActivity) getActivity();
                    if (activity != null) {
                        String versionStr;
                        try {
                            // The version name comes from the package manager; any exception falls
                            // back to the unknown-version text.
                            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                            String version = pInfo.versionName;
                            versionStr = getString(R.string.dialog_about_version) + " " + version;
                        } catch (Exception e) {
                            versionStr = getString(R.string.dialog_about_version_unknown);
                        }

                        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_about, null);

                        TextView versionView = (TextView)dialogView.findViewById(R.id.versionView);
                        versionView.setText(versionStr);

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                                .setView(dialogView)
                                .setPositiveButton(getString(R.string.dialog_button_ok), null)
                                .setNegativeButton(getString(R.string.website), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Like the license links, the website opens only if an app
                                        // resolves the URL.
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                                getString(R.string.app_website_url)));
                                        Context context = getContext();
                                        if (context != null && i.resolveActivity(context.getPackageManager()) != null) {
                                            startActivity(i);
                                        }
                                    }
                                });

                        builder.show();
                    }
                    return true;
                }
            });

            // Rate on Playstore preference

            Preference ratePreference = getPreferenceScreen().findPreference(getString(R.string.preference_rate_key));
            // Opens this app's store page, first through the store URI prefix and then through the
            // web prefix.
            ratePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsActivity activity = (SettingsActivity) getActivity();
                    if (activity != null) {
                        String packageName = activity.getPackageName();
                        try {
                            // If no app resolves the store URI, the thrown
                            // ActivityNotFoundException is caught by the next clause, so both that
                            // case and a real ActivityNotFoundException from startActivity reach
                            // the web fallback.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                    getString(R.string.playstore_app_prefix) + packageName));
                            Context context = getContext();
                            if (context != null && intent.resolveActivity(context.getPackageManager()) != null) {
                                startActivity(intent);
                            } else {
                                // If the Play Store app can't be started, fall back to the web page.
                                throw new ActivityNotFoundException();
                            }
                        } catch (ActivityNotFoundException ae) {
                            try {
                                // The web page also opens only if some app resolves it; otherwise
                                // the tap ends with nothing shown.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                        getString(R.string.playstore_web_prefix) + packageName));
                                Context context = getContext();
                                if (context != null && intent.resolveActivity(context.getPackageManager()) != null) {
                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Unable to start play store activity.", e);
                            }
                        } catch (Exception e) {
                            // Any other failure on the first try is only logged, with no web
                            // fallback.
                            Log.e(TAG, "Unable to start play store activity.", e);
                        }
                    }
                    return true;
                }
            });

            // Donate preference

            Preference donatePreference = getPreferenceScreen().findPreference(getString(R.string.preference_donate_key));
            // Starts the donation purchase, or thanks the user if the static donated flag is
            // already set.
            donatePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (!donated) {
                        FragmentActivity activity = getActivity();
                        if (activity != null) {

                            // Check for BILLING permission and launch donation screen if granted.

                            if (ActivityCompat.checkSelfPermission(activity, getString(R.string.android_billing_permission))
                                    == PackageManager.PERMISSION_GRANTED) {
                                try {
                                    // Uses the static billingService bound in the activity's
                                    // onCreate; if it is still null, the resulting exception is
                                    // caught below and only logged. The product id and developer
                                    // payload come from string resources.
                                    Bundle buyIntentBundle = billingService.getBuyIntent(
                                            3,
                                            getActivity().getPackageName(),
                                            getString(R.string.donation_purchase_id),
                                            "inapp",
                                            getString(R.string.donation_purchase_weirdDevPayload));

                                    // The buy intent is a PendingIntent under BUY_INTENT; a
                                    // missing one, or a missing IntentSender, is only logged.
                                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                    if (pendingIntent != null) {
                                        IntentSender intentSender = pendingIntent.getIntentSender();
                                        if (intentSender != null) {
                                            // Started on the activity with request code 666, so
                                            // the purchase result arrives in
                                            // SettingsActivity.onActivityResult and not in this
                                            // fragment.
                                            getActivity().startIntentSenderForResult(intentSender,
                                                    666,
                                                    new Intent(),
                                                    0,
                                                    0,
                                                    0);
                                        } else {
                                            Log.e(TAG, "Could not launch donation intent.");
                                        }
                                    } else {
                                        Log.e(TAG, "Could not launch donation intent.");
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "Could not launch donation intent.", e);
                                }
                            } else {
                                Log.e(TAG, getString(R.string.android_billing_permission) + " Permission not given.");
                            }
                        }
                    }
                    // User has already donated: Give quick notice
                    else {
                        // Already donated: only a short notice is shown, and no purchase is
                        // attempted.
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                        builder.title(getString(R.string.dialog_title_hi));
                        builder.titleColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorAccent));
                        builder.content(getString(R.string.dialog_text_donation_already_donated));
                        builder.positiveText(getString(R.string.dialog_button_allright));

                        builder.build().show();
                    }
                    return true;
                }
            });

            // All listeners are attached before the superclass view is returned; the preferences
            // already exist because onCreate loaded the XML.
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }
}
