/*
 * Recolours bitmaps with one hex colour, held by a single shared instance. changeBitmapColor
 * builds a normal and a pressed version of the bitmap and puts them in a StateListDrawable on an
 * ImageView, ToggleButton or Button. The two return methods give back a single tinted copy in the
 * target colour or in light grey. Each of them tints by drawing the bitmap onto itself through a
 * LightingColorFilter.
 */
package com.welmevik.newdesign;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ToggleButton;

public class ChangeBitmapColor {
	private  String targetColor;
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	static ChangeBitmapColor colorClassInstance;
	private ChangeBitmapColor(){
		
	}
	
	/**
	 * Only the first call sets the colour; later calls return the same instance whatever colour
	 * they pass. The colour must be hex digits with no prefix, e.g. "FF0000", or parseInt throws
	 * when a bitmap is tinted.
	 */
	public static ChangeBitmapColor getInstance(String color){
		if(colorClassInstance == null){
			colorClassInstance = new ChangeBitmapColor();
			colorClassInstance.targetColor = color;
		}
		return colorClassInstance;
	}
	
	/**
	 * Deprecation is suppressed for setBackgroundDrawable.
	 */
	@SuppressWarnings("deprecation")
	public void changeBitmapColor(Bitmap sourceBitmap, View image, Context mContext){

		// Change the simple background of the image
		Bitmap  resultBitmap=  Bitmap.createBitmap(sourceBitmap);
		// A mutable ARGB_8888 copy is needed so a Canvas can draw into it.
		Bitmap mutableBitmap    = resultBitmap.copy( Bitmap.Config.ARGB_8888, true);
		Paint p = new Paint();
		int filter= Integer.parseInt(targetColor, 16);
		// Multiplying by 0 and adding the target turns every drawn pixel's RGB into the target
		// colour, with alpha kept.
		ColorFilter filter1 = new LightingColorFilter(0x000000, filter);
		p.setColorFilter(filter1);
		Canvas canvas=new Canvas(mutableBitmap);          
		canvas.drawBitmap(mutableBitmap, 0, 0, p);
		Canvas canvas1=new Canvas(mutableBitmap);          
		canvas1.drawBitmap(mutableBitmap, 0, 0, p);

		BitmapDrawable drawableNormal = new BitmapDrawable(mContext.getResources(), mutableBitmap);

		// Now perform a change of colour in the pressed state
		// Work on a copy of the source bitmap cropped by one pixel
		resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth() - 1, sourceBitmap.getHeight() - 1);
		p = new Paint();
		filter = Integer.parseInt(targetColor, 16);
		
		// This multiplier keeps 0x33/0xFF of green and all of blue before adding the target, with
		// each channel clamped to 255. With target "FF0000", a white pixel becomes red 255, green
		// 51, blue 255.
		ColorFilter filter2 = new LightingColorFilter(0x0033FF, filter);
		p.setColorFilter(filter2);

		canvas=new Canvas(resultBitmap);
		canvas.drawBitmap(resultBitmap, 0, 0, p);
		canvas1=new Canvas(resultBitmap);          
		canvas1.drawBitmap(resultBitmap, 0, 0, p);
		BitmapDrawable drawablePressed = new BitmapDrawable(mContext.getResources(), resultBitmap);
		
		// Now add the colors to the state list drawable
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_pressed}, drawablePressed);
		// The empty state set matches every state, so it must come after the pressed entry or it
		// would also win when pressed.
		states.addState(new int[] {}, drawableNormal);

		// ToggleButton is tested before Button because it is a Button subclass; a view of any
		// other type is left unchanged.
		if (image instanceof ImageView)
			((ImageView)image).setImageDrawable(states);
		else if (image instanceof ToggleButton)
			((ToggleButton)image).setBackgroundDrawable(states);
		else if (image instanceof Button)
			((Button)image).setBackgroundDrawable(states);
	}
	
	public Bitmap returnColoredBitmap(Bitmap sourceBitmap)
	{
		
			// Tint a copy of the source bitmap, cropped by one pixel, with the target colour
		Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth() - 1, sourceBitmap.getHeight() - 1);
			Paint p = new Paint();
			int filter = Integer.parseInt(targetColor, 16);
			
			ColorFilter filter2 = new LightingColorFilter(0x000000, filter);
			p.setColorFilter(filter2);

			Canvas canvas=new Canvas(resultBitmap);
			canvas.drawBitmap(resultBitmap, 0, 0, p);
			Canvas canvas1=new Canvas(resultBitmap);          
			canvas1.drawBitmap(resultBitmap, 0, 0, p);
			return resultBitmap;
	}
	
	public Bitmap returnGreyBitmap(Bitmap sourceBitmap)
	{
		
			// Tint a copy of the source bitmap, cropped by one pixel, with light grey
		Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth() - 1, sourceBitmap.getHeight() - 1);
			Paint p = new Paint();
			// The fixed grey is used instead of targetColor, so this method does not depend on
			// getInstance's colour.
			int filter = Integer.parseInt("F8F8F8", 16);
			
			ColorFilter filter2 = new LightingColorFilter(0x000000, filter);
			p.setColorFilter(filter2);

			Canvas canvas=new Canvas(resultBitmap);
			canvas.drawBitmap(resultBitmap, 0, 0, p);
			Canvas canvas1=new Canvas(resultBitmap);          
			canvas1.drawBitmap(resultBitmap, 0, 0, p);
			return resultBitmap;
		
	}
}
