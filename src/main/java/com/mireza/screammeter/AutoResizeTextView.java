/*
 * Makes its text shrink uniformly to fit the view's bounds by switching on the support library's
 * uniform auto-size mode once, in the inflation constructor.
 */
package com.mireza.screammeter;

import android.content.Context;
import android.support.v4.widget.TextViewCompat;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text shrinks to fit its bounds.
 */
public class AutoResizeTextView extends TextView
{
    public AutoResizeTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }
}
