/*
 * Builds a full-screen Preview in code, requests licence activation and starts scanning in the
 * same onCreate, and prints every activation and decode callback to standard output. The activity
 * is its own activation and decode listener, so one object receives both streams. Scanning does
 * not wait for activation to report success; connect and startScanning run right after activation
 * is requested.
 */
package com.symefen.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.symefen.codelib.decoder.CodeUtils;
import com.symefen.scanview.view.Preview;

/** An app's scanning screen: activate the licence, then scan with the camera view. */
public class ScanExampleActivity extends Activity
        implements CodeUtils.IActivateListener, Preview.IDecodeListener {
    Preview preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        preview = new Preview(this, null);
        root.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        new CodeUtils(this).tryActivateBarcode(this);

        // Set before connect to match the 640x480 frames ExampleHost feeds.
        preview.setImageResolution(640, 480);
        preview.setDecodeListener(this);
        preview.connect(this);
        preview.startScanning();
    }

    @Override
    protected void onDestroy() {
        // Pairs with connect in onCreate; ExampleHost's destroy call reaches here.
        preview.disconnect();
        super.onDestroy();
    }

    @Override
    public void onActivateState(boolean state) {
        System.out.println("activation state: " + state);
    }

    @Override
    public void onActivateResult(int code, String msg) {
        System.out.println("activation result: " + code + " " + msg);
    }

    @Override
    public void onActivateProcess(String msg) {
        System.out.println("activation progress: " + msg);
    }

    @Override
    public void onDecodeResult(boolean decodeOK, String msg, String type) {
        System.out.println("decode: " + decodeOK + " " + msg + " " + type);
    }

    /**
     * Left empty; only the text variant prints.
     */
    @Override
    public void onDecodeResult(boolean decodeOK, String msg, byte[] data, String type) {
    }

    @Override
    public void onSettingUpdateNotify() {
        System.out.println("setting updated");
    }
}
