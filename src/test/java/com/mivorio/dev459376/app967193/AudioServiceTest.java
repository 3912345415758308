/*
 * Robolectric tests that drive the audio service with the same action intents the podcast screens
 * send, over a playlist of three remote files. They read its state broadcasts, track index,
 * position and players. ShadowMediaPlayer fakes every source as 3000 ms long, makes one uri throw
 * when set as a data source, and records each player created. start() sends an intent, has the
 * host deliver it and idles the main looper, so checks made right afterwards see how the service
 * handled it.
 */
package com.mivorio.dev459376.app967193;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** J13: AudioService bound and sent the intents the podcast screens send. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ACTION = "com.mivorio.dev459376.app967193.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev459376.app967193.broadcast.";
    private static final String EXTRA = "com.mivorio.dev459376.app967193.extra.";
    /**
     * The length every faked source reports. The end-of-track test idles 100 ms past it.
     */
    private static final int LENGTH_MS = 3000;

    private ServiceHost host;
    private AudioService service;
    private Playlist playlist;
    private final ArrayList<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // The host's part: every source plays for LENGTH_MS, but for the unplayable one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH_MS, 0));
        // Setting this uri as a data source throws this IOException. The last-but-one test expects
        // the service to turn it into an ERROR broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://podcast.example.org/unplayable.mp3"),
                new java.io.IOException("unplayable"));
        // Each MediaPlayer the service creates is kept, so tests can count players and read their
        // data sources.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        host = new ServiceHost(BROADCAST + "STATE_CHANGED", BROADCAST + "TRACK_CHANGED", BROADCAST + "ERROR",
                BROADCAST + "POSITION_CHANGED");
        service = host.bind(AudioService.class);
        playlist = playlist("https://podcast.example.org/a.mp3", "https://podcast.example.org/b.mp3",
                "https://podcast.example.org/c.mp3");
    }

    @After
    public void tearDown() {
        host.close();
        // Clears the cache registration that the cached-copy test makes.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    static Playlist playlist(String... uris) {
        // Builds the playlist by expanding the uris as REMOTE_FILE items under the id
        // test.playlist. Each item is titled "Episode i", and that array is passed as both title
        // arguments.
        Playlist.Expander expander = new Playlist.Expander("test.playlist", Playlist.PlaylistSource.MANUAL);
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Episode " + i;
            types[i] = "REMOTE_FILE";
        }
        return expander.expand(uris, titles, titles, types).toPlaylist();
    }

    private Intent send(String action, int trackIndex) throws Exception {
        Intent intent = new Intent(ACTION + action, null, ServiceHost.app(), AudioService.class)
                .putExtra(EXTRA + "PLAYER_TYPE", 2);
        // A negative index means no TRACK_INDEX extra is added.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        return intent;
    }

    private void start(Intent intent) throws Exception {
        ServiceHost.app().startService(intent);
        host.deliver();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the state named by the newest STATE_CHANGED broadcast, or null when none has been
     * sent.
     */
    private String lastState() {
        String state = null;
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().equals(BROADCAST + "STATE_CHANGED")) {
                state = intent.getStringExtra(EXTRA + "STATE");
            }
        }
        return state;
    }

    @Test
    public void playsPausesMovesAndStopsThroughItsIntents() throws Exception {
        service.setPlaylist(playlist);
        start(send("PLAY", 1));
        // Playing index 1 is expected to announce Preparing, then Playing, then a track change to
        // 1.
        assertEquals("Preparing", host.await(BROADCAST + "STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        assertEquals("Playing", host.await(BROADCAST + "STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        assertEquals(1, host.await(BROADCAST + "TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("https://podcast.example.org/b.mp3", service.getCurrentItem().uri);
        assertEquals(LENGTH_MS, service.getDuration());

        start(send("PAUSE", -1));
        assertTrue(service.isPaused());
        assertEquals("Paused", lastState());
        start(send("PLAY", 1));
        assertTrue(service.isPlaying());
        // Resuming after a pause must reuse the one player rather than create another.
        assertEquals(1, players.size());

        // From track 1, NEXT goes to 2 and two PREVs come back to 0, and the playlist's own
        // current index follows.
        start(send("NEXT", -1));
        assertEquals(2, service.currentTrackIndex);
        start(send("PREV", -1));
        start(send("PREV", -1));
        assertEquals(0, service.currentTrackIndex);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        start(send("STOP", -1));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // After STOP the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void startsAtTheSeekPositionAndReportsIt() throws Exception {
        service.setPlaylist(playlist);
        start(send("PLAY", 0).putExtra(EXTRA + "SEEK_TO", 1200));
        assertEquals(1200, service.getPosition());
        // A second of looper time after starting at 1200 ms, the POSITION_CHANGED broadcast for
        // a.mp3 must report at least 1200.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        Intent position = host.await(BROADCAST + "POSITION_CHANGED");
        assertEquals("https://podcast.example.org/a.mp3", position.getStringExtra(EXTRA + "FILE"));
        assertTrue(position.getIntExtra(EXTRA + "SEEK_POSITION", 0) >= 1200);
    }

    @Test
    public void theEndOfATrackMovesOnByTheRepeatMode() throws Exception {
        service.setPlaylist(playlist);
        start(send("PLAY", 2));
        // Each phase idles 3100 ms, just past one track. With ONE_TRACK, track 2 restarts. With
        // ALL_TRACKS, the end of the last track wraps to 0. With OFF, playing 2 to its end leaves
        // playback Stopped.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        ShadowLooper.idleMainLooper(LENGTH_MS + 100, TimeUnit.MILLISECONDS);
        assertEquals(2, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        ShadowLooper.idleMainLooper(LENGTH_MS + 100, TimeUnit.MILLISECONDS);
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        start(send("PLAY", 2));
        ShadowLooper.idleMainLooper(LENGTH_MS + 100, TimeUnit.MILLISECONDS);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void anUnplayableSourceIsAnError() throws Exception {
        service.setPlaylist(playlist("https://podcast.example.org/unplayable.mp3"));
        start(send("PLAY", 0));
        // The error message names the item's title, here Episode 0, and playback ends Stopped.
        assertEquals("Unable to play Episode 0", host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void playsTheCachedCopyWhenTheCacheHoldsOne() throws Exception {
        // A temp file registered under audio_cache.dat as the cached copy of b.mp3 makes the
        // service play that local path instead of streaming. The recorded player's data source
        // confirms this.
        File copy = File.createTempFile("copy", ".mp3");
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setLocalPath("https://podcast.example.org/b.mp3", copy.getPath());
        cache.setCached("https://podcast.example.org/b.mp3", true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        service.setPlaylist(playlist);
        start(send("PLAY", 1));
        assertTrue(service.isPlayingLocalFile());
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(copy.getPath()), org.robolectric.Shadows.shadowOf(players.get(0)).getDataSource());
    }

    @Test
    public void withNoPlaylistItHasTheManagerLoadItThenPlays() throws Exception {
        Playlist saved = playlist("https://podcast.example.org/a.mp3", "https://podcast.example.org/b.mp3");
        // The playlist is saved to the file the load intent names. setPlaylist is never called, so
        // PLAY carries only the playlist id and a PendingIntent for the manager's load, and the
        // test waits for Playing.
        new Playlist.Loader(saved).save(ServiceHost.app(), "Podcast_1580905153_31bc4c1c73_playlist.json");
        Intent load = Podcast_1580905153_31bc4c1c73_PlaylistManager.createLoadIntent(ServiceHost.app(), "Podcast_1580905153_31bc4c1c73_playlist.json");
        start(send("PLAY", 1).putExtra(EXTRA + "PLAYLIST_ID", "test.playlist")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(ServiceHost.app(), 1, load, PendingIntent.FLAG_IMMUTABLE)));
        assertEquals("Playing", waitForState("Playing"));
        assertEquals("https://podcast.example.org/b.mp3", service.getCurrentItem().uri);
        assertEquals(2, service.getPlaylist().size());
    }

    /**
     * Polls for up to ten seconds, each round delivering intents, idling the looper and sleeping
     * 10 ms. It returns the last state seen, which the caller compares with the one it wanted.
     */
    private String waitForState(String state) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!state.equals(lastState()) && System.currentTimeMillis() < end) {
            host.deliver();
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return lastState();
    }
}
