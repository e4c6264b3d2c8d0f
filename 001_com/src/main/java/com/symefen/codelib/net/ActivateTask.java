/*
 * Runs one PostUtils licensing flow on a background thread. The shared PostUtils.inProgress flag
 * is raised before the work and cleared after it, so update and updateForDemoAPK skip a request
 * that would overlap.
 */
package com.symefen.codelib.net;

import android.os.AsyncTask;

public class ActivateTask extends AsyncTask<Integer, Void, Integer> {

    final PostUtils postUtils;

    public ActivateTask(PostUtils postUtils) {
        this.postUtils = postUtils;
    }

    @Override
    protected void onPreExecute() {
        PostUtils.inProgress = true;
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Integer aInt) {
        PostUtils.inProgress = false;
        super.onPostExecute(aInt);
    }

    @Override
    protected Integer doInBackground(Integer... arr) {
        // 0 runs activate and 1 runs registerWithValidity; any other value does nothing and the
        // task returns null.
        switch (arr[0]) {
            case 0:
                postUtils.activate();
                break;

            case 1:
                postUtils.registerWithValidity();
                break;

        }
        return null;
    }
}
