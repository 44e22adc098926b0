/*
 * Stand-in for yasea's camera preview surface (the phone's camera is a device, not had here).
 */
package net.ossrs.yasea;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class SrsCameraView extends GLSurfaceView {
    public SrsCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
