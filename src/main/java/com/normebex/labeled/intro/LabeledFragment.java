package com.normebex.labeled.intro;

import android.support.v4.app.Fragment;

import com.normebex.labeled.core.LabelStore;
import com.normebex.labeled.core.LabeledContext;
import com.normebex.labeled.database.LabelDatabase;
import com.normebex.labeled.database.MediaStoreQuery;
import com.normebex.labeled.service.AudioService;
import com.normebex.labeled.service.AutoLabelingService;

/**
 * Base class for Labeled fragments with access to the application context, its stores and services.
 * Supports service-removed events for the audio and auto-labeling services.
 */
public class LabeledFragment extends Fragment
{
    /**
     * Set from outside through setAudioService; it stays null until a caller provides it.
     */
    private AudioService audioService;

    /**
     * Stored by setAutoLabelingService but not read anywhere in this class.
     */
    private AutoLabelingService autoLabelingService;

    /**
     * Called when the audio service is removed.
     *
     * @param service The service going away.
     */
    public void onAudioServiceRemoved(AudioService service)
    {
        // Override me!
    }

    /**
     * Called when the auto-labeling service is removed.
     *
     * @param service The service going away.
     */
    public void onAutoLabelingServiceRemoved(AutoLabelingService service)
    {
        // Override me!
    }

    /**
     * Called when this fragment's page of the main pager is shown or left.
     *
     * @param visible The page is the one shown.
     */
    public void onPageVisibilityChanged(boolean visible)
    {
        // Override me!
    }

    /**
     * Returns the label store.
     *
     * @return Label store.
     */
    public LabelStore getLabelStore()
    {
        return getLabeledContext().getLabelStore();
    }

    /**
     * Returns the AudioService instance.
     *
     * @return AudioService instance
     */
    protected AudioService getAudioService()
    {
        return audioService;
    }

    /**
     * Sets the AudioService instance.
     *
     * @param service AudioService instance
     */
    public void setAudioService(AudioService service)
    {
        audioService = service;
    }

    /**
     * Sets the AutoLabelingService instance.
     *
     * @param service Service instance
     */
    public void setAutoLabelingService(AutoLabelingService service)
    {
        autoLabelingService = service;
    }

    /**
     * Detaches from the AudioService when it is the one going away. The field keeps it, as the
     * fragment's reads expect it once given; the next bind hands it in anew.
     *
     * @param service AudioService instance being unbound
     */
    public void removeAudioService(AudioService service)
    {
        if (audioService == service)
        {
            onAudioServiceRemoved(service);
        }
    }

    /**
     * Detaches from the AutoLabelingService when it is the one going away; the field keeps it, as
     * for the AudioService.
     *
     * @param service Service instance being unbound
     */
    public void removeAutoLabelingService(AutoLabelingService service)
    {
        if (autoLabelingService == service)
        {
            onAutoLabelingServiceRemoved(service);
        }
    }

    /**
     * Returns the MediaStore query helper.
     *
     * @return MediaStore query helper
     */
    public MediaStoreQuery getLibrary()
    {
        return getLabeledContext().getMediaStoreQuery();
    }

    /**
     * Gets access to the application context.
     *
     * @return Application context
     */
    public LabeledContext getLabeledContext()
    {
        // Requires the fragment to be attached to an activity and the application class to be
        // LabeledContext; otherwise the call or the cast fails at runtime.
        return (LabeledContext) getActivity().getApplicationContext();
    }

    /**
     * Returns the label database.
     *
     * @return Label database
     */
    public LabelDatabase getLabelRepository()
    {
        return getLabeledContext().getDatabase();
    }

}
