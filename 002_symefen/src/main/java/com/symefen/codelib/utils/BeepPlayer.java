/*
 * Plays beep and vibration feedback on its own background thread. requestBeep sets volatile flags.
 * The worker polls them every millisecond and plays a 100 ms tone through a ToneGenerator, or the
 * "beep.ogg" asset through a SoundPool when no tone generator exists, then vibrates for 50 ms if
 * asked. release raises a quit flag, so the worker frees the pool and tone and ends, and it clears
 * the singleton so the next getInstance starts a new worker.
 */
package com.symefen.codelib.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Vibrator;

import java.io.IOException;

public class BeepPlayer {

	/**
	 * Written by caller threads and read by the worker thread, hence volatile.
	 */
	private volatile boolean playPending = false;
	private volatile boolean beepEnabled = false;
	private Context context;
	/**
	 * Static, so the sound id and loaded state are shared across instances created after a
	 * release.
	 */
	private static int soundId;
	private static BeepPlayer instance;
	private volatile boolean quitRequested = false;

	private volatile boolean vibrateEnabled = false;
	private int streamId = 0;
	private static boolean soundLoaded = false;
	private SoundPool soundPool;
	private AssetFileDescriptor beepFileDescriptor;

	/**
	 * Gives each calling thread its own ToneGenerator on the DTMF stream at volume 80; in the code
	 * shown only the worker calls get.
	 */
	private ThreadLocal<ToneGenerator> toneGenerator = new ThreadLocal<ToneGenerator>() {
		protected ToneGenerator createToneGenerator() {
			ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_DTMF,
					80);
			return tone;
		}

		@Override
		protected ToneGenerator initialValue() {
			return createToneGenerator();
		}
	};

	/**
	 * Builds a pool only when none exists, so the periodic rebuild below must null the pool before
	 * calling it.
	 */
	private void loadSound() {
		if (soundPool ==null){
			SoundPool pool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
			soundPool = pool;
			try {
				this.beepFileDescriptor = this.context.getAssets().openFd("beep.ogg");
				soundPool.load(this.beepFileDescriptor, 1);

			} catch (IOException e) {
				e.printStackTrace();
			}

			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool pool, int soundId,
						int status) {
					if (status == 0) {

						soundLoaded = true;
						// A beep requested before loading finished is played here as soon as the
						// sample is ready.
						if (beepEnabled && playPending) {
							BeepPlayer.soundId = soundId;
							if (BeepPlayer.soundId != 0) {
								LicenseConfigUtils.logDebug("play " + BeepPlayer.soundId);
								streamId = soundPool.play(BeepPlayer.soundId,
										getVolume(), getVolume(), 1, 0, 2.0f);
								
							}
							playPending = false;
						}
					}
				}
			});

		}
	}

	/**
	 * Each construction starts a new worker thread, so instances should come from getInstance.
	 */
	BeepPlayer(Context context) {
		this.context = context;
		setQuitting(false);
		vibrateEnabled = false;
		Thread thread = new Thread(new BeepWorker());
		thread.setName("Thread_BeepWorker");
		thread.start();
	}

	private void setQuitting(boolean flag) {

		quitRequested = flag;
	}

	private float getVolume() {
		AudioManager audioService = (AudioManager) this.context
				.getSystemService(Context.AUDIO_SERVICE);
		return audioService.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public static BeepPlayer getInstance(Context context) {
		if (instance == null) {
			instance = new BeepPlayer(context);
		}
		return instance;
	}

	private class BeepWorker implements Runnable {
		

		int counter = 0;

		@Override
		public void run() {
			
			LicenseConfigUtils.logError("BeepToneGenerator_start"+Thread.currentThread().getName());
			try {
				ToneGenerator tone = toneGenerator.get();
				LicenseConfigUtils.logDebug("init " + quitRequested);
				loadSound();

				// Sleeps 1 ms between polls, so a request is picked up within about a millisecond.
				while (true) {
					if (playPending || quitRequested) {

						feedback: {
							if (beepEnabled) {
								if (tone != null) {

									// stopTone first cuts off any tone still sounding, so rapid
									// requests do not overlap.
									tone.stopTone();
									tone.startTone(97,100);
									LicenseConfigUtils.logDebug("tone generate ");
									playPending = false;
								} else {
									if (soundPool == null) {
										playPending = false;
										// skips vibration but still honours a quit request
										break feedback;
									}
									if (streamId != 0)
										soundPool.stop(streamId);

									LicenseConfigUtils.logDebug("loadready " + soundLoaded);

									soundPool.load(beepFileDescriptor, 1);

									// Plays at full priority, no loop, at rate 2.0, using the
									// volume index of the music stream.
									streamId = soundPool.play(soundId, getVolume(),
											getVolume(), 1, 0, 2.0f);

									soundLoaded = false;

									counter++;

									// periodically recreate the pool
									if (counter % 100 == 0 && soundPool != null) {
										// At counter 100, 200 and so on, the pool and descriptor
										// are released and loadSound builds a fresh pool.
										LicenseConfigUtils.logDebug("release");
										soundPool.release();
										soundPool = null;
										beepFileDescriptor.close();
										loadSound();
									}

								}
							}

							// A 50 ms vibration follows the sound in the same pass.
							if (vibrateEnabled) {
								((Vibrator) context
										.getSystemService(Context.VIBRATOR_SERVICE))
										.vibrate(50);
								playPending = false;
							}
						}
						// Cleared on every pass, including the labelled break, so one request
						// yields one feedback.
						playPending = false;

						// release() clears both feedback flags, so nothing plays on the quit pass.
						// The pool, descriptor and tone are then released and the thread ends.
						if (quitRequested) {

							if (soundPool != null) {

								LicenseConfigUtils.logError("quit and release");
								soundPool.release();
								soundPool = null;
								beepFileDescriptor.close();
							}
							if (tone != null) {

								tone.stopTone();
								tone.release();
								tone = null;
								toneGenerator.set(tone);

							}

							break;

						}
					} else {
						Thread.sleep(1);
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			LicenseConfigUtils.logError("BeepToneGenerator_end"+Thread.currentThread().getName());
		}

	}

	/**
	 * Returns at once; the worker shuts down on its next poll.
	 */
	public void release() {
		beepEnabled = false;
		vibrateEnabled = false;
		setQuitting(true);

		clearInstance();
	}

	private void clearInstance() {
		instance = null;
	}

	/**
	 * Requests made before the worker's next poll merge into one feedback using the flags from the
	 * last call.
	 */
	public void requestBeep(boolean flag,boolean vibrate) {
		playPending = true;
		beepEnabled = flag;
		vibrateEnabled=vibrate;
	}

}
