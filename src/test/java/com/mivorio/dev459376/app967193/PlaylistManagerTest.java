/*
 * Sends the playlist manager service the intents for EXPAND, LOAD, SAVE and CANCEL and awaits its
 * result broadcasts through a ServiceHost. Each intent is an action under the manager's prefix,
 * and each extra key sits under EXTRA. Expanding needs a skeleton playlist set as current first.
 * With SAVE_AFTER_EXPANDING the result is written to FILE in the files directory, and LOAD reads
 * it back only while the file is younger than MAX_AGE_MILLISECS. tearDown clears the static
 * current playlist so one test does not see another's.
 */
package com.mivorio.dev459376.app967193;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** J7: the playlist manager, sent the intents the podcast list sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are PREFIX plus action. and a name, and broadcasts are PREFIX plus broadcast. and a
     * name.
     */
    private static final String PREFIX = Podcast_1580905153_31bc4c1c73_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.mivorio.dev459376.app967193.PlaylistManager.extra.";
    private static final String FILE = "Podcast_1580905153_31bc4c1c73_playlist.json";

    private ServiceHost host;

    @Before
    public void setUp() {
        host = new ServiceHost(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        host.close();
        Podcast_1580905153_31bc4c1c73_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * An explicit intent: the action plus the manager's class.
     */
    private static Intent request(String action) {
        return new Intent(PREFIX + "action." + action, null, ServiceHost.app(), Podcast_1580905153_31bc4c1c73_PlaylistManager.class);
    }

    /** The skeleton playlist that the list screen hands over before expanding. */
    private static Playlist skeleton() {
        // The expander sets only name, source and id here; expanding adds the items later.
        Playlist.Expander expander = new Playlist.Expander(ServiceHost.app());
        expander.name = "Podcast_1580905153_31bc4c1c73/podcast_playlist_5";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.playlistId = "com.mivorio.dev459376.app967193.Podcast_1580905153_31bc4c1c73_Episode";
        return expander.build();
    }

    private Intent expand() throws Exception {
        Podcast_1580905153_31bc4c1c73_PlaylistManager.setCurrentPlaylist(skeleton());
        // The four ids name string array resources for files, titles, descriptions and track
        // types.
        ServiceHost.app().startService(request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast_1580905153_31bc4c1c73_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast_1580905153_31bc4c1c73_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast_1580905153_31bc4c1c73_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast_1580905153_31bc4c1c73_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        return host.await(PREFIX + "broadcast.PLAYLIST_EXPANDED");
    }

    /**
     * maxAge is in milliseconds; LOAD reports a file older than that as STALE.
     */
    private void load(long maxAge) {
        ServiceHost.app().startService(request("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    @Test
    public void expandsTheArraysSavesThemAndLoadsTheSavedFileWhileFresh() throws Exception {
        expand();
        Playlist expanded = Podcast_1580905153_31bc4c1c73_PlaylistManager.getCurrentPlaylist();
        // The arrays give three items; item 0 is a bundled asset, welcome.wav.
        assertEquals(3, expanded.size());
        assertEquals("welcome.wav", expanded.getItem(0).uri);
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals("Episode 1: Getting started", expanded.getItem(2).title);
        // The folder is the skeleton name's part before the slash.
        assertEquals("Podcast_1580905153_31bc4c1c73", expanded.folder);
        assertEquals(FILE, host.await(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(new File(ServiceHost.app().getFilesDir(), FILE).exists());

        // Clearing the current playlist first means the loaded one can only come from the file.
        Podcast_1580905153_31bc4c1c73_PlaylistManager.setCurrentPlaylist(null);
        // 24 hours in milliseconds, far more than the age of a file just written.
        load(24L * 60 * 60 * 1000);
        assertEquals(FILE, host.await(PREFIX + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
        Playlist loaded = Podcast_1580905153_31bc4c1c73_PlaylistManager.getCurrentPlaylist();
        // sameAs compares the loaded playlist with the expanded one kept in a variable.
        assertTrue(loaded.sameAs(expanded));
        assertEquals(3, loaded.size());
        assertEquals("https://podcast.example.org/episodes/episode-2.mp3", loaded.uriAt(1));
        assertEquals(PlaylistStatus.FRESH, Podcast_1580905153_31bc4c1c73_PlaylistManager.readStatus(ServiceHost.app()));
    }

    @Test
    public void aStaleOrMissingFileIsNotLoaded() throws Exception {
        // With no file written yet, LOAD reports NOT_FOUND.
        load(1);
        assertEquals("NOT_FOUND", host.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        expand();
        host.await(PREFIX + "broadcast.PLAYLIST_SAVED");
        // The 20 ms sleep makes the file older than the 1 ms limit, so the second LOAD reports
        // STALE.
        Thread.sleep(20);
        load(1);
        assertEquals("STALE", host.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void savesTheCurrentPlaylistAndReportsASaveWithoutAFilename() throws Exception {
        Podcast_1580905153_31bc4c1c73_PlaylistManager.setCurrentPlaylist(skeleton());
        ServiceHost.app().startService(request("SAVE").putExtra(EXTRA + "FILENAME", "other.json"));
        assertEquals("other.json", host.await(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(new File(ServiceHost.app().getFilesDir(), "other.json").exists());

        // SAVE without FILENAME writes nothing and broadcasts ERROR with ERROR_SAVING.
        ServiceHost.app().startService(request("SAVE"));
        assertEquals("ERROR_SAVING", host.await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aCancelWinsOverTheLoadItCatches() throws Exception {
        // Built through Robolectric and driven by direct onStartCommand calls with start ids 1 and
        // 2, so the CANCEL is handled before the LOAD that follows it.
        Podcast_1580905153_31bc4c1c73_PlaylistManager manager =
                Robolectric.buildService(Podcast_1580905153_31bc4c1c73_PlaylistManager.class).create().get();
        manager.onStartCommand(request("CANCEL"), 0, 1);
        manager.onStartCommand(request("LOAD").putExtra(EXTRA + "FILENAME", FILE), 0, 2);
        Intent error = host.await(PREFIX + "broadcast.ERROR");
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        // The cancelled load leaves no current playlist.
        assertNull(Podcast_1580905153_31bc4c1c73_PlaylistManager.getCurrentPlaylist());
    }
}
