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
 * Supports service-changed events for the audio and auto-labeling services.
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
     * Called when the audio service changes.
     *
     * @param service The new service.
     */
    public void onAudioServiceChanged(AudioService service)
    {
        // Override me!
    }

    /**
     * Called when the auto-labeling service changes.
     *
     * @param service The new service.
     */
    public void onAutoLabelingServiceChanged(AutoLabelingService service)
    {
        // Override me!
    }

    /**
     * Called when the auto-labeling SoundCloud integration settings change.
     *
     * @param enabled SoundCloud will be used.
     */
    public void onSoundCloudEnabledChanged(boolean enabled)
    {
        // Override me!
    }

    /**
     * Returns access to the core Labeled component.
     *
     * @return Core component.
     */
    public LabelStore getCoreComponent()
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
            onAudioServiceChanged(service);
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
            onAutoLabelingServiceChanged(service);
        }
    }

    /**
     * Returns the settings store.
     *
     * @return Settings store
     */
    public MediaStoreQuery getServiceRegistry()
    {
        return getLabeledContext().getSettingsStore();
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
     * Returns the application settings database.
     *
     * @return Settings database
     */
    public LabelDatabase getAppSettings()
    {
        return getLabeledContext().getDatabase();
    }

}
