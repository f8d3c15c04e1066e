package com.torsavio.partial;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.torsavio.cloud.Tools;

/**
 * Helpers for the views that show live video.
 */
public class RenderTools {
    /**
     * Two-finger zoom and pan of the picture in the playing view. SetRender hands it the view and
     * makes it the view's touch listener; the picture is drawn through the view's image matrix,
     * zoomed from 1x (the whole picture fitted in the view and centred, as fitCenter shows it) to
     * MAX_ZOOM. Along an axis where it is smaller than the view it stays centred; where it is
     * larger it is moved only as far as its edges reach the view's edges.
     */
    public static class DefaultRenderViewTouchListener implements View.OnTouchListener {
        private static final float MAX_ZOOM = 4f;

        private ImageView _Render = null;
        private ImageView.ScaleType _RenderScaleType = null;
        private int _ImageWidth = 0;
        private int _ImageHeight = 0;
        private float _Zoom = 1f;
        private float _OffsetX = 0f;
        private float _OffsetY = 0f;
        private boolean _Pinching = false;
        private float _LastDistance = 0f;
        private float _LastMidX = 0f;
        private float _LastMidY = 0f;

        public DefaultRenderViewTouchListener() {
        }

        /** Takes over the view's touches, again too when it is the view already held; null lets
         *  the current view go, back at its own scale. The views change on the UI thread. */
        public void SetRender(final ImageView render) {
            try {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            SetRender(render);
                        }
                    });
                    return;
                }
                if (render == _Render) {
                    if (_Render != null)
                        _Render.setOnTouchListener(this);
                    return;
                }
                if (_Render != null) {
                    _Render.setOnTouchListener(null);
                    if (_RenderScaleType != null)
                        _Render.setScaleType(_RenderScaleType);
                }
                _Render = render;
                _Zoom = 1f;
                _OffsetX = 0f;
                _OffsetY = 0f;
                _Pinching = false;
                if (_Render != null) {
                    _RenderScaleType = _Render.getScaleType();
                    _Render.setOnTouchListener(this);
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
            }
        }

        /** The size of the picture the view shows. */
        public void SetImageSize(int width, int height) {
            _ImageWidth = width;
            _ImageHeight = height;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        if (event.getPointerCount() < 2)
                            break;
                        float midX = (event.getX(0) + event.getX(1)) / 2f;
                        float midY = (event.getY(0) + event.getY(1)) / 2f;
                        float distance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                        // The first event with two fingers down only marks where the gesture starts.
                        if (_Pinching && _LastDistance > 0f && distance > 0f)
                            Zoom(_Zoom * distance / _LastDistance, midX, midY);
                        _Pinching = true;
                        _LastDistance = distance;
                        _LastMidX = midX;
                        _LastMidY = midY;
                        break;
                    default:
                        _Pinching = false;
                        break;
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
            }
            return true;
        }

        // Zooms to zoom (kept within 1x..MAX_ZOOM) and moves the picture point under the fingers'
        // last midpoint to their new one; the view draws the result through its image matrix.
        private void Zoom(float zoom, float midX, float midY) {
            if (_Render == null)
                return;
            int viewWidth = _Render.getWidth();
            int viewHeight = _Render.getHeight();
            int imageWidth = _ImageWidth;
            int imageHeight = _ImageHeight;
            Drawable drawable = _Render.getDrawable();
            if ((imageWidth <= 0 || imageHeight <= 0) && drawable != null) {
                imageWidth = drawable.getIntrinsicWidth();
                imageHeight = drawable.getIntrinsicHeight();
            }
            if (viewWidth <= 0 || viewHeight <= 0 || imageWidth <= 0 || imageHeight <= 0)
                return;
            float fit = Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);
            if (_Zoom == 1f) {
                // At 1x the picture sits centred, also before the first zoom.
                _OffsetX = (viewWidth - imageWidth * fit) / 2f;
                _OffsetY = (viewHeight - imageHeight * fit) / 2f;
            }
            zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom));
            _OffsetX = Place(midX - (_LastMidX - _OffsetX) * zoom / _Zoom, viewWidth, imageWidth * fit * zoom);
            _OffsetY = Place(midY - (_LastMidY - _OffsetY) * zoom / _Zoom, viewHeight, imageHeight * fit * zoom);
            _Zoom = zoom;
            Matrix matrix = new Matrix();
            matrix.setScale(fit * zoom, fit * zoom);
            matrix.postTranslate(_OffsetX, _OffsetY);
            _Render.setScaleType(ImageView.ScaleType.MATRIX);
            _Render.setImageMatrix(matrix);
        }

        // The picture's offset along one axis: centred while it is no larger than the view, else
        // kept so that no gap opens at either edge.
        private static float Place(float offset, int view, float size) {
            if (size <= view)
                return (view - size) / 2f;
            return Math.max(view - size, Math.min(0f, offset));
        }
    }
}
