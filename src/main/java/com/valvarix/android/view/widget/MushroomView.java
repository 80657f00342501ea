/*
 * Text badge that shows a count capped at 99, e.g. 150 shows "99", and hides itself when the count
 * is zero or negative.
 */
package com.valvarix.android.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 用于显示数量角标，超过99时显示为99
 */

public class MushroomView extends AppCompatTextView {
    public MushroomView(Context context) {
        super(context);
    }

    public MushroomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MushroomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 设置蘑菇云的数量
     */
    public void setMushroom(int count, boolean showCount) {
        if (count <= 0) {

            setVisibility(View.GONE);
        } else {

            if (count > 99) {

                count = 99;
            }

            // When showCount is false the existing text is left unchanged, and only the visibility
            // is updated.
            if (showCount)
                setText(Integer.toString(count));

            setVisibility(View.VISIBLE);
        }
    }
}
