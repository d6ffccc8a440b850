/*
 * An AppIntro slide that blocks moving forward until the storage read and wake lock permissions
 * are both granted. isPolicyRespected reports the permissionGranted flag. When the user tries to
 * go on anyway, the slide requests both permissions. The result either sets the flag or, if the
 * system will no longer show a dialog for either permission, shows an indefinite snackbar whose
 * action opens the app's settings. onResume rechecks the permissions, which covers a return from
 * settings, and drops the snackbar once it no longer applies.
 */
package com.normebex.labeled.intro;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.github.paolorotolo.appintro.ISlidePolicy;
import com.normebex.labeled.R;
import com.normebex.labeled.util.SettingsUtils;

public class PermissionSlideFragment extends Fragment implements ISlidePolicy {

    private static final String tag = PermissionSlideFragment.class.getSimpleName();

    private View rootView;
    /**
     * Only ever set to true in this class, never reset.
     */
    private boolean permissionGranted = false;
    /**
     * The snackbar currently shown, or null. Any existing one is dismissed before the permission
     * result is handled.
     */
    private Snackbar snackbar;

    @Override
    public boolean isPolicyRespected() {
        return permissionGranted;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        //draw behind a transparent status bar
        Window window = getActivity().getWindow();
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.transparent));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater localInflater = LayoutInflater.from(getContext());
        rootView = localInflater.inflate(R.layout.fragment_intro_slide_1, container, false);
        return rootView;
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        String[] permissions = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WAKE_LOCK };
        // Requesting through the fragment delivers the result to this fragment's
        // onRequestPermissionsResult, where the code 98 is matched.
        requestPermissions(permissions, 98);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 98:
                if(snackbar != null) {
                    snackbar.dismiss();
                    snackbar = null;
                }
                // Both permissions must be granted, checked in the order they were requested. An
                // empty result array, which the platform returns for an interrupted request,
                // counts as a denial.
                if (grantResults.length == 2
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                } else {
                    // After this denial, a false rationale flag for both permissions means the
                    // system won't show the dialog again, so the user is pointed to the app
                    // settings instead.
                    if(!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
                            && !shouldShowRequestPermissionRationale(Manifest.permission.WAKE_LOCK)) {
                        snackbar = Snackbar.make(rootView, getString(R.string.permission_response_access_denied_permanently), Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(getString(R.string.permission_settings), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(!SettingsUtils.openAppSettings(getContext())) {
                                    Log.e(tag, "Unable to start system settings activity.");
                                }
                            }
                        });
                        snackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.snackbarAction));
                        snackbar.show();
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WAKE_LOCK)
                        == PackageManager.PERMISSION_GRANTED) {
            permissionGranted = true;
            if(snackbar != null) {
                snackbar.dismiss();
                snackbar = null;
            }
        }

        // A rationale that can be shown means the dialog can appear again, so the prompt to open
        // settings is no longer needed.
        if(shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
                || shouldShowRequestPermissionRationale(Manifest.permission.WAKE_LOCK)) {
            if(snackbar != null) {
                snackbar.dismiss();
                snackbar = null;
            }
        }
    }
}
