/*
 * Binds to the auto-labeling and audio services while the activity is resumed, and reports each
 * bind and unbind to subclasses through four abstract callbacks. onResume binds and also starts
 * both services. Each connection stores the service from its local binder before calling the
 * subclass. onPause unbinds and clears the fields, so between a pause and the next connection the
 * getters return null and the is-bound checks report false.
 */
package com.normebex.labeled.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.normebex.labeled.service.AudioService;
import com.normebex.labeled.service.AutoLabelingService;

public abstract class ServiceBindingActivity extends LabeledBaseActivity {

    private AutoLabelingService labelingService;
    private AudioService audioService;

    public abstract void onAudioServiceBound(AudioService service);
    public abstract void onLabelingServiceBound(AutoLabelingService service);
    public abstract void onAudioServiceUnbound(AudioService service);
    public abstract void onLabelingServiceUnbound(AutoLabelingService service);

    public AutoLabelingService getLabelingService() { return labelingService; }
    public AudioService getAudioService() { return audioService; }
    public boolean isAudioBound() { return audioService != null; }
    public boolean isLabelingBound() { return labelingService != null; }

    /**
     * The field is set before the subclass callback runs, so isLabelingBound is already true
     * inside onLabelingServiceBound.
     */
    private ServiceConnection labelingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AutoLabelingService.LocalBinder binder = (AutoLabelingService.LocalBinder) service;
            labelingService = binder.getService();
            onLabelingServiceBound(labelingService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {}
    };

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioService.LocalBinder binder = (AudioService.LocalBinder) service;
            audioService = binder.getService();
            onAudioServiceBound(audioService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {}
    };

    @Override
    protected void onPause() {
        super.onPause();

        if(labelingConnection != null) unbindService(labelingConnection);
        // The unbound callback runs only if a service was actually delivered. The field is nulled
        // afterwards, so the callback still receives the live object.
        if(labelingService != null) {
            onLabelingServiceUnbound(labelingService);
            labelingService = null;
        }

        if(audioConnection != null) unbindService(audioConnection);
        if(audioService != null) {
            onAudioServiceUnbound(audioService);
            audioService = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = new Intent(this, AutoLabelingService.class);
        bindService(intent, labelingConnection, Context.BIND_AUTO_CREATE);
        // Starting as well as binding keeps each service running after this activity unbinds in
        // onPause.
        startService(intent);

        Intent audioServiceIntent = new Intent(this, AudioService.class);
        bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        startService(audioServiceIntent);
    }
}
