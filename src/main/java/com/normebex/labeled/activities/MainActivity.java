/*
 * Hosts a two-page vertical pager, play page then library page, and coordinates first start,
 * permissions and bound services. On first start onCreate opens the intro for result, and
 * applyFirstStartSetup then seeds labels, builds the pager and sends all songs to auto-labeling.
 * On later starts the pager is built in onCreate or onStart once storage and wake-lock permissions
 * are held, with a snackbar and placeholder on denial. Services reach the pages when a page is
 * instantiated or when the service binds, and an empty audio queue is filled from the library or
 * the static shared queue.
 */
package com.normebex.labeled.activities;

import android.Manifest;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.normebex.labeled.R;
import com.normebex.labeled.database.LabelDatabase;
import com.normebex.labeled.database.MediaStoreQuery;
import com.normebex.labeled.intro.LabeledFragment;
import com.normebex.labeled.intro.LibraryFragment;
import com.normebex.labeled.intro.PlayFragment;
import com.normebex.labeled.model.AudioItem;
import com.normebex.labeled.model.Label;
import com.normebex.labeled.service.AudioService;
import com.normebex.labeled.service.AutoLabelingService;
import com.normebex.labeled.service.QueueManager;
import com.normebex.labeled.util.IntArrayUtils;
import com.normebex.labeled.util.SettingsUtils;
import com.normebex.labeled.views.CrossfadeDraweeView;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import java.util.Arrays;
import java.util.List;

