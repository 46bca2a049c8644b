/*
 * Draws a text view's text a second time on top of the normal rendering: four white copies offset
 * 1.1 px diagonally, then a black copy at the centre, which gives black text with a white outline.
 */
package com.sylatra;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class OutlineTextView extends AppCompatTextView {

    private TextPaint outlinePaint;

    public OutlineTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        outlinePaint = new TextPaint();
        // The text size is copied once at construction, so later size changes reach the normal
        // text but not the outline copies.
        outlinePaint.setTextSize(getPaint().getTextSize());
        outlinePaint.setColor(0xFF000000);
        outlinePaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final float x = getCompoundPaddingLeft();
        // The baseline sits one descent above the height minus the top padding. For example,
        // height 60, top padding 4 and descent 5 give y = 51.
        final float y = getHeight() - getCompoundPaddingTop() - outlinePaint.descent();
        final float d = 1.1f;
        final String s = getText().toString();

        outlinePaint.setColor(0xFFFFffff);
        canvas.drawText(s, (x + d), (y + d), outlinePaint);
        canvas.drawText(s, (x + d), (y - d), outlinePaint);
        canvas.drawText(s, (x - d), (y + d), outlinePaint);
        canvas.drawText(s, (x - d), (y - d), outlinePaint);
        outlinePaint.setColor(0xFF000000);
        canvas.drawText(s, x, y, outlinePaint);
    }

}
