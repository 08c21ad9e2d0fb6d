/*
 * Checks how LineChart places data after a 400 by 200 layout: points land inside mChartBound,
 * which sits inside the view, and values outside the Y label range are pinned to its edge.
 * mXYLine, read back by reflection, holds four floats per segment between neighbouring points.
 */
package com.sylavo.lib.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.text.DecimalFormat;

/** The chart maps values into its plot area between the label strips and clamps the rest. */
@RunWith(RobolectricTestRunner.class)
public class LineChartTest {

    @Test
    public void pointsMapIntoThePlotAreaAndOutliersAreClamped() {
        LineChart chart = new LineChart(RuntimeEnvironment.getApplication(), null);
        chart.setXTextSize(12);
        chart.setYTextSize(12);
        chart.showXLabel(false);
        chart.setXLabel(0, 100, 5, new DecimalFormat("0"));
        chart.setYLabel(0, 10, 5, new DecimalFormat("0.0"));
        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 400, 200);
        // Y runs 0 to 10, so 5 maps to the middle height, 20 is pinned to the top and -3 to the
        // bottom; X values 0 and 100 land on the left and right edges.
        chart.setDataSeries(new Float[]{0f, 50f, 100f}, new Float[]{5f, 20f, -3f});

        android.graphics.RectF bound = ReflectionHelpers.getField(chart, "mChartBound");
        assertTrue(bound.left > 0 && bound.right <= 400 && bound.top > 0 && bound.bottom < 200);
        float[] line = ReflectionHelpers.getField(chart, "mXYLine");
        // Three points make two segments of x1, y1, x2, y2, hence 8 floats; line[3] is the end of
        // the first segment, at the point 50, 20.
        assertEquals(8, line.length);
        assertEquals(bound.left, line[0], 1e-3f);
        assertEquals((bound.top + bound.bottom) / 2, line[1], 1e-3f);
        assertEquals(bound.top, line[3], 1e-3f);
        assertEquals(bound.right, line[6], 1e-3f);
        assertEquals(bound.bottom, line[7], 1e-3f);
    }

    @Test
    public void yLabelsBeforeHiddenXLabelsWaitForThem() {
        LineChart chart = new LineChart(RuntimeEnvironment.getApplication(), null);
        chart.showXLabel(false);
        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 400, 200);
        // Y labels are set before X labels while X labels are hidden; once both are set, two
        // points must still give one segment of 4 floats.
        chart.setYLabel(0, 10, 5, new DecimalFormat("0"));
        chart.setXLabel(0, 100, 5, new DecimalFormat("0"));
        chart.setDataSeries(new Float[]{0f, 100f}, new Float[]{0f, 10f});
        assertEquals(4, ReflectionHelpers.<float[]>getField(chart, "mXYLine").length);
    }
}
