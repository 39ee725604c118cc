// Stand-in for Play Core in-app updates (not served here): no update is ever available.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {
    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<>(new AppUpdateInfo());
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo info, int type, Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Never starts a flow and returns false, while Play Core returns true when it starts one.
        return false;
    }

    public void completeUpdate() {}

    public void registerListener(InstallStateUpdatedListener listener) {}

    public void unregisterListener(InstallStateUpdatedListener listener) {}
}
