/*
 * Draws a face from a single phase value in [0, 1]. startMotion runs an endless 2400 ms animator
 * that writes phase and invalidates on each frame. Every length scales from the smaller of width
 * and height, so the head stays round in a non-square view. Before startMotion runs, phase stays
 * 0, with the eyes centred and open.
 */
package co.obdelor.desktop;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** The cover's face: a round head with two eyes that drift and blink. */
public final class KyberFaceView extends View {
    private final Paint head = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint eye = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float phase;

    public KyberFaceView(Context context) {
        super(context);
        head.setColor(Color.rgb(0, 150, 136));
        eye.setColor(Color.WHITE);
    }

    public void startMotion() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(2400L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // All proportions below are fractions of this side, so the face fits the shorter
        // dimension.
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, size * 0.45f, head);
        // The eyes drift side to side and close briefly near the end of each turn.
        float drift = (float) Math.sin(phase * 2 * Math.PI) * size * 0.04f;
        // Phase above 0.92 is the last 8% of each 2400 ms turn, about 192 ms, when eye height
        // drops to 15%.
        float open = phase > 0.92f ? 0.15f : 1f;
        float w = size * 0.07f, h = size * 0.12f * open;
        for (float side : new float[]{-1f, 1f}) {
            float ex = cx + side * size * 0.16f + drift;
            // Eyes sit 0.05·size above centre; e.g. size 200 gives half-width 14, open half-height
            // 24, and centres at cx±32 plus up to ±8 drift.
            canvas.drawOval(ex - w, cy - size * 0.05f - h, ex + w, cy - size * 0.05f + h, eye);
        }
    }
}
