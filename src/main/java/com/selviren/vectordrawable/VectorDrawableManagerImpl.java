package com.selviren.vectordrawable;

import android.content.Context;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.facebook.react.uimanager.ThemedReactContext;

/**
 * What the RNVectorDrawable view does with each prop.
 */
public class VectorDrawableManagerImpl {
    public static ImageView createViewInstance(ThemedReactContext reactContext) {
        return new ImageView(reactContext);
    }

    /**
     * Shows the app's drawable of that name; an unknown name shows nothing.
     */
    public static void setResourceName(ImageView view, String resourceName) {
        Context context = view.getContext();
        int id = resourceName == null ? 0
                : context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
        view.setImageDrawable(id == 0 ? null : ContextCompat.getDrawable(context, id));
    }

    /**
     * React Native's resize modes as ImageView scale types; any other mode is "contain".
     */
    public static void setResizeMode(ImageView view, String resizeMode) {
        if ("cover".equals(resizeMode)) {
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else if ("stretch".equals(resizeMode)) {
            view.setScaleType(ImageView.ScaleType.FIT_XY);
        } else if ("center".equals(resizeMode)) {
            view.setScaleType(ImageView.ScaleType.CENTER);
        } else {
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    public static void setTintColor(ImageView view, Integer color) {
        if (color == null) {
            view.clearColorFilter();
        } else {
            view.setColorFilter(color);
        }
    }
}
