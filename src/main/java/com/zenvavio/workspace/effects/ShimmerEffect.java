/*
 * Draws a light band that moves across a TextView's text by setting a horizontal gradient shader
 * on its paint and sliding it along. setupShimmer has to run first, because it builds the gradient
 * that updateShimmer moves through the shared matrix.
 */
package com.zenvavio.workspace.effects;

import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.TextView;

public final class ShimmerEffect {

    /**
     * One matrix is reused for every translation.
     */
    private Matrix matrix;

    private LinearGradient gradient;

    public ShimmerEffect() {
        matrix = new Matrix();
    }

    public final void setupShimmer(TextView view, int bgColor, int color) {
        final Paint paint = view.getPaint();
        final float width = paint.measureText(view.getText().toString());

        // The gradient spans -width to 0, so with render 0 its bright middle is half a text width
        // left of the text, and CLAMP keeps bgColor outside the band. For width 100 the peak sits
        // at -50.
        gradient = new LinearGradient(-width, 0, 0, 0,
                new int[]{bgColor, color, bgColor},
                new float[]{0, 0.5f, 1},
                Shader.TileMode.CLAMP);
        paint.setShader(gradient);
    }

    public final void updateShimmer(Paint paint, boolean shimmer, float render) {
        if (shimmer) {
            // Puts the gradient back after an earlier call with shimmer off removed it.
            if (paint.getShader() == null) {
                paint.setShader(gradient);
            }
            // Shifting by 2 * render with render running from 0 to width moves the peak from
            // -width/2 to 3*width/2, across the whole text. For width 100 that is from -50 to 150.
            matrix.setTranslate(2 * render, 0);
            gradient.setLocalMatrix(matrix);
        } else {
            // With shimmer off the shader is removed, so the text draws with the paint's plain
            // color.
            paint.setShader(null);
        }
    }

}
