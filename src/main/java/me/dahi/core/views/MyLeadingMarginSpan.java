package me.dahi.core.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

/**
 * Indents the first lines of a paragraph by a margin, so the text flows around an image on the
 * left.
 */
public class MyLeadingMarginSpan implements LeadingMarginSpan.LeadingMarginSpan2 {

    private int lines;
    private int margin;

    public MyLeadingMarginSpan(int lines, int margin) {
        this.lines = lines;
        this.margin = margin;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // first is true for the lines counted by getLeadingMarginLineCount
        return first ? margin : 0;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
    }

    @Override
    public int getLeadingMarginLineCount() {
        return lines;
    }
}
