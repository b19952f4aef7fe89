package de.jallator.plugin.nativeview.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A gauge: an arc over 270 degrees from 0 to the maximum, coloured low, medium and high by the given
 * percentages, with a needle at the current value and the value with its unit in the middle.
 */
public class Powermeter extends View {

    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArc = new RectF();

    private int mMaxSpeed = 100;
    private float mSpeed = 0f;
    private String mUnit = "";
    private int mSpeedometerColor = Color.GRAY;
    private int mLowSpeedColor = Color.GREEN;
    private int mMediumSpeedColor = Color.YELLOW;
    private int mHighSpeedColor = Color.RED;
    private int mLowSpeedPercent = 60;
    private int mMediumSpeedPercent = 87;
    private int mTextColor = Color.BLACK;
    private int mUnitTextColor = Color.BLACK;
    private int mSpeedTextColor = Color.BLACK;
    private int mTickNumber = 0;
    private int mTickPadding = 0;
    private boolean mUnitUnderSpeedText = false;

    public Powermeter(Context context) {
        super(context);
    }

    public Powermeter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxSpeed(int maxSpeed) {
        mMaxSpeed = maxSpeed;
        invalidate();
    }

    /** The needle goes to the value (limited to 0..max); the duration is not animated here. */
    public void speedTo(float speed, long duration) {
        mSpeed = Math.max(0f, Math.min(speed, mMaxSpeed));
        invalidate();
    }

    public void setUnit(String unit) {
        mUnit = unit;
        invalidate();
    }

    public void setSpeedometerColor(int color) {
        mSpeedometerColor = color;
        invalidate();
    }

    public void setMediumSpeedColor(int color) {
        mMediumSpeedColor = color;
        invalidate();
    }

    public void setHighSpeedColor(int color) {
        mHighSpeedColor = color;
        invalidate();
    }

    public void setLowSpeedPercent(int percent) {
        mLowSpeedPercent = percent;
        invalidate();
    }

    public void setMediumSpeedPercent(int percent) {
        mMediumSpeedPercent = percent;
        invalidate();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        invalidate();
    }

    public void setUnitTextColor(int color) {
        mUnitTextColor = color;
        invalidate();
    }

    public void setSpeedTextColor(int color) {
        mSpeedTextColor = color;
        invalidate();
    }

    public void setTickNumber(int tickNumber) {
        mTickNumber = tickNumber;
        invalidate();
    }

    public void setTickPadding(int tickPadding) {
        mTickPadding = tickPadding;
        invalidate();
    }

    public void setUnitUnderSpeedText(boolean unitUnderSpeedText) {
        mUnitUnderSpeedText = unitUnderSpeedText;
        invalidate();
    }

    /** The gauge is drawn flat; there are no 3D effects. */
    public void setWithEffects3D(boolean withEffects3D) {
    }

    /** The needle stands still at its value; it does not tremble. */
    public void setWithTremble(boolean withTremble) {
    }

    /** Tick labels are drawn upright. */
    public void setTickRotation(boolean tickRotation) {
    }

    private String speedText() {
        return mSpeed == Math.round(mSpeed) ? String.valueOf(Math.round(mSpeed)) : String.format("%.1f", mSpeed);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12f;
        mArc.set(stroke, stroke, size - stroke, size - stroke);
        mArc.offset((getWidth() - size) / 2f, (getHeight() - size) / 2f);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        float low = SWEEP_ANGLE * mLowSpeedPercent / 100f;
        float medium = SWEEP_ANGLE * mMediumSpeedPercent / 100f;
        mPaint.setColor(mSpeedometerColor);
        canvas.drawArc(mArc, START_ANGLE, SWEEP_ANGLE, false, mPaint);
        mPaint.setColor(mLowSpeedColor);
        canvas.drawArc(mArc, START_ANGLE, low, false, mPaint);
        mPaint.setColor(mMediumSpeedColor);
        canvas.drawArc(mArc, START_ANGLE + low, medium - low, false, mPaint);
        mPaint.setColor(mHighSpeedColor);
        canvas.drawArc(mArc, START_ANGLE + medium, SWEEP_ANGLE - medium, false, mPaint);

        float cx = mArc.centerX();
        float cy = mArc.centerY();
        float radius = mArc.width() / 2f;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(size / 14f);
        mPaint.setColor(mTextColor);
        // Neighbouring labels stand 2 r sin(step / 2) apart; the padding gives way where the widest label would not fit.
        float step = SWEEP_ANGLE / Math.max(1, mTickNumber - 1);
        float fit = mPaint.measureText(String.valueOf(mMaxSpeed)) * 1.2f / (float) (2 * Math.sin(Math.toRadians(step / 2)));
        float r = Math.max(radius - stroke - mTickPadding / 2f, fit);
        for (int i = 0; i < mTickNumber; i++) {
            double angle = Math.toRadians(START_ANGLE + step * i);
            canvas.drawText(String.valueOf(mMaxSpeed * i / Math.max(1, mTickNumber - 1)),
                    cx + (float) (r * Math.cos(angle)), cy + (float) (r * Math.sin(angle)), mPaint);
        }

        double needle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * mSpeed / Math.max(1, mMaxSpeed));
        mPaint.setStrokeWidth(stroke / 3f);
        mPaint.setColor(mSpeedTextColor);
        canvas.drawLine(cx, cy, cx + (float) (radius * 0.8 * Math.cos(needle)), cy + (float) (radius * 0.8 * Math.sin(needle)), mPaint);

        mPaint.setTextSize(size / 8f);
        canvas.drawText(speedText(), cx, cy + size / 4f, mPaint);
        mPaint.setColor(mUnitTextColor);
        mPaint.setTextSize(size / 12f);
        if (mUnitUnderSpeedText) {
            canvas.drawText(mUnit, cx, cy + size / 4f + size / 9f, mPaint);
        } else {
            canvas.drawText(mUnit, cx + size / 5f, cy + size / 4f, mPaint);
        }
    }
}
