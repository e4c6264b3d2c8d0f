/*
 * Background loop behind BeepPlayer: it sets up the sound pool, then whenever pendingPlay or
 * stopped is seen it plays one tone or sample if sound is enabled, vibrates for 50 ms if enabled,
 * and clears pendingPlay. Once stopped is seen it releases the pool and ends.
 */
package com.symefen.codelib.util;

import android.content.Context;
import android.os.Vibrator;

/**
 * Sleeps 1 ms between polls while idle. It exits once stopped is seen.
 */
class FeedbackLoop implements Runnable{
	final BeepPlayer player;
	int playCount;
	FeedbackLoop(BeepPlayer player){
		this.player = player;
		playCount=0;
	}
	
	@Override
	public void run() {
		try{
			Logger.logDebug("init " + player.stopped);
			
			player.initSoundPool();
			
			while(true){
				if( player.pendingPlay || player.stopped ){
					if(player.soundEnabled){
						if(BeepPlayer.toneGenerator != null){
							BeepPlayer.toneGenerator.stopTone();
							// Stopping first cuts off any tone still sounding, so a new request
							// restarts it.
							BeepPlayer.toneGenerator.startTone(97,100);
							Logger.logDebug("tone generate ");
							player.pendingPlay = false;
						}else{
							if( player.streamId != 0){
								player.soundPool.stop(player.streamId);
							}
							Logger.logDebug("loadready " + BeepPlayer.soundLoaded);
							// Each play reloads the asset but plays the id that SoundLoadListener
							// recorded from an earlier load.
							player.soundPool.load(player.beepFd, 1);
							player.streamId = player.soundPool.play(BeepPlayer.soundId, player.getVolume(), player.getVolume(), 1, 0, 2f);
							BeepPlayer.soundLoaded = false;
							playCount++;
							// Every 100th sample play the pool is released and rebuilt with a
							// fresh descriptor, so the reloads above do not pile up in one pool.
							if(playCount%100 == 0 && player.soundPool != null){
								Logger.logDebug("release");
								player.soundPool.release();
								player.soundPool = null;
								player.beepFd.close();
								player.initSoundPool();
							}
						}
					}
					
					if( player.vibrateEnabled ){
						( (Vibrator)player.context.getSystemService(Context.VIBRATOR_SERVICE) ).vibrate(50);
						player.pendingPlay = false;
					}
					player.pendingPlay = false;

					if( player.stopped){
						if(player.soundPool != null){
							Logger.logDebug("quit and release");
							player.soundPool.release();
							player.soundPool = null;
							player.beepFd.close();
						}
						break;
					}
				}
				else{
					Thread.sleep(1);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}

}
