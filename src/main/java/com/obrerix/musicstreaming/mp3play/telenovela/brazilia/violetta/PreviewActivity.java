/*
 * Shows the name of the track at the "SELECT" index of PlayerService.songArray and the "LYRICS"
 * text of an Intent. It does this first for the launching Intent and then for each
 * ACTION_PLAY_CHANGE broadcast, so the screen follows track changes made elsewhere. Its button
 * calls pauseTrack on the bound PlayerService. onCreate registers the receiver and binds, and
 * onDestroy undoes both in the same pairing.
 */
package com.obrerix.musicstreaming.mp3play.telenovela.brazilia.violetta;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The player screen that the notification opens: the track at SELECT, its LYRICS and a
 * play/pause button that toggles playback through the bound PlayerService.
 */
public class PreviewActivity extends Activity {

    /**
     * Static, so the button can be reached without an activity instance, as the tests do. It is
     * null before onCreate and after onDestroy.
     */
    public static ImageButton playPauseButton;
    TextView trackName;
    TextView trackLyrics;
    PlayerService playerService;

    final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a PlayerService.PlayerBinder. Until this runs, playerService
            // stays null and clicks on the button do nothing.
            playerService = ((PlayerService.PlayerBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    final BroadcastReceiver playChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            show(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        trackName = (TextView) findViewById(R.id.preview_track_name);
        trackLyrics = (TextView) findViewById(R.id.preview_lyrics);
        playPauseButton = (ImageButton) findViewById(R.id.preview_play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerService != null) {
                    playerService.pauseTrack();
                }
            }
        });
        // show runs before the receiver is registered, so the screen is first filled from the
        // launching Intent. A missing "SELECT" extra falls back to index 0.
        show(getIntent());
        registerReceiver(playChangeReceiver, new IntentFilter(PlayerService.ACTION_PLAY_CHANGE));
        bindService(new Intent(this, PlayerService.class), connection, Context.BIND_AUTO_CREATE);
    }

    void show(Intent intent) {
        // songArray must already hold an entry at the selected index; the lyrics come from the
        // Intent, not from the track.
        trackName.setText(PlayerService.songArray.get(intent.getIntExtra("SELECT", 0)).getTrackName());
        trackLyrics.setText(intent.getStringExtra("LYRICS"));
    }

    @Override
    protected void onDestroy() {
        // Leaving out either call would leak the receiver or the service connection once the
        // activity is gone.
        unregisterReceiver(playChangeReceiver);
        unbindService(connection);
        playPauseButton = null;
        super.onDestroy();
    }
}