public class MainActivity extends ServiceBindingActivity implements LibraryFragment.OnAudioIdsChosenListener,
                                                                    PlayFragment.PlayFragmentListener {
    private static final String logTag = MainActivity.class.getSimpleName();

    /**
     * Static, so it outlives the activity: the first queue filled from the library is kept here
     * and attached to any later bound audio service whose own queue is empty.
     */
    protected static QueueManager sharedPlaylist = null;

    private CrossfadeDraweeView backgroundView;
    private FrameLayout rootLayout;
    private View placeholderView;
    private VerticalViewPager contentPager;
    private PlayFragment playFragment;
    private LibraryFragment libraryFragment;
    private Snackbar snackbar;
    private SharedPreferences preferences;
    /**
     * -1 means no art has been shown yet; setAlbumArt skips reloading when the album id is
     * unchanged.
     */
    private long currentAlbumId = -1;
    /**
     * True until the first onPause, so only the first audio bind after creation may jump to the
     * play page.
     */
    private boolean launchAfterCreation = true;
    /**
     * Set while the intro activity is open and kept across recreation, so onCreate does not launch
     * the intro twice and onStart neither builds content nor requests permissions meanwhile.
     */
    private boolean appIntroOpen = false;
    /**
     * Saved across rotation so onStart does not rebuild a pager that already exists; onStart
     * clears it when it tears the pager down for missing permissions.
     */
    private boolean contentInitialized = false;

    AutoLabelingService.LabelingListener autoLabelingListener = new AutoLabelingService.LabelingListener() {
        @Override
        public void onDataChanged() {
            // Data changes and finished labeling both reload the label store, each hopped onto the
            // UI thread with runOnUiThread first.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getLabelStore().load();
                }
            });
        }

        @Override
        public void onAudioStateChanged(int id) {
            // State changes of single tracks are received, but nothing is done with them here.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }

        @Override
        public void onLabelingFinished() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getLabelStore().load();
                }
            });
        }
    };

    private void setAlbumArt(long albumId) {
        if(albumId != currentAlbumId) {
            final Uri artworkBaseUri = Uri.parse("content://media/external/audio/albumart");
            Uri uri = ContentUris.withAppendedId(artworkBaseUri, albumId);
            backgroundView.setImage(uri);
            currentAlbumId = albumId;
        }
    }

    private void initContent(boolean fading) {
        contentInitialized = true;
        // Building content clears any pending permission snackbar, and the null field lets onStart
        // request permissions again later.
        if(snackbar != null) {
            snackbar.dismiss(); // also removes it
            snackbar = null;
        }
        placeholderView.setVisibility(View.GONE);

        // Without music the pager stays hidden, and a dialog that finishes the activity is shown
        // instead.
        if (!getLibrary().hasMusic()) {
            showNoAudioDialog();
            return;
        }

        // we have music, initiate content
        contentPager.setVisibility(View.VISIBLE);
        if(fading) {
            contentPager.setAlpha(0f);
            contentPager.animate().alpha(1f).setDuration(500);
        }
        // With only two pages, a limit of 2 keeps both fragments alive while scrolling.
        contentPager.setOffscreenPageLimit(2);

        contentPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                Fragment fragment = null;
                switch (position) {
                    case 0: fragment = new PlayFragment(); break;
                    case 1: fragment = new LibraryFragment(); break;
                }
                return fragment;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // FragmentPagerAdapter reuses fragments already held by the fragment manager
                // without calling getItem, so the page references are captured here rather than in
                // getItem.
                LabeledFragment fragment = (LabeledFragment) super.instantiateItem(container, position);

                switch (position) {
                    case 0: playFragment = (PlayFragment) fragment; break;
                    case 1: libraryFragment = (LibraryFragment) fragment; break;
                }
                // Services bound before this page existed are handed over now; services bound
                // later reach the page through onAudioServiceBound and onLabelingServiceBound.
                if(isAudioBound()) {
                    fragment.setAudioService(getAudioService());
                }
                if(isLabelingBound()) {
                    fragment.setAutoLabelingService(getLabelingService());
                }

                // tell the page whether it is the one shown
                fragment.onPageVisibilityChanged(position == contentPager.getCurrentItem());

                return fragment;
            }
        });

        contentPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each page is told whether it is now the selected one. A page not created yet is
                // skipped and learns its state in instantiateItem.
                if(playFragment != null) {
                    playFragment.onPageVisibilityChanged(position == 0);
                }
                if(libraryFragment != null) {
                    libraryFragment.onPageVisibilityChanged(position == 1);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Opens on the library page; onAudioServiceBound may switch to the play page when music is
        // already playing.
        contentPager.setCurrentItem(1);
    }

    /**
     * Runs once the intro returns with both permissions granted. It stages the first-start flag,
     * seeds labels only if that was not done before, and applies the preferences. It then builds
     * the pager without fading and asks the auto-labeling service to label every song in the
     * chosen sort order.
     */
    private void applyFirstStartSetup() {
        // get dependencies
        LabelDatabase db = getLabelRepository();

        // add settings
        SharedPreferences.Editor prefEditor = preferences.edit();
        // Only staged here; apply below writes it together with the generated-labels flag.
        prefEditor.putBoolean(getString(R.string.preference_first_start), false);

        // generate initial labels if shared preferences says so
        if(!preferences.getBoolean(getString(R.string.preference_generated_labels), false)) {
            final String[] titles = getResources().getStringArray(R.array.labelTitles);
            final int[] colors = getResources().getIntArray(R.array.labelColors);
            List readonly = Arrays.asList(getResources().getStringArray(R.array.labelReadonly));
            List unlabelable = Arrays.asList(getResources().getStringArray(R.array.labelUnlabelable));

            // titles and colors are parallel arrays indexed together, so colors needs at least as
            // many entries as titles, or this loop throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < titles.length; i++) {
                String title = titles[i];
                int color = colors[i];

                // A title already stored is skipped, so a rerun of this block does not duplicate
                // the listed labels.
                if (db.getLabelIdByTitle(title) == -1) {
                    // The read-only and unlabelable flags depend on whether the title appears in
                    // the matching string array; the id stays -1 until the label is stored.
                    db.addLabel(new Label(title, color, readonly.contains(title), unlabelable.contains(title)));
                }
            }

            // emoji labels
            Label label1 = new Label();
            label1.setColor(ContextCompat.getColor(getBaseContext(), R.color.SomeBlue));
            label1.setName("\uD83D\uDC9F");
            Label label2 = new Label();
            label2.setColor(ContextCompat.getColor(getBaseContext(), R.color.DarkMagenta));
            label2.setName("\uD83D\uDE0D");
            db.addLabel(label1);
            db.addLabel(label2);

            // labels generated
            prefEditor.putBoolean(getString(R.string.preference_generated_labels), true);
        }

        prefEditor.apply();

        initContent(false);

        MediaStoreQuery library = getLibrary();

        // init. playlist queue
        String sortKey = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                .getString(
                        getString(R.string.preference_default_sort_key),
                        getResources().getString(R.string.default_default_sort));
        // The stored sort key maps to a sort code for getAllSongIds. For example, the
        // title-ascending key gives 1, and an unknown key keeps 3.
        int sorting = 3;

        if(sortKey.equals(getString(R.string.sort_title_asc))) {
            sorting = 1;
        } else if(sortKey.equals(getString(R.string.sort_title_desc))) {
            sorting = 0;
        } else if(sortKey.equals(getString(R.string.sort_date_asc))) {
            sorting = 3;
        } else if(sortKey.equals(getString(R.string.sort_date_desc))) {
            sorting = 2;
        } else if(sortKey.equals(getString(R.string.sort_duration_asc))) {
            sorting = 5;
        } else if(sortKey.equals(getString(R.string.sort_duration_desc))) {
            sorting = 4;
        } else if(sortKey.equals(getString(R.string.sort_shuffle))) {
            sorting = 6;
        }

        int[] songIds = library.getAllSongIds(sorting);
        // No service is started when the library returns null or no ids.
        if(songIds != null && songIds.length > 0) {
            Intent intent = new Intent(MainActivity.this, AutoLabelingService.class);
            intent.setAction("playlistsautolabel");
            intent.putIntegerArrayListExtra("data_audioid_list", IntArrayUtils.toList(songIds));
            startService(intent);
        }
    }

    /**
     * Scrolls the library to the given audio first, then switches pages in a posted runnable so
     * the page change runs after the current main-thread work.
     */
    public void showLabelPage(int id) {
        if (libraryFragment != null) {
            libraryFragment.scrollToAudio(id);
        }

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                contentPager.setCurrentItem(1, true);
            }
        });
    }

    @Override
    public void onCurrentAudioChanged(AudioItem audio) {
        // A null audio only logs an error, and the previous background stays.
        if (audio != null) {
            setAlbumArt(audio.getAlbumId());
        } else {
            Log.e(logTag, "Selected audio is nulL!");
        }
    }

    @Override
    public void onAudioServiceBound(AudioService service) {
        // Called on every bind, even when the permission check below returns early.
        service.releaseSession();
        QueueManager queue = service.getQueueManager();

        // Without both permissions the method returns before queue setup, so pages that already
        // exist are not handed the service here.
        if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED ||
                ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_DENIED) {
            return;
        }

        // Only an empty queue is filled or replaced; a service that already holds a queue keeps
        // it.
        if(queue.isEmpty()) {
            if(sharedPlaylist == null || sharedPlaylist.isEmpty()) {
                // Default sort order
                String sortKey = PreferenceManager.getDefaultSharedPreferences(getLabeledContext())
                        .getString(
                                getString(R.string.preference_default_sort_key),
                                getResources().getString(R.string.default_default_sort));
                // Maps the stored sort key to a sort code. For example, title ascending gives 0,
                // as does an unknown key.
                int sorting = 0;

                if(sortKey.equals(getString(R.string.sort_title_asc))) {
                    sorting = 0;
                } else if(sortKey.equals(getString(R.string.sort_title_desc))) {
                    sorting = 1;
                } else if(sortKey.equals(getString(R.string.sort_date_asc))) {
                    sorting = 2;
                } else if(sortKey.equals(getString(R.string.sort_date_desc))) {
                    sorting = 3;
                } else if(sortKey.equals(getString(R.string.sort_duration_asc))) {
                    sorting = 4;
                } else if(sortKey.equals(getString(R.string.sort_duration_desc))) {
                    sorting = 5;
                } else if(sortKey.equals(getString(R.string.sort_shuffle))) {
                    sorting = 6;
                }
                queue.setQueue(getLibrary().getAllSongIds(sorting), 0);

                // The filled queue becomes the shared one, so services bound after the activity is
                // recreated reuse it instead of querying the library again.
                sharedPlaylist = queue;
            } else {
                // Attaches the static queue kept from an earlier bind.
                service.attachQueue(sharedPlaylist);
                // The play page's progress is taken over once the pager has built it.
                if(playFragment != null) service.getController().seekTo(playFragment.getSeekProgress());
            }
        }

        if(playFragment != null) playFragment.setAudioService(service);
        if(libraryFragment != null) libraryFragment.setAudioService(service);

        // Only on the first bind after creation, and only while playback is running, the pager
        // jumps to the play page without animation.
        if(launchAfterCreation) {
            if (service.getController().isPlaying()) {
                contentPager.setCurrentItem(0, false);
            }
        }
    }

    @Override
    public void onLabelingServiceBound(AutoLabelingService service) {
        // Registered here and removed in onLabelingServiceUnbound, so label-store reloads happen
        // only while the service is bound.
        service.addListener(autoLabelingListener);

        if(playFragment != null) playFragment.setAutoLabelingService(service);
        if(libraryFragment != null) libraryFragment.setAutoLabelingService(service);
    }

    @Override
    public void onAudioIdsChosen(int[] idList, boolean replace) {
        Intent intent = new Intent(MainActivity.this, AutoLabelingService.class);
        // replace selects the playlistsautolabel action, the same one first-start setup uses for
        // all songs; otherwise autolabel is sent.
        intent.setAction(replace ? "playlistsautolabel" : "autolabel");
        intent.putIntegerArrayListExtra("data_audioid_list", IntArrayUtils.toList(idList));
        startService(intent);
    }

    @Override
    public void onAudioServiceUnbound(AudioService service) {
        // Pages drop the service reference; ServiceBindingActivity.onPause calls this.
        if(playFragment != null) playFragment.removeAudioService(service);
        if(libraryFragment != null) libraryFragment.removeAudioService(service);
    }

    @Override
    public void onLabelingServiceUnbound(AutoLabelingService service) {
        service.removeListener(autoLabelingListener);

        if(playFragment != null) playFragment.removeAutoLabelingService(service);
        if(libraryFragment != null) libraryFragment.removeAutoLabelingService(service);
    }

    public void showNoAudioDialog() {
        // The whole layout fades out behind the dialog.
        rootLayout.animate().alpha(0).setDuration(300);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // Not cancelable, so neither back nor an outside touch closes it; only the button does.
        builder.setCancelable(false);

        builder.setTitle(getString(R.string.dialog_title_hello));
        builder.setMessage(getString(R.string.no_audio_to_display));

        // The null listener just dismisses the dialog, and the dismiss listener below then
        // finishes the activity.
        builder.setPositiveButton(getString(R.string.dialog_button_ok), null);

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                MainActivity.this.finish();
            }
        });

        builder.show();
    }

    public void showFirstPage() {
        // Posted like showLabelPage, so the switch runs after the current main-thread work.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                contentPager.setCurrentItem(0, true);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 1 is the intro that onCreate starts on first start.
            case 1:
                // first start
                appIntroOpen = false;
                // If neither permission is denied, first-start setup runs now. Otherwise both are
                // requested with code 1, and onRequestPermissionsResult runs setup when they are
                // granted.
                if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED &&
                        ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_DENIED) {

                    applyFirstStartSetup();
                } else {
                    ActivityCompat.requestPermissions(
                            this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK},
                            1);
                }

                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The shown page may consume back. The activity handles it normally only if the page
        // returns false or does not exist yet.
        switch (contentPager.getCurrentItem()) {
            case 0:
                if(playFragment != null) {
                    if(!playFragment.onBackPressed(true)) {
                        super.onBackPressed();
                    }
                } else super.onBackPressed();
                break;

            case 1:
                if(libraryFragment != null) {
                    if(!libraryFragment.onBackPressed(true)) {
                        super.onBackPressed();
                    }
                } else super.onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set and views are found before super.onCreate, which runs last so its
        // saved state can be dropped.
        setContentView(R.layout.activity_main);

        getActivityHelper().setup();

        // get views
        rootLayout = (FrameLayout) findViewById(R.id.root);
        backgroundView = (CrossfadeDraweeView) findViewById(R.id.background);
        contentPager = (VerticalViewPager) findViewById(R.id.content);
        placeholderView = findViewById(R.id.placeholder);

        // check for saved boolean or launch first start
        boolean dropSavedState = false;
        // Restores the flags written by onSaveInstanceState; missing keys read as false.
        if(savedInstanceState != null) {
            launchAfterCreation = savedInstanceState.getBoolean("launch_after_creation");
            appIntroOpen = savedInstanceState.getBoolean("app_intro_open");
            contentInitialized = savedInstanceState.getBoolean("content_initialized");
        }

        // check for first start
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // A missing preference counts as a first start; applyFirstStartSetup sets it to false.
        if(preferences.getBoolean(getString(R.string.preference_first_start), true)) {
            if(!appIntroOpen) {
                appIntroOpen = true;
                // The result arrives in onActivityResult with request code 1.
                startActivityForResult(new Intent(this, IntroActivity.class), 1);
                dropSavedState = true;
            }
        } else {
            if(!appIntroOpen) {
                // Content is built here only when both permissions are already granted; otherwise
                // onStart requests them.
                if(ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {

                    initContent(false);
                    dropSavedState = true;
                }
            }
        }

        // Passing null keeps the fragment manager from restoring saved fragments when the intro
        // was launched or content was just built here.
        super.onCreate(dropSavedState ? null : savedInstanceState);
    }

    @Override
    protected void onPause() {
        // After the first pause, later audio binds no longer switch to the play page.
        launchAfterCreation = false;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 5 comes from onStart and from the snackbar's grant action, code 1 from the
        // first-start path; other codes are ignored.
        if (requestCode == 5 || requestCode == 1) {
            // Both permissions must be granted; an interrupted request returns an empty array and
            // falls into the denied branch.
            if (grantResults.length == 2 // Permission request was granted.
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 5) {
                    // storage access was granted explicitly
                    initContent(true);
                } else {
                    applyFirstStartSetup();
                }
            } else {
                // Permission request was denied, check if it was denied permanently
                boolean expired = !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WAKE_LOCK);
                // Permanent denial means the rationale should be shown for neither permission. The
                // snackbar then offers app settings instead of a new request.
                String rationale = getString(expired ? R.string.permission_response_access_denied_permanently : R.string.permission_response_access_denied);
                // Indefinite, and kept in the field so onResume can show it again and onStart does
                // not repeat the request.
                snackbar = Snackbar.make(rootLayout, rationale, Snackbar.LENGTH_INDEFINITE);

                if (expired) {
                    snackbar.setAction(getString(R.string.permission_settings), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!SettingsUtils.openAppSettings(getBaseContext())) {
                                Log.e(logTag, "Unable to start system settings activity.");
                            }
                        }
                    });
                } else {
                    snackbar.setAction(getString(R.string.permission_grant), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCompat.requestPermissions(
                                    MainActivity.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK},
                                    5);
                        }
                    });
                }
                snackbar.setActionTextColor(ContextCompat.getColor(getBaseContext(), R.color.snackbarAction));
                snackbar.show();

                // show placeholder
                placeholderView.setVisibility(View.VISIBLE);
                // The placeholder fades in from transparent over 500 ms behind the snackbar.
                placeholderView.setAlpha(0);
                placeholderView.animate().alpha(1).setDuration(500);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Shows the kept permission snackbar again if it is not on screen after the activity
        // resumes.
        if (snackbar != null && !snackbar.isShown()) {
            snackbar.show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads these three flags back.
        outState.putBoolean("launch_after_creation", launchAfterCreation);
        outState.putBoolean("app_intro_open", appIntroOpen);
        outState.putBoolean("content_initialized", contentInitialized);
    }

    @Override
    protected void onStart() {
        // Nothing is built or requested while the intro is open; its result path handles setup.
        if(!appIntroOpen) {
            if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED &&
                    ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_DENIED) {

                if(!contentInitialized) { // activity not just rotated
                    // fade in new content
                    initContent(true);
                }
            } else {
                // we do not have permission, if we did not show
                // a permission error snackbar yet, we must start
                // the permission acquiring dance
                if (snackbar == null) {

                    // hide and reset content if not null
                    if(contentPager != null) {
                        // The adapter is removed and the pager hidden, so content is rebuilt once
                        // permissions come back.
                        contentPager.setAdapter(null);
                        contentPager.setVisibility(View.INVISIBLE);
                        contentInitialized = false;
                    }

                    // With code 5, a grant leads to initContent(true) in
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(
                            this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK},
                            5);
                }
            }
        }

        super.onStart();
    }
}
