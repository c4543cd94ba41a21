/*
 * Zooms the shown image with a pinch. The first scale step copies the fitted image matrix into a
 * private Matrix and switches to MATRIX scaling. Later steps post-scale that matrix about the
 * fingers, while the scale field holds the total and clamps it between 1x and MAX_SCALE. Reaching
 * 1x drops the matrix and fits the image again.
 */
package com.vallelia.cabhiredriver.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView zoomed by pinching. It shows the image fitted; a pinch scales the image matrix
 * about the fingers, between 1x and 5x, and back at 1x the image is fitted again.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_SCALE = 5f;
    private final Matrix matrix = new Matrix();
    private float scale = 1f;
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (getScaleType() != ScaleType.MATRIX) {
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                // The clamp acts on the total, and the factor is what is left for this step. For
                // example, at scale 4 a gesture factor of 2 gives min(8, 5) / 4 = 1.25, which
                // takes the total to exactly 5.
                float factor = Math.max(1f, Math.min(scale * detector.getScaleFactor(), MAX_SCALE)) / scale;
                scale *= factor;
                // Near 1x the matrix is abandoned and FIT_CENTER is restored. The next pinch then
                // copies a freshly fitted matrix again.
                if (scale <= 1.01f) {
                    scale = 1f;
                    setScaleType(ScaleType.FIT_CENTER);
                    return true;
                }
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Each event is consumed and given only to the scale detector, so the view keeps receiving
        // the rest of every gesture.
        return true;
    }
}
