/*
 * Handles SoundPool load completion: a successful load marks the sample loaded, and when a sound
 * request is waiting it records the new sound id, plays it and clears the request.
 */
package com.symefen.codelib.util;

import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;

class  SoundLoadListener implements OnLoadCompleteListener{
	final BeepPlayer player;
	SoundLoadListener(BeepPlayer player){
		this.player = player;
	}
	public void onLoadComplete(SoundPool pool, int soundId, int status){
		if( status == 0){
			BeepPlayer.soundLoaded=true;
			if( player.soundEnabled && player.pendingPlay){
				player.soundId = soundId;
				if(player.soundId != 0){
					Logger.logDebug("play " + player.soundId);
					player.streamId = player.soundPool.play(player.soundId, player.getVolume(), player.getVolume(), 1, 0, 2f);
				}
				player.pendingPlay = false;
			}
		}
	}
}
