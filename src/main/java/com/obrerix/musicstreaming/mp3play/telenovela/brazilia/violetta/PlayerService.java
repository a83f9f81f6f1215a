/*
 * Plays a list of tracks through one shared MediaPlayer and keeps a foreground notification with
 * previous, play, pause, next and close buttons in step with it. onStartCommand takes the list and
 * start index from the intent, broadcasts ACTION_PLAY_START, posts the notification, then replaces
 * the player and prepares it asynchronously. Notification buttons send package-scoped broadcasts
 * to playerReceiver, registered in onCreate, which step the index with wrap-around and call
 * changeTrack; onCompletion advances the same way when a track ends. The list, index, URL, player
 * and duration live in static fields that other classes can read directly, and bound clients reach
 * the service through PlayerBinder.
 */
package com.obrerix.musicstreaming.mp3play.telenovela.brazilia.violetta;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

/**
 * Each player created here gets the service as its completion listener, while the prepared
 * callbacks that start playback are anonymous listeners set next to each prepareAsync call.
 */
public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    public static final String INTENT_BASE_NAME = "com.obrerix.musicstreaming.mp3play.telenovela.brazilia.violetta.PlayerService";
    /**
     * ACTION_PLAY_CHANGE and ACTION_PLAY_START are bare action names, sent with setPackage so only
     * this app's receivers get them.
     */
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    public static final String ACTION_PLAY_START = "PLAY_START";
    /**
     * Index into songArray of the current track, written by onStartCommand, the receiver,
     * changeTrack and onCompletion; it must stay within 0 to size-1 because every branch calls
     * songArray.get with it.
     */
    public static int currentSelected = 0;
    /**
     * "offline" keeps track URLs unchanged, and "main" makes every track change pick a random
     * index; equals is called on it directly, so it must be set before any track change.
     */
    public static String currentActivity;
    public static final String ACTION_PLAY_COMPLETED
            = INTENT_BASE_NAME + ".ACTION_PLAY_COMPLETED";
    /**
     * URL handed to setDataSource; spaces become %20 except in offline mode, so "my song.mp3" is
     * used as "my%20song.mp3".
     */
    public static String track_url_start;
    public static ArrayList<ItemListTrack> songArray = new ArrayList<>();
    public static String trackID;
    /**
     * Every track change releases this player and creates a new one, so code holding an old
     * reference must re-read the field.
     */
    public static MediaPlayer mediaPlayer = null;
    /**
     * Duration in milliseconds of the last prepared track; it is 0 until the first preparation
     * completes and keeps the previous track's value until the next one is prepared.
     */
    public static int durt = 0;
    RemoteViews contentView;
    /**
     * Built by noti; the receiver uses it without a null check, so noti must have run before any
     * notification button is handled.
     */
    NotificationCompat.Builder not;
    final IBinder mBinder = new PlayerBinder();

    public PlayerService() {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        mediaPlayer.start();
        if (mp == mediaPlayer) {
            mediaPlayer.start();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // The intent and its SONGS extra must be non-null and SELECTED must be a valid index; a
        // missing SELECTED falls back to 0.
        songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED", 0);
        currentActivity = intent.getStringExtra("ACTIVITY");

        // Removes the previous foreground notification before noti posts a new one.
        stopForeground(true);

        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }

        // Listeners learn the selected index before playback has actually begun, since preparation
        // finishes later.
        Intent playStart = new Intent();
        playStart.setAction(ACTION_PLAY_START);
        playStart.setPackage(getPackageName());
        playStart.putExtra("SELECT", currentSelected);
        sendBroadcast(playStart);

        noti(songArray, currentSelected);

        // Frees any current player first so two tracks never play at once.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);

        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                // prepareAsync returns at once; the listener attached below starts playback and
                // stores the duration in durt when preparation finishes.
                mediaPlayer.prepareAsync();

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }
                });

            } catch (Exception e) {
                // A failing setDataSource or prepareAsync is only printed, leaving the
                // notification up and the new player allocated but silent.
                e.printStackTrace();
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it, so
        // onStartCommand never sees a null redelivered intent.
        return START_NOT_STICKY;
    }

    /**
     * Actions fired by the notification buttons through setListeners and handled by
     * playerReceiver.
     */
    public static final String NOTIFY_CLOSE = "com.obrerix.musicstreaming.mp3play.telenovela.brazilia.violetta.PlayerServicemusicplayer.close";
    public static final String NOTIFY_NEXT = "com.obrerix.musicstreaming.mp3play.telenovela.brazilia.violetta.PlayerServicemusicplayer.next";
    public static final String NOTIFY_PAUSE = "com.obrerix.musicstreaming.mp3play.telenovela.brazilia.violetta.PlayerServicemusicplayer.pause";
    public static final String NOTIFY_PLAY = "com.obrerix.musicstreaming.mp3play.telenovela.brazilia.violetta.PlayerServicemusicplayer.play";
    public static final String NOTIFY_PREVIOUS = "com.obrerix.musicstreaming.mp3play.telenovela.brazilia.violetta.PlayerServicemusicplayer.previous";

    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(NOTIFY_PLAY)) {

                // Shows the pause button, then pauseTrack toggles the player; rebuilding with id 5
                // pushes the changed RemoteViews into the visible notification.
                not.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                not.getContentView().setViewVisibility(R.id.player_play, View.GONE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());

            } else if (intent.getAction().equals(NOTIFY_PAUSE)) {

                not.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                not.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());

            } else if (intent.getAction().equals(NOTIFY_NEXT)) {

                // Next wraps the index: with three songs, 2 goes to 0; in "main" mode changeTrack
                // then replaces it with a random index anyway.
                if (currentSelected == songArray.size() - 1) {
                    currentSelected = 0;
                } else {
                    currentSelected++;
                }

                changeTrack(currentSelected);

                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());


            } else if (intent.getAction().equals(NOTIFY_CLOSE)) {
                // Ends the whole process at once rather than stopping the service through its
                // lifecycle.
                System.exit(0);
            } else if (intent.getAction().equals(NOTIFY_PREVIOUS)) {

                // Wrap around to the last track when going back from the first one
                if (currentSelected <= 0) {
                    currentSelected = songArray.size() - 1;
                } else {
                    currentSelected--;
                }

                changeTrack(currentSelected);

                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());

            }
        }
    };

    /**
     * Toggles playback via mPausePlay, resuming at the current position, then sets
     * PreviewActivity's static button to the pause image after a resume or the play image after a
     * pause; the null check skips that update when there is no such button, and nothing happens
     * without a player.
     */
    public void pauseTrack() {

        Drawable mIcon;

        if (mediaPlayer != null) {
            if (mPausePlay(currentPositions())) {
                Resources res = getResources();

                // The theme-aware getDrawable exists only from Lollipop on; older devices use the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mIcon = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                } else {
                    mIcon = res.getDrawable(R.mipmap.pausse);
                }


                if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(mIcon);
                }
            } else {
                Resources res = getResources();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mIcon = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                } else {
                    mIcon = res.getDrawable(R.mipmap.playys);
                }

                if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(mIcon);
                }
            }
        }
    }

    /**
     * The argument is kept except in "main" mode, where a random index from 0 to size-1 replaces
     * it and may repeat the current track.
     */
    public void changeTrack(int currentSelect) {

        currentSelected = currentSelect;

        if (currentActivity.equals("main")) {

            Random rand = new Random();
            currentSelected = rand.nextInt(songArray.size());

        }

        // Same URL rule as onStartCommand: raw in offline mode, spaces escaped otherwise.
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }

        Intent playChange = new Intent();
        playChange.setAction(ACTION_PLAY_CHANGE);
        playChange.setPackage(getPackageName());
        // SELECT, TRACKID and LYRICS all come from currentSelected, after any random pick.
        playChange.putExtra("SELECT", currentSelected);
        playChange.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        playChange.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(playChange);

        // Unlike release(), stop is called even when the player is not playing.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Before noti has run there is no notification to update, so only playback changes.
        if (not != null) {
            // The new track plays even after a pause, so the notification offers pause again.
            not.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
            not.getContentView().setViewVisibility(R.id.player_play, View.GONE);
            not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            startForeground(5, not.build());
        }

    }

    /**
     * Returns true when playback resumed and false when it paused. On resume it first seeks to
     * position, in milliseconds.
     */
    public boolean mPausePlay(int position) {
        // Example: paused at 42000 ms, it seeks to 42000, starts and returns true; while playing
        // it just pauses and returns false.
        boolean playing;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playing = false;
        } else {
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
            playing = true;
        }
        return playing;
    }

    /**
     * Takes a position in milliseconds and always starts playback afterwards, so seeking while
     * paused also resumes.
     */
    public void seekPosition(int progressChanged) {
        mediaPlayer.seekTo(progressChanged);
        mediaPlayer.start();
    }

    /**
     * Returns the cached duration rather than asking the player, so it stays valid while a new
     * track is still preparing.
     */
    public int maxDurations() {
        return durt;
    }

    /**
     * Requires a non-null mediaPlayer, which holds only while a track is loaded.
     */
    public int currentPositions() {
        return mediaPlayer.getCurrentPosition();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Advances like NOTIFY_NEXT, overridden by a random pick in "main" mode, then broadcasts
     * ACTION_PLAY_COMPLETED with SELECT and TRACKID but no LYRICS, and loads the new track on a
     * fresh player.
     */
    @Override
    public void onCompletion(MediaPlayer player) {

        if (currentSelected == songArray.size() - 1) {
            currentSelected = 0;
        } else {
            currentSelected++;
        }

        if (currentActivity.equals("main")) {

            Random rand = new Random();
            currentSelected = rand.nextInt(songArray.size());

        }

        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_COMPLETED);
        intent.setPackage(getPackageName());
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        sendBroadcast(intent);

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only the song name is refreshed; the play and pause buttons keep whatever visibility
        // they had.
        if (not != null) {
            not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            startForeground(5, not.build());
        }

    }

    /**
     * Stops only a playing player, then releases it and clears the field so later null checks see
     * no player.
     */
    private void release() {
        if (mediaPlayer != null) {

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Unregisters the receiver that onCreate registered, so broadcasts stop reaching a
        // destroyed service.
        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The filter covers all five notification actions, one for each button wired in
        // setListeners.
        IntentFilter intentFilters = new IntentFilter();
        intentFilters.addAction(NOTIFY_CLOSE);
        intentFilters.addAction(NOTIFY_NEXT);
        intentFilters.addAction(NOTIFY_PAUSE);
        intentFilters.addAction(NOTIFY_PLAY);
        intentFilters.addAction(NOTIFY_PREVIOUS);
        // From TIRAMISU on the receiver is registered as not exported, so only broadcasts from
        // this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playerReceiver, intentFilters, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playerReceiver, intentFilters);
        }
    }

    public void noti(ArrayList<ItemListTrack> searchArray, final int currentPosition) {

        // Tapping the notification opens PreviewActivity with the current index, its lyrics and a
        // NOTI marker.
        Intent notificationIntent = new Intent(this, PreviewActivity.class);
        notificationIntent.putExtra("SELECT", currentPosition);
        notificationIntent.putExtra("LYRICS", searchArray.get(currentPosition).getTrackLyrics());
        notificationIntent.putExtra("NOTI", "notification");

        // Request code 0 with FLAG_UPDATE_CURRENT makes each call reuse one pending intent and
        // replace its extras with the newest track's.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A fresh RemoteViews each time, so button visibility set earlier through the receiver
        // starts over from the layout's defaults.
        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);

        // The custom view is what not.getContentView() later returns, so edits made through it
        // show up on the next build.
        not = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(searchArray.get(currentPosition).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setCustomContentView(contentView);

        not.getContentView().setTextViewText(R.id.player_song_name, searchArray.get(currentPosition).getTrackName());

        setListeners(contentView);
        // Id 5 is used by every startForeground call here, so each rebuild replaces the same
        // notification.
        startForeground(5, not.build());

    }

    /**
     * Every button gets a broadcast pending intent restricted to this package; they share request
     * code 0 but stay distinct because their actions differ.
     */
    public void setListeners(RemoteViews view) {

        try {

            Intent previous = new Intent(NOTIFY_PREVIOUS);
            previous.setPackage(getPackageName());
            PendingIntent pend_previous = PendingIntent.getBroadcast(getApplicationContext(), 0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, pend_previous);

            Intent close = new Intent(NOTIFY_CLOSE);
            close.setPackage(getPackageName());
            PendingIntent pend_close = PendingIntent.getBroadcast(getApplicationContext(), 0, close, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, pend_close);

            Intent pause = new Intent(NOTIFY_PAUSE);
            pause.setPackage(getPackageName());
            PendingIntent pend_pause = PendingIntent.getBroadcast(getApplicationContext(), 0, pause, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, pend_pause);

            Intent next = new Intent(NOTIFY_NEXT);
            next.setPackage(getPackageName());
            PendingIntent pend_next = PendingIntent.getBroadcast(getApplicationContext(), 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, pend_next);

            Intent play = new Intent(NOTIFY_PLAY);
            play.setPackage(getPackageName());
            PendingIntent pend_play = PendingIntent.getBroadcast(getApplicationContext(), 0, play, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, pend_play);

        } catch (Exception e) {
            // A failure while wiring the buttons is only printed, leaving the notification without
            // working controls.
            e.printStackTrace();
        }

    }

    // Returns instance of Player Service
    public class PlayerBinder extends Binder {
        /**
         * Gives a bound client direct access to the running service instance and its public
         * methods.
         */
        PlayerService getService() {
            return PlayerService.this;
        }
    }

}
