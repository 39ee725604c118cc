// Stand-in for Play Core in-app updates (not served here): no update is ever available.
package com.google.android.play.core.install;

public interface InstallState {
    int installStatus();
}
