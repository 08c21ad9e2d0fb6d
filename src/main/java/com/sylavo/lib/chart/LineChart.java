/*
 * Draws a line chart whose axis scales come from evenly spaced tick values. setXLabel and
 * setYLabel build those ticks and their formatted strings, record the largest text bounds for the
 * base-class layout (changeSize), and paint label strips, labels and inner grid lines onto
 * mChartCanvas. setDataSeries stores paired points, and calculateXYLine maps them linearly into
 * mChartBound as line-segment endpoints that onDraw draws. onSizeChanged repaints the labels and
 * remaps the line after the base class relays out. Both label ranges must be set before data is
 * passed, because the mapping reads the tick arrays without checks.
 */
package com.sylavo.lib.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.text.DecimalFormat;

public class LineChart extends BaseChart {

    /**
     * Flat pixel endpoints for Canvas.drawLines: x0, y0, x1, y1 for each segment between
     * consecutive points.
     */
    private float[] mXYLine;
    private float[] mXLabelValue;
    private float[] mYLabelValue;
    /**
     * Boxed values: each element must be non-null, because calculateXYLine unboxes every one.
     */
    private Float[] mXSeries;
    private Float[] mYSeries;
    private String[] mXLabel;
    private String[] mYLabel;
    private DecimalFormat mXLabelFormat;
    private DecimalFormat mYLabelFormat;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn for the series until setDataSeries has run.
        if (mXSeries != null && mYSeries != null) {
            canvas.drawLines(mXYLine, 0, mXYLine.length, mXYLinePaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        DrawLineChartBoardLabel(mChartCanvas);

        if (mXSeries != null && mYSeries != null) {
            calculateXYLine();
        }
    }

    private void DrawLineChartBoardLabel(Canvas canvas) {
        // Skipped until both axes have label values and each shown axis has formatted labels.
        if (canvas != null && mXLabelValue != null && mYLabelValue != null
                && (!mShowXLabel || mXLabel != null) && (!mShowYLabel || mYLabel != null)) {
            // Bottom strip as tall as the tallest X label, left strip as wide as the widest Y
            // label, both cleared with the background paint.
            RectF lRectFXLabel = new RectF(0f, canvas.getHeight() - mMaxXLabelBound.height(),
                    canvas.getWidth(), canvas.getHeight());
            RectF lRectFYLabel = new RectF(0f, 0f, mMaxYLabelBound.width(), canvas.getHeight());
            canvas.drawRect(lRectFXLabel, mLabelBackgroundPaint);
            canvas.drawRect(lRectFYLabel, mLabelBackgroundPaint);

            if (mShowXLabel) {
                float lOffsetXLabel = mChartBound.left;
                // Baseline lies below the chart bottom by one label height plus half the Y label
                // height, with at least 5 px.
                float lOffsetXYLabel = Math.max(5, mMaxYLabelBound.height() / 2) + mChartBound.bottom
                        + mMaxXLabelBound.height();
                // Needs at least two ticks. Labels run from the chart's left edge rightwards, one
                // tick spacing apart.
                float lInterval = (mChartBound.width() / (mXLabelValue.length - 1));
                for (String XLabel : mXLabel) {
                    canvas.drawText(XLabel, lOffsetXLabel, lOffsetXYLabel, mXLabelPaint);
                    lOffsetXLabel += lInterval;
                }
            }

            if (mShowYLabel) {
                // Y labels sit 5 px left of the chart and climb from the bottom, so the first
                // (start) value is at the bottom.
                float lOffsetYLabel = mChartBound.left - 5;
                float lOffsetYYLabel = mChartBound.bottom + mMaxYLabelBound.height() / 2;
                float lInterval = (mChartBound.height() / (mYLabelValue.length - 1));
                for (String YLabel : mYLabel) {
                    canvas.drawText(YLabel, lOffsetYLabel, lOffsetYYLabel, mYLabelPaint);
                    lOffsetYYLabel -= lInterval;
                }
            }

            // Four floats per vertical line, placed from right to left. Example: 5 ticks, width
            // 400, right 450 gives lines at x = 450, 350, 250, 150, 50.
            float[] lXIntervalRef = new float[mXLabelValue.length << 2];
            float lXInterval = (mChartBound.width() / (mXLabelValue.length - 1));
            float lStartOffset = mChartBound.right;
            for (int n = 0; n < (mXLabelValue.length << 2); n += 4) {
                lXIntervalRef[n] = lStartOffset;
                lXIntervalRef[n + 1] = mChartBound.top;
                lXIntervalRef[n + 2] = lStartOffset;
                lXIntervalRef[n + 3] = mChartBound.bottom;
                lStartOffset -= lXInterval;
            }

            float[] lYIntervalRef = new float[mYLabelValue.length << 2];
            float lYInterval = (mChartBound.height() / (mYLabelValue.length - 1));
            lStartOffset = mChartBound.top;
            for (int n = 0; n < (mYLabelValue.length << 2); n += 4) {
                lYIntervalRef[n] = mChartBound.left;
                lYIntervalRef[n + 1] = lStartOffset;
                lYIntervalRef[n + 2] = mChartBound.right;
                lYIntervalRef[n + 3] = lStartOffset;
                lStartOffset += lYInterval;
            }

            // Offset 4 and a count of (n - 2) * 4 skip the first and last lines, the chart's own
            // edges. In the 5-tick example, only the lines at 350, 250 and 150 are drawn.
            canvas.drawLines(lXIntervalRef, 4, (mXLabelValue.length - 2) << 2, mChartInnerGridPaint);
            canvas.drawLines(lYIntervalRef, 4, (mYLabelValue.length - 2) << 2, mChartInnerGridPaint);
        }
    }

    /**
     * Reformats the existing ticks, so setXLabel must have run first when X labels are shown.
     */
    public void setXLabelFormat(final DecimalFormat format) {
        mXLabelFormat = format;
        FormatXLabel();
        changeSize();
        DrawLineChartBoardLabel(mChartCanvas);
    }

    /**
     * Each tick is computed as n * step + start, not by summing, so rounding does not build up.
     * Example: start 0, end 100, 5 steps gives a step of 25 and ticks 0, 25, 50, 75, 100.
     */
    public void setXLabel(float start, float end, int nrStepInterval, final DecimalFormat format) {
        mXLabelValue = new float[nrStepInterval];
        float lXLabelInterval = (end - start) / (nrStepInterval - 1);
        for (int n = 0; n < nrStepInterval; n++) {
            mXLabelValue[n] = n * lXLabelInterval + start;
        }
        mXLabelFormat = format;
        FormatXLabel();

        changeSize();
        DrawLineChartBoardLabel(mChartCanvas);
    }

    /**
     * When X labels are hidden, mXLabel is not rebuilt and the bound becomes 1 x 1; the +1 adds
     * one pixel of padding to the measured maximum.
     */
    private void FormatXLabel() {
        Rect lRectMaxHeightWidth = new Rect();
        int lMaxWidth = 0;
        int lMaxHeight = 0;
        if (mShowXLabel) {
            mXLabel = new String[mXLabelValue.length];
            for (int n = 0; n < mXLabelValue.length; n++) {
                mXLabel[n] = mXLabelFormat.format(mXLabelValue[n]);
                mXLabelPaint.getTextBounds(mXLabel[n], 0, mXLabel[n].length(), lRectMaxHeightWidth);
                lMaxWidth = Math.max(lMaxWidth, lRectMaxHeightWidth.width());
                lMaxHeight = Math.max(lMaxHeight, lRectMaxHeightWidth.height());
            }
        }
        mMaxXLabelBound = new RectF(0, 0, lMaxWidth + 1, lMaxHeight + 1);
    }

    public void setYLabelFormat(final DecimalFormat format) {
        mYLabelFormat = format;
        FormatYLabel();
        changeSize();
        DrawLineChartBoardLabel(mChartCanvas);
    }

    /**
     * Same scheme as setXLabel for the vertical axis; start maps to the chart bottom.
     */
    public void setYLabel(float start, float end, int nrStepInterval, final DecimalFormat format) {
        mYLabelValue = new float[nrStepInterval];
        float lYLabelInterval = (end - start) / (nrStepInterval - 1);
        for (int n = 0; n < nrStepInterval; n++) {
            mYLabelValue[n] = n * lYLabelInterval + start;
        }
        mYLabelFormat = format;
        FormatYLabel();

        changeSize();
        DrawLineChartBoardLabel(mChartCanvas);
    }

    /**
     * Measures with mYLabelPaint; hidden Y labels likewise leave a 1 x 1 bound.
     */
    private void FormatYLabel() {
        Rect lRectMaxHeightWidth = new Rect();
        int lMaxWidth = 0;
        int lMaxHeight = 0;
        if (mShowYLabel) {
            mYLabel = new String[mYLabelValue.length];
            for (int n = 0; n < mYLabelValue.length; n++) {
                mYLabel[n] = mYLabelFormat.format(mYLabelValue[n]);
                mYLabelPaint.getTextBounds(mYLabel[n], 0, mYLabel[n].length(), lRectMaxHeightWidth);
                lMaxWidth = Math.max(lMaxWidth, lRectMaxHeightWidth.width());
                lMaxHeight = Math.max(lMaxHeight, lRectMaxHeightWidth.height());
            }
        }
        mMaxYLabelBound = new RectF(0, 0, lMaxWidth + 1, lMaxHeight + 1);
    }

    /**
     * Set the data
     *
     * @param xSeries Horizontal ordinate data
     * @param ySeries Vertical ordinate data
     */
    public void setDataSeries(Float[] xSeries, Float[] ySeries) {
        // Only the first min(x, y) pairs are kept, and the values are copied into new arrays, so
        // later changes to the caller's arrays do not affect the chart.
        int nrDataLength = xSeries.length > ySeries.length ? ySeries.length : xSeries.length;
        mXSeries = new Float[nrDataLength];
        mYSeries = new Float[nrDataLength];
        for (int n = 0; n < nrDataLength; n++) {
            mXSeries[n] = xSeries[n];
            mYSeries[n] = ySeries[n];
        }

        calculateXYLine();
        // The redraw is requested only while the view is shown; otherwise the new line appears at
        // the next draw.
        if (isShown())
            invalidate();
    }

    /**
     * Linear map from tick range to pixels. Example X: left 50, right 450, ticks 0..100 gives zoom
     * 4 and offset 50, so x = 25 maps to 150. Example Y: top 10, bottom 310, ticks 0..60 gives
     * zoom -5 and offset 310, so y = 20 maps to 210. The negative Y zoom flips the axis because
     * screen y grows downward.
     */
    private void calculateXYLine() {
        float lSeriesXZoomFactor = (mChartBound.right - mChartBound.left) /
                (mXLabelValue[mXLabelValue.length - 1] - mXLabelValue[0]);
        float lSeriesXOffsetFactor = mChartBound.left -
                (mXLabelValue[0] * lSeriesXZoomFactor);
        float lSeriesYZoomFactor = (mChartBound.top - mChartBound.bottom) /
                (mYLabelValue[mYLabelValue.length - 1] - mYLabelValue[0]);
        float lSeriesYOffsetFactor = mChartBound.bottom -
                (mYLabelValue[0] * lSeriesYZoomFactor);

        // n points make n - 1 segments. One point gives an empty array and no line, so at least
        // one point is required.
        mXYLine = new float[(mXSeries.length - 1) << 2];
        for (int n = 0, index = 0; n < mXSeries.length; n++, index += 4) {
            // Values outside the first and last tick are clamped to them, so the line never leaves
            // the chart bounds.
            float lXPointPos = ((mXSeries[n] < mXLabelValue[0]) ? mXLabelValue[0] :
                    (mXSeries[n] > mXLabelValue[mXLabelValue.length - 1]) ?
                            mXLabelValue[mXLabelValue.length - 1] : mXSeries[n]) *
                    lSeriesXZoomFactor + lSeriesXOffsetFactor;
            float lYPointPos = ((mYSeries[n] < mYLabelValue[0]) ? mYLabelValue[0] :
                    (mYSeries[n] > mYLabelValue[mYLabelValue.length - 1]) ?
                            mYLabelValue[mYLabelValue.length - 1] : mYSeries[n]) *
                    lSeriesYZoomFactor + lSeriesYOffsetFactor;

            // Each point ends the previous segment and starts the next one
            if (index < mXYLine.length) {
                mXYLine[index] = lXPointPos;
                mXYLine[index + 1] = lYPointPos;
            }
            if (index > 2) {
                mXYLine[index - 2] = lXPointPos;
                mXYLine[index - 1] = lYPointPos;
            }
        }
    }
}
