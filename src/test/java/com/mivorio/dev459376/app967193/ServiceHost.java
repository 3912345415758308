package com.mivorio.dev459376.app967193;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part in the tests: delivers what the app passed to startService to the running
 * instance of that service, creating it first, and destroys an instance that stopped itself, as
 * Android does. Also records the local broadcasts of the actions it listens to.
 */
final class ServiceHost {
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<String, Integer> lastStartId = new HashMap<>();
    private int startId;
    final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    ServiceHost(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, filter);
    }

    /**
     * LocalBroadcastManager is one instance for the whole test run: what a test registered with it
     * must go before the next test.
     */
    void close() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app()).unregisterReceiver(receiver);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private ServiceController<? extends Service> running(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type.getName(), controller);
        }
        return controller;
    }

    /** Binds as a screen does, to the running instance, created first when there is none. */
    <T extends Service> T bind(Class<T> type) {
        return type.cast(((ServiceBinder<?>) running(type).get().onBind(new Intent())).serviceReference.get());
    }

    /** Answers the screens' bindService calls with the running services, as Android does. */
    ServiceHost serveBinds() {
        String[][] binds = {
                {AudioService.class.getName(), "com.mivorio.dev459376.app967193.audio.action.START"},
                {AudioService.class.getName(), "com.mivorio.dev459376.app967193.audio.action.PLAY"},
                {AudioCacheService.class.getName(), "com.mivorio.dev459376.app967193.AudioCache.action.START"},
        };
        for (String[] bind : binds) {
            Intent intent = new Intent(bind[1]).setClassName(app(), bind[0]);
            try {
                Service service = running(Class.forName(bind[0]).asSubclass(Service.class)).get();
                shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return this;
    }

    /** Delivers every intent started so far. */
    void deliver() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            stopIfStopped(name);
            ServiceController<? extends Service> controller = running(Class.forName(name).asSubclass(Service.class));
            lastStartId.put(name, ++startId);
            controller.get().onStartCommand(intent, 0, startId);
            stopIfStopped(name);
        }
    }

    private void stopIfStopped(String name) {
        ServiceController<? extends Service> controller = running.get(name);
        if (controller != null) {
            ShadowService shadow = shadowOf(controller.get());
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartId.get(name))) {
                controller.destroy();
                running.remove(name);
            }
        }
    }

    /** Delivers started intents and runs the main looper until a broadcast of the action arrives. */
    Intent await(String action) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            deliver();
            ShadowLooper.idleMainLooper();
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) {
                    broadcasts.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " in " + broadcasts);
    }
}
