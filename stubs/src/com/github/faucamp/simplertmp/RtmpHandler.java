/*
 * Stand-in for simplertmp's RtmpHandler (the RTMP library and its media server are not to be had
 * here): passes a connection's events to the listener on the main thread.
 */
package com.github.faucamp.simplertmp;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.SocketException;

public class RtmpHandler extends Handler {
    private final RtmpListener mListener;

    /**
     * Holds the listener strongly; the real handler keeps only a weak reference to it.
     */
    public RtmpHandler(RtmpListener listener) {
        super(Looper.getMainLooper());
        mListener = listener;
    }

    public void notifyRtmpConnecting(final String msg) {
        post(new Runnable() { public void run() { mListener.onRtmpConnecting(msg); } });
    }

    public void notifyRtmpConnected(final String msg) {
        post(new Runnable() { public void run() { mListener.onRtmpConnected(msg); } });
    }

    public void notifyRtmpAudioStreaming() {
        post(new Runnable() { public void run() { mListener.onRtmpAudioStreaming(); } });
    }

    public void notifyRtmpStopped() {
        post(new Runnable() { public void run() { mListener.onRtmpStopped(); } });
    }

    public void notifyRtmpIllegalArgumentException(final IllegalArgumentException e) {
        post(new Runnable() { public void run() { mListener.onRtmpIllegalArgumentException(e); } });
    }

    /**
     * No notify method here sends onRtmpDisconnected, the video or bitrate events, or socket, IO
     * or illegal-state errors.
     */
    public interface RtmpListener {
        void onRtmpConnecting(String msg);

        void onRtmpConnected(String msg);

        void onRtmpVideoStreaming();

        void onRtmpAudioStreaming();

        void onRtmpStopped();

        void onRtmpDisconnected();

        void onRtmpVideoFpsChanged(double fps);

        void onRtmpVideoBitrateChanged(double bitrate);

        void onRtmpAudioBitrateChanged(double bitrate);

        void onRtmpSocketException(SocketException e);

        void onRtmpIOException(IOException e);

        void onRtmpIllegalArgumentException(IllegalArgumentException e);

        void onRtmpIllegalStateException(IllegalStateException e);
    }
}
