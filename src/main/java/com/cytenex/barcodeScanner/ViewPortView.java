/*
 * Draws a scanner overlay: a translucent black mask with a rectangular hole, gray corner brackets
 * just inside the hole, a red line across the middle and a hint under the hole. init sets up the
 * paints and a density-scaled padding once, from the constructor. onDraw derives every rectangle
 * from the canvas size and that padding on each draw, and has viewPortBackgroundMask build the
 * mask.
 */
package com.cytenex.barcodeScanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class ViewPortView extends View {

	private Paint borderPaint;
	private Paint maskPaint;
	private Paint crossPaint;
	private Paint textPaint;
	private float viewportPadding;
	
	private static final int STROKE_WIDTH = 12;
	
	public ViewPortView(Context context) {
		super(context);
		
		init();
	}
	
	private void init() {
		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
		borderPaint.setARGB(255, 120, 120, 120);
		borderPaint.setStrokeWidth(STROKE_WIDTH);
		borderPaint.setStrokeCap(Paint.Cap.ROUND);
		
		crossPaint = new Paint();
		crossPaint.setARGB(255, 200, 0, 0);
		crossPaint.setStrokeWidth(STROKE_WIDTH);
		
		maskPaint = new Paint();
		maskPaint.setARGB(180, 0, 0, 0);
		
		textPaint = new Paint();
		textPaint.setARGB(255, 255,255, 255);
		textPaint.setTextAlign(Paint.Align.CENTER);
		
		// Text size and padding follow screen density, e.g. padding is 52 px at density 2, while
		// the stroke width and the bracket sizes in onDraw stay in raw pixels.
		float textSize = 13 * getResources().getDisplayMetrics().density;
		textPaint.setTextSize(textSize);
		
		viewportPadding = 26 * getResources().getDisplayMetrics().density;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		// With padding p the viewport spans x from p to width - p and y from 2p to height - p/2,
		// so p = 52 on a 1080x1920 canvas gives 52..1028 by 104..1894.
		float viewportWidth = canvas.getWidth() - viewportPadding * 2;
		float viewportHeight = canvas.getHeight() - viewportPadding * 2.5f;
		float viewportLeft = viewportPadding;
		float viewportTop = viewportPadding * 2f;
		
		int hairLineLength = 72;
		int horizontalPadding = 36;
		
		float radius = 120;
		
		// Bracket corners sit 36 px inside the mask's hole, which is the viewport shrunk by p on
		// each side; in the example the hole is 104..976 by 156..1842, so the corners land at x
		// 140 and 940 and y 192 and 1806.
		float hairPadTop = viewportPadding + viewportTop + horizontalPadding;
		float hairPadRight = viewportLeft + viewportWidth - viewportPadding - horizontalPadding;
		float hairPadLeft = viewportPadding + viewportLeft + horizontalPadding;
		float hairPadBottom = viewportTop + viewportHeight - viewportPadding - horizontalPadding;
		
		Path borderMask = viewPortBackgroundMask(canvas.getWidth(), canvas.getHeight(), viewportLeft, viewportTop, viewportLeft + viewportWidth, viewportTop + viewportHeight, radius, viewportPadding);
		canvas.drawPath(borderMask, maskPaint);
		
		// First Corner
		canvas.drawLine(hairPadLeft, hairPadTop, hairPadLeft, hairPadTop + hairLineLength, borderPaint);
		canvas.drawLine(hairPadLeft, hairPadTop, hairPadLeft + hairLineLength, hairPadTop, borderPaint);
		
		// Second Corner
		canvas.drawLine(hairPadRight, hairPadTop, hairPadRight - hairLineLength, hairPadTop, borderPaint);
		canvas.drawLine(hairPadRight, hairPadTop, hairPadRight, hairPadTop + hairLineLength, borderPaint);
		
		// Third Corner
		canvas.drawLine(hairPadLeft, hairPadBottom, hairPadLeft, hairPadBottom - hairLineLength, borderPaint);
		canvas.drawLine(hairPadLeft, hairPadBottom, hairPadLeft + hairLineLength, hairPadBottom, borderPaint);
		
		// Fourth Corner
		canvas.drawLine(hairPadRight, hairPadBottom, hairPadRight - hairLineLength, hairPadBottom, borderPaint);
		canvas.drawLine(hairPadRight, hairPadBottom, hairPadRight, hairPadBottom - hairLineLength, borderPaint);
		
		// Red Laser
		canvas.drawLine(0, canvas.getHeight() / 2, canvas.getWidth(), canvas.getHeight() / 2, crossPaint);
		
		// The baseline is the viewport bottom, which lies p below the hole, so the centered text
		// sits on the mask band.
		canvas.drawText("Place barcode inside the guidelines to scan.", canvas.getWidth() / 2, viewportTop + viewportHeight, textPaint);
		
	}
	
	/**
	 * Builds two subpaths: the full rectangle traced counterclockwise on screen and the inset hole
	 * traced clockwise. Under Path's default non-zero winding fill they cancel inside the hole, so
	 * only the surrounding area is filled.
	 */
	public static Path viewPortBackgroundMask(float width, float height, float left, float top, float right, float bottom, float radius, float padding) {
		
		if(radius < 0)
			radius = 0;
		float viewportWidth = right - left;
		float viewportHeight = bottom - top;
		if(radius > viewportHeight / 2) {
			radius = viewportHeight / 2;
		}
		
		Path mPath = new Path();
		mPath.moveTo(width, 0);
		mPath.rLineTo(-width, 0);
		mPath.rLineTo(0, height);
		mPath.rLineTo(width, 0);
		mPath.rLineTo(0, -height);
		
		mPath.rLineTo(0, radius);
		
		mPath.rLineTo(viewportWidth, 0);
		
		mPath.rLineTo(0, -radius);
		
		// Cut-out for the viewport, inset by the padding
		mPath.moveTo(left + padding, top + padding);
		mPath.lineTo(left + viewportWidth - padding, top + padding);
		mPath.lineTo(left + viewportWidth - padding, top + viewportHeight - padding);
		mPath.lineTo(left + padding, top + viewportHeight - padding);
		mPath.lineTo(left + padding, top + padding);
		mPath.close();
		
		return mPath;
	}
}
