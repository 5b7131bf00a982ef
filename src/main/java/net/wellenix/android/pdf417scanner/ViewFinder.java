/*
 * Overlay view that draws one semi-transparent red line, 3 px wide, through the centre. The line
 * is horizontal when the canvas is wider than it is tall, and vertical otherwise.
 */
package net.wellenix.android.pdf417scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ViewFinder extends View {
    private Paint paint;

    public ViewFinder(Context context) {
        super(context);
    }

    public ViewFinder(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ViewFinder(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // The paint is created on the first draw and reused. Example: a 1920x1080 canvas gets a
        // horizontal line at y=540, while a square canvas gets a vertical one.
        if(this.paint == null) {
            this.paint = new Paint();
            this.paint.setARGB(187, 255, 51, 51);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(3.0F);
        }

        if(width > height) {
            canvas.drawLine(0.0F, height / 2.0F, width, height / 2.0F, this.paint);
        } else {
            canvas.drawLine(width / 2.0F, 0.0F, width / 2.0F, height, this.paint);
        }

    }
}
