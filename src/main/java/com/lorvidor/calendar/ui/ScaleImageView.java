/*
 * Sets an image view's height from its width using an aspect ratio read from XML, so the view
 * keeps a fixed width-to-height shape. A ratio of 0, the default when the attribute is absent,
 * leaves measuring as ImageView does it.
 */
package com.lorvidor.calendar.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.pomelo.weather.R;

public class ScaleImageView extends ImageView{
    private float aspectRatio;

    public ScaleImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScaleImageView);
        // Reads the ratio, then recycles the TypedArray; it must not be used after recycle.
        aspectRatio = typedArray.getFloat(R.styleable.ScaleImageView_aspectRatio, 0f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size of the width spec is used. The height becomes exactly that width divided
        // by the ratio, truncated: width 300 with ratio 1.5 gives 200. The original width spec is
        // passed on unchanged.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = heightMeasureSpec;
        if (aspectRatio != 0) {
            int max = (int) (width / aspectRatio);
            height = MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, height);
    }
}
