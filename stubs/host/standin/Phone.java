/*
 * Stand-in for the phone around the app, for the tests and the start only: it installs the media
 * store stand-in, runs the app's two services as Android does (created once, the same binder for
 * every bindService, each startService intent handed to onStartCommand, onUnbind when the last
 * client unbinds and onRebind when one binds again; one that stopped itself and has no client is
 * destroyed and a new one answers the next bind or start), grants what the user grants, and runs
 * the main looper. Each Phone is a new app process: Robolectric keeps static fields from one test
 * to the next, so the app's singletons (and MainActivity's shared queue) are forgotten first.
 */
package standin;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.normebex.labeled.activities.MainActivity;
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
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        services.put(type.getName(), controller);
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), controller.get().onBind(intent));
    }

    public static void forgetSingletons() {
        try {
            for (Class<?> c : new Class<?>[]{LabelDatabase.class, LabelStore.class, MediaStoreQuery.class}) {
                Field instance = c.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
            Field queue = MainActivity.class.getDeclaredField("sharedPlaylist");
            queue.setAccessible(true);
            queue.set(null, null);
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
     * Lets half a second pass on the main thread (what is due runs, animations end) and hands each
     * service start to its service.
     */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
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
