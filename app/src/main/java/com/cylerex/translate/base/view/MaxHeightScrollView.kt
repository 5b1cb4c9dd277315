package com.cylerex.translate.base.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView
import com.photo.translation.R
import kotlin.math.min

/**
 * Scroll view whose height is limited to a maximum
 */
class MaxHeightScrollView : ScrollView {
    var maxHeight = 0
        private set

    /**
     * This constructor reads no attributes, so maxHeight stays 0 unless set otherwise.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        readAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        readAttributes(context, attrs)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Capped at maxHeight and at what the parent offers; with no attributes maxHeight stays 0
        // and the parent's spec is used as it is.
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)
        val limit = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) maxHeight else min(maxHeight, parentHeight)
        super.onMeasure(widthMeasureSpec, if (maxHeight > 0) MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST) else heightMeasureSpec)
    }

    fun readAttributes(context: Context, attributeSet: AttributeSet?) {
        if (attributeSet == null) {
            return
        }
        val a = context.obtainStyledAttributes(attributeSet, R.styleable.MaxHeightScrollView_1)
        try {
            // Falls back to 200 pixels when the attribute is absent.
            maxHeight = a.getDimensionPixelSize(R.styleable.MaxHeightScrollView_1_maxHeight, 200)
        } finally {
            a.recycle()
        }
    }
}
