/*
 * Gives the podcast screen tests a shared Robolectric setup and teardown. Before each test, every
 * media source reports a 60000 ms duration, external storage is mounted, a test server starts, and
 * a ServiceHost listens for three local broadcast actions and answers bind calls. A test builds a
 * playlist with playlist(), stores it with save(), then calls start(), which records the activity
 * controller and pumps the services and looper. After each test, the recorded activities are torn
 * down, the host and server are shut, and static playlist and cache registrations are cleared so
 * the next test starts fresh.
 */
package com.mivorio.dev459376.app967193;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * What the podcast screens' tests share: the host serving the services and playing every source,
 * a test server for remote episodes, and the saved playlist that brings them to the list.
 */
abstract class PodcastScreens {
    static final String PLAYLIST_FILE = "Podcast_1580905153_31bc4c1c73_playlist.json";
    static final String PLAYLIST_ID = "com.mivorio.dev459376.app967193.Podcast_1580905153_31bc4c1c73_Episode";

    TestServer server;
    ServiceHost host;
    final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        // MediaInfo takes the duration in milliseconds and a preparation delay, so every source
        // prepares at once and lasts one minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new TestServer();
        // serveBinds() runs here, before any screen starts, so that bindService calls made during
        // activity setup already have running services to answer them.
        host = new ServiceHost("com.mivorio.dev459376.app967193.AudioCache.broadcast.DOWNLOADED",
                "com.mivorio.dev459376.app967193.AudioCache.broadcast.DELETED",
                "com.mivorio.dev459376.app967193.broadcast.STATE_CHANGED").serveBinds();
    }

    @After
    public void stopHost() {
        // Each activity goes back down through pause, stop and destroy, so its onDestroy work runs
        // before the host's services are destroyed below.
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        host.close();
        server.stop();
        // These are static registrations, and they would otherwise leak into the next test.
        Podcast_1580905153_31bc4c1c73_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast_1580905153_31bc4c1c73_cache.dat", null);
    }

    /** The playlist the list builds, with the bundled episode first and then the given remote ones. */
    Playlist playlist(String... remote) {
        // Slot 0 holds the bundled asset, so playlist("a.mp3", "b.mp3") yields three entries:
        // welcome.wav, then the server URLs of a.mp3 and b.mp3.
        String[] files = new String[remote.length + 1];
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        files[0] = "welcome.wav";
        titles[0] = "Welcome";
        types[0] = "ASSET";
        for (int i = 0; i < remote.length; i++) {
            files[i + 1] = server.url(remote[i]);
            titles[i + 1] = "Served " + remote[i];
            types[i + 1] = "REMOTE_FILE";
        }
        Playlist.Expander expander = new Playlist.Expander(PLAYLIST_ID, Playlist.PlaylistSource.MANUAL);
        expander.name = "Podcast_1580905153_31bc4c1c73/podcast_playlist_5";
        return expander.expand(files, titles, titles, types).toPlaylist();
    }

    /** Saves the playlist where the list finds it on start. */
    void save(Playlist playlist) throws Exception {
        new Playlist.Loader(playlist).save(ServiceHost.app(), PLAYLIST_FILE);
    }

    <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume, and pump() then delivers
        // any services it started.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup().visible();
        started.add(controller);
        pump();
        return controller.get();
    }

    /** Lets the services, their threads and the main looper run for a while. */
    void pump() throws Exception {
        // Runs 25 rounds with a 4 ms sleep in each, giving service threads at least about 100 ms
        // of real time while started intents and main looper tasks keep being handled.
        for (int i = 0; i < 25; i++) {
            host.deliver();
            ShadowLooper.idleMainLooper();
            Thread.sleep(4);
        }
    }

    Intent nextStartedActivity() {
        return shadowOf(ServiceHost.app()).getNextStartedActivity();
    }

    /** The context menu that a long press on the view builds. */
    static List<MenuItem> contextMenu(View view) {
        // Fills the menu the same way the view's long press does, without needing a touch event.
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    static List<String> titles(List<MenuItem> items) {
        List<String> titles = new ArrayList<>();
        for (MenuItem item : items) {
            titles.add(item.getTitle().toString());
        }
        return titles;
    }

    /**
     * Returns the first item whose title matches; if none matches, it fails with the titles that
     * were present.
     */
    static MenuItem item(List<MenuItem> items, String title) {
        for (MenuItem item : items) {
            if (item.getTitle().toString().equals(title)) {
                return item;
            }
        }
        throw new AssertionError("no " + title + " in " + titles(items));
    }
}
