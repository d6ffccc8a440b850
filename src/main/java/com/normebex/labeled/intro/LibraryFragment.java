/*
 * Shows the device's audio library as a searchable list and lets the user select rows to label,
 * queue, share, set as ringtone or delete. A MediaSongCursor built from the current sort order and
 * search mode feeds a SongSelection, whose filtered id list drives AudioAdapter, and every search
 * goes through updateSearchResults, which replaces that id list. selectedIds is the shared
 * selection state: a long click starts it, clicks toggle it, view holders prune it while binding,
 * and clearSelection ends it along with the context bar. onCreate has to run before onCreateView,
 * because the view wiring uses the adapter, hints, toaster and cursor it builds, while label store
 * and auto-labeling callbacks refresh rows afterwards.
 */
package com.normebex.labeled.intro;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.normebex.labeled.R;
import com.normebex.labeled.activities.MainActivity;
import com.normebex.labeled.activities.SettingsActivity;
import com.normebex.labeled.core.LabelStore;
import com.normebex.labeled.core.MediaSongCursor;
import com.normebex.labeled.core.SelectionList;
import com.normebex.labeled.core.SongSelection;
import com.normebex.labeled.database.LabelDatabase;
import com.normebex.labeled.database.MediaStoreQuery;
import com.normebex.labeled.model.AudioItem;
import com.normebex.labeled.model.Label;
import com.normebex.labeled.service.AudioService;
import com.normebex.labeled.service.AutoLabelingService;
import com.normebex.labeled.service.PlaybackController;
import com.normebex.labeled.service.QueueManager;
import com.normebex.labeled.util.DisplayFormatter;
import com.normebex.labeled.util.IntArrayUtils;
import com.normebex.labeled.util.SettingsUtils;
import com.normebex.labeled.util.ToastHelper;
import com.normebex.labeled.views.ApplyLabelsDialog;
import com.normebex.labeled.views.ColoredLabelView;
import com.normebex.labeled.views.ContextActionMenu;
import com.normebex.labeled.views.SearchBarWrapper;
import com.wefika.flowlayout.FlowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Displays the user's audio library.
 * Offers different ways of sorting and selecting (using selection mode).
 */
public class LibraryFragment extends LabeledFragment {

    /**
     * Built from the parent class LabeledFragment rather than this class, so every log line here
     * carries the parent's canonical name.
     */
    private static final String TAG = LabeledFragment.class.getCanonicalName();

    /**
     * Implemented by the host activity and checked in onAttach; receives the audio ids the user
     * picked, with a flag that is passed as false by every call in this fragment.
     */
    public interface OnAudioIdsChosenListener {
        void onAudioIdsChosen(int[] ids, boolean enableQueuePlayback);
    }

