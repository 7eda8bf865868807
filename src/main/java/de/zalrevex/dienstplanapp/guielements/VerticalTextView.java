/*
 * Paints a TextView's text rotated to read bottom to top: measuring swaps the width and height
 * specs and results, and onDraw rotates the canvas before drawing the text layout.
 */
package de.zalrevex.dienstplanapp.guielements;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView, deren Text um 90° gedreht (von unten nach oben) gezeichnet wird.
 */
public class VerticalTextView extends TextView {

	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Breite und Höhe tauschen
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		TextPaint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		paint.drawableState = getDrawableState();

		canvas.save();
		// Moving the origin to the bottom edge first lets the -90° rotation place the text inside
		// the view's bounds.
		canvas.translate(0, getHeight());
		canvas.rotate(-90);
		canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
		getLayout().draw(canvas);
		canvas.restore();
	}
}
