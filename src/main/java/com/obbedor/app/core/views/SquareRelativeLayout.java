/*
 * A RelativeLayout that measures its height under the same constraint as its width, so it comes
 * out square when the width is fixed.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {

    public SquareRelativeLayout(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context) {
        super(context);
    }

    /**
     * 确保宽等于高
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both axes, so an EXACTLY 300px width also forces an exactly
        // 300px height for the layout and its children's measuring.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
