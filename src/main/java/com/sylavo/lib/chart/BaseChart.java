/*
 * A size change first replaces the board bitmap; changeSize then recomputes the plot area and
 * repaints the board. Every onDraw copies that bitmap to the screen before a subclass draws over
 * it. The subclass must measure mMaxXLabelBound and mMaxYLabelBound before changeSize runs, or the
 * layout leaves no room for the labels.
 */
package com.sylavo.lib.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A chart view that keeps its board (background, border, grid and labels) on a bitmap of the
 * view's size. Subclasses draw the board through mChartCanvas and plot inside mChartBound, which
 * changeSize() fits between the label strips.
 */
public class BaseChart extends View {
    /**
     * The pixel gap beside the labels, and the smallest space kept at each edge of the plot area.
     */
    private static final int MARGIN = 5;

    private Bitmap mChartBitmap;
    protected Canvas mChartCanvas;
    protected RectF mChartBound = new RectF();
    protected RectF mMaxXLabelBound = new RectF();
    protected RectF mMaxYLabelBound = new RectF();
    protected boolean mShowXLabel = true;
    protected boolean mShowYLabel = true;

    protected Paint mXYLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mLabelBackgroundPaint = new Paint();
    protected Paint mXLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mYLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mChartInnerGridPaint = new Paint();
    protected Paint mChartBorderPaint = new Paint();

    public BaseChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mXYLinePaint.setColor(Color.rgb(0x15, 0x65, 0xC0));
        mXYLinePaint.setStrokeWidth(3);
        mLabelBackgroundPaint.setColor(Color.WHITE);
        mXLabelPaint.setColor(Color.DKGRAY);
        mXLabelPaint.setTextAlign(Paint.Align.CENTER);
        mYLabelPaint.setColor(Color.DKGRAY);
        mYLabelPaint.setTextAlign(Paint.Align.RIGHT);
        mChartInnerGridPaint.setColor(Color.LTGRAY);
        mChartBorderPaint.setColor(Color.GRAY);
        mChartBorderPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero width or height keeps the previous bitmap and canvas; onDraw draws nothing until
        // a bitmap exists.
        if (w > 0 && h > 0) {
            mChartBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mChartCanvas = new Canvas(mChartBitmap);
        }
        changeSize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mChartBitmap != null) {
            canvas.drawBitmap(mChartBitmap, 0, 0, null);
        }
    }

    /**
     * Fits mChartBound inside the view, leaving room for the Y labels on the left and the X labels
     * below, then clears the board and draws its border.
     */
    protected void changeSize() {
        // Example: a 500 x 300 view with Y labels of 40 x 20 and X labels of 30 x 16, both shown,
        // gives top 10, left 50, right 485 and bottom 269.
        float yLabelHalf = Math.max(MARGIN, mMaxYLabelBound.height() / 2);
        float left = mShowYLabel ? mMaxYLabelBound.width() + 2 * MARGIN : MARGIN;
        float right = getWidth() - Math.max(MARGIN, mMaxXLabelBound.width() / 2);
        float bottom = getHeight() - yLabelHalf - (mShowXLabel ? mMaxXLabelBound.height() + MARGIN : 0);
        // The Math.max calls keep the rectangle from turning inside out when the view is too small
        // for its labels.
        mChartBound.set(left, yLabelHalf, Math.max(left, right), Math.max(yLabelHalf, bottom));

        if (mChartCanvas != null) {
            // Clearing also wipes the labels and grid, so a subclass has to redraw them after each
            // layout, as LineChart does.
            mChartCanvas.drawColor(Color.WHITE);
            mChartCanvas.drawRect(mChartBound, mChartBorderPaint);
        }
        invalidate();
    }

    /**
     * Only the paint changes here. Label bounds are measured when a subclass formats its labels,
     * so set the size before that.
     */
    public void setXTextSize(float size) {
        mXLabelPaint.setTextSize(size);
    }

    public void setYTextSize(float size) {
        mYLabelPaint.setTextSize(size);
    }

    public void showXLabel(boolean show) {
        mShowXLabel = show;
        changeSize();
    }
}
