/*
 * Custom View whose onDraw only runs View's default drawing. It has only the Context constructor.
 */
package com.renrelio.aurabox1.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class DesignIcon extends View {
	private  byte[] data;
	public DesignIcon(Context context) {
		super(context);

	} 
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

}
