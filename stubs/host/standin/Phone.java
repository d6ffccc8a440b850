/*
 * Stand-in for the phone around the app, for the tests and the start only: it installs the media
 * store stand-in, runs the app's two services as Android does (created once, the same binder for
 * every bindService, each startService intent handed to onStartCommand, onUnbind when the last
 * client unbinds and onRebind when one binds again; one that stopped itself and has no client is
 * destroyed and a new one answers the next bind or start), grants what the user grants, answers
 * the permission dialog as the user does, and runs the main looper. Each Phone is a new app
 * process: Robolectric keeps static fields from one test to the next, so the app's singletons
 * (and the other statics a new process starts without) are forgotten first.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public class Phone {
    public final Application app;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** The services that had a bound client at the last idle, and those that asked for onRebind. */
    private final Set<String> bound = new HashSet<>();
    private final Set<String> rebind = new HashSet<>();

    /** A phone whose media store holds the songs of the library file (null: no songs). */
    public Phone(File library) {
        forgetSingletons();
        MediaStoreProvider.install(library);
        app = RuntimeEnvironment.getApplication();
        run(AudioService.class);
        run(AutoLabelingService.class);
    }

    private void run(Class<? extends Service> type) {
        // Android creates a service only when a client first binds or starts it, and calls onBind
        // on the first bind of each distinct intent; here both happen at once, for both actions,
        // when the phone is made.
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        services.put(type.getName(), controller);
        // Android binds a service whatever the intent's action; Robolectric matches the intent,
        // so the actions the app binds with (settings binds with its start intent) are named too.
        for (String action : new String[]{null, "playlistsautolabel"}) {
            Intent intent = new Intent(app, type).setAction(action);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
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
            // The labeling service's pass thread and genre cache are static too. A pass a test
            // left running is stopped (its waits end on interrupt) before they are forgotten.
            Thread pass = (Thread) forget(AutoLabelingService.class, "labelingThread", null);
            forget(AutoLabelingService.class, "stopRequested", true);
            if (pass != null) {
                pass.interrupt();
                pass.join(10000);
            }
            forget(AutoLabelingService.class, "labelingThread", null);
            forget(AutoLabelingService.class, "stopRequested", false);
            forget(AutoLabelingService.class, "genreNames", null);
            // MainActivity keeps the play queue of the process's audio service.
            forget(MainActivity.class, "sharedPlaylist", null);
            // Settings keeps the store's answers.
            forget(SettingsActivity.class, "donated", false);
            forget(SettingsActivity.class, "billingService", null);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a static field, returning its old value. */
    private static Object forget(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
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
        handBindings();
    }

    /**
     * As Android does: onUnbind once the last client of a service unbinds, onRebind when one binds
     * again; a service that stopped itself and has no client is destroyed (and made anew).
     */
    private void handBindings() {
        Set<String> clients = new HashSet<>();
        try {
            // Robolectric keeps the service each connection was bound to in a private map.
            Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForServiceConnection");
            field.setAccessible(true);
            Map<?, ?> targets = (Map<?, ?>) field.get(Shadow.extract(ShadowInstrumentation.getInstrumentation()));
            for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
                Object target = targets.get(connection);
                if (target != null) {
                    Field component = target.getClass().getField("componentNameForBindService");
                    clients.add(((ComponentName) component.get(target)).getClassName());
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Android calls onUnbind and destroys a self-stopped service as soon as the last client
        // unbinds; here both wait for the next idle().
        for (Map.Entry<String, ServiceController<? extends Service>> entry : new HashMap<>(services).entrySet()) {
            String name = entry.getKey();
            boolean bound = clients.contains(name);
            Intent intent = new Intent().setClassName(app, name);
            if (this.bound.contains(name) && !bound) {
                this.bound.remove(name);
                if (entry.getValue().get().onUnbind(intent)) {
                    rebind.add(name);
                }
            } else if (!this.bound.contains(name) && bound) {
                this.bound.add(name);
                if (rebind.remove(name)) {
                    entry.getValue().get().onRebind(intent);
                }
            }
            if (!bound && shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                entry.getValue().destroy();
                rebind.remove(name);
                run(entry.getValue().get().getClass());
            }
        }
    }
}
