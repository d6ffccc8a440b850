/*
 * Runs an intro slide where the user opts into SoundCloud, which needs the ACCESS_NETWORK_STATE
 * and INTERNET permissions. Checking the box, a permission result or a resume all end in
 * setSoundCloudEnabled, which updates the in-memory flag and the default shared preferences
 * together. As an ISlidePolicy, the slide blocks moving on while the box is checked but the flag
 * is false, and it asks for the permissions again when the user tries anyway. The preferences are
 * read in onCreate and the checkbox is found in onCreateView, and both must exist before the
 * listener, onResume or the policy methods run. At most one "open settings" snackbar is held, and
 * it is dismissed once it no longer applies.
 */
package com.normebex.labeled.intro;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.github.paolorotolo.appintro.ISlidePolicy;
import com.normebex.labeled.R;
import com.normebex.labeled.util.SettingsUtils;

public class SoundCloudPermissionFragment extends Fragment implements ISlidePolicy
{
    private static final String TAG = SoundCloudPermissionFragment.class.getSimpleName();
    /**
     * Request code given to both requestPermissions calls; onRequestPermissionsResult acts only on
     * results that carry it.
     */
    private static final int PERMISSIONS_REQUEST_INTERNET = 98;

    /**
     * Starts false, so a checked box blocks the slide until a grant is confirmed.
     */
    private boolean soundCloudEnabled = false;
    private CheckBox soundCloudCheckBox;
    /**
     * The "denied permanently" alert now on screen, or null; kept so a later result or resume can
     * dismiss it.
     */
    private Snackbar snackbar;
    private View rootView;
    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        // Draw the layout behind a transparent status bar
        Window window = getActivity().getWindow();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.transparent));

        // Instance variables
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated root is kept because the snackbar needs it as its anchor view.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_intro_slide_4, container, false);

        // Init the SoundCloud checkbox
        soundCloudCheckBox = (CheckBox) rootView.findViewById(R.id.checkboxSoundCloud);
        soundCloudCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
            {
                if (checked)
                {
                    // If either permission is missing, both are requested. The flag stays as it
                    // was until the result comes in, so a checked box stays blocked by
                    // isPolicyRespected for now.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
                    {
                        requestPermissions(
                                new String[]{
                                        Manifest.permission.ACCESS_NETWORK_STATE,
                                        Manifest.permission.INTERNET
                                },
                                PERMISSIONS_REQUEST_INTERNET);
                    }
                    else
                    {
                        setSoundCloudEnabled(true);
                    }
                }
                else
                {
                    // Unchecking turns SoundCloud off whatever the permissions are.
                    setSoundCloudEnabled(false);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_INTERNET:
                {
                    // Clears any earlier alert so two are never shown together.
                    if (snackbar != null)
                    {
                        snackbar.dismiss();
                        snackbar = null;
                    }

                    // Check if SoundCloud permissions got granted and grant or deny according setting
                    if (grantResults.length == 2 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED)
                    {
                        setSoundCloudEnabled(true);
                    }
                    else
                    {
                        // Any other result turns SoundCloud off, including an empty grantResults
                        // from an interrupted request. The box stays checked, so the slide still
                        // blocks.
                        setSoundCloudEnabled(false);

                        // If the user has decided not to be asked again, show the SnackBar-alert
                        // with a button that opens the system's Settings app on this app's page for the permissions.
                        if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_NETWORK_STATE) &&
                                !shouldShowRequestPermissionRationale(Manifest.permission.INTERNET))
                        {
                            snackbar = Snackbar.make(
                                    rootView,
                                    getString(R.string.permission_response_internet_denied_permanently),
                                    Snackbar.LENGTH_LONG);

                            snackbar.setAction(getString(R.string.permission_settings), new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    // openAppSettings returning false is only logged; the user
                                    // gets no other feedback.
                                    if (!SettingsUtils.openAppSettings(getContext()))
                                    {
                                        Log.e(TAG, "Unable to start system settings activity.");
                                    }
                                }
                            });

                            // Set action text color
                            snackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.snackbarAction));

                            snackbar.show();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // With the permissions granted, SoundCloud follows the checkbox; without them it is off
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED)
        {
            // The permissions may have been granted in the system settings while away. Example:
            // the user checks the box, denies permanently, grants in Settings, then returns; this
            // sets the flag true from the still-checked box.
            setSoundCloudEnabled(soundCloudCheckBox.isChecked());

            // Remove "settings" snackbar if it's no longer needed
            if (snackbar != null)
            {
                snackbar.dismiss();
                snackbar = null;
            }
        }
        else
        {
            // Missing permissions force the flag off even with the box checked. The alert is
            // dropped once either permission would show a rationale again, because a normal
            // request can reach the user then.
            setSoundCloudEnabled(false);

            // The SnackBar to open the settings activity is no longer needed
            if ((shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_NETWORK_STATE) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.INTERNET)) &&
                    snackbar != null)
            {
                snackbar.dismiss();
                snackbar = null;
            }
        }
    }

    @Override
    public boolean isPolicyRespected()
    {
        // Example: box unchecked gives true; box checked with the flag false gives false, so
        // AppIntro keeps the page and calls onUserIllegallyRequestedNextPage.
        return !soundCloudCheckBox.isChecked() || soundCloudEnabled;
    }

    /**
     * Called when the user tries to go to the next page while isPolicyRespected returned false.
     * If the SoundCloud checkbox is checked and a permission is missing, we'll show the system dialog
     * asking for internet permission.
     */
    @Override
    public void onUserIllegallyRequestedNextPage()
    {
        // Asks again only when the box is checked and a permission is still denied. The answer
        // goes through onRequestPermissionsResult, which may show the settings alert.
        if (soundCloudCheckBox.isChecked() &&
                (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_DENIED ||
                        ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED))
        {
            requestPermissions(
                    new String[]{
                            Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.INTERNET
                    },
                    PERMISSIONS_REQUEST_INTERNET);
        }
    }

    /**
     * Sets the soundCloudEnabled flag. This setting will be used during auto-labeling.
     * The setting is also saved in the shared preferences file.
     *
     * @param enabled The enabled flag
     */
    private void setSoundCloudEnabled(boolean enabled)
    {
        // In-memory copy read by isPolicyRespected, so the check does not have to query
        // preferences.
        soundCloudEnabled = enabled;

        SharedPreferences.Editor editor = preferences.edit();
        // The key comes from a string resource, so readers of the preference must use the same
        // resource; apply writes to disk asynchronously.
        editor.putBoolean(getString(R.string.preference_autolabeling_soundcloud_key), enabled);
        editor.apply();
    }

}
