/*
 * Applies the app's light or dark color scheme and styles the system bars and window insets. On
 * API S and later the scheme goes to UiModeManager. Below S it goes to AppCompatDelegate and is
 * also saved under "colorScheme" in the "prefs" file, which applyColorSchemePref reads back and
 * reapplies. All methods are static, and the class keeps no state of its own.
 */
package com.rensara.uiappearance;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.res.ResourcesCompat;

import com.rensara.R;

public abstract class UIAppearance {
    /**
     * Does nothing on S and later. Below S it reads the saved value, which is null if never saved
     * and so maps to following the system.
     */
    public static void applyColorSchemePref(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            String colorScheme = prefs.getString("colorScheme", null);
            setColorScheme(context, colorScheme);
        }
    }

    /**
     * Stores the value only below S, because on S and later applyColorSchemePref never reads it.
     */
    public static void saveColorSchemePref(Context context, String colorScheme) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            SharedPreferences.Editor editor = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
            editor.putString("colorScheme", colorScheme);
            editor.apply();
        }
    }

    /**
     * null means follow the system, and "dark" or "light" force a mode. Any other string matches
     * no branch and leaves the current mode unchanged on both API paths.
     */
    public static void setColorScheme(Context context, String colorScheme) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (colorScheme == null) {
                uiModeManager.setApplicationNightMode(UiModeManager.MODE_NIGHT_AUTO);
            } else if (colorScheme.equals("dark")) {
                uiModeManager.setApplicationNightMode(UiModeManager.MODE_NIGHT_YES);
            } else if (colorScheme.equals("light")) {
                uiModeManager.setApplicationNightMode(UiModeManager.MODE_NIGHT_NO);
            }
        } else {
            if (colorScheme == null) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            } else if (colorScheme.equals("dark")) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else if (colorScheme.equals("light")) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }
    }

    /**
     * Here dark means "set the bits". Passing appearance as both value and mask sets those flags,
     * while value 0 with the same mask clears only them, leaving other appearance bits untouched.
     */
    private static void setSystemBarsAppearance(Window window, Boolean dark, int appearance) {
        WindowInsetsController windowInsetsController = window.getInsetsController();
        if (dark) {
            windowInsetsController.setSystemBarsAppearance(appearance, appearance);
        } else {
            windowInsetsController.setSystemBarsAppearance(0, appearance);
        }
    }

    private static void setSystemUiVisibility(Window window, Boolean dark, int visibility) {
        View decorView = window.getDecorView();
        int systemUiVisibility = decorView.getSystemUiVisibility();
        // OR sets the given flag, and AND with its complement clears just that flag. The decor
        // view's other visibility bits are preserved either way.
        decorView.setSystemUiVisibility(dark ? systemUiVisibility | visibility : systemUiVisibility & (~visibility));
    }

    /**
     * dark describes the bar background, so it is negated before use. The light-navigation-bar
     * flag, which gives dark icons, is set only when dark is false.
     */
    public static void setNavigationBarStyle(Window window, Boolean dark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setSystemBarsAppearance(window, !dark, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            setSystemUiVisibility(window, !dark, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        // The bar color always comes from R.color.navigationBar, whatever dark is, resolved with
        // the decor view's resources and no theme.
        window.setNavigationBarColor(ResourcesCompat.getColor(window.getDecorView().getResources(), R.color.navigationBar, null));
    }

    public static void setStatusBarStyle(Window window, Boolean dark) {
        // Above R only the insets controller is used. Exactly on R both the controller and the
        // legacy visibility flag are applied. Below R only the legacy flag is used.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            setSystemBarsAppearance(window, !dark, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
            setSystemBarsAppearance(window, !dark, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            setSystemUiVisibility(window, !dark, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            setSystemUiVisibility(window, !dark, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Installs a decor-view listener that first lets the view apply insets normally, then returns
     * them with each side whose flag is true set to zero. For example, with top true, a 63 px
     * status-bar inset becomes 0 while left, right and bottom keep their values. A view holds one
     * such listener, so a new call replaces the previous one.
     */
    public static void resetWindowInsets(Window window, final Boolean left, final Boolean top, final Boolean right, final Boolean bottom) {
        View decorView = window.getDecorView();
        decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Calling the view's own handler first keeps its default inset handling before any
                // side is zeroed.
                WindowInsets defaultInsets = v.onApplyWindowInsets(insets);
                return defaultInsets.replaceSystemWindowInsets(
                        left ? 0 : defaultInsets.getSystemWindowInsetLeft(),
                        top  ? 0 : defaultInsets.getSystemWindowInsetTop(),
                        right ? 0 : defaultInsets.getSystemWindowInsetRight(),
                        bottom ? 0 : defaultInsets.getSystemWindowInsetBottom()
                );
            }
        });
    }
}
