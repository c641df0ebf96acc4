/*
 * Plays short sounds through a SoundPool and longer audio through a single MediaPlayer, both at
 * the current media-stream volume. String resources are resolved by
 * ContextHelper.hashForLocalPath, trying the .ogg name before .mp3, and read from under
 * Config.STORAGE_ROOT; other resources are cast to Integer ids. playSound only loads a sample, and
 * the load-complete listener set in the constructor plays it and records its stream id, so a later
 * playSound with prev can stop it. playMedia and release stop the current MediaPlayer first; after
 * release the pool field is null.
 */
package com.obnolio.luek.helper;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;

import java.io.File;

import luek.yins.updater.helper.ContextHelper;
import luek.yins.updater.support.Config;

public class SoundPoolPlayer {
    private SoundPool soundPool;
    private Activity activity;
    private MediaPlayer mp;
    private ContextHelper helper;
    
    private Integer lastSampleId = null;
    /**
     * Written only by the load-complete listener, so it stays null until the first sound has
     * started playing.
     */
    private Integer lastStreamId = null;
 
    @SuppressWarnings("deprecation")
	public SoundPoolPlayer(final Activity activity) {
    	this.mp = null;
    	this.activity = activity;
    	this.helper = new ContextHelper(activity);
    	// While this activity is in front, the hardware volume keys adjust the media stream that
    	// both players use.
    	activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	// At most 8 sound streams play at the same time.
    	soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0); 
    	
    	// 音效在 onLoadComplete() 中加载完成后才播放。
    	soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
    		// 音量强制使用媒体音量
    		public void onLoadComplete(SoundPool soundPool, int sampleId,
    				int status) {
    			AudioManager mgr = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    			int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
    			// The float cast avoids integer division, which would give 0 for any volume below
    			// the maximum; for example, 7 of 15 gives about 0.47.
    			float vol = (float) streamVolume / mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    			lastStreamId = soundPool.play(sampleId, vol, vol, 1, 0, 1f);
    		}
    	});
    }
    
    /** 停止媒体播放并释放音效池。 */
    public void release() {
    	stopMedia();
        soundPool.release();
        soundPool = null;
    }
    
    /** 停止播放当前正在播放的媒体文件。 */
    public void stopMedia() {
    	if (mp != null) {
    		mp.stop();
    		mp.release();
    		mp = null;
    	}
    }
    
    /** 播放媒体资源，会先停止当前正在播放的媒体。 */
    public void playMedia(Object resource) {
    	stopMedia();
    	AudioManager mgr = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		float vol = (float) streamVolume / mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if (resource instanceof String) {
			String filepath = (String)resource;
			String ogg = helper.hashForLocalPath(filepath+".ogg");
			String mp3 = helper.hashForLocalPath(filepath+".mp3");
			// A resolved ogg path is used even if its file is absent; the mp3 is tried only when
			// the ogg name does not resolve.
			if (ogg != null) {
    			File file = new File(Config.STORAGE_ROOT+ogg);
    			if (file.exists()) {
    				mp = MediaPlayer.create(activity, Uri.fromFile(file));
        			if (mp != null) {
        				mp.setVolume(vol, vol);
        				mp.start();
        			}
    			}
			} else if (mp3 != null) {
    			File file = new File(Config.STORAGE_ROOT+mp3);
    			if (file.exists()) {
    				mp = MediaPlayer.create(activity, Uri.fromFile(file));
        			if (mp != null) {
        				mp.setVolume(vol, vol);
        				mp.start();
        			}
    			}
			}
		} else {
			// Any non-String resource is cast to Integer, so other types throw ClassCastException.
			Integer rid = (Integer)resource;
			mp = MediaPlayer.create(activity, rid);
			if (mp != null) {
				mp.setVolume(vol, vol);
				mp.start();
			}
		}
    }
 
    /** 播放音效资源，如果 prev==true，则会先停止上个音效的播放。resource 可为 "audio/loading"，如果解析失败，则不播放。 */
    public void playSound(Object resource, boolean prev) {
    	// This stops the previous stream before the new load; the new sound starts later, when the
    	// listener receives its sample.
    	if (prev && lastStreamId != null) soundPool.stop(lastStreamId);
		if (resource instanceof String) {
			String filepath = (String)resource;
			String ogg = helper.hashForLocalPath(filepath+".ogg");
			String mp3 = helper.hashForLocalPath(filepath+".mp3");
			if (ogg != null) {
    			soundPool.load(Config.STORAGE_ROOT+ogg, 1);
			} else if (mp3 != null) {
    			soundPool.load(Config.STORAGE_ROOT+mp3, 1);
			}
		} else {
			Integer rid = (Integer)resource;
			soundPool.load(activity, rid, 1);
		}
    }
}
