/*
 * Darkens the area around a centered clear window while the surface shows its content: after the
 * normal child drawing, dispatchDraw paints four translucent bands (top, left, right, bottom)
 * whose inner edges come from Constant.CAMERA_WIDTH and CAMERA_HEIGHT. On the first draw it also
 * records the view size in static fields that every instance shares.
 */
package com.veltadex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.veltadex.utils.Constant;

/**
 * 扫描sufaceview
 */
public class CameraView extends SurfaceView{
    protected Paint mPaint = new Paint();
    protected Rect mRect = new Rect();
    
    protected boolean firstDraw = true;
    /**
     * Hold the width and height of the view that drew first; they stay 0 until that first
     * dispatchDraw.
     */
    public static int x,y;
    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet set) {
        super(context, set);
    }
    public CameraView(Context context, AttributeSet set,int defStyle) {
    	  super(context, set, defStyle);
    }
    
    
    private void getWH(){
    	x = getWidth();
    	y = getHeight();
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        
    	canvas.save();
        int width = getWidth();
        int height = getHeight();
        
        // Example: a 480x800 view with a 300x300 window gives l=90 and t=250, so the clear window
        // spans x 90..390 and y 250..550.
        int l = (width-Constant.CAMERA_WIDTH)/2;
        int t = (height-Constant.CAMERA_HEIGHT)/2;
        
        mRect.set(0, 0, width, t);
        // Semi-transparent black, used for all four bands.
        mPaint.setColor(Color.parseColor("#a0000000"));
        canvas.drawRect(mRect, mPaint);
        
        mRect.set(0, t, l, height-t);
        canvas.drawRect(mRect, mPaint);
        
        mRect.set(width -l, t, width, height-t);
        canvas.drawRect(mRect, mPaint);
        
        mRect.set(0, height-t, width, height);
        canvas.drawRect(mRect, mPaint);
        
        canvas.restore();

        // Size is read only after a real draw, when getWidth and getHeight are set.
        if(firstDraw){
        	getWH();
        	firstDraw=false;
        }
    }

    /**
     * Rounds dp to px, e.g. 10dp at density 1.5 gives 15.5 and then 15.
     */
    public int dipTopx(Context context, float dpValue) {   
        final float scale = context.getResources().getDisplayMetrics().density;   
        return (int) (dpValue * scale + 0.5f);   
    }   
 
}
