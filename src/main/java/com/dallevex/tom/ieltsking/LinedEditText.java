/*
 * Draws a ruled line under every text line of an EditText, then lets the EditText draw its text on
 * top of the rules.
 */
package com.dallevex.tom.ieltsking;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The question card: an EditText that draws a ruled line under each line of its text.
 */
public class LinedEditText extends EditText
{
    private final Paint linePaint = new Paint();

    public LinedEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        linePaint.setColor(0xffc8beb7);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        for (int i = 0; i < getLineCount(); i++)
        {
            // getLineBounds returns the baseline of line i, so each rule sits 4 px below the text
            // it underlines.
            int y = getLineBounds(i, null) + 4;
            canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, linePaint);
        }
        super.onDraw(canvas);
    }
}
