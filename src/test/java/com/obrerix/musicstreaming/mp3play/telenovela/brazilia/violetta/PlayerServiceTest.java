/*
 * Checks PlayerService through the PlayerServiceExample harness. Each test writes silent WAV files
 * of chosen lengths into a temporary folder and starts the service on them. It then taps the
 * notification or preview screen, or advances the main looper's clock. Finally it asserts on the
 * notification's views, the static mediaPlayer and currentSelected, and the last broadcast. The
 * shadow player's position moves only as the looper clock is advanced, so positions and track ends
 * fall on exact milliseconds.
 */
package com.obrerix.musicstreaming.mp3play.telenovela.brazilia.violetta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /**
     * A new folder per test holds the WAV files and is removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The harness runs inside this test's Robolectric environment; its service, app and preview
     * fields are read directly.
     */
    final PlayerServiceExample android = new PlayerServiceExample();

    /** A silent WAV file of the given length, at 1000 frames a second. */
    String wav(String name, int millis) throws Exception {
        File file = new File(folder.getRoot(), name);
        // 8-bit mono at 1000 frames a second makes one byte one millisecond. So millis zero bytes
        // last exactly millis ms, which wavInfo reads back: wav("a.wav", 3000) lasts 3000 ms.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[millis]),
                new AudioFormat(1000, 8, 1, true, false), millis), AudioFileFormat.Type.WAVE, file);
        // A plain path, not a URL, as offline tracks use.
        return file.getPath();
    }

    /** Tracks "id i", "Track i", "lyrics i" at the given urls. */
    static ArrayList<ItemListTrack> tracks(String... urls) {
        ArrayList<ItemListTrack> tracks = new ArrayList<>();
        for (int i = 0; i < urls.length; i++) {
            // Using index i in ids and names lets assertions match "id 0" or "Track 0" against
            // currentSelected.
            tracks.add(new ItemListTrack("id " + i, "Track " + i, urls[i], "lyrics " + i));
        }
        return tracks;
    }

    String songName() {
        return ((TextView) android.notificationView().findViewById(R.id.player_song_name)).getText().toString();
    }

    Intent lastBroadcast() {
        List<Intent> sent = shadowOf(android.app).getBroadcastIntents();
        // Throws IndexOutOfBoundsException if nothing has been broadcast yet.
        return sent.get(sent.size() - 1);
    }

    ShadowMediaPlayer.State state(MediaPlayer player) {
        return shadowOf(player).getState();
    }

    void idleFor(int millis) {
        // Moves the main looper's clock; the shadow player's position and completion follow it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startPlaysTheSelectedTrackInTheForeground() throws Exception {
        // The space in "b c.wav" checks that offline paths reach the player unchanged, unlike
        // streamed URLs.
        String path = wav("b c.wav", 4500);
        android.start(tracks(wav("a.wav", 3000), path), 1, "offline");

        assertEquals(PlayerService.ACTION_PLAY_START, lastBroadcast().getAction());
        assertEquals(1, lastBroadcast().getIntExtra("SELECT", -1));
        Notification notification = android.notification();
        assertEquals("Music Player", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Track 1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Track 1", songName());
        assertEquals(DataSource.toDataSource(path), shadowOf(PlayerService.mediaPlayer).getDataSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        // 4500 is the file's own length, read back through wavInfo.
        assertEquals(4500, android.service.get().maxDurations());
    }

    @Test
    public void streamedUrlsGetTheirSpacesEncoded() throws Exception {
        String url = "file://" + wav("b c.wav", 4500);
        android.start(tracks(url), 0, "stream");

        assertEquals(DataSource.toDataSource(url.replace(" ", "%20")),
                shadowOf(PlayerService.mediaPlayer).getDataSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void anUnplayableTrackLeavesTheServiceUpWithItsNotification() throws Exception {
        // The missing first file gets no media info. The service is expected to stay up, not
        // playing but still showing Track 0, and next is expected to play the second track.
        android.start(tracks(folder.getRoot() + "/missing.wav", wav("a.wav", 3000)), 0, "offline");

        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals("Track 0", songName());

        android.tap("next");
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals("Track 1", songName());
    }

    @Test
    public void pauseAndPlayFromTheNotificationSwapTheButtonsAndTheScreensIcon() throws Exception {
        android.start(tracks(wav("a.wav", 3000)), 0, "offline");
        // Opens the screen first so playPauseButton exists when its icon is checked.
        android.tap("open");

        android.tap("pause");
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(View.GONE, android.notificationView().findViewById(R.id.player_pause).getVisibility());
        assertEquals(View.VISIBLE, android.notificationView().findViewById(R.id.player_play).getVisibility());
        // While paused the screen's button shows playys; while playing it shows pausse.
        assertEquals(R.mipmap.playys, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());

        android.tap("play");
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, android.notificationView().findViewById(R.id.player_pause).getVisibility());
        assertEquals(View.GONE, android.notificationView().findViewById(R.id.player_play).getVisibility());
        assertEquals(R.mipmap.pausse, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void nextAndPreviousWrapAroundAndPlayTheNewTrack() throws Exception {
        String path = wav("a.wav", 3000);
        // Starting at the last of three tracks makes next wrap from 2 to 0 and previous wrap from
        // 0 back to 2. Only the third file lasts 2000 ms, so maxDurations shows which file is
        // loaded.
        android.start(tracks(path, path, wav("c.wav", 2000)), 2, "offline");
        // Kept so the test can check that changing track releases the old player, leaving it in
        // END.
        MediaPlayer old = PlayerService.mediaPlayer;

        // Pausing first shows that next starts the new track even from a paused state.
        android.tap("pause");
        android.tap("next");
        assertEquals(0, PlayerService.currentSelected);
        Intent change = lastBroadcast();
        assertEquals(PlayerService.ACTION_PLAY_CHANGE, change.getAction());
        assertEquals(0, change.getIntExtra("SELECT", -1));
        assertEquals("id 0", change.getStringExtra("TRACKID"));
        assertEquals("lyrics 0", change.getStringExtra("LYRICS"));
        assertEquals(ShadowMediaPlayer.State.END, state(old));
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, android.notificationView().findViewById(R.id.player_pause).getVisibility());
        assertEquals("Track 0", songName());

        android.tap("previous");
        assertEquals(2, PlayerService.currentSelected);
        assertEquals(2000, android.service.get().maxDurations());
        assertEquals("Track 2", songName());
    }

    @Test
    public void aFinishedTrackMovesOnToTheNextWrappingAtTheEnd() throws Exception {
        android.start(tracks(wav("a.wav", 3000), wav("b.wav", 2000)), 1, "offline");

        // Track 1 lasts 2000 ms, so idling 2000 ms ends it. Being the last track, it is expected
        // to be followed by track 0, whose 3000 ms length confirms the new file.
        idleFor(2000);
        Intent completed = lastBroadcast();
        assertEquals(PlayerService.ACTION_PLAY_COMPLETED, completed.getAction());
        assertEquals(0, completed.getIntExtra("SELECT", -1));
        assertEquals("id 0", completed.getStringExtra("TRACKID"));
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals("Track 0", songName());
        assertEquals(3000, android.service.get().maxDurations());
    }

    @Test
    public void closeFromTheNotificationEndsTheProcess() throws Exception {
        android.start(tracks(wav("a.wav", 3000)), 0, "offline");

        // Close is expected to end the process with status 0.
        assertEquals(Integer.valueOf(0), PlayerServiceExample.exitStatus(() -> android.tap("close")));
    }

    @Test
    public void theNotificationOpensThePlayerScreenWhoseButtonTogglesPlayback() throws Exception {
        String path = wav("a.wav", 3000);
        // The same file twice, so either index plays; starting at 1 puts "Track 1" and "lyrics 1"
        // on the screen.
        android.start(tracks(path, path), 1, "offline");

        android.tap("open");
        assertEquals("Track 1", android.preview.trackName.getText().toString());
        assertEquals("lyrics 1", android.preview.trackLyrics.getText().toString());

        android.tap("button");
        assertFalse(PlayerService.mediaPlayer.isPlaying());

        // The ACTION_PLAY_CHANGE broadcast from next is expected to refresh the open screen
        // through its receiver.
        android.tap("next");
        assertEquals("Track 0", android.preview.trackName.getText().toString());
        assertEquals("lyrics 0", android.preview.trackLyrics.getText().toString());
    }

    @Test
    public void aBoundClientSeeksReadsThePlayerAndToggles() throws Exception {
        android.start(tracks(wav("a.wav", 3000)), 0, "offline");
        // Binds with an empty Intent, as any bound client could.
        PlayerService service = ((PlayerService.PlayerBinder) android.service.get().onBind(new Intent())).getService();

        idleFor(500);
        // 500 ms of idling moves a playing track exactly 500 ms.
        assertEquals(500, service.currentPositions());
        assertEquals(3000, service.maxDurations());
        // While playing, mPausePlay is expected to pause and return false. While paused, it is
        // expected to resume at the given millisecond and return true, as the later calls show.
        assertFalse(service.mPausePlay(0));
        service.seekPosition(1200);
        // Runs the posted seek so the new position is visible.
        idleFor(0);
        assertEquals(1200, service.currentPositions());
        // seekPosition is expected to leave the track playing even after the pause above.
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertFalse(service.mPausePlay(0));
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertTrue(service.mPausePlay(700));
        idleFor(0);
        assertEquals(700, service.currentPositions());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void stoppingTheServiceFreesThePlayerAndUnregistersTheReceiver() throws Exception {
        android.start(tracks(wav("a.wav", 3000)), 0, "offline");
        MediaPlayer player = PlayerService.mediaPlayer;

        // Destroying is expected to release the player into END, clear the static field and
        // unregister the notification receiver.
        android.service.destroy();
        assertEquals(ShadowMediaPlayer.State.END, state(player));
        assertNull(PlayerService.mediaPlayer);
        assertTrue(shadowOf(android.app).getReceiversForIntent(new Intent(PlayerService.NOTIFY_NEXT)).isEmpty());
    }

    @Test
    public void playAfterPauseResumesWhereTheTrackPaused() throws Exception {
        String path = wav("a.wav", 3000);
        android.start(tracks(path, path), 1, "offline");

        // The position at the pause is 2000 ms, and play is expected to resume there rather than
        // at 0.
        idleFor(2000);
        android.tap("pause");
        android.tap("play");
        assertEquals(2000, android.service.get().currentPositions());
    }

    @Test
    public void mainModePicksAtRandomAndSaysWhichTrackItPicked() throws Exception {
        // Ten copies of one playable file, so whichever index is picked plays.
        String[] urls = new String[10];
        Arrays.fill(urls, wav("a.wav", 3000));
        android.start(tracks(urls), 0, "main");

        StringBuilder picks = new StringBuilder();
        for (int tap = 0; tap < 5; tap++) {
            android.tap("next");
            assertEquals(PlayerService.currentSelected, lastBroadcast().getIntExtra("SELECT", -1));
            assertEquals("id " + PlayerService.currentSelected, lastBroadcast().getStringExtra("TRACKID"));
            picks.append(PlayerService.currentSelected);
        }
        // Five picks in the order 1 to 5 is what stepping forward would give; a random choice
        // matches it only rarely.
        assertNotEquals("12345", picks.toString());
    }

    @Test
    public void aSecondStartFreesTheOldPlayerAndKeepsOneReceiver() throws Exception {
        String path = wav("a.wav", 3000);
        android.start(tracks(path, path, path), 0, "offline");
        MediaPlayer old = PlayerService.mediaPlayer;

        // A second start on the same service, with start id 2 and index 1, as a repeated
        // startService delivers.
        android.service.withIntent(android.intent(tracks(path, path, path), 1, "offline")).startCommand(0, 2);
        idleFor(0);
        assertEquals(ShadowMediaPlayer.State.END, state(old));
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        // next from the new index 1 gives 2, showing that the second start's selection took
        // effect.
        android.tap("next");
        assertEquals(2, PlayerService.currentSelected);

        android.service.destroy();
        // After one destroy no NOTIFY_NEXT receiver remains, so the second start did not leave an
        // extra one registered.
        assertTrue(shadowOf(android.app).getReceiversForIntent(new Intent(PlayerService.NOTIFY_NEXT)).isEmpty());
    }
}
