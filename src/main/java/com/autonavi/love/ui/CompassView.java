/*
 * A compound view that, when inflated from XML, fills itself with the waiting_first_dialog layout
 * and looks up a compass image and its container; it adds no drawing or behavior of its own.
 */
package com.autonavi.love.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.autonavi.love.R;

public class CompassView extends RelativeLayout {

    private RelativeLayout compassLayout; // 指南针布局
    private ImageView compassImage; // 指南针图片

    /**
     * This constructor skips inflation, so the view stays empty and both fields stay null.
     */
    public CompassView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.waiting_first_dialog, this);
        compassImage = (ImageView) findViewById(R.id.img_compass);
        compassLayout = (RelativeLayout) findViewById(R.id.compass);
    }
}
