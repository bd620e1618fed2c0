/*
 * Gives an image button press feedback: each time its drawable state changes, it redraws at 60%
 * opacity while pressed and at full opacity otherwise.
 */
package com.mireza.screammeter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView button that dims while it is pressed.
 */
public class InteractiveImageView extends ImageView
{
    public InteractiveImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        setAlpha(isPressed() ? 0.6f : 1f);
    }
}
