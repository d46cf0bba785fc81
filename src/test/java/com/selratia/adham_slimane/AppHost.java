package com.selratia.adham_slimane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Android's part of running the app, which Robolectric leaves out: it creates the services that
 * the manifest declares, hands them the intents started for them and lets bindService reach
 * their binders, and it starts the activities that the app asks for. Shared by the start command
 * and the tests.
 */
public final class AppHost {
    private static final Map<String, Service> services = new HashMap<>();
    private static int startId;

    private AppHost() {
    }

    /** Creates the app's services, as the system would on their first start or bind. */
    public static void boot() throws Exception {
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        ServiceInfo[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        if (declared == null) {
            return;
        }
        for (ServiceInfo info : declared) {
            Intent intent = new Intent().setClassName(app, info.name);
            Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), intent).create().get();
            services.put(info.name, service);
            IBinder binder = service.onBind(intent);
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, info.name), binder);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        return (T) services.get(type.getName());
    }

    /** Launches the launcher activity as the home screen does. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** Starts the activity an intent names, through its whole start, and settles. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity that the app asked for last, or returns null when it asked for none. */
    public static Activity follow() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** Runs what is due on the main thread and hands the started services their intents. */
    public static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 1000; round++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                Service service = services.get(intent.getComponent().getClassName());
                if (service != null) {
                    service.onStartCommand(intent, 0, ++startId);
                }
                continue;
            }
            if (!idleBackground() && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /** Waits for the other threads' loopers; true when any of them had work. */
    private static boolean idleBackground() {
        boolean busy = false;
        for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                shadowOf(looper).idle();
                busy = true;
            }
        }
        return busy;
    }

    /** The texts that a view and its children show, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
