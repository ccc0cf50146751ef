/*
 * Custom View that draws a sun disk and a moon disk over a background rectangle. The layout is
 * kept in static fields shared by every instance: rSun, the offsets and the rectangle factors. The
 * adjust methods rescale these from pixel sizes, and onMeasure reports an exact size derived from
 * the same values. drawCircumstance copies the magnitude, the moon size ratio and the zenith
 * position angle from a TimeLocDep, can shade the background by magnitude, and then invalidates
 * the view so that onDraw repaints it.
 */
package com.selranor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class EclipseView extends View {
    final int SUN_COLOR=0xFFB0A000;
    final int MOON_COLOR=0xE02B2B38;
	public static int rSun=70, xOffset=0, yOffset=0;
    public static final double RECT_FACT=1.2;
    public static double RECT_FACT_X=RECT_FACT, RECT_FACT_Y=RECT_FACT;
    public int backgndColor;
    /**
     * An initial mag of -10 lies outside the (-1, 2) drawing window, so no disks appear until a
     * circumstance has been set.
     */
    public double moonSize=1.0, mag=-10.0, pV=0.7;
	public static String TAG = "EclipseDroid";
	
	public EclipseView(Context context){
		super(context);
		backgndColor=0xFF000000;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
         int rMoon=(int)(rSun*moonSize);
         int RECT_SIZE_X=(int)(rSun*RECT_FACT_X);
         int RECT_SIZE_Y=(int)(rSun*RECT_FACT_Y);
         // The sun sits at the centre of the rectangle, half a rectangle size in from the offsets.
         int xSun = RECT_SIZE_X + xOffset;
         int ySun = RECT_SIZE_Y + yOffset;
         int xMoon, yMoon;
		
		  // Create a Paint object for later use
		 Paint paint = new Paint();
		 paint.setStyle(Paint.Style.FILL);
		 paint.setAntiAlias(true); //set anti alias so it smooths
		 
		 // Create background
		 canvas.clipRect(xOffset, yOffset, xSun + RECT_SIZE_X + xOffset, ySun + RECT_SIZE_Y + yOffset);
		 paint.setColor(backgndColor);
         canvas.drawRect(xOffset, yOffset, xSun + RECT_SIZE_X + xOffset, ySun + RECT_SIZE_Y + yOffset, paint);
         
         // Draw Sun and moon
         if((mag > -1.0)&&(mag < 2.0)&&(rSun > 0)){
        	 // The centre distance is (1-2*mag)*rSun+rMoon: with rSun=70 and moonSize=1, mag 0
        	 // gives 140 (the disks touch), mag 0.5 gives 70, and mag 1 gives 0 (concentric). pV=0
        	 // places the moon directly above the sun.
        	 xMoon = xSun - (int)(Math.sin(pV)*((1.0-mag*2.0)*rSun
        			 +rMoon));
        	 yMoon = ySun - (int)(Math.cos(pV)*((1.0-mag*2.0)*rSun
        			 +rMoon));
        	 
        	 paint.setColor(SUN_COLOR); 
         	 canvas.drawCircle(xSun, ySun, rSun, paint);
         	 paint.setColor(MOON_COLOR); 
         	 canvas.drawCircle(xMoon, yMoon, rMoon, paint);
         }
		 
		 return;
	}
	
	public static void adjustViewWidth(final int viewWidthPixels){
		// This choice makes the drawn rectangle width, 2*RECT_FACT_X*rSun, equal to the given
		// pixel width.
		RECT_FACT_X = viewWidthPixels/(2.0*rSun);

	}
	
	public static void adjustViewHeight(final int viewHeightPixels){
		RECT_FACT_Y = viewHeightPixels/(2.0*rSun);

	}
	
	public static void adjustRight(final int screenWidth){
		// Shifts the rectangle so that its right edge meets the screen width.
		xOffset = (int)(screenWidth - RECT_FACT_X*rSun*2.0);

	}
	
	public static void adjustBottom(final int screenHeight){
		yOffset = (int)(screenHeight - RECT_FACT_Y*rSun*2.0);

	}
	
	@Override
	protected void onMeasure(int widthMesSpec, int heightMesSpec){
		
		// Forces an exact size covering the offset plus the rectangle, ignoring the parent's
		// specs.
		super.onMeasure(MeasureSpec.makeMeasureSpec((int)
			(xOffset + RECT_FACT_X*rSun*2.0), MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec((int)
			(yOffset + RECT_FACT_Y*rSun*2.0), MeasureSpec.EXACTLY));
	}
	
	public void setBackgroundColor(double mag){
		if(mag < 1.0){
			double brightFact;
			// For 0<mag<1, brightness is 1-mag^8, so it barely drops until late: mag 0.5 gives
			// about 0.996. At mag 1 or above the background is plain black.
			if(mag > 0.0) brightFact=1.0-(mag*mag)*(mag*mag)*(mag*mag)*(mag*mag);
			else brightFact = 1.0;
			// Each channel is scaled and masked separately; subtracting 0x1000000 from the sum
			// sets the alpha byte to 0xFF.
			backgndColor = (((int)(0x00300000*brightFact)&0x00FF0000)
					+((int)(0x00004000*brightFact)&0x0000FF00)
					+((int)(0x00000080*brightFact)&0x000000FF)-0x1000000);
		} else backgndColor=0xFF000000;
	}
	
	public void drawCircumstance(TimeLocDep circumstance, boolean adjustBackground){
		
		if(circumstance != null){
			this.mag=circumstance.magnitude;
			this.moonSize=circumstance.moonSizeRatio;
			this.pV=circumstance.posAngleZenit;
			if(adjustBackground) setBackgroundColor(mag);
			invalidate();
		}
		
	}

}
