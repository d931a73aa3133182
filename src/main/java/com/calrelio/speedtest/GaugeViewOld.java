/*
 * Draws a dial whose 270° scale runs clockwise from 135°, the lower left, with a coloured arc and
 * a needle for a value clamped to 0–50 and the value printed below the centre. setTargetValue
 * stores the value and requests a redraw. onDraw sizes everything from the current width and
 * height on each pass, so the dial follows any resize without extra state.
 */
package com.calrelio.speedtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;

/**
 * A dial from 0 to 50 Mbit/s with a needle at the target value.
 */
public class GaugeViewOld extends View {

    private static final float MAX_VALUE = 50f; // Mbit/s at the end of the scale
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint mScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mNeedlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private float mTargetValue = 0;

    public GaugeViewOld(Context context) {
        this(context, null);
    }

    public GaugeViewOld(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScalePaint.setStyle(Paint.Style.STROKE);
        mScalePaint.setColor(Color.LTGRAY);
        mValuePaint.setStyle(Paint.Style.STROKE);
        mValuePaint.setColor(getResources().getColor(R.color.color_primary));
        mNeedlePaint.setColor(Color.RED);
        mTextPaint.setColor(getResources().getColor(R.color.primary_text));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    // The value in Mbit/s; the needle stops at the ends of the scale
    public void setTargetValue(float value) {
        // Example: 75 is stored as 50 and -3 as 0, so the value arc never leaves the scale.
        mTargetValue = Math.max(0, Math.min(MAX_VALUE, value));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Every size derives from this radius: a 400×300 view gives 150 × 0.9 = 135, a 16.2
        // stroke, a 5.4 needle and 33.75 text.
        float radius = Math.min(cx, cy) * 0.9f;
        float stroke = radius * 0.12f;
        mScalePaint.setStrokeWidth(stroke);
        mValuePaint.setStrokeWidth(stroke);
        mNeedlePaint.setStrokeWidth(stroke / 3);
        mTextPaint.setTextSize(radius * 0.25f);
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // Example: 20 Mbit/s gives 270 × 20 / 50 = 108°, so the needle points at 135 + 108 = 243°.
        float sweep = SWEEP_ANGLE * mTargetValue / MAX_VALUE;
        canvas.drawArc(mOval, START_ANGLE, SWEEP_ANGLE, false, mScalePaint);
        canvas.drawArc(mOval, START_ANGLE, sweep, false, mValuePaint);
        // Canvas angles run clockwise from the positive x axis because y grows downward, so the
        // cos and sin of the arc's end angle put the needle tip on it, at 85% of the radius.
        double angle = Math.toRadians(START_ANGLE + sweep);
        canvas.drawLine(cx, cy, cx + (float) Math.cos(angle) * radius * 0.85f,
                cy + (float) Math.sin(angle) * radius * 0.85f, mNeedlePaint);
        canvas.drawCircle(cx, cy, stroke / 2, mNeedlePaint);
        canvas.drawText(new DecimalFormat("#0.0").format(mTargetValue) + " Mbit/s", cx, cy + radius * 0.6f, mTextPaint);
    }
}
