/*
 * Paints its background colour as a solid block whose bottom edge curves downward: a rectangle
 * stops arcHeight pixels above the bottom, and a full-width quadratic curve fills below it.
 * onMeasure stores the size that onDraw later reads, so the drawing depends on the parent giving
 * exact measure specs.
 */
package com.ixmevex.kiker.baseui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.ixmevex.kiker.R;

public class ArcView extends View {

    /**
     * Pixel height of the curved band at the bottom, read once from attributes; nothing changes it
     * afterwards.
     */
    private int mArcHeight;
    private int mWidth;
    private int mHeight;

    private Paint mPaint;
    private Context mContext;

    private int mBgColor;

    public ArcView(Context context) {
        this(context, null);
    }

    public ArcView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // An arc height of 0 (the default) gives a plain rectangle.
        TypedArray tp = context.obtainStyledAttributes(attrs, R.styleable.ArcView);

        mArcHeight = tp.getDimensionPixelSize(R.styleable.ArcView_arcHeight,0);

        mBgColor = tp.getColor(R.styleable.ArcView_arcBgColor,context.getResources().getColor(R.color.color_primary));

        tp.recycle();
        this.mContext = context;
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPaint.setStyle(Paint.Style.FILL);

        mPaint.setColor(mBgColor);
        Rect rect = new Rect(0, 0, mWidth, mHeight - mArcHeight);
        canvas.drawRect(rect,mPaint);

        // Filling this open path closes it along the straight chord at y = mHeight - mArcHeight,
        // so only the sliver between chord and curve is painted. The curve's lowest point is
        // halfway into the band: with height 200 and arcHeight 40, the rectangle ends at 160 and
        // the curve bottoms out at 0.25*160 + 0.5*200 + 0.25*160 = 180.
        Path path = new Path();
        path.moveTo(0,mHeight - mArcHeight);
        path.quadTo(mWidth / 2,mHeight,mWidth,mHeight - mArcHeight);

        canvas.drawPath(path,mPaint);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Sizes are taken only from EXACTLY specs; with wrap_content or unspecified specs the
        // previous value is reported instead, 0 before any exact pass.
        if (widthMode == MeasureSpec.EXACTLY){
            mWidth = widthSize;
        }
        if (heightMode == MeasureSpec.EXACTLY){
            mHeight = heightSize;
        }
        setMeasuredDimension(mWidth,mHeight);
    }


}
