package com.zenvavio.workspace.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenvavio.workspace.effects.ShimmerEffect;

/**
 * The unlock text, with a shimmer band that UnlockAnimator moves through its "render" property.
 */
public class UnlockView extends TextView {

    private final ShimmerEffect shimmerEffect = new ShimmerEffect();
    private int shimmerColor;
    private boolean shimmering;
    private float render;

    public UnlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShimmerColor(int color) {
        shimmerColor = color;
    }

    /**
     * Builds the shimmer for the current text, from the text colour to the shimmer colour.
     */
    public void refresh() {
        shimmerEffect.setupShimmer(this, getCurrentTextColor(), shimmerColor);
        invalidate();
    }

    public void setShimmering(boolean shimmering) {
        this.shimmering = shimmering;
    }

    public void setRender(float render) {
        this.render = render;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        shimmerEffect.updateShimmer(getPaint(), shimmering, render);
        super.onDraw(canvas);
    }
}
