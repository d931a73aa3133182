package com.calrelio.speedtest;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The quick test's dial; it draws as GaugeViewOld does.
 */
public class GaugeView extends GaugeViewOld {

    /**
     * Adds nothing: both constructors pass straight through to GaugeViewOld.
     */
    public GaugeView(Context context) {
        super(context);
    }

    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
