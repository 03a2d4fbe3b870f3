// Stand-in for the watch's core service, which can't be had here: it answers the silent and
// disable modes that the host gives it.
package com.android.internal.app;

public class CoreService extends ICoreService.Stub {
    private volatile boolean mSilentMode;
    private volatile boolean mDisableMode;

    public void setSilentMode(boolean silentMode) {
        mSilentMode = silentMode;
    }

    public void setDisableMode(boolean disableMode) {
        mDisableMode = disableMode;
    }

    @Override
    public boolean isSilentMode() {
        return mSilentMode;
    }

    @Override
    public boolean isDisableMode() {
        return mDisableMode;
    }
}
