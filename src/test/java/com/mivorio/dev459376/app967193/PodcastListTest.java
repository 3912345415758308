/*
 * Runs the podcast list activity as the launcher starts it, using the bundled episode arrays or a
 * playlist saved before start. It checks the rows, player bar, context and options menus, the
 * saving of the playlist and cache, and the episode screen a row opens. Tests bind AudioService
 * and AudioCacheService after startList to read playback and cache state. Some tests register a
 * prepared AudioCacheMap before start. open and back move to an episode and return, stopping and
 * restarting the list's controller in the order an activity covered by another goes through.
 */
package com.mivorio.dev459376.app967193;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** J1 and J3 to J8, and J12, through the podcast list and its episode screen as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class PodcastListTest extends PodcastScreens {
    private static final String PACKAGE = "com.mivorio.dev459376.app967193";

    private Podcast_1580905153_31bc4c1c73 list;

    private Podcast_1580905153_31bc4c1c73 startList() throws Exception {
        list = start(Podcast_1580905153_31bc4c1c73.class, null);
        return list;
    }

    /**
     * RecyclerView creates no row views until it is measured and laid out, so it gets a 720 by
     * 1280 pixel frame before the holder at the position is looked up.
     */
    private View row(int position) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 720, 1280);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private void select(List<MenuItem> items, String title) throws Exception {
        list.onContextItemSelected(item(items, title));
        pump();
    }

    @Test
    public void theLauncherListsTheShippedEpisodesAndATapOpensOne() throws Exception {
        // Resolves the launcher intent within the app's package; the first match must be the list.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
        ResolveInfo launcher = ServiceHost.app().getPackageManager().queryIntentActivities(main, 0).get(0);
        assertEquals(Podcast_1580905153_31bc4c1c73.class.getName(), launcher.activityInfo.name);

        startList();
        // After start the playlist file exists in the files directory, and the arrays give three
        // rows in their order.
        assertTrue(new File(list.getFilesDir(), PLAYLIST_FILE).exists());
        assertEquals("Podcast", list.getTitle().toString());
        assertEquals(3, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Welcome", rowText(0, R.id.episode_title));
        assertEquals("Episode 1: Getting started", rowText(2, R.id.episode_title));

        // Tapping a row starts the episode screen with the row position as TRACK_INDEX.
        row(1).performClick();
        Intent episode = nextStartedActivity();
        assertEquals(Podcast_1580905153_31bc4c1c73_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void theEpisodeScreenGoesUpToTheList() throws Exception {
        startList();
        row(0).performClick();
        Podcast_1580905153_31bc4c1c73_Episode episode = start(Podcast_1580905153_31bc4c1c73_Episode.class, nextStartedActivity());
        assertEquals("Welcome", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        // The action bar shows home as up; selecting home starts the list with
        // FLAG_ACTIVITY_CLEAR_TOP and finishes the episode screen.
        assertTrue((episode.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(episode.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home)));
        Intent up = nextStartedActivity();
        assertEquals(Podcast_1580905153_31bc4c1c73.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(episode.isFinishing());
    }

    @Test
    public void thePlayerBarPlaysPausesStopsMovesAndRepeats() throws Exception {
        startList();
        AudioService audio = host.bind(AudioService.class);
        list.findViewById(R.id.play).performClick();
        pump();
        assertTrue(audio.isPlaying());
        assertEquals("welcome.wav", audio.getCurrentItem().uri);

        list.findViewById(R.id.pause).performClick();
        pump();
        assertTrue(audio.isPaused());
        // Next moves from the bundled track 0 to track 1, which plays as a stream; prev returns to
        // 0.
        list.findViewById(R.id.next).performClick();
        pump();
        assertEquals(1, audio.currentTrackIndex);
        assertTrue(audio.isPlaying() && audio.isStreaming());
        list.findViewById(R.id.prev).performClick();
        pump();
        assertEquals(0, audio.currentTrackIndex);
        list.findViewById(R.id.stop).performClick();
        pump();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());

        // Three taps cycle ONE_TRACK, ALL_TRACKS and OFF; the first one also shows a toast.
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current episode", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
    }

    @Test
    public void theContextMenuDownloadsPlaysAndDeletesARemoteEpisode() throws Exception {
        // Rows 1 and 2 are the served /1000.mp3 and /slow.mp3, after the bundled row 0.
        save(playlist("/1000.mp3", "/slow.mp3"));
        startList();
        AudioCacheService cache = host.bind(AudioCacheService.class);
        AudioService audio = host.bind(AudioService.class);
        String uri = server.url("/1000.mp3");
        // A remote episode with no local copy offers these four entries, in this order.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), titles(contextMenu(row(1))));

        select(contextMenu(row(1)), "Download");
        host.await("com.mivorio.dev459376.app967193.AudioCache.broadcast.DOWNLOADED");
        assertTrue(cache.hasLocalFile(uri));
        assertEquals("Downloaded", rowText(1, R.id.episode_status));

        // Once downloaded, Play takes the place of the download and stream entries, and Delete
        // download is added.
        assertEquals(Arrays.asList("Play", "Delete download", "Share"), titles(contextMenu(row(1))));
        select(contextMenu(row(1)), "Play");
        assertTrue(audio.isPlayingLocalFile());
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind", "Delete download", "Share"), titles(contextMenu(row(1))));
        select(contextMenu(row(1)), "Pause");
        assertTrue(audio.isPaused());
        // Progress of 3000 ms is put in the cache so the rewind can be seen to zero both the
        // player and the stored progress.
        cache.setProgress(uri, 3000);
        select(contextMenu(row(1)), "Rewind");
        assertEquals(0, audio.getPosition());
        assertEquals(0, cache.getProgress(uri));
        select(contextMenu(row(1)), "Stop");
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());

        File copy = new File(cache.getLocalPath(uri));
        select(contextMenu(row(1)), "Delete download");
        host.await("com.mivorio.dev459376.app967193.AudioCache.broadcast.DELETED");
        assertFalse(copy.exists());
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());

        // With the copy gone, Stream plays from the network again.
        select(contextMenu(row(1)), "Stream");
        assertTrue(audio.isPlaying() && audio.isStreaming());

        select(contextMenu(row(1)), "Share");
        Intent share = nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // For this row the share text is the title followed by the URL.
        assertEquals("Listening to Served /1000.mp3 " + uri, share.getStringExtra(Intent.EXTRA_TEXT));

        String slow = server.url("/slow.mp3");
        // Row 2's download is cancelled while running; the server is released only after that, and
        // the cache must end with status CANCELLED.
        select(contextMenu(row(2)), "Download");
        assertEquals("Cancel download", titles(contextMenu(row(2))).get(0));
        select(contextMenu(row(2)), "Cancel download");
        server.release();
        pump();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(slow));

        // Download and play then fetches the file and plays the local copy as the current item.
        select(contextMenu(row(2)), "Download and play");
        host.await("com.mivorio.dev459376.app967193.AudioCache.broadcast.DOWNLOADED");
        pump();
        assertEquals(slow, audio.getCurrentItem().uri);
        assertTrue(audio.isPlayingLocalFile());
    }

    @Test
    public void theContextMenuPlaysTheBundledEpisode() throws Exception {
        startList();
        AudioService audio = host.bind(AudioService.class);
        // The bundled row 0 offers only Play and Share, and plays without streaming.
        assertEquals(Arrays.asList("Play", "Share"), titles(contextMenu(row(0))));
        select(contextMenu(row(0)), "Play");
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind", "Share"), titles(contextMenu(row(0))));
    }

    @Test
    public void theOptionsMenuGoesToTheTrackRepeatsSharesStopsRefreshesAndOpensPreferences() throws Exception {
        save(playlist("/1000.mp3"));
        startList();
        AudioService audio = host.bind(AudioService.class);
        // With nothing playing, going to the current track only shows a toast.
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        assertEquals("Nothing is playing", ShadowToast.getTextOfLatestToast());

        // Once row 1 streams, the menu starts the episode screen at index 1.
        select(contextMenu(row(1)), "Stream");
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        assertEquals(1, nextStartedActivity().getIntExtra("TRACK_INDEX", -1));

        // Repeat all is applied to the player's playlist and stored under REPEAT_MODE in the
        // preferences file named here.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", list.getSharedPreferences("com.mivorio.dev459376.app967193.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));

        shadowOf(list).clickMenuItem(R.id.share);
        assertEquals("Listening to Served /1000.mp3 " + server.url("/1000.mp3"), nextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(list).clickMenuItem(R.id.stop);
        pump();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());

        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), nextStartedActivity().getComponent().getClassName());

        assertNotNull(shadowOf(list).getOptionsMenu().findItem(R.id.refresh));
        // Refresh replaces the saved titles with those of the arrays, so row 1 reads Episode 2:
        // Listening in.
        shadowOf(list).clickMenuItem(R.id.refresh);
        pump();
        assertEquals("Episode 2: Listening in", rowText(1, R.id.episode_title));
    }

    @Test
    public void theListFollowsTheManagerAndSavesOnStop() throws Exception {
        // A saved playlist with two served paths, after the bundled row, gives three rows.
        save(playlist("/1000.mp3", "/2000.mp3"));
        startList();
        assertEquals(3, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Served /2000.mp3", rowText(2, R.id.episode_title));

        File saved = new File(list.getFilesDir(), PLAYLIST_FILE);
        // Setting the file's time to 0 makes the later write visible as a larger lastModified.
        assertTrue(saved.setLastModified(0));
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        // The first started controller is the list; pause then stop puts it through onPause and
        // onStop.
        started.get(0).pause().stop();
        pump();
        assertTrue(saved.lastModified() > 0);
        started.get(0).restart().start().resume();
        pump();
        // The repeat choice is kept in preferences and applied to the reloaded playlist.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.bind(AudioService.class).getPlaylist().repeatMode);

        // A saved file older than a day is stale: the list expands the arrays instead.
        String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
        // Setting every timestamp field to 1, one millisecond after the epoch, makes the file far
        // older than a day.
        java.nio.file.Files.write(saved.toPath(), json.replaceAll("\"timestamp\":\\d+", "\"timestamp\":1").getBytes("UTF-8"));
        Podcast_1580905153_31bc4c1c73 second = start(Podcast_1580905153_31bc4c1c73.class, null);
        list = second;
        assertEquals("Episode 2: Listening in", rowText(1, R.id.episode_title));
    }

    @Test
    public void cacheSyncReconcilesTheRowsWithTheFilesAndThePlayer() throws Exception {
        // Five entries in five states: cached at a path that does not exist, downloaded to a real
        // temp file, downloaded to a missing path, queued, and marked playing.
        File kept = File.createTempFile("kept", ".mp3");
        String gone = server.url("/1.mp3");
        String downloaded = server.url("/2.mp3");
        String missing = server.url("/3.mp3");
        String queued = server.url("/4.mp3");
        String playing = server.url("/5.mp3");
        save(playlist("/1.mp3", "/2.mp3", "/3.mp3", "/4.mp3", "/5.mp3"));
        AudioCacheMap cache = new AudioCacheMap(100, null);
        cache.setCached(gone, true);
        cache.setLocalPath(gone, "/no/such/file.mp3");
        cache.setStatus(downloaded, CacheItem.CacheStatus.DOWNLOADED);
        cache.setLocalPath(downloaded, kept.getPath());
        cache.setStatus(missing, CacheItem.CacheStatus.DOWNLOADED);
        cache.setLocalPath(missing, "/no/such/other.mp3");
        cache.setStatus(queued, CacheItem.CacheStatus.QUEUED);
        cache.setStatus(playing, CacheItem.CacheStatus.PLAYING);
        // Registered under audio_cache.dat before the list starts.
        AudioCacheService.registerCache("audio_cache.dat", cache);

        startList();
        AudioCacheService service = host.bind(AudioCacheService.class);
        // After start the entry at a missing path has no local file, and the real file is kept. A
        // DOWNLOADED status without a file falls back to NONE. The queued entry gets downloaded,
        // and PLAYING becomes STOPPED.
        assertFalse(service.hasLocalFile(gone));
        assertTrue(service.hasLocalFile(downloaded));
        assertEquals(CacheItem.CacheStatus.NONE, service.getStatus(missing));
        host.await("com.mivorio.dev459376.app967193.AudioCache.broadcast.DOWNLOADED");
        assertTrue(service.hasLocalFile(queued));
        assertEquals(CacheItem.CacheStatus.STOPPED, service.getStatus(playing));
    }

    @Test
    public void aRewindAloneIsSavedWithTheCache() throws Exception {
        // A saved progress of 33000 ms is rewound with nothing else changed. Stopping the list
        // must still write the cache, and the uri's line must hold NONE and 0, tab separated.
        save(playlist("/1000.mp3"));
        String uri = server.url("/1000.mp3");
        AudioCacheMap saved = new AudioCacheMap(100, null);
        saved.setProgress(uri, 33000);
        AudioCacheService.registerCache("audio_cache.dat", saved);
        startList();
        select(contextMenu(row(1)), "Rewind");
        started.get(0).pause().stop();
        pump();
        String file = new String(java.nio.file.Files.readAllBytes(list.getFileStreamPath("audio_cache.dat").toPath()), "UTF-8");
        assertTrue(file, file.contains(uri + "\tNONE\t0\t"));
    }

    @Test
    public void aLengthThePlayerLearnedSurvivesTheListsReload() throws Exception {
        save(playlist("/1000.mp3"));
        startList();
        AudioService audio = host.bind(AudioService.class);
        AudioCacheService cache = host.bind(AudioCacheService.class);
        // Plays row 1, seeks to 30000 ms and pauses, then plays row 0 from its own screen.
        // Reopening row 1 must restore the bar from the cached progress and resume from there.
        Podcast_1580905153_31bc4c1c73_Episode episode = open(1);
        episode.findViewById(R.id.play).performClick();
        pump();
        android.widget.SeekBar bar = (android.widget.SeekBar) episode.findViewById(R.id.seekbar);
        bar.setProgress(30000);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        episode.findViewById(R.id.pause).performClick();
        back();
        open(0).findViewById(R.id.play).performClick();
        back();
        bar = (android.widget.SeekBar) open(1).findViewById(R.id.seekbar);
        assertEquals(cache.getProgress(server.url("/1000.mp3")), bar.getProgress());
        assertTrue(bar.getProgress() >= 30000);
        bar.getRootView().findViewById(R.id.play).performClick();
        pump();
        assertTrue(audio.getPosition() >= 30000);
    }

    /** Opens the row's episode over the list, which stops. */
    private Podcast_1580905153_31bc4c1c73_Episode open(int position) throws Exception {
        row(position).performClick();
        // The list stops before the episode screen starts, as it does when another activity covers
        // it.
        started.get(0).pause().stop();
        return start(Podcast_1580905153_31bc4c1c73_Episode.class, nextStartedActivity());
    }

    /** Closes the episode screen and returns to the list, which restarts. */
    private void back() throws Exception {
        pump();
        // The last started controller is the episode screen, which is removed and destroyed; the
        // first, the list, then goes through restart, start and resume.
        started.remove(started.size() - 1).pause().stop().destroy();
        started.get(0).restart().start().resume();
        pump();
    }

    @Test
    public void thePlayerTypePreferenceChoosesStreamingOrDownloadingFirst() throws Exception {
        Playlist saved = playlist("/1000.mp3", "/2000.mp3");
        // Item 2 gets a 60 second duration; row 1's item is left as saved.
        saved.getItem(2).duration = 60;
        save(saved);
        startList();
        AudioService audio = host.bind(AudioService.class);
        AudioCacheService cache = host.bind(AudioCacheService.class);
        // With the default player type, play on a remote episode streams and leaves no local file.
        row(1).performClick();
        Podcast_1580905153_31bc4c1c73_Episode episode = start(Podcast_1580905153_31bc4c1c73_Episode.class, nextStartedActivity());
        episode.findViewById(R.id.play).performClick();
        pump();
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertFalse(cache.hasLocalFile(server.url("/1000.mp3")));

        // commit writes the preference at once, before the next row is opened.
        PreferenceManager.getDefaultSharedPreferences(ServiceHost.app()).edit()
                .putString(PodcastPreferences.KEY_PLAYER_TYPE, PlayerType.DOWNLOAD_FIRST.name()).commit();
        row(2).performClick();
        episode = start(Podcast_1580905153_31bc4c1c73_Episode.class, nextStartedActivity());
        ((android.widget.SeekBar) episode.findViewById(R.id.seekbar)).setProgress(20000);
        episode.findViewById(R.id.play).performClick();
        host.await("com.mivorio.dev459376.app967193.AudioCache.broadcast.DOWNLOADED");
        pump();
        assertTrue(cache.hasLocalFile(server.url("/2000.mp3")));
        assertEquals(server.url("/2000.mp3"), audio.getCurrentItem().uri);
        assertTrue(audio.isPlayingLocalFile());
        assertTrue(audio.getPosition() >= 20000);
    }
}
