/*
 * Test helper that stands in for the system around a screen. It creates each service once and
 * reuses it, wires bindService to real binders, and drains the intents the app starts by handing
 * them to those services. The screen helpers click, pick a menu item or lay out a row, then call
 * run so that the effects settle before the test checks them. close must be called at the end so
 * that the services' onDestroy runs.
 */
package com.garmezo.topsongsselenagomez;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The system's part for a screen under test: binds the app's services for real and hands every
 * intent the app starts to its service, as Android would. Each track plays for a minute.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, created and put through onCreate on first use, so that start
     * and bind calls reach the same object.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Shared by every delivered start, so each start gets a new, increasing id, as stopSelf(int)
     * expects.
     */
    private int startId;

    AppHost() {
        // Every media source reports a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Screens bind the cache with a plain intent and the player with any of its actions.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
    }

    <T extends Service> T service(Class<T> type) {
        // computeIfAbsent builds the service only on the first request for its class.
        return type.cast(services.computeIfAbsent(type, created -> Robolectric.buildService(type).create().get()));
    }

    /**
     * Ends the services as the system does when the app goes: their local receivers, which outlive
     * a test, go with them.
     */
    void close() {
        services.values().forEach(Service::onDestroy);
    }

    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        // Delivers the services started while the screen was created, started and resumed.
        run();
        return controller;
    }

    /** Ends a screen and what the player plays, then launches the screen anew, as after a restart. */
    <T extends Activity> ActivityController<T> relaunch(ActivityController<T> screen, Class<T> type) {
        screen.pause().stop().destroy();
        AudioService player = service(AudioService.class);
        // The stop goes through onStartCommand, just as a real stop intent would.
        player.onStartCommand(new Intent(player.getStopAction()), 0, ++startId);
        player.setPlaylist(null);
        return launch(type);
    }

    /** Delivers the started intents until none is left and the main thread is idle. */
    void run() {
        try {
            while (true) {
                // Idling first runs posted work, which may itself start more services before the
                // next intent is taken.
                shadowOf(Looper.getMainLooper()).idle();
                Intent intent = shadowOf(app).getNextStartedService();
                if (intent == null) {
                    return;
                }
                // These intents were only bound, and their binders were already given in the
                // constructor.
                if (bindOnly(intent)) {
                    continue;
                }
                // The intent must name its component, and its class picks the cached service.
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                // Downloads run on the downloader's own thread, as on a device, so that they can
                // be cancelled while they run; other queued work is done at once.
                if (service instanceof IntentService && !(service instanceof FileDownloader)) {
                    // getDeclaredMethod looks only at the concrete class, so the service must
                    // declare onHandleIntent itself, or the lookup fails as an AssertionError.
                    Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } else {
                    // Each delivery takes the next start id.
                    service.onStartCommand(intent, 0, ++startId);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Robolectric also lists a bindService intent as started; the system starts nothing for it. */
    private boolean bindOnly(Intent intent) {
        // filterEquals compares action, data, type, component and categories, and ignores extras,
        // so any extras still count as a bind.
        return intent.filterEquals(new Intent(app, AudioCacheService.class))
                || intent.filterEquals(new Intent("com.garmezo.topsongsselenagomez.audio.action.START", null, app, AudioService.class));
    }

    /** Taps the screen's view with this id. */
    void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        run();
    }

    /** Picks the screen's options-menu item with this id. */
    void menu(Activity screen, int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        run();
    }

    /** The row at this position of the screen's track list, laid out. */
    View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // An exact 480x800 layout makes the list create and bind its visible rows. A position
        // outside those rows has no view holder, and the next line then throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens a row's context menu the way a long press does, and picks the entry of that group. */
    boolean contextMenu(Activity screen, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        // Picks the first item in the group, and later items in the same group are never chosen.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                run();
                return true;
            }
        }
        // Returns false when the row's menu has no entry in that group, and nothing is selected.
        return false;
    }

    /** Runs, background work included, until done holds; fails after ten seconds. */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        // done is checked before each round, so a condition that already holds returns at once.
        // Otherwise run is called every 20 ms so that background threads can finish.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            run();
        }
    }
}
