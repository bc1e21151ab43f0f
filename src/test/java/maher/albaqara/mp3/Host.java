package maher.albaqara.mp3;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part under Robolectric, which records startService and bindService but runs
 * no service: it creates each service once, hands it every started intent, answers the app's
 * binds with the service's own binder, and tells ShadowMediaPlayer that every data source holds a
 * track of TRACK_MILLIS.
 */
public final class Host {
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<Class<?>, ServiceController<?>>();
    private int startId;
    ActivityController<Audio88182> controller;

    public Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        answerBind(new Intent("maher.albaqara.mp3.AudioCache.action.START", null, app, AudioCacheService.class));
        // AudioService is bound with its START action, or with the play intent of a tapped row
        IBinder binder = answerBind(new Intent("maher.albaqara.mp3.audio.action.START", null, app, AudioService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder);
    }

    private IBinder answerBind(Intent intent) {
        IBinder binder = service(intent.getComponent().getClassName()).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        return binder;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        try {
            Class<T> type = (Class<T>) Class.forName(className);
            ServiceController<?> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type).create();
                services.put(type, controller);
            }
            return (T) controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // Audio88182 from the manifest's launcher intent, created, started and resumed
    @SuppressWarnings("unchecked")
    Audio88182 launch() throws ClassNotFoundException {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<Audio88182> type = (Class<Audio88182>) Class.forName(launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(type, launcher).setup();
        await(() -> controller.get().audioService != null);
        return controller.get();
    }

    // Hands the started intents to their services and runs the main looper until done holds
    void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Service service = service(intent.getComponent().getClassName());
                service.onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    void settle() {
        await(() -> true);
    }
}
