package com.obnolio.luek.view;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;

public class BackgroundSoundTask extends AsyncTask<Object, Void, Void> {


    @Override
    protected Void doInBackground(Object... params) {
        // params[0] is the activity, params[1] a Uri or a raw resource id
        MediaPlayer player;

        if (params[1] instanceof Uri) {
            player = MediaPlayer.create((Activity) params[0], (Uri) params[1]);

        } else {
            player = MediaPlayer.create((Activity) params[0], (Integer) params[1]);
        }

        player.setLooping(false);
        // MediaPlayer volume is clamped to 1.0, so 100 plays at full volume.
        player.setVolume(100, 100);
        // Playback continues after this method returns; the player releases itself at the end.
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
        return null;
    }
}