    /**
     * One layout params instance is shared by every label view added in AudioViewHolder, so each
     * label slot wraps its own content in both directions.
     */
    private FlowLayout.LayoutParams labelParams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                        ViewGroup.LayoutParams.WRAP_CONTENT);
    private AudioAdapter adapter;
    private LinearLayoutManager layoutManager;
    private ViewGroup rootView;
    private RecyclerView recyclerView;
    private SearchBarWrapper searchBar;
    private ToastHelper toaster;
    private ContextActionMenu contextBar;
    private SharedPreferences preferences;
    private OnAudioIdsChosenListener listener;
    private String query = "";
    /**
     * Sort codes as mapped in onCreate: 0 title ascending, 1 title descending, 2 date ascending, 3
     * date descending, 4 duration ascending, 5 duration descending, 6 shuffle; 3 stays in place
     * when the stored preference matches none of them.
     */
    private int sortOrder = 3;
    /**
     * Search modes as used below: 0 searches labels, 1 titles, 2 albums, 3 artists; the value also
     * picks the hint, the menu and whether rows show albums and covers.
     */
    private int searchMode = 0;
    private MediaSongCursor audioLibrary;
    private SongSelection audioList;
    /**
     * Ids of the selected rows in the order they were picked; it is emptied by clearSelection and
     * onDestroyView, and restored from saved state in onCreate.
     */
    private ArrayList<Integer> selectedIds = new ArrayList<>();
    /**
     * Random hint texts for label search, loaded in onCreate and read with a random index each
     * time label mode shows or runs a search.
     */
    private String[] hints;
    private String lastQuery;

    /**
     * Whether album and artist searches hide entries with few items comes from the default
     * preferences on each call, so a settings change takes effect on the next search without a
     * restart.
     */
    private void updateSearchResults(String query) {
        boolean hide = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getString(R.string.preference_hide_entries_with_few_items_key),
                getResources().getBoolean(R.bool.default_hide_entries_with_few_items));

        // Ensure that the view elements exist
        if (searchBar == null || audioList == null) {
            // Called from search bar callbacks and from delete handling, which may fire before the
            // view or the selection model exists; leaving early keeps the current list unchanged.
            return;
        }

        // An empty label query resets the filter with null, the same reset scrollToAudio uses; in
        // title, album or artist mode even a blank query is passed on to the library search.
        if (query == null || (query.trim().isEmpty() && searchMode == 0)) {
            audioList.setSelectedIds(null);
        } else {
            int[] searchResult = null;
            if (searchMode == 0) {
                // Label search also draws a fresh random hint, so the hint changes on every label
                // query, as the comment in onCreateView says.
                searchResult = getLabelRepository().searchAudioIds(query, sortOrder);
                int hintPos = ThreadLocalRandom.current().nextInt(hints.length);
                searchBar.setHint(hints[hintPos]);
            } else if (searchMode == 1) {
                searchResult = getLibrary().getSongIdsByTitle(query, sortOrder);
            } else if (searchMode == 2) {
                searchResult = getLibrary().getAlbumSongIds(query, sortOrder, hide);
            } else if (searchMode == 3) {
                searchResult = getLibrary().getArtistSongIds(query, sortOrder, hide);
            }
            if (searchResult != null) {
                audioList.setSelectedIds(searchResult);
            }
        }
    }

    /**
     * Sets the search mode and updates the search results according to it.
     */
    private void setSearchMode(int newMode) {
        // Negative modes are ignored outright; values above 3 are stored but match no case below,
        // so the hint and menu stay unchanged.
        if (newMode < 0) {
            return;
        }

        searchMode = newMode;

        if (searchBar != null) {
            // Title and label modes get the menu with sort entries; album and artist modes get the
            // menu without them.
            switch (searchMode) {
                case 0:
                    int hintPos = ThreadLocalRandom.current().nextInt(hints.length);
                    searchBar.setHint(hints[hintPos]);
                    searchBar.inflateMenu(R.menu.menu_library);
                    break;
                case 1:
                    searchBar.setHint(getString(R.string.search_hint_title));
                    searchBar.inflateMenu(R.menu.menu_library);
                    break;
                case 2:
                    searchBar.setHint(getString(R.string.search_hint_album));
                    searchBar.inflateMenu(R.menu.menu_library_no_sort);
                    break;
                case 3:
                    searchBar.setHint(getString(R.string.search_hint_artist));
                    searchBar.inflateMenu(R.menu.menu_library_no_sort);
                    break;
            }
        }
        // The cursor is rebuilt with the new mode before refreshSearch, so the search runs against
        // a model arranged for that mode.
        if (audioLibrary != null) {
            // Regenerate model
            audioLibrary.setSortOrder(sortOrder, searchMode);
        }
        // Trigger a search refresh to display changes
        refreshSearch();
    }

    /**
     * Swaps the search bar for the context bar and shows the current selection count; the animated
     * flag is false only when restoring a saved selection in onCreateView.
     */
    private void setSelectionMode(boolean animated) {
        searchBar.hide(animated);
        contextBar.setSelectionMode(selectedIds.size());
        contextBar.show(animated);
    }

    /**
     * Runs a search with the text now in the search bar, so it needs onCreateView to have assigned
     * searchBar.
     */
    private void refreshSearch() {
        updateSearchResults(searchBar.getText());
    }

    private boolean hasSelection() {
        return selectedIds.size() > 0;
    }

    /**
     * Restores the search bar, hides the context bar and empties the selection, then redraws all
     * rows so none stays highlighted.
     */
    private void clearSelection() {
        searchBar.show(true);
        contextBar.hide(true);
        selectedIds.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Looks the id up in the current filtered list first; if it is missing there, label mode is
     * restored and the filter reset before a second lookup. For example, an id hidden by an artist
     * search gets mode 0, then the full list, then a scroll to its position there.
     */
    public void scrollToAudio(final int id) {
        int position = audioList.indexOf(id);
        if (position == -1) {
            if (searchMode != 0) {
                setSearchMode(0);
            }
            audioList.setSelectedIds(null);
            position = audioList.indexOf(id);
        }

        if (position != -1) {
            recyclerView.scrollToPosition(position);
        } else {
            // Reached only when the id is in neither the filtered nor the reset list; the scroll
            // is skipped.
            Log.w(TAG, "Tried to jump to list position -1.");
        }
    }

    @Override
    public void onAutoLabelingServiceRemoved(AutoLabelingService service) {
        super.onAutoLabelingServiceRemoved(service);
        // Called by removeAutoLabelingService with the service going away: the listener leaves it.
        service.removeListener(serviceListener);
    }

    @Override
    public void onPageVisibilityChanged(boolean visible) {
        if (searchBar != null) {
            searchBar.clearFocus();
        }
    }

    @Override
    public void setAutoLabelingService(AutoLabelingService service) {
        // Pairs with onAutoLabelingServiceRemoved: the fragment's service listener is attached to
        // each service handed in here.
        super.setAutoLabelingService(service);
        service.addListener(serviceListener);
    }

    /**
     * Returns true when something was undone. With fromSegment true, clearing a selection ends the
     * handling; otherwise the same press goes on to clear the query or reset the mode. For
     * example, a selection plus the text "rock" with fromSegment false clears both in one press
     * and returns true.
     */
    public boolean onBackPressed(boolean fromSegment) {
        boolean handled = true;
        if (hasSelection()) {
            clearSelection();
            searchBar.clearFocus();
            if (fromSegment) {
                return handled;
            }
        }
        // Clearing text comes before resetting the mode, so a second press is needed to leave
        // title, album or artist search.
        if (!searchBar.getText().isEmpty()) {
            searchBar.setText("");
            refreshSearch();
            searchBar.clearFocus();
        } else if (searchMode != 0) {
            setSearchMode(0);
        } else {
            // Nothing was left to undo, so the caller handles back itself.
            handled = false;
        }
        return handled;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (searchBar != null) {
            searchBar.clearFocus();
        }
        // Registered here and removed in onDetach, so label changes only reach this fragment while
        // it is attached.
        getLabelStore().addListener(labelStoreListener);
        // The host activity has to implement OnAudioIdsChosenListener; any other host ends with a
        // RuntimeException while attaching.
        if (activity instanceof OnAudioIdsChosenListener) {
            listener = (OnAudioIdsChosenListener) activity;
        } else {
            throw new RuntimeException("Main Activity does not implement OnFragmentInteractionListener!");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getContext();
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the preferred default sort as a string and compares it against each sort resource
        // string below to turn it into a numeric code.
        String sortValue = defaultPreferences.getString(getString(R.string.preference_default_sort_key),
                getResources().getString(R.string.default_default_sort));

        if (sortValue.equals(getString(R.string.sort_title_asc))) {
            sortOrder = 0;
        } else if (sortValue.equals(getString(R.string.sort_title_desc))) {
            sortOrder = 1;
        } else if (sortValue.equals(getString(R.string.sort_date_asc))) {
            sortOrder = 2;
        } else if (sortValue.equals(getString(R.string.sort_date_desc))) {
            sortOrder = 3;
        } else if (sortValue.equals(getString(R.string.sort_duration_asc))) {
            sortOrder = 4;
        } else if (sortValue.equals(getString(R.string.sort_duration_desc))) {
            sortOrder = 5;
        } else if (sortValue.equals(getString(R.string.sort_shuffle))) {
            sortOrder = 6;
        }

        // Loaded before any search or hint can run, since updateSearchResults, setSearchMode and
        // onCreateView all index into this array.
        hints = getResources().getStringArray(R.array.hints_labels);

        // Load transient states
        if (savedInstanceState != null) {
            query = savedInstanceState.getString("query");
            sortOrder = savedInstanceState.getInt("sort");
            searchMode = savedInstanceState.getInt("title");
            ArrayList<Integer> loadedIds = savedInstanceState.getIntegerArrayList("context_audio_ids");
            // A missing list keeps the empty selection from the field initializer instead of
            // storing null.
            if (loadedIds != null) {
                selectedIds = loadedIds;
            }
        }

        toaster = new ToastHelper();

        audioLibrary = new MediaSongCursor(getActivity(), sortOrder, searchMode);
        // The change listener redraws the whole list whenever the selection's filtered ids change;
        // it reads adapter when called, after the adapter below is assigned.
        audioList = new SongSelection(audioLibrary, new SelectionList.SelectionChangeListener() {
            @Override
            public void onChanged() {
                adapter.notifyDataSetChanged();
            }
        });

        layoutManager = new LinearLayoutManager(getContext());
        // The adapter gets the same SongSelection the fragment uses, so both sides see one
        // filtered list.
        adapter = new AudioAdapter(audioList);

        preferences = PreferenceManager.getDefaultSharedPreferences(getLabeledContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rawView = inflater.inflate(R.layout.fragment_library, container, false);
        rootView = (ViewGroup) rawView;
        searchBar = (SearchBarWrapper) rawView.findViewById(R.id.search);
        recyclerView = (RecyclerView) rawView.findViewById(R.id.content_labels);

        contextBar = new ContextActionMenu(getContext(),
                                           rootView,
                                           (RecyclerView) rawView.findViewById(R.id.context),
                                           toaster);
        // The action ids come from ContextActionMenu; each handled case returns true, and ids 3
        // and above 7 fall to the default and report false.
        contextBar.setOnActionListener(new ContextActionMenu.OnActionListener() {
            @Override
            public boolean onActionSelected(int actionId) {
                boolean handled = true;

                switch (actionId) {
                    case 0:
                    // Both actions share one dialog class, and the tag lookup below stops a second
                    // dialog from opening while one is already shown.
                    case 1:
                        // Action 1 adds labels, action 0 removes them
                        boolean addLabels = actionId == 1;
                        FragmentManager fragmentManager = getChildFragmentManager();
                        if (fragmentManager.findFragmentByTag("LabelDialog") == null) {
                            ApplyLabelsDialog dialog = ApplyLabelsDialog.newInstance(addLabels,
                                                                                     selectedIds);
                            dialog.show(fragmentManager, "LabelDialog");
                        }
                        break;
                    case 2:
                        AudioService service = getAudioService();
                        if (service != null) {
                            // Without a running audio service, nothing is queued and the selection
                            // stays in place.
                            QueueManager queueManager = service.getQueueManager();
                            // The selection is reversed in place before queuing; clearSelection
                            // follows, so the reversed order does not outlive this action.
                            Collections.reverse(selectedIds);
                            if (queueManager.isEmpty()) {
                                // An empty queue is replaced by the selection, starting at its
                                // first id; otherwise the ids go in after the current item.
                                queueManager.setQueue(IntArrayUtils.toArray(selectedIds), 0);
                            } else {
                                queueManager.insertAfterCurrent(selectedIds);
                            }
                            toaster.show(getContext(),
                                         getString(R.string.toast_audio_added_to_queue));
                            clearSelection();
                        }
                        break;
                    case 4:
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharewith_intent_subject));
                        sendIntent.setType(getString(R.string.share_with_file_type));
                        ArrayList<Uri> uris = new ArrayList<>();
                        // Each selected id becomes a media store content URI, so the share target
                        // receives content URIs for the tracks.
                        for (Integer id : selectedIds) {
                            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
                        }
                        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.sharewith_chooser_title)));
                        clearSelection();
                        break;
                    case 5:
                        // Reversed in place like the queue action, then passed on with queue
                        // playback disabled.
                        Collections.reverse(selectedIds);
                        if (listener != null) {
                            listener.onAudioIdsChosen(IntArrayUtils.toArray(selectedIds), false);
                        }
                        clearSelection();
                        break;
                    case 6:
                        boolean settingsOk = true;

                        // From Marshmallow on, two checks guard the ringtone change: system
                        // settings write access, offered through a snackbar link to app settings,
                        // and the audio settings permission, requested with code 53.
                        if (SettingsUtils.isAtLeastMarshmallow()) {
                            if (!Settings.System.canWrite(getContext())) {
                                Snackbar bar = Snackbar.make(rootView, getString(R.string.permission_system_settings_access_required), Snackbar.LENGTH_LONG);
                                bar.setAction(getString(R.string.permission_settings), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!SettingsUtils.openAppSettings(getContext())) {
                                            Log.e(TAG, "Unable to start system settings activity.");
                                        }
                                    }
                                });
                                bar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.snackbarAction));
                                bar.show();
                                // Any failed check leaves settingsOk false, which skips the update
                                // and keeps the selection for another try.
                                settingsOk = false;
                            } else if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_DENIED) {
                                requestPermissions(new String[]{Manifest.permission.MODIFY_AUDIO_SETTINGS}, 53);
                                settingsOk = false;
                            }
                        }

                        if (settingsOk) {
                            Activity activity = getActivity();
                            if (activity != null) {
                                // Only the first selected id becomes the ringtone, even when
                                // several rows are selected.
                                AudioItem item = getLibrary().getSong(selectedIds.get(0));
                                Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, item.getId());
                                try {
                                    ContentValues values = new ContentValues(2);
                                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                    values.put(MediaStore.Audio.Media.IS_ALARM, true);
                                    // The row is flagged for notifications, ringtones and alarms
                                    // before the default ringtone is pointed at it; any exception
                                    // from either step shows the failure toast.
                                    activity.getContentResolver().update(uri, values, null, null);
                                    RingtoneManager.setActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_RINGTONE, uri);
                                    toaster.show(getContext(), getString(R.string.toast_ringtone_success));
                                } catch (Exception e) {
                                    Log.e(TAG, "Unable to set ringtone.", e);
                                    toaster.show(getContext(), getString(R.string.toast_ringtone_failure));
                                }
                            }
                            clearSelection();
                        }
                        break;
                    case 7:
                        // Deletion needs write access to external storage; without it, permission
                        // is requested with code 43 and the dialog is not shown.
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
                            alertBuilder.setTitle(getString(R.string.action_context_delete));
                            alertBuilder.setMessage(getString(R.string.dialog_text_delete_audio_warning));
                            alertBuilder.setNegativeButton(getString(R.string.dialog_button_nah), null);
                            // All deletion work runs only after the user confirms with the
                            // positive button; the negative button just closes the dialog.
                            alertBuilder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AudioService service = getAudioService();
                                    // With no service, the click does nothing and the selection
                                    // stays.
                                    if (service == null) {
                                        return;
                                    }
                                    PlaybackController playback = service.getController();
                                    QueueManager queueManager = service.getQueueManager();
                                    Activity activity = getActivity();
                                    MediaStoreQuery library = getLibrary();
                                    LabelDatabase database = getLabelRepository();

                                    // When the playing track is among the selection, it is paused
                                    // if needed and reset before its file goes away.
                                    if (!playback.isStopped()) {
                                        int currentId = queueManager.getCurrentAudioId();
                                        // If the audio we are about to delete is the one being played, stop it first
                                        if (selectedIds.contains(currentId)) {
                                            if (playback.isPlaying()) {
                                                service.pause();
                                            }
                                            playback.reset();
                                        }
                                    }
                                    ContentResolver resolver = activity.getContentResolver();
                                    boolean errorOccured = false;
                                    // Per id: the file path comes from the library, and labels and
                                    // the media store row are removed only if the file itself was
                                    // deleted. A failed file delete keeps that track's labels and
                                    // row and sets the error flag for the toast.
                                    for(Integer id : selectedIds) {
                                        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                                        String path = library.getSongPath(id);
                                        File file = new File(path);
                                        // Delete the file first, then its labels and media store entry
                                        if (file.delete()) {
                                            database.removeAudioLabels(id);
                                            resolver.delete(uri, MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(id)});
                                        } else {
                                            errorOccured = true;
                                        }
                                    }
                                    // Rebuild the library model
                                    audioLibrary.setSortOrder(sortOrder, searchMode);
                                    // Deleted ids are removed from the queue after the cursor
                                    // rebuild, so the queue and list both drop them before the
                                    // checks below.
                                    queueManager.removeAudioIds(selectedIds, true);
                                    // If we didn't just delete our whole library, we still want to proceed
                                    if (!audioLibrary.isEmpty()) {
                                        // This refreshes the internal audioList-model.
                                        refreshSearch();
                                        // If we have deleted the currently loaded queue, we want to create a new one
                                        if (queueManager.isEmpty()) {
                                            // The queue is rebuilt from the visible filtered ids;
                                            // if the search now hides everything, the filter is
                                            // reset first so the new queue is not empty.
                                            int[] visibleAudio = audioList.getSelectedIds();
                                            if (visibleAudio.length == 0) {
                                                // Nothing visible: reset the search to get a valid queue
                                                updateSearchResults("");
                                            }
                                            // The array is cloned so the queue does not share the
                                            // selection's array; the queue then starts at index 0
                                            // with repeat mode 2 and shuffle mode 0.
                                            queueManager.setQueue(audioList.getSelectedIds().clone(), 0);
                                            queueManager.setRepeatMode(2, true);
                                            queueManager.setShuffleMode(0, true);
                                        } else {
                                            // Reload the current audio
                                            playback.load(queueManager.getCurrentAudioId());
                                        }
                                    }
                                    // Only report a result if there is still audio left
                                    if (!audioLibrary.isEmpty()) {
                                        // One toast covers the whole batch: a single failed file
                                        // shows the failure text even when other deletes
                                        // succeeded.
                                        if (!errorOccured) {
                                            toaster.show(getContext(), getString(R.string.dialog_text_delete_audio_successful));
                                        } else {
                                            toaster.show(getContext(), getString(R.string.dialog_text_delete_audio_fail));
                                        }
                                    }
                                    // The selection is cleared before the empty-library check, so
                                    // the context bar closes even when the no-audio dialog
                                    // follows.
                                    clearSelection();
                                    // If the library is empty now, even after deletion, we want to take actions.
                                    if (audioLibrary.isEmpty()) {
                                        // Release playback
                                        service.release();
                                        // Display no-audio-found dialog
                                        if (activity instanceof MainActivity) {
                                            ((MainActivity) activity).showNoAudioDialog();
                                        }
                                    }
                                }
                            });
                            // The dialog is shown here, and deletion only proceeds from its
                            // positive button.
                            alertBuilder.show();
                        } else {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 43);
                        }
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }
        });

        // Adapter and manager were built in onCreate and are attached to each new view;
        // onDestroyView detaches them again.
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        // Puts back the query restored in onCreate, so a recreated view starts on the same search
        // text.
        searchBar.setText(query);
        // Starts with the menu that has sort entries; setSearchMode switches it for album and
        // artist modes.
        searchBar.inflateMenu(R.menu.menu_library);

        searchBar.setOnSearchActionListener(new com.mancj.materialsearchbar.MaterialSearchBar.OnSearchActionListener() {
            @Override
            public void onButtonClicked(int action) {
                switch (action) {
                    // Back button
                    case com.mancj.materialsearchbar.MaterialSearchBar.BUTTON_NAVIGATION:
                        // The navigation button sends the host back to its first page, assuming
                        // the host is MainActivity when an activity is present.
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            ((MainActivity) activity).showFirstPage();
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onSearchStateChanged(boolean opened) {

            }

            @Override
            public void onSearchConfirmed(CharSequence query) {
                // Confirming and typing both run refreshSearch, so the list follows the bar text
                // as it changes.
                refreshSearch();
            }
        });

        searchBar.setCallback(new SearchBarWrapper.Callback() {
            @Override
            public void onQueryChanged() {
                refreshSearch();
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.action_settings) {
                    Intent intent = new Intent(getLabeledContext(), SettingsActivity.class);
                    // Settings open through the activity with request code 42, so the result goes
                    // to the activity, not this fragment.
                    getActivity().startActivityForResult(intent, 42);
                } else if (itemId == R.id.action_sort_title
                        || itemId == R.id.action_sort_duration
                        || itemId == R.id.action_sort_date
                        || itemId == R.id.action_sort_shuffle) {
                    // Sorting
                    int lastOrder = audioLibrary.getSortOrder();
                    // Sort changes are ignored when the library has no ids; the cursor is not
                    // rebuilt.
                    if (audioLibrary.getIds().length > 0) {
                        switch (itemId) {
                            case R.id.action_sort_title:
                                // Each sort item toggles direction only when its own order is
                                // active; coming from another order it starts with the first
                                // value. For example, with last order 3, date gives 2; with last
                                // order 0, date gives 3; title after 0 gives 1.
                                sortOrder = lastOrder == 0 ? 1 : 0;
                                break;
                            case R.id.action_sort_date:
                                sortOrder = lastOrder == 3 ? 2 : 3;
                                break;
                            case R.id.action_sort_duration:
                                sortOrder = lastOrder == 5 ? 4 : 5;
                                break;
                            case R.id.action_sort_shuffle:
                                sortOrder = 6;
                                break;
                            default:
                                sortOrder = lastOrder == 0 ? 1 : 0;
                                break;
                        }
                        // Means we want to fully refresh the audio library
                        audioLibrary.setSortOrder(sortOrder, searchMode);
                        refreshSearch();
                    }
                } else if (itemId == R.id.action_search_label
                        || itemId == R.id.action_search_title
                        || itemId == R.id.action_search_album
                        || itemId == R.id.action_search_artist
                        ) {
                    // Search mode changes are also skipped on an empty library; otherwise
                    // setSearchMode updates bar, cursor and results.
                    if (audioLibrary.getIds().length > 0) {
                        int newSearchMode;
                        switch (itemId) {
                            case R.id.action_search_title:
                                newSearchMode = 1;
                                break;
                            case R.id.action_search_album:
                                newSearchMode = 2;
                                break;
                            case R.id.action_search_artist:
                                newSearchMode = 3;
                                break;
                            default:
                                newSearchMode = 0;
                                break;
                        }
                        setSearchMode(newSearchMode);
                    }
                }
                // Returns false for every menu item, including those handled above.
                return false;
            }
        });

        // Label mode is the only one that gets a random hint here; the other modes keep the hint
        // from the layout until setSearchMode sets one.
        if (searchMode == 0) {
            // Sets a random initial value for the hint. Afterwards, it will be refreshed every time a new search is issued.
            int hintPos = ThreadLocalRandom.current().nextInt(hints.length);
            searchBar.setHint(hints[hintPos]);
        }

        // Already update layout if we are in selection mode.
        if (selectedIds.size() > 0) {
            // When selected ids were restored, this shows the bar with the count, without animation.
            setSelectionMode(false);
        }

        return rawView;
    }

    @Override
    public void onDestroyView() {
        // The selection and its ids do not outlive the view; the recycler is detached from adapter
        // and manager and the context bar released.
        selectedIds.clear();
        recyclerView.setLayoutManager(null);
        recyclerView.setAdapter(null);
        contextBar.release();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the registration from onAttach and drops the host listener, so late callbacks
        // find no listener.
        getLabelStore().removeListener(labelStoreListener);
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (searchBar != null) {
            // Keeps the current text on pause, although onSaveInstanceState reads the bar directly
            // when saving state.
            lastQuery = searchBar.getText();

            // Save the last search suggestions
            if (preferences != null) {
                List<String> searches = searchBar.getLastSuggestions();
                if (searches != null) {
                    SharedPreferences.Editor setter = preferences.edit();
                    // Suggestions are stored as a set, so their order and any duplicates are not
                    // kept in preferences.
                    setter.putStringSet(getString(R.string.preference_last_searches_key), new HashSet<>(searches));
                    setter.apply();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        Snackbar bar = null;
        switch (requestCode) {
            // For both codes, a snackbar appears only on a permanent denial, meaning denied with
            // no rationale to show; a grant does nothing here, so the user repeats the action to
            // use it.
            case 53:
                // Permanently denied: point the user to the settings
                if (grantResult.length == 1 && grantResult[0] == PackageManager.PERMISSION_DENIED && !shouldShowRequestPermissionRationale(Manifest.permission.MODIFY_AUDIO_SETTINGS)) {
                    bar = Snackbar.make(rootView, getString(R.string.permission_response_audio_settings_denied_permanently), Snackbar.LENGTH_LONG);
                }
                break;
            case 43:
                // Code 43 comes from the delete action's storage permission request, code 53 from
                // the ringtone action.
                if (grantResult.length == 1 && grantResult[0] == PackageManager.PERMISSION_DENIED && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    bar = Snackbar.make(rootView, getString(R.string.permission_response_access_denied_permanently), Snackbar.LENGTH_LONG);
                }
                break;
        }

        if (bar != null) {
            // The snackbar's action opens the app's system settings, where a permanently denied
            // permission can still be granted.
            bar.setAction(getString(R.string.permission_settings), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!SettingsUtils.openAppSettings(getContext())) {
                        Log.e(TAG, "Unable to start system settings activity.");
                    }
                }
            });
            bar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.snackbarAction));
            bar.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws every row on resume and reloads the label store, whose load callback redraws
        // again through labelStoreListener.
        adapter.notifyDataSetChanged();
        getLabelStore().load();

        // If auto-labeling is enabled in preferences but not running, pending auto-labeling ids go
        // to the host with queue playback disabled; an empty result sends nothing.
        if (!AutoLabelingService.isRunning() && preferences.getBoolean(getString(R.string.preference_autolabeling_active), false)
                && listener != null) {
            int[] ids = getLabelRepository().getAutoLabelingAudioIds();
            if (ids.length > 0) {
                listener.onAudioIdsChosen(ids, false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // We need to remember the search query in this case
        outState.putString("query", searchBar.getText());
        outState.putInt("sort", sortOrder);
        outState.putInt("title", searchMode);
        // Saved under the key onCreate reads back, which turns selection mode on again in
        // onCreateView.
        outState.putIntegerArrayList("context_audio_ids", selectedIds);
    }

    /**
     * Each callback posts its work to the UI thread through the activity, since adapter updates
     * must run there, and does nothing while no activity is attached.
     */
    private AutoLabelingService.LabelingListener serviceListener = new AutoLabelingService.LabelingListener() {
        @Override
        public void onDataChanged() {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public void onAudioStateChanged(final int id) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (recyclerView != null) {
                            // The index is -1 if the track is not in the filtered list.
                            int pos = audioList.indexOf(id);
                            // Only that row is redrawn, which updates its progress display without
                            // a full refresh.
                            if (pos != -1) adapter.notifyItemChanged(pos);
                        }
                    }
                });
            }
        }

        @Override
        public void onLabelingFinished() {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    };

    private LabelStore.LabelStoreListener labelStoreListener = new LabelStore.LabelStoreListener() {
        @Override
        public void onLabelsLoaded() {
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onLabelRemoved(int id) {
            adapter.notifyDataSetChanged();
        }

        // A newly added label changes no rows yet, so no refresh is made.
        @Override
        public void onLabelAdded(Label label) { }

        @Override
        public void onLabelUpdated(Label label) {
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onSongsChanged(boolean added, int labelId, int[] audioIds) {
            // Update items changed
            for (int audioId : audioIds) {
                int pos = audioList.indexOf(audioId);
                if (pos > -1) {
                    adapter.notifyItemChanged(pos);
                }
            }
        }
    };

    /**
     * Holds one library row; its label slots are built once in the constructor and reused on every
     * bind.
     */
    private class AudioViewHolder extends RecyclerView.ViewHolder {

        private View view;
        private SimpleDraweeView coverView;
        private TextView titleView;
        private TextView artistView;
        private TextView durationView;
        /**
         * The auto-labeling state of the item last bound, set by bindItem; setLabels and the click
         * handlers branch on it.
         */
        private int autoLabelingState;
        private FrameLayout progressLayout;
        private FlowLayout labelLayout;
        private ColoredLabelView[] labelViews;

        public AudioViewHolder(View view, ViewGroup group) {
            super(view);

            this.view = view;

            titleView = (TextView) this.view.findViewById(R.id.title);
            artistView = (TextView) this.view.findViewById(R.id.artist);
            durationView = (TextView) this.view.findViewById(R.id.duration);
            coverView = (SimpleDraweeView) this.view.findViewById(R.id.cover);
            progressLayout = (FrameLayout) this.view.findViewById(R.id.progress_layout);

            // Eight label slots are inflated up front and added to the flow layout; setLabels only
            // fills, hides or overwrites them.
            labelViews = new ColoredLabelView[8];
            labelLayout = (FlowLayout) this.view.findViewById(R.id.labels);
            for (int i = 0; i < labelViews.length; i++) {
                View item = LayoutInflater.from(getContext()).inflate(R.layout.frame_label, group, false);
                labelLayout.addView(item, labelParams);
                labelViews[i] = (ColoredLabelView) item.findViewById(R.id.label);
            }
        }

        public void setAutoLabelingState(int autoLabelingState) {
            this.autoLabelingState = autoLabelingState;
        }

        /**
         * Album mode shows the album in the artist line and a cover image; every other mode shows
         * the artist, or the unknown text, and hides the cover.
         */
        public void bind(AudioItem item) {
            titleView.setText(item.getTitle());

            if (searchMode == 2) {
                artistView.setText(item.getAlbum());
            } else {
                // The artist may be null
                String artist = item.getArtist();
                if (artist == null) {
                    artist = getString(R.string.unknown);
                }
                artistView.setText(artist);
            }
            // Rows whose auto-labeling state is 1 or 2 are dropped from the selection as they are
            // bound. If this empties the selection, selection mode is closed as well.
            if (item.getAutoLabelingState() == 2 || item.getAutoLabelingState() == 1) {
                // Items of these types can't stay selected
                if (selectedIds.contains(item.getId())) {
                    selectedIds.remove(Integer.valueOf(item.getId()));
                    if (selectedIds.size() == 0) {
                        searchBar.show(true);
                        contextBar.hide(true);
                    }
                }
            }
            // The selection highlight also lifts the row by setting its elevation to 10, and
            // resets it to 0 for unselected rows.
            if (selectedIds.contains(item.getId())) {
                view.setSelected(true);
                view.setZ(10.0F);
            } else {
                view.setSelected(false);
                view.setZ(0);
            }

            if (searchMode == 2) {
                // The cover URI is the media store album-art URI with the album id appended;
                // passing the old controller lets the image library reuse it for the recycled
                // view.
                Uri albumArt = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), item.getAlbumId());
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setOldController(coverView.getController())
                        .setUri(albumArt)
                        .build();
                coverView.setVisibility(View.VISIBLE);
                coverView.setController(controller);
            } else {
                coverView.setVisibility(View.GONE);
            }
        }

        public void setDurationText(String text) {
            durationView.setText(text);
        }

        public void setSelected(boolean selected) {
            view.setSelected(selected);
        }

        /**
         * Needs autoLabelingState set first, since it picks between showing labels and the
         * progress layout.
         */
        public void setLabels(int[] labelIds) {
            // State 0 rows show labels, but only in label search mode (0). Rows with any other
            // value hide the labels and show the progress layout instead.
            if (autoLabelingState == 0) {
                labelLayout.setVisibility(searchMode == 0 ? View.VISIBLE : View.GONE);
                progressLayout.setVisibility(View.GONE);

                if (searchMode == 0) {
                    Label[] labels = getLabelStore().getLabelsByIds(labelIds);
                    // At most eight slots are filled, in the order of the ids. For example, three
                    // ids fill slots 0 to 2 and hide 3 to 7; exactly eight fill all slots with
                    // neither branch below running.
                    int num = Math.min(8, labelIds.length);
                    for (int i = 0; i < num; i++) {
                        ColoredLabelView labelView = labelViews[i];
                        labelView.setLabelData(labels[i]);
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (labelIds.length < 8) {
                        for (int i = labelIds.length; i < 8; i++) {
                            ColoredLabelView labelView = labelViews[i];
                            labelView.setVisibility(View.GONE);
                        }
                    } else if (labelIds.length > 8) {
                        // The last slot shows an overflow marker instead of a label
                        ColoredLabelView labelView = labelViews[7];
                        labelView.setLabelId(-1);
                        labelView.setReadonly(true);
                        labelView.setColor(ContextCompat.getColor(getContext(), R.color.grey_400));
                        labelView.setTitle(getString(R.string.label_title_overflow));
                    }
                }
            } else {
                labelLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The index is captured at bind time and read again on click to find the row's item in the
         * filtered list.
         */
        public void bindClickListeners(final int index) {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!hasSelection()) {
                        // Only state 0 rows can start a selection. A long click is consumed
                        // even when nothing gets selected.
                        if (autoLabelingState == 0) {
                            v.setSelected(true);
                            v.animate().setDuration(100L).translationZ(10.0F);
                            selectedIds.add(audioList.getItem(index).getId());
                            setSelectionMode(true);
                        }
                    }
                    // Returns true in every case, so a long click never also fires the normal
                    // click.
                    return true;
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If there is no selection yet, we just want to trigger playback.
                    // In the other case, we have to handle what had been clicked.
                    if (!hasSelection()) {
                        // Work on a copy of the visible ids
                        int[] ids = audioList.getSelectedIds().clone();
                        AudioService service = getAudioService();
                        // Playback starts with repeat mode 2 and shuffle mode 0; the controller is
                        // reset and paused if still playing, then the queue is replaced by the
                        // visible list and the clicked index plays.
                        if (service != null && ids != null && ids.length > 0) {
                            service.getQueueManager().setRepeatMode(2, true);
                            service.getQueueManager().setShuffleMode(0, true);
                            service.getController().reset();
                            if (service.getController().isPlaying()) {
                                service.pause();
                            }
                            // Queue the visible list and play the clicked item
                            service.getQueueManager().setQueue(ids, index);
                            service.playAt(index, true);
                        }
                    } else {
                        // During selection mode, only state 0 rows toggle. Removing the last
                        // selected id leaves selection mode.
                        if (autoLabelingState == 0) {
                            Integer id = audioList.getItem(index).getId();
                            if (selectedIds.contains(id)) {
                                selectedIds.remove(id);
                                v.setSelected(false);
                                v.animate().setDuration(100L).translationZ(0);
                            } else {
                                selectedIds.add(id);
                                v.setSelected(true);
                                v.animate().setDuration(100L).translationZ(10.0F);
                            }
                            // The context bar count is updated after each toggle, and an empty
                            // selection closes selection mode through clearSelection.
                            contextBar.setSelectionMode(selectedIds.size());
                            if (selectedIds.size() == 0) {
                                clearSelection();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Keeps its own reference to the SongSelection passed in onCreate, the same object as the
     * fragment's audioList, and reads row count and items from it.
     */
    private class AudioAdapter extends RecyclerView.Adapter {

        private SongSelection audioList;

        public AudioAdapter(SongSelection audioList) {
            this.audioList = audioList;
        }

        @Override
        public int getItemCount() {
            // The count is the size of the filtered list, so a search changes how many rows there
            // are.
            return audioList.getSize();
        }

        public AudioViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(getContext()).inflate(R.layout.item_audio, parent, false);

            // The parent is also passed to the holder, which uses it to inflate its label slots.
            return new AudioViewHolder(item, parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((AudioViewHolder) holder, position);
        }

        /**
         * Order matters: the auto-labeling state comes first because the click handlers and
         * setLabels read it, and bind runs last because it can drop the item from the selection
         * and then sets the highlight again from the updated list.
         */
        public void bindItem(AudioViewHolder holder, final int index) {
            AudioItem item = audioList.getItem(index);

            // The holder's autoLabelingState field is fed from the item, not the adapter index.
            // setLabels and the click handlers treat 0 as a normal, selectable row, and any other
            // value as an item still in progress.
            holder.setAutoLabelingState(item.getAutoLabelingState());
            holder.bindClickListeners(index);
            holder.setSelected(selectedIds.contains(item.getId()));
            holder.setDurationText(DisplayFormatter.formatDuration(item.getDuration()));
            holder.setLabels(item.getLabelIds());
            holder.bind(item);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }
    }
}
