/*
 * Stand-in for a phone's media player at the end of a track, for the tests and the start only:
 * Robolectric's ShadowMediaPlayer, with one difference. On a phone (NuPlayer) a player that
 * reached the end of its track and was then paused starts again from the beginning; the shadow
 * would start it at the end and complete it at once. Registered in
 * src/test/resources/robolectric.properties.
 */
package standin;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class PhoneMediaPlayer extends ShadowMediaPlayer {
    @Implementation
    @Override
    protected void start() {
        if (getState() == State.PAUSED && getDurationRaw() > 0 && getCurrentPositionRaw() >= getDurationRaw()) {
            setCurrentPosition(0);
        }
        super.start();
    }
}
