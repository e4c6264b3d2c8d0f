package org.opencv.core;

import android.app.Activity;
import android.content.DialogInterface;

class a implements DialogInterface.OnClickListener {
    final CameraBridgeViewBase a;

    a(CameraBridgeViewBase view) {
        this.a = view;
    }

    /**
     * Dismisses the dialog, then closes the screen; the view's context must be an Activity.
     */
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        ((Activity) a.getContext()).finish();
    }

}
