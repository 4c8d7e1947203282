/*
 * A static test harness that keeps one Robolectric ServiceController per service class name and
 * drives the app by polling. install resets the static state and creates the bindable services in
 * advance. step, the core of pump and waitFor, advances the main looper and delivers queued
 * started-service intents with a global increasing start id. It also destroys a started-only
 * service whose stopSelf id matches its latest start. Activities are built from the component
 * class of their intent and run through setup, followed by a short pump.
 */
package com.mivorio.dev137436.app264701;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app under Robolectric, doing what the system does on a device:
 * Robolectric queues started service intents on the shadow application and connects a bind only to
 * a binder the host registered, so this hands each started intent to the real service class and
 * registers the real services' binders for the intents the app binds with. A service that is only
 * started is destroyed once it stops itself with its latest start id; the next start creates another.
 *
 * Use: {@code AppHost.install()} first in a test (services are created then, as a bind would),
 * {@code AppHost.launch()} to start the launcher activity named by the app's manifest,
 * {@code AppHost.pump(ms)} to run main-looper work, started services and background threads for
 * a while, {@code AppHost.waitFor(condition)} to pump until a condition holds (fails after 10 s),
 * {@code AppHost.service(AudioService.class)} for a running service and
 * {@code AppHost.follow(activity)} to start the activity it last asked for.
 */
public final class AppHost
{
    // The cache service first: the player binds it when it is created.
    private static final String[][] BINDS = {
            {"com.mivorio.dev137436.app264701.AudioCache.action.START", "AudioCacheService"},
            {"com.mivorio.dev137436.app264701.audio.action.START", "AudioService"},
            {"com.mivorio.dev137436.app264701.audio.action.PLAY", "AudioService"},
    };

    /**
     * Keyed by service class name, with one controller per class; controller() creates each
     * lazily, and an entry is dropped only when step destroys a started-only service.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Holds only services that were started and are not bindable, mapped to the start id last
     * passed to each, which step compares with the service's stopSelf id.
     */
    private static final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * The class names from BINDS; these services never enter lastStartIds, so they live for the
     * whole test.
     */
    private static final Set<String> bound = new HashSet<>();
    private static Application application;
    /**
     * One counter for all services, so start ids only grow within a test; install resets it to 0.
     */
    private static int startId;

    private AppHost()
    {
    }

    /**
     * Mounts external storage as a device has it, creates the bindable services and registers
     * their binders for the app's bind intents.
     */
    public static void install()
    {
        application = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The maps are static, so without this clearing a later test would reuse an earlier test's
        // controllers and start ids.
        services.clear();
        lastStartIds.clear();
        bound.clear();
        startId = 0;
        ShadowApplication shadowApp = shadowOf(application);
        for (String[] bind : BINDS)
        {
            Intent intent = new Intent(bind[0]).setClassName(application, className(bind[1]));
            bound.add(intent.getComponent().getClassName());
            // get() on a new controller returns a service that is already created, so onCreate
            // runs here, before any activity exists.
            Service service = controller(intent.getComponent()).get();
            // The binder is taken once, and later binds with an equal intent connect to this same
            // binder.
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service.onBind(intent));
        }
    }

    public static ActivityController<? extends Activity> launch()
    {
        // The manifest must declare a launcher activity, because start needs the intent's
        // component.
        Intent launcher = application.getPackageManager()
                .getLaunchIntentForPackage(application.getPackageName());
        return start(launcher);
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> start(Intent intent)
    {
        try
        {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName());
            // setup runs the activity through create, start and resume, and the short pump then
            // lets services and posted work react.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            pump(50);
            return controller;
        } catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity that {@code from} asked for last, as the system would. */
    public static ActivityController<? extends Activity> follow(Activity from)
    {
        // Robolectric consumes the intent it returns, so a second follow needs another
        // startActivity in between.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null)
        {
            throw new IllegalStateException("no activity was started");
        }
        return start(next);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls)
    {
        // A service that is not running is created by this call, so the result is never null.
        return (T) controller(new ComponentName(application, cls)).get();
    }

    /** Runs posted work, started services and background threads for about {@code millis}. */
    public static void pump(long millis)
    {
        long end = System.currentTimeMillis() + millis;
        // The do-while runs at least one step, even for 0 ms.
        do
        {
            step();
        } while (System.currentTimeMillis() < end);
    }

    public static void waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        // A condition that is already true returns without a step.
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("condition not reached within 10 s");
            }
            step();
        }
    }

    /** One round: the main looper's clock moves on 5 ms (delayed posts run as on a device). */
    private static void step()
    {
        // idleFor moves the looper's clock, so a postDelayed of 3 ms runs in this round and one of
        // 12 ms in the third.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        ShadowApplication shadowApp = shadowOf(application);
        Intent started;
        // Drained until empty, so an intent that a service starts from onStartCommand is delivered
        // in the same round.
        while ((started = shadowApp.getNextStartedService()) != null)
        {
            controller(started.getComponent()).withIntent(started).startCommand(0, ++startId);
            // Bindable services are left out, so stopping them never destroys them.
            if (!bound.contains(started.getComponent().getClassName()))
            {
                lastStartIds.put(started.getComponent().getClassName(), startId);
            }
            // Work posted by onStartCommand runs before the next intent is delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Iterates over a copy because entries are removed inside the loop.
        for (Map.Entry<String, Integer> running : new HashMap<>(lastStartIds).entrySet())
        {
            // If a service was started with ids 4 and 5, stopSelf(4) keeps it, while stopSelf(5)
            // destroys it and its next start creates a new instance.
            if (shadowOf(services.get(running.getKey()).get()).getStopSelfId() == running.getValue())
            {
                services.remove(running.getKey()).destroy();
                lastStartIds.remove(running.getKey());
            }
        }
        try
        {
            // Real time passes, so background threads make progress and pump's wall-clock deadline
            // draws nearer.
            Thread.sleep(5);
        } catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> controller(ComponentName component)
    {
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null)
        {
            try
            {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
                // create() runs onCreate once, when the class is first needed.
                controller = Robolectric.buildService(cls).create();
            } catch (ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
            services.put(component.getClassName(), controller);
        }
        return controller;
    }

    private static String className(String simpleName)
    {
        return AppHost.class.getPackage().getName() + "." + simpleName;
    }
}
