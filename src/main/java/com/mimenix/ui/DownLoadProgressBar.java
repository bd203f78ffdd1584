/*
 * A ProgressBar that draws its progress as a whole-number percentage centred over the bar, with
 * text recomputed on each setProgress and painted in white at the sp_12 size.
 */
package com.mimenix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.hailuolive.R;

public class DownLoadProgressBar extends ProgressBar {

    public String progressText;
    public Paint paint;


    public DownLoadProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public DownLoadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public DownLoadProgressBar(Context context) {
        super(context);
        initPaint();
    }

    private void setText(int progress) {
        // Uses float division, then truncates: progress 37 of max 200 gives 18.5, shown as "18%".
        int percent = (int) (1f * progress / getMax() * 100);
        progressText = String.valueOf(percent) + "%";
    }

    public final void initPaint() {
        this.paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setTextSize(getResources().getDimension(R.dimen.sp_12));
    }

    public Rect textBounds = new Rect();

    /**
     * The offsets use the text bounds relative to the baseline. For a width of 200 with bounds
     * 0..40, x is 100 - 20 = 80. For a height of 20 with bounds -12..0, y is 10 + 6 = 16, so the
     * glyphs span 4..16 around the centre.
     */
    @Override
    public synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.getTextBounds(progressText, 0, progressText.length(), textBounds);
        int x = getWidth() / 2 - textBounds.centerX();
        int y = getHeight() / 2 - textBounds.centerY();
        canvas.drawText(progressText, x, y, paint);
    }

    @Override
    public void setProgress(int progress) {
        // The text is computed before the base class updates the bar, so it is ready for the
        // redraw that follows.
        setText(progress);
        super.setProgress(progress);
    }

}
