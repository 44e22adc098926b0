/*
 * Stand-in for yasea's recorder event handler (the app publishes only; nothing records here).
 */
package net.ossrs.yasea;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

public class SrsRecordHandler extends Handler {
    public SrsRecordHandler(SrsRecordListener listener) {
        super(Looper.getMainLooper());
    }

    public interface SrsRecordListener {
        void onRecordPause();

        void onRecordResume();

        void onRecordStarted(String msg);

        void onRecordFinished(String msg);

        void onRecordIllegalArgumentException(IllegalArgumentException e);

        void onRecordIOException(IOException e);
    }
}
