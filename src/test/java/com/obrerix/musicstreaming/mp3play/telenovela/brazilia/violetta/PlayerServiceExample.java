/*
 * Drives PlayerService under Robolectric from system properties. It builds the track list, starts
 * and binds the service, then replays a comma-separated list of taps on the notification, the
 * preview screen or the clock, printing one report line after each. The media player is backed by
 * wavInfo, so only real WAV files play, for their true length. broadcastsSeen makes each line show
 * only the broadcasts its tap caused, and a tap that calls System.exit is caught by exitStatus and
 * ends the run.
 */
package com.obrerix.musicstreaming.mp3play.telenovela.brazilia.violetta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts PlayerService as Android would and taps it as a user would. Run it as
 * mvn -q test -Dtest=PlayerServiceExample -Dtracks="id|name|url|lyrics;..." -Dselected=0
 * -Dmode=offline -Dtaps=next,previous,pause,play,complete,open,button,close
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceExample {

    /**
     * The application that receives the service's broadcasts and bindings; shadowOf(app) reads
     * back what was sent.
     */
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<PlayerService> service;
    PreviewActivity preview;
    /**
     * Number of broadcast intents already printed. report prints only the ones after this index
     * and then moves it to the end.
     */
    int broadcastsSeen;

    /** The audio device: plays a readable WAV file, a path or a file: URL, at its real length. */
    static ShadowMediaPlayer.MediaInfo wavInfo(DataSource dataSource) {
        try {
            // Reads DataSource's private "dataSource" field by reflection to get the path string
            // the player was given.
            Field name = DataSource.class.getDeclaredField("dataSource");
            name.setAccessible(true);
            String path = (String) name.get(dataSource);
            if (path.startsWith("file:")) {
                path = path.replaceFirst("^file:(//)?", "").replace("%20", " ");
            }
            AudioFileFormat wav = AudioSystem.getAudioFileFormat(new File(path));
            // Length in milliseconds is frames times 1000 over frame rate: 4500 frames at 1000
            // frames a second gives 4500. The long multiply keeps large frame counts from
            // overflowing int.
            return new ShadowMediaPlayer.MediaInfo(
                    (int) (wav.getFrameLength() * 1000L / (long) wav.getFormat().getFrameRate()), 0);
        } catch (Exception e) {
            // Any failure, such as a missing or non-WAV file, gives no media info. The tests use
            // this to make a track unplayable.
            return null;
        }
    }

    static ArrayList<ItemListTrack> tracks(String list) {
        ArrayList<ItemListTrack> tracks = new ArrayList<>();
        for (String track : list.split(";")) {
            // The -1 limit keeps empty fields, so "1|A||" gives id "1", name "A" and an empty url
            // and lyrics. An entry with fewer than four fields throws
            // ArrayIndexOutOfBoundsException.
            String[] field = track.split("\\|", -1);
            tracks.add(new ItemListTrack(field[0], field[1], field[2], field[3]));
        }
        return tracks;
    }

    Intent intent(ArrayList<ItemListTrack> tracks, int selected, String mode) {
        return new Intent(app, PlayerService.class).putExtra("SONGS", tracks)
                .putExtra("SELECTED", selected).putExtra("ACTIVITY", mode);
    }

    void start(ArrayList<ItemListTrack> tracks, int selected, String mode) {
        // Must be set before the service creates its player; otherwise the shadow player has no
        // media info for the data source.
        ShadowMediaPlayer.setMediaInfoProvider(PlayerServiceExample::wavInfo);
        Intent intent = intent(tracks, selected, mode);
        // create then startCommand(0, 1) follows a real start: onCreate, then onStartCommand with
        // flags 0 and start id 1.
        service = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
        // Robolectric does not bind to services on its own. This registers the binder that
        // bindService calls, such as PreviewActivity's, receive.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.get().onBind(intent));
        // Runs the posted main-looper work so the player has started before the first report.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a tap and returns the status that it ends the process with, or null if it does not. */
    static Integer exitStatus(Runnable tap) {
        // One-element array so the anonymous manager can hand the status back.
        final Integer[] status = {null};
        // Every permission check passes except exit, which records the code and throws to unwind
        // the tap instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            tap.run();
        } catch (RuntimeException e) {
            // Without a recorded exit, the exception is a real failure and is rethrown.
            if (status[0] == null) {
                throw e;
            }
        } finally {
            // Removed in finally, so later code runs without the manager even when the tap throws.
            System.setSecurityManager(null);
        }
        return status[0];
    }

    Notification notification() {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    View notificationView() {
        // Inflates the notification's RemoteViews into a new FrameLayout, so each call reflects
        // the most recently posted notification.
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    /** Taps a button of the posted notification as the user does. */
    void tapNotification(int buttonId) {
        notificationView().findViewById(buttonId).performClick();
        // Idles so the broadcast from the click is delivered and handled before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tap(String tap) {
        switch (tap) {
            case "next": tapNotification(R.id.player_next); break;
            case "previous": tapNotification(R.id.player_previous); break;
            case "pause": tapNotification(R.id.player_pause); break;
            case "play": tapNotification(R.id.player_play); break;
            case "close": tapNotification(R.id.player_close); break;
            case "complete":
                PlayerService player = service.get();
                // Advances the clock by the remaining time, duration minus position, for example
                // 3000 - 500 = 2500 ms, so the track reaches its end.
                shadowOf(Looper.getMainLooper()).idleFor(
                        Duration.ofMillis(player.maxDurations() - player.currentPositions()));
                break;
            case "open":
                // Opens PreviewActivity with the Intent saved in the notification's contentIntent,
                // as tapping the notification body would.
                preview = Robolectric.buildActivity(PreviewActivity.class,
                        shadowOf(notification().contentIntent).getSavedIntent()).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                break;
            case "button":
                // Needs an earlier "open"; otherwise the static button is null and this throws
                // NullPointerException.
                PreviewActivity.playPauseButton.performClick();
                break;
            default: throw new IllegalArgumentException("unknown tap " + tap);
        }
    }

    String report(String tap) {
        PlayerService player = service.get();
        TextView song = notificationView().findViewById(R.id.player_song_name);
        StringBuilder line = new StringBuilder(tap + ": song=" + song.getText()
                + " selected=" + PlayerService.currentSelected
                + " playing=" + PlayerService.mediaPlayer.isPlaying()
                + " position=" + player.currentPositions() + "/" + player.maxDurations()
                + " broadcasts=[");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent intent : sent.subList(broadcastsSeen, sent.size())) {
            // Prints only the part of the action after its last dot.
            line.append(' ').append(intent.getAction().replaceFirst(".*\\.", ""));
            for (String extra : new String[] {"SELECT", "TRACKID", "LYRICS"}) {
                if (intent.hasExtra(extra)) {
                    line.append(' ').append(extra).append('=').append(intent.getExtras().get(extra));
                }
            }
            line.append(';');
        }
        broadcastsSeen = sent.size();
        line.append(" ]");
        // preview is set only by an "open" tap, so screen text is reported only for that tap.
        if (tap.equals("open")) {
            line.append(" screen=").append(preview.trackName.getText())
                    .append(" lyrics=").append(preview.trackLyrics.getText());
        }
        if (tap.equals("button")) {
            // Names the mipmap resource the button's drawable was created from.
            line.append(" icon=").append(app.getResources().getResourceEntryName(
                    shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId()));
        }
        return line.toString();
    }

    @Test
    public void run() {
        // "tracks" has no default; without it, tracks(null) throws NullPointerException.
        start(tracks(System.getProperty("tracks")), Integer.getInteger("selected", 0),
                System.getProperty("mode", "offline"));
        System.out.println(report("start"));
        for (String tap : System.getProperty("taps", "").split(",")) {
            // Skips empty entries from a missing property or doubled commas, since "".split(",")
            // gives one empty string.
            if (tap.isEmpty()) {
                continue;
            }
            Integer status = exitStatus(() -> tap(tap));
            // Stops at an exiting tap, since no process would be left to report on.
            if (status != null) {
                System.out.println(tap + ": the process exits with status " + status);
                return;
            }
            System.out.println(report(tap));
        }
    }
}
