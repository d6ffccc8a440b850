package com.normebex.labeled.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives the media buttons (headset, lock screen) and hands each key press to AudioService as
 * one of the MediaNotification actions its onStartCommand handles.
 */
public class AudioNoisyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is dropped without starting the service.
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }

        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        // Only key-down is handled, as in the session controller, so one press acts once.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }

        String action;
        switch (event.getKeyCode()) {
            // HEADSETHOOK is the single button on wired headsets. It toggles like play/pause.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                action = MediaNotification.ACTION_TOGGLE_PLAY;
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                action = MediaNotification.ACTION_PLAY;
                break;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                action = MediaNotification.ACTION_PAUSE;
                break;

            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action = MediaNotification.ACTION_NEXT;
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                action = MediaNotification.ACTION_PREVIOUS;
                break;

            case KeyEvent.KEYCODE_MEDIA_STOP:
                action = MediaNotification.ACTION_STOP;
                break;

            // Other keys, such as volume or fast-forward, start nothing.
            default:
                return;
        }

        // Every handled press is a separate startService call, so AudioService sees one action per
        // press.
        Intent serviceIntent = new Intent(context, AudioService.class);
        serviceIntent.setAction(action);
        context.startService(serviceIntent);
    }
}
