/*
 * Applies one Typeface from the app's assets to every TextView in a view tree. It walks each
 * group's children in order and recurses into nested groups, so TextViews at any depth are
 * reached.
 */
package com.calrelio.speedtest;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AndroidUtils {

    // Sets the Roboto Light asset font on every TextView below the group
    public static void setRobotoFont(Context context, ViewGroup group) {
        // Loaded once here and shared by every TextView the walk reaches.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        setFont(group, typeface);
    }

    private static void setFont(ViewGroup group, Typeface typeface) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(typeface);
            } else if (child instanceof ViewGroup) {
                setFont((ViewGroup) child, typeface);
            }
        }
    }
}
