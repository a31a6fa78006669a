package fi.quavera.rainman;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host part: a surface that has the size of its view and reports size changes to its callbacks, as
 * a device's SurfaceView does. Robolectric's own surface has no frame. Nothing is composited: a
 * canvas is never handed out.
 */
@Implements(SurfaceView.class)
public class ShadowSizedSurfaceView extends ShadowSurfaceView {
    @RealObject
    SurfaceView realView;

    /**
     * The frame is read from the view on every call, so it always has the view's latest laid-out
     * size.
     */
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, realView.getWidth(), realView.getHeight());
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // The reflector calls SurfaceView's own setFrame and skips this shadow, which keeps the
        // call from recursing. It returns whether the frame changed.
        boolean changed = reflector(SurfaceViewReflector.class, realView).setFrame(left, top, right, bottom);
        // Callbacks hear of a size change only when the frame really changed, with width right -
        // left and height bottom - top.
        if (changed) {
            holder.emitSurfaceChanged(PixelFormat.RGB_565, right - left, bottom - top);
        }
        return changed;
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
