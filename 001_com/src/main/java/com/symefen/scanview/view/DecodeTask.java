package com.symefen.scanview.view;

import android.os.Bundle;

import com.symefen.codelib.util.Logger;
import com.symefen.codelib.decoder.DecoderManager;

class DecodeTask implements Runnable {

    final Preview preview;

    DecodeTask(Preview preview) {
        this.preview = preview;
    }

    /**
     * Runs on the handler thread and reads frameBuffer as the frame callback last left it.
     */
    @Override
    public void run() {

        // Fetched here as well in case connect has not set it yet.
        if (this.preview.decoder == null) {
            this.preview.decoder = DecoderManager.getInstance(this.preview.context);
        }

        if (this.preview.decoder != null) {
            Bundle params = new Bundle();
            params.putByteArray("data", preview.frameBuffer);
            boolean res = this.preview.decoder.decode(params);

            // beepPlayer is set only by connect, so this needs connect to have run.
            if (res) {
                this.preview.beepPlayer.requestBeep(Preview.beepEnabled, Preview.vibrateEnabled);
            }

            // The listener hears both successful and failed decodes.
            if (this.preview.decodeListener != null) {
                this.preview.decodeListener.onDecodeResult(res,
                        this.preview.decoder.getResult(),
                        this.preview.decoder.getFormatName());
            } else {
                Logger.logError("No listener to watch");
            }

        } else {
            Logger.logError("No decoder to run");
        }
    }

}
