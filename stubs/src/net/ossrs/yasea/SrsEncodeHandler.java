/*
 * Stand-in for yasea's encoder event handler (no encoder runs here).
 */
package net.ossrs.yasea;

import android.os.Handler;
import android.os.Looper;

public class SrsEncodeHandler extends Handler {
    public SrsEncodeHandler(SrsEncodeListener listener) {
        super(Looper.getMainLooper());
    }

    public interface SrsEncodeListener {
        void onNetworkWeak();

        void onNetworkResume();

        void onEncodeIllegalArgumentException(IllegalArgumentException e);
    }
}
