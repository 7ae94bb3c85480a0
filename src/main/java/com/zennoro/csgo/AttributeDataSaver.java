/*
 * Forwards styleable attribute data to saveAttributeDataForStyleable on a CoordinatorLayout, with
 * R.attr.menuButtonStyle as its default style attribute, or on a RecyclerView, with the caller's.
 * Both pass 0 as the default style resource.
 */
package com.zennoro.csgo;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

public abstract class AttributeDataSaver {
    public static void saveCoordinatorAttributes(CoordinatorLayout layout, Context context, int[] attrs, AttributeSet attributeSet, TypedArray typedArray) {
        layout.saveAttributeDataForStyleable(context, attrs, attributeSet, typedArray, R.attr.menuButtonStyle, 0);
    }

    public static void saveRecyclerAttributes(RecyclerView view, Context context, int[] attrs, AttributeSet attributeSet, TypedArray typedArray, int defStyle) {
        view.saveAttributeDataForStyleable(context, attrs, attributeSet, typedArray, defStyle, 0);
    }
}
