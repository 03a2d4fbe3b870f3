// Stand-in: the core service interface of the watch's own framework, which can't be had here.
package com.android.internal.app;

interface ICoreService {
    boolean isSilentMode();
    boolean isDisableMode();
}
