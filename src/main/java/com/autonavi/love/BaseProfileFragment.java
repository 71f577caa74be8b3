/*
 * Keeps two flags on a profile tab fragment, loaded and shown. The mark methods can only raise a
 * flag, while the setters can also clear it, so either flag can be reset once raised.
 */
package com.autonavi.love;

import android.support.v4.app.Fragment;

public class BaseProfileFragment extends Fragment {
    protected boolean profileLoaded;
    protected boolean profileShown;

    public void markLoaded() {
        if (!this.profileLoaded) {
            this.profileLoaded = true;
        }
    }

    public void markShown() {
        if (!this.profileShown) {
            this.profileShown = true;
        }
    }

    public void setShown(boolean shown) {
        this.profileShown = shown;
    }

    public void setLoaded(boolean loaded) {
        this.profileLoaded = loaded;
    }
}
