/*
 * Stand-in for the phone around the app, for the tests and the start only: it installs the media
 * store stand-in, runs the app's two services as Android does (created once, the same binder for
 * every bindService, each startService intent handed to onStartCommand), grants what the user
 * grants, answers the permission dialog as the user does, and runs the main looper. Each Phone is
 * a new app process: Robolectric keeps static fields from one test to the next, so the app's
 * singletons are forgotten first.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.normebex.labeled.activities.MainActivity;
import com.normebex.labeled.activities.SettingsActivity;
import com.normebex.labeled.core.LabelStore;
import com.normebex.labeled.database.LabelDatabase;
import com.normebex.labeled.database.MediaStoreQuery;
import com.normebex.labeled.service.AudioService;
import com.normebex.labeled.service.AutoLabelingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class Phone {
    public final Application app;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /** A phone whose media store holds the songs of the library file (null: no songs). */
    public Phone(File library) {
        forgetSingletons();
        MediaStoreProvider.install(library);
        app = RuntimeEnvironment.getApplication();
        run(AudioService.class);
        // Settings binds with its start intent ("playlistsautolabel"); Android gives it the same binder.
        run(AutoLabelingService.class, "playlistsautolabel");
    }

    private void run(Class<? extends Service> type, String... bindActions) {
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        services.put(type.getName(), controller);
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), controller.get().onBind(intent));
        for (String action : bindActions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(intent).setAction(action),
                    new ComponentName(app, type), controller.get().onBind(intent));
        }
    }

    public static void forgetSingletons() {
        try {
            for (Class<?> c : new Class<?>[]{LabelDatabase.class, LabelStore.class, MediaStoreQuery.class}) {
                Field instance = c.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
            // Other statics a new process starts without: settings' store answers, the main screen's queue.
            Object[][] statics = {{SettingsActivity.class, "donated", false},
                    {SettingsActivity.class, "billingService", null}, {MainActivity.class, "sharedPlaylist", null}};
            for (Object[] value : statics) {
                Field field = ((Class<?>) value[0]).getDeclaredField((String) value[1]);
                field.setAccessible(true);
                field.set(null, value[2]);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public <S extends Service> S service(Class<S> type) {
        return type.cast(services.get(type.getName()).get());
    }

    /** The user allows these permissions (on the permission slide, or in a system dialog). */
    public void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * The system's permission dialog: the user answers the activity's last permission request. A
     * refusal lets the app show a rationale next time, unless "don't ask again" was ticked.
     */
    public void answerPermissions(Activity activity, boolean allow, boolean dontAskAgain) {
        String[] names = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            if (allow) {
                grant(names[i]);
            } else {
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(names[i], !dontAskAgain);
            }
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(app.getPackageManager().buildRequestPermissionsIntent(names),
                Activity.RESULT_OK, answer);
    }

    /**
     * Lets half a second pass on the main thread (what is due runs, animations end) and hands each
     * service start to its service.
     */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The host lists binds here too; a bind to another app's service (the store's billing) is no start.
            if (intent.getComponent() == null) continue;
            Service service = services.get(intent.getComponent().getClassName()).get();
            service.onStartCommand(intent, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
