package co.lordaren.butterfleye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

/**
 * Robolectric's part as the app's host: it does not run a bound service by itself, so the
 * services the app binds are created here and their binders handed to bindService, as Android
 * would.
 */
final class Host {
    private Host() {
    }

    static void bindServices(Application app) {
        bind(app, BFStreamManagerService.class);
        bind(app, BFBluetoothManagerService.class);
    }

    private static void bind(Application app, Class<? extends Service> type) {
        Intent intent = new Intent(app, type);
        Service service = Robolectric.buildService(type, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }
}
