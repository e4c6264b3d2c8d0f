/*
 * Dialog click handler that closes the screen hosting a CameraBridgeViewBase; it ignores which
 * button was pressed, dismisses the dialog and finishes that Activity.
 */
package org.opencv.core;

import android.app.Activity;
import android.content.DialogInterface;

class FinishActivityListener implements DialogInterface.OnClickListener {
    final CameraBridgeViewBase view;

    FinishActivityListener(CameraBridgeViewBase view) {
        this.view = view;
    }

    /**
     * Dismisses the dialog, then closes the screen; the view's context must be an Activity.
     */
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        ((Activity) view.getContext()).finish();
    }

}
