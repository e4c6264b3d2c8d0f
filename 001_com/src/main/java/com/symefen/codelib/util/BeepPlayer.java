/*
 * Plays a short beep and an optional vibration without blocking the caller. requestBeep only sets
 * volatile flags; the FeedbackLoop thread started by the constructor polls them and plays a
 * ToneGenerator tone, or the beep.ogg asset through a SoundPool when no tone generator could be
 * created. The tone generator, sound id and loaded flag are static, so a player built after stop
 * reuses the existing tone generator.
 */
package com.symefen.codelib.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;

import java.io.IOException;

public class BeepPlayer{
	
	
	private static BeepPlayer instance = null;
	
	static boolean soundLoaded=false;
	volatile boolean vibrateEnabled, soundEnabled=true, pendingPlay=false;
	static int soundId;
	static ToneGenerator toneGenerator;
	/**
	 * Last stream started from the pool; 0 means none yet, so the loop skips stopping it.
	 */
	int streamId = 0;
	private Object lock = new Object();
	AssetFileDescriptor beepFd;
	SoundPool soundPool;
	Context context;
	volatile boolean stopped=false;
	
	final void initSoundPool(){
		if(soundPool == null){
			// Holds up to 20 streams; completed loads are reported to SoundLoadListener, which
			// records the sound id used for later playback.
			soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
			
			try {
				beepFd = context.getAssets().openFd("beep.ogg");
				soundPool.load(beepFd, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			soundPool.setOnLoadCompleteListener( new SoundLoadListener(this));


		}
	}
	
	BeepPlayer(Context context){
		this.context = context;
		setStopped(false);
		vibrateEnabled = false;
		
		// If creation throws, the field stays null and every beep takes the SoundPool path
		// instead.
		try{
			if(toneGenerator == null)
				toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME - 20);
		}catch(Exception e){
			e.printStackTrace();
			toneGenerator = null;
		}

		Logger.logDebug("init mToneGenerator " + toneGenerator);

		Thread t = new Thread(new FeedbackLoop(this));
		t.start();
	}
	
	private void setStopped(boolean i){
		stopped = i;
	}

	final float getVolume(){
		AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);  
		return (float) manager.getStreamVolume( AudioManager.STREAM_MUSIC);  
	}
	
	/**
	 * Later calls ignore their context argument until stop clears the instance.
	 */
	public static BeepPlayer getInstance(Context context){
		if(instance == null)
			instance = new BeepPlayer(context);
		return instance;
	}
	
	/**
	 * Clearing the instance lets the next getInstance build a fresh player. The old loop sees
	 * stopped within about a millisecond, plays nothing more, releases its pool and exits.
	 */
	public void stop(){
		soundEnabled = vibrateEnabled = false;
		setStopped(true);
		clearInstance();
		if(toneGenerator != null)
			toneGenerator.stopTone();
	}
	private void clearInstance(){
		instance = null;
	}
	
	public void requestBeep(boolean notifySound, boolean notifyVibrate ){
		pendingPlay = true;
		soundEnabled = notifySound;
		vibrateEnabled = notifyVibrate;
	}
}
