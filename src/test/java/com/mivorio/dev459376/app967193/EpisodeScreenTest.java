/*
 * Drives the episode screen under Robolectric and checks what it shows and how its seek bar,
 * buttons and menus steer the AudioService and AudioCacheService it works with. It also checks
 * which download and player broadcasts it reacts to. Each test starts from openEpisode, which
 * fills a three item playlist and opens the screen on track 1. The playlist holds the bundled
 * Welcome item and two paths served by the test server. openEpisode then binds both services, so
 * later steps can read playback and cache state back from them as well as from the views.
 */
package com.mivorio.dev459376.app967193;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** J9 to J11 on the episode screen as the list opens it. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest extends PodcastScreens {
    /**
     * Prefix of the extra keys in the broadcasts sent below; each key is this prefix plus a name
     * such as FROM_URI or SEEK_POSITION.
     */
    private static final String EXTRA = "com.mivorio.dev459376.app967193.extra.";

    private Podcast_1580905153_31bc4c1c73_Episode episode;
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Server URL of track 1, the key under which the cache keeps that episode's progress, status
     * and local copy.
     */
    private String remote;

    @Before
    public void openEpisode() throws Exception {
        Playlist playlist = playlist("/1000.mp3", "/slow.mp3");
        // Item 0 loses its description and gets a 60 second duration. Item 1 gets a date three
        // days back, formatted as RFC 822 in the US locale. Item 2 gets text that DateParser
        // rejects, so each date path of the screen has a track.
        playlist.getItem(0).description = null;
        playlist.getItem(0).duration = 60;
        playlist.getItem(1).pubDate = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US)
                .format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)));
        playlist.getItem(2).pubDate = "Spring 2020";
        // Set as the manager's current playlist before the screen starts, so the screen opens on
        // this playlist.
        Podcast_1580905153_31bc4c1c73_PlaylistManager.setCurrentPlaylist(playlist);
        remote = server.url("/1000.mp3");
        episode = start(Podcast_1580905153_31bc4c1c73_Episode.class, track(1));
        // Bound after start; the later asserts read the playback and cache state from these
        // instances.
        audio = host.bind(AudioService.class);
        cache = host.bind(AudioCacheService.class);
    }

    /**
     * The intent the list sends for a row, with the zero-based position in TRACK_INDEX.
     */
    private static Intent track(int index) {
        return new Intent(ServiceHost.app(), Podcast_1580905153_31bc4c1c73_Episode.class).putExtra("TRACK_INDEX", index);
    }

    /**
     * Switches the open screen to another track through onNewIntent, as a second launch of the
     * same activity would, then pumps before the caller asserts.
     */
    private void show(int index) throws Exception {
        episode.onNewIntent(track(index));
        pump();
    }

    private String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    private SeekBar seekBar() {
        return (SeekBar) episode.findViewById(R.id.seekbar);
    }

    /**
     * setProgress alone reports the change as not coming from the user, so the listener is called
     * by hand with fromUser true; idling the main looper runs whatever the listener posted.
     */
    private void drag(int position) {
        seekBar().setProgress(position);
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), position, true);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Calls onPrepareOptionsMenu on the menu Robolectric holds, so item visibility reflects the
     * screen's state now rather than when the menu was built.
     */
    private Menu options() {
        Menu menu = shadowOf(episode).getOptionsMenu();
        episode.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void click(int id) throws Exception {
        episode.onOptionsItemSelected(options().findItem(id));
        pump();
    }

    /**
     * The added CATEGORY_DEFAULT must appear in a receiver's filter for IntentFilter matching to
     * accept the intent; idling the main looper delivers it before the caller asserts.
     */
    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(episode).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showsTheEpisodesTitlePlaceDateAndDescription() throws Exception {
        assertEquals("Served /1000.mp3", text(R.id.title_text));
        // Index 1 of three items is shown one-based, as 2 of 3.
        assertEquals("2 of 3", text(R.id.track_text));
        // The date set three days before now is written relative to the current time.
        assertEquals("3 days ago", text(R.id.date_text));
        assertEquals("Served /1000.mp3", text(R.id.description_text));

        show(2);
        // Text that DateParser returns null for is shown as stored.
        assertEquals("Spring 2020", text(R.id.date_text));
        show(0);
        assertEquals("Welcome", text(R.id.title_text));
        // For item 0 the date view is hidden rather than left blank, and a null description gives
        // the No description text.
        assertEquals(View.GONE, episode.findViewById(R.id.date_text).getVisibility());
        assertEquals("No description", text(R.id.description_text));
    }

    @Test
    public void playsFromTheSeekBarsPositionPausesSeeksAndBlinksWhenStopped() throws Exception {
        show(0);
        // A drag before play stores the position in the cache under the item's uri, welcome.wav,
        // and updates the time text: 4000 ms reads 0:04.
        drag(4000);
        assertEquals(4000, cache.getProgress("welcome.wav"));
        assertEquals("0:04", text(R.id.time_current));

        // Play starts from the stored position, so the player is at or past 4000 ms.
        episode.findViewById(R.id.play).performClick();
        pump();
        assertTrue(audio.isPlaying());
        assertEquals("welcome.wav", audio.getCurrentItem().uri);
        assertTrue(audio.getPosition() >= 4000);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", text(R.id.status_text));

        // While playing, a drag moves the player itself.
        drag(20000);
        assertTrue(audio.getPosition() >= 20000);

        View time = episode.findViewById(R.id.time_current);
        // Steps at most two blink intervals and stops as soon as the time view is invisible, so
        // the check holds whichever phase the blink was in.
        for (int tick = 0; tick < 2 && time.getVisibility() == View.VISIBLE; tick++) {
            ShadowLooper.idleMainLooper(BlinkTimer.INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
        assertEquals(View.INVISIBLE, time.getVisibility());
        // Pausing brings the time view back to visible.
        episode.findViewById(R.id.pause).performClick();
        pump();
        assertTrue(audio.isPaused());
        assertEquals("Paused", text(R.id.status_text));
        assertEquals(View.VISIBLE, time.getVisibility());

        // Stop resets the time to 0:00, and one more interval flips the view's visibility, so the
        // blink keeps running after a stop.
        click(R.id.stop);
        assertEquals("0:00", text(R.id.time_current));
        int before = time.getVisibility();
        ShadowLooper.idleMainLooper(BlinkTimer.INTERVAL_MS, TimeUnit.MILLISECONDS);
        assertNotEquals(before, time.getVisibility());
    }

    @Test
    public void reopeningAnEpisodeOfUnknownLengthResumesItsRememberedPosition() throws Exception {
        // Plays track 1, seeks to 30000 ms and pauses, then plays track 2 so track 1 is no longer
        // current. A fresh screen on track 1 must then take its bar position from the cache and
        // resume playback from there.
        episode.findViewById(R.id.play).performClick();
        pump();
        drag(30000);
        episode.findViewById(R.id.pause).performClick();
        pump();
        show(2);
        episode.findViewById(R.id.play).performClick();
        pump();
        episode = start(Podcast_1580905153_31bc4c1c73_Episode.class, track(1));
        assertEquals(cache.getProgress(remote), seekBar().getProgress());
        assertTrue(seekBar().getProgress() >= 30000);
        episode.findViewById(R.id.play).performClick();
        pump();
        assertTrue(audio.getPosition() >= 30000);
    }

    @Test
    public void theOptionsMenuDownloadsCancelsDeletesAndFollowsThePlayer() throws Exception {
        // With no local copy and nothing playing, Download is the only one of these four items
        // shown.
        Menu menu = options();
        assertTrue(menu.findItem(R.id.download).isVisible());
        assertFalse(menu.findItem(R.id.cancel_download).isVisible());
        assertFalse(menu.findItem(R.id.delete).isVisible());
        assertFalse(menu.findItem(R.id.goto_current_track).isVisible());

        // The wait for the cache's DOWNLOADED broadcast comes before the menu is checked for
        // Delete in place of Download.
        click(R.id.download);
        host.await("com.mivorio.dev459376.app967193.AudioCache.broadcast.DOWNLOADED");
        pump();
        assertFalse(options().findItem(R.id.download).isVisible());
        assertTrue(options().findItem(R.id.delete).isVisible());
        assertEquals("Downloaded", text(R.id.status_text));
        // The local path is read while the copy exists, so its removal can be checked after the
        // delete.
        File copy = new File(cache.getLocalPath(remote));
        click(R.id.delete);
        host.await("com.mivorio.dev459376.app967193.AudioCache.broadcast.DELETED");
        assertFalse(copy.exists());
        assertEquals("Deleted", text(R.id.status_text));

        // Track 2's download is cancelled before the server is released. The loop pumps for at
        // most ten seconds until the menu offers Cancel, and the cache must end with status
        // CANCELLED.
        show(2);
        click(R.id.download);
        long end = System.currentTimeMillis() + 10000;
        while (!options().findItem(R.id.cancel_download).isVisible() && System.currentTimeMillis() < end) {
            pump();
        }
        assertTrue(options().findItem(R.id.cancel_download).isVisible());
        click(R.id.cancel_download);
        server.release();
        pump();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(server.url("/slow.mp3")));

        // Playing track 0 and then showing track 1 makes the menu offer the way back to the
        // playing track; following it shows Welcome again.
        show(0);
        episode.findViewById(R.id.play).performClick();
        pump();
        show(1);
        assertTrue(options().findItem(R.id.goto_current_track).isVisible());
        click(R.id.goto_current_track);
        assertEquals("Welcome", text(R.id.title_text));
        // Rewind sets the player position to 0 and stop leaves it Stopped.
        click(R.id.rewind);
        assertEquals(0, audio.getPosition());
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());

        click(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), nextStartedActivity().getComponent().getClassName());
        // The share text is Listening to, the title, item 1's date in brackets in the platform's
        // abbreviated date format, and the server URL.
        show(1);
        click(R.id.share);
        assertEquals("Listening to Served /1000.mp3 (" + android.text.format.DateUtils.formatDateTime(episode,
                DateParser.parse(audio.getPlaylist().getItem(1).pubDate).getTime(),
                android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL) + ") " + remote,
                nextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theControlsContextMenuOffersWhatTheEpisodeCanDo() throws Exception {
        View play = episode.findViewById(R.id.play);
        // A remote episode that is neither downloaded nor playing offers exactly these three
        // entries, in this order.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream"), titles(contextMenu(play)));
        episode.onContextItemSelected(item(contextMenu(play), "Stream"));
        pump();
        assertTrue(audio.isPlaying() && audio.isStreaming());
        // While streaming, Pause and Stop are offered and Play is not; containsAll lets other
        // entries appear too.
        List<String> playing = titles(contextMenu(episode.findViewById(R.id.pause)));
        assertTrue(playing.toString(), playing.containsAll(Arrays.asList("Download and play", "Download", "Pause", "Stop")));
        assertFalse(playing.contains("Play"));

        // Download and play while streaming fetches the file and moves playback to the local copy.
        // The menu then lists the player controls and Delete download, and deleting removes the
        // cached file.
        episode.onContextItemSelected(item(contextMenu(episode.findViewById(R.id.pause)), "Download and play"));
        host.await("com.mivorio.dev459376.app967193.AudioCache.broadcast.DOWNLOADED");
        pump();
        assertTrue(audio.isPlayingLocalFile());
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind", "Delete download"), titles(contextMenu(play)));
        episode.onContextItemSelected(item(contextMenu(play), "Delete download"));
        host.await("com.mivorio.dev459376.app967193.AudioCache.broadcast.DELETED");
        assertFalse(cache.hasLocalFile(remote));
    }

    @Test
    public void aLiveStreamPlaysFromTheNetwork() throws Exception {
        // Marking item 2 a live stream leaves Play as its only context entry, and playing streams
        // from the server URL itself.
        Podcast_1580905153_31bc4c1c73_PlaylistManager.getCurrentPlaylist().getItem(2).sourceType = AudioItem.AudioSourceType.LIVE_STREAM;
        show(2);
        View play = episode.findViewById(R.id.play);
        assertEquals(Arrays.asList("Play"), titles(contextMenu(play)));
        episode.onContextItemSelected(item(contextMenu(play), "Play"));
        pump();
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(server.url("/slow.mp3"), audio.getCurrentItem().uri);
    }

    @Test
    public void followsDownloadBroadcastsForThisEpisodeOnly() throws Exception {
        String progress = "com.mivorio.dev459376.app967193.FileDownloader.broadcast.PROGRESS";
        // The first progress names /slow.mp3 while the screen shows /1000.mp3, so the status stays
        // empty.
        broadcast(new Intent(progress).putExtra(EXTRA + "FROM_URI", server.url("/slow.mp3"))
                .putExtra(EXTRA + "PROGRESS_BYTES", 1024L).putExtra(EXTRA + "TOTAL_BYTES", 4096L));
        assertEquals("", text(R.id.status_text));

        // 1024 of 4096 bytes: the pattern accepts any locale's number form before kB, and the bar
        // gets progress 1 and max 4 for those byte counts.
        broadcast(new Intent(progress).putExtra(EXTRA + "FROM_URI", remote)
                .putExtra(EXTRA + "PROGRESS_BYTES", 1024L).putExtra(EXTRA + "TOTAL_BYTES", 4096L));
        assertTrue(text(R.id.status_text), text(R.id.status_text).matches("Downloading 1\\S* kB of 4\\S* kB"));
        ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(1, bar.getProgress());
        assertEquals(4, bar.getMax());
        // A progress broadcast without TOTAL_BYTES still updates the text, now from 2048 bytes.
        broadcast(new Intent(progress).putExtra(EXTRA + "FROM_URI", remote).putExtra(EXTRA + "PROGRESS_BYTES", 2048L));
        assertTrue(text(R.id.status_text), text(R.id.status_text).startsWith("Downloading 2"));

        // Cancel also hides the progress bar.
        broadcast(new Intent("com.mivorio.dev459376.app967193.FileDownloader.broadcast.CANCELLED").putExtra(EXTRA + "FROM_URI", remote));
        assertEquals("Cancelled", text(R.id.status_text));
        assertEquals(View.GONE, bar.getVisibility());
        String error = "com.mivorio.dev459376.app967193.FileDownloader.broadcast.ERROR";
        broadcast(new Intent(error).putExtra(EXTRA + "FROM_URI", remote).putExtra(EXTRA + "ERROR_MESSAGE", "Gone"));
        assertEquals("Error: Gone", text(R.id.status_text));
        // Without ERROR_MESSAGE the status is only Error.
        broadcast(new Intent(error).putExtra(EXTRA + "FROM_URI", remote));
        assertEquals("Error", text(R.id.status_text));

        String prefix = "com.mivorio.dev459376.app967193.AudioCache.broadcast.";
        broadcast(new Intent(prefix + "DOWNLOADED").putExtra(EXTRA + "FROM_URI", remote));
        assertEquals("Downloaded", text(R.id.status_text));
        // STATUS_CHANGE names the episode with FILE rather than FROM_URI and gives the status
        // name, shown as Queued.
        broadcast(new Intent(prefix + "STATUS_CHANGE").putExtra(EXTRA + "FILE", remote).putExtra(EXTRA + "STATUS", "QUEUED"));
        assertEquals("Queued", text(R.id.status_text));
        broadcast(new Intent(prefix + "CANCELLED").putExtra(EXTRA + "FROM_URI", remote));
        assertEquals("Cancelled", text(R.id.status_text));
        broadcast(new Intent(prefix + "ERROR").putExtra(EXTRA + "FROM_URI", remote).putExtra(EXTRA + "ERROR_MESSAGE", "Full"));
        assertEquals("Error: Full", text(R.id.status_text));

        // The Cancel item follows the cache status, so the status is set before each broadcast.
        // LOADED names the cache file rather than an episode, yet the menu is still updated once
        // the status is READY.
        cache.setStatus(remote, CacheItem.CacheStatus.DOWNLOADING);
        broadcast(new Intent(prefix + "DOWNLOADING").putExtra(EXTRA + "FROM_URI", remote));
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.cancel_download).isVisible());
        cache.setStatus(remote, CacheItem.CacheStatus.READY);
        broadcast(new Intent(prefix + "LOADED").putExtra(EXTRA + "FILENAME", "audio_cache.dat"));
        assertFalse(shadowOf(episode).getOptionsMenu().findItem(R.id.cancel_download).isVisible());

        // Deleted clears itself: after 4.5 seconds of looper time the status text is empty.
        broadcast(new Intent(prefix + "DELETED").putExtra(EXTRA + "FROM_URI", remote));
        assertEquals("Deleted", text(R.id.status_text));
        ShadowLooper.idleMainLooper(4500, TimeUnit.MILLISECONDS);
        assertEquals("", text(R.id.status_text));
    }

    @Test
    public void followsThePlayersBroadcastsForThisEpisodeOnly() throws Exception {
        String prefix = "com.mivorio.dev459376.app967193.broadcast.";
        Playlist playlist = Podcast_1580905153_31bc4c1c73_PlaylistManager.getCurrentPlaylist();
        episode.findViewById(R.id.play).performClick();
        pump();
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", text(R.id.status_text));
        // A Playing state whose CURRENT_ITEM is another track shows this screen as not playing,
        // with Play visible and the time at 0:00.
        broadcast(new Intent(prefix + "STATE_CHANGED").putExtra(EXTRA + "STATE", "Playing")
                .putExtra(EXTRA + "PLAYER_TYPE", 2).putExtra(EXTRA + "CURRENT_ITEM", playlist.getItem(2)));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));

        // A position for this episode's uri moves the bar, the time text (45000 ms is 0:45) and
        // the cached progress; a position for another file changes nothing.
        broadcast(new Intent(prefix + "POSITION_CHANGED").putExtra(EXTRA + "FILE", remote).putExtra(EXTRA + "SEEK_POSITION", 45000));
        assertEquals(45000, seekBar().getProgress());
        assertEquals("0:45", text(R.id.time_current));
        assertEquals(45000, cache.getProgress(remote));
        broadcast(new Intent(prefix + "POSITION_CHANGED").putExtra(EXTRA + "FILE", "other").putExtra(EXTRA + "SEEK_POSITION", 1000));
        assertEquals(45000, seekBar().getProgress());

        // TRACK_CHANGED switches the screen to the given index, and a player ERROR shows Error
        // without the message.
        broadcast(new Intent(prefix + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", 2));
        assertEquals("Served /slow.mp3", text(R.id.title_text));
        broadcast(new Intent(prefix + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", "Bad"));
        assertEquals("Error", text(R.id.status_text));
    }
}
