package com.obnolio.luek.activity;

import android.os.Bundle;

import com.obnolio.luek.helper.SoundPoolPlayer;

/**
 * Base for screens that play sounds. Short sounds go through a sound pool, longer media through a
 * media player; both are released when the screen is destroyed.
 */
public abstract class SoundPoolActivity extends BaseActivity {

    private SoundPoolPlayer soundPoolPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so that subclasses can play sounds as soon as their own onCreate has called
        // super.
        soundPoolPlayer = new SoundPoolPlayer(this);
    }

    /**
     * Plays a short sound, a content path without extension (e.g. "sounds/buttons/blopp") or a raw
     * resource id. With stopPrevious the last short sound is stopped first.
     */
    protected void playSound(Object resource, boolean stopPrevious) {
        // Null once onDestroy has run; a late call then plays nothing instead of using a released
        // player.
        if (soundPoolPlayer != null) {
            soundPoolPlayer.playSound(resource, stopPrevious);
        }
    }

    /**
     * Plays a longer media file, a content path without extension; the media playing before is
     * stopped.
     */
    protected void playMedia(String resource) {
        if (soundPoolPlayer != null) {
            soundPoolPlayer.playMedia(resource);
        }
    }

    @Override
    public void onDestroy() {
        if (soundPoolPlayer != null) {
            soundPoolPlayer.release();
            // Cleared so that later playSound and playMedia calls are skipped.
            soundPoolPlayer = null;
        }
        super.onDestroy();
    }
}
