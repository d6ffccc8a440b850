/*
 * Stand-in for the phone's media session service, for the tests and the start only. On a phone
 * the system keeps each media session an app makes, shows what it publishes (metadata, playback
 * state) on the lock screen and in other controllers, and hands the session's callback the
 * buttons pressed there and on a headset. Robolectric's MediaSession has no such system side, so
 * this shadow keeps the sessions, the last metadata and state each published, and gives out the
 * callback each registered, for a test to press buttons on as the system would. Registered in
 * src/test/resources/robolectric.properties.
 */
package standin;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(MediaSession.class)
public class PhoneMediaSessions extends ShadowMediaSession {
    /**
     * Sessions stay in this list after release() until reset, unlike the system, which forgets a
     * session once it is released.
     */
    private static final List<MediaSession> sessions = new ArrayList<>();

    @RealObject
    private MediaSession session;
    private MediaMetadata metadata;
    private PlaybackState state;

    @Override
    @Implementation
    protected void __constructor__(Context context, String tag) {
        super.__constructor__(context, tag);
        sessions.add(session);
    }

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        this.metadata = metadata;
        reflector(Session.class, session).setMetadata(metadata);
    }

    @Implementation
    protected void setPlaybackState(PlaybackState state) {
        this.state = state;
        reflector(Session.class, session).setPlaybackState(state);
    }

    /** What the session of this token last published, as the lock screen shows it. */
    public static MediaMetadata metadata(MediaSession.Token token) {
        return ((PhoneMediaSessions) Shadow.extract(session(token))).metadata;
    }

    public static PlaybackState state(MediaSession.Token token) {
        return ((PhoneMediaSessions) Shadow.extract(session(token))).state;
    }

    /** The callback the session of this token registered, which the system hands the buttons. */
    public static MediaSession.Callback callback(MediaSession.Token token) {
        try {
            Field handlerField = MediaSession.class.getDeclaredField("mCallback");
            handlerField.setAccessible(true);
            Object handler = handlerField.get(session(token));
            if (handler == null) {
                return null;
            }
            Field callbackField = handler.getClass().getDeclaredField("mCallback");
            callbackField.setAccessible(true);
            return (MediaSession.Callback) callbackField.get(handler);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MediaSession session(MediaSession.Token token) {
        for (MediaSession session : sessions) {
            if (session.getSessionToken().equals(token)) {
                return session;
            }
        }
        throw new IllegalArgumentException("No session for " + token);
    }

    @Resetter
    public static void reset() {
        sessions.clear();
        ShadowMediaSession.reset();
    }

    @ForType(MediaSession.class)
    private interface Session {
        @Direct
        void setMetadata(MediaMetadata metadata);

        @Direct
        void setPlaybackState(PlaybackState state);
    }
}
