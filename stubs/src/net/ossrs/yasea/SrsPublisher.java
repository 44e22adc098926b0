/*
 * Stand-in for yasea's publisher (phone microphone and an RTMP media server: a device and a
 * server, not had here). Publishing to an rtmp:// URL reports connecting, connected and audio
 * streaming through the RtmpHandler, as a connection that succeeds would; stopping reports
 * stopped. Any other URL is refused as an illegal argument.
 */
package net.ossrs.yasea;

import com.github.faucamp.simplertmp.RtmpHandler;

public class SrsPublisher {
    private RtmpHandler mRtmpHandler;
    private boolean mPublishing;

    public SrsPublisher(SrsCameraView view) {
    }

    public void setRtmpHandler(RtmpHandler handler) {
        mRtmpHandler = handler;
    }

    public void setEncodeHandler(SrsEncodeHandler handler) {
    }

    public void setRecordHandler(SrsRecordHandler handler) {
    }

    public void setPreviewResolution(int width, int height) {
    }

    public void setOutputResolution(int width, int height) {
    }

    public void setVideoSmoothMode() {
    }

    public void setSendAudioOnly(boolean audioOnly) {
    }

    public void startPublish(String rtmpUrl) {
        if (rtmpUrl == null || !rtmpUrl.startsWith("rtmp://")) {
            mRtmpHandler.notifyRtmpIllegalArgumentException(new IllegalArgumentException("Not an RTMP URL: " + rtmpUrl));
            return;
        }
        mPublishing = true;
        mRtmpHandler.notifyRtmpConnecting("Connecting to " + rtmpUrl);
        mRtmpHandler.notifyRtmpConnected("Connected to " + rtmpUrl);
        mRtmpHandler.notifyRtmpAudioStreaming();
    }

    public void stopPublish() {
        if (mPublishing) {
            mPublishing = false;
            mRtmpHandler.notifyRtmpStopped();
        }
    }
}
