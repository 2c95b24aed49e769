/*
 * Scales a view tree, measured against a design page width, to the device's screen width. setSize
 * must run first: it stores one scale factor in static fields, and every other method reads those
 * fields. auto applies text size, layout size, padding and margin scaling to one view, then
 * recurses depth-first into ViewGroup children. The overloads that take a map still scale a view
 * found in the map but do not descend into its children. Each pass multiplies the current values
 * again, so running auto twice on the same tree scales it twice.
 */
package com.android.view;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

/**
 * 自动布局·工具
 */
public class AutoUtils {

    // 控件位置、大小适配

    private static float widthScale;
    /**
     * Both factors start at zero until setSize runs, so an earlier auto call rounds every
     * dimension and text size to zero. They are static, so all callers share them.
     */
    private static float heightScale;

    /**
     * @param root 窗口
     */
    public static void auto(Activity root) {
        auto(root.getWindow().getDecorView());
    }

    /**
     * @param rootView 根控件
     */
    public static void auto(View rootView) {
        if (rootView == null) return;
        // 字体大小
        autoTextSize(rootView);
        // 控件大小
        autoSize(rootView);
        // 内边距
        autoPadding(rootView);
        // 外边距
        autoMargin(rootView);
        // 递归适配
        if (rootView instanceof ViewGroup) {
            // The recursion passes through auto, so each child gets the full text, size, padding
            // and margin treatment before its own children are visited.
            autoChildren((ViewGroup) rootView);
        }
    }

    public static void setSize(Activity activity, int PageW, int PageH) {
        if (activity == null) {
            return;
        }

        // 仅按宽度计算缩放比例，高度沿用同一比例
        widthScale = activity.getWindowManager().getDefaultDisplay().getWidth() / (float) PageW;
        heightScale = widthScale;

    }

    public static void autoTextSize(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            float tempSize = textView.getTextSize();
            // getTextSize is in pixels, so the result is set back with COMPLEX_UNIT_PX. A 20 px
            // font at scale 1.5 becomes 30 px.
            tempSize = tempSize * widthScale;
            textView.setIncludeFontPadding(false);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tempSize);
        }
    }


    public static float getDisplayTextSize(float defaultSize) {
        // heightScale equals widthScale after setSize, so this matches the text scaling in
        // autoTextSize.
        defaultSize = defaultSize * heightScale;
        return defaultSize;
    }

    /**
     * 子控件适配
     */
    private static void autoChildren(ViewGroup viewGroup) {
        for (int i = 0, size = viewGroup.getChildCount(); i < size; i++) {
            View view = viewGroup.getChildAt(i);
            if (view == null) continue;
            auto(view);
        }
    }

    /**
     * 控件大小适配
     */
    public static void autoSize(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) return;
        // Equality is checked before width is rewritten, so a square view's height can copy the
        // scaled width and keep identical rounding.
        boolean isSquare = params.width == params.height;
        // 控件宽
        if (params.width > 0) {
            params.width = getDisplayWidthValue(params.width);
        }
        // 控件高
        if (params.height > 0) {
            params.height = isSquare ? params.width : getDisplayHeightValue(params.height);
        }
        view.setMinimumWidth(getDisplayWidthValue(view.getMinimumWidth()));
        view.setMinimumHeight(getDisplayWidthValue(view.getMinimumHeight()));
    }

    /**
     * 内边距适配
     */
    public static void autoPadding(View view) {
        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();

        // Left and right paddings use the width factor, top and bottom the height factor.
        view.setPadding(
                getDisplayWidthValue(paddingLeft),
                getDisplayHeightValue(paddingTop),
                getDisplayWidthValue(paddingRight),
                getDisplayHeightValue(paddingBottom));
    }

    /**
     * 外边距适配
     */
    public static void autoMargin(View view) {

        // Only MarginLayoutParams carry margins. Other params are left untouched, and the new
        // values are written into the existing params object.
        if (!(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view
                .getLayoutParams();

        if (params == null) {
            return;
        }

        int leftMargin = params.leftMargin;
        int topMargin = params.topMargin;
        int rightMargin = params.rightMargin;
        int bottomMargin = params.bottomMargin;

        leftMargin = getDisplayWidthValue(leftMargin);
        topMargin = getDisplayHeightValue(topMargin);
        rightMargin = getDisplayWidthValue(rightMargin);
        bottomMargin = getDisplayHeightValue(bottomMargin);

        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        params.rightMargin = rightMargin;
        params.bottomMargin = bottomMargin;
    }

    /**
     * 放回高度数值
     */
    public static int getDisplayHeightValue(int defaultHeightValue) {
        // Math.ceil rounds toward positive infinity. At scale 1.5, 15 becomes 22.5 and then 23,
        // while a negative margin of -3 becomes -4.5 and then -4.
        defaultHeightValue = (int) Math.ceil((float) defaultHeightValue
                * heightScale);
        return defaultHeightValue;
    }

    /**
     * 放回宽度数值
     */
    public static int getDisplayWidthValue(int defaultWidthValue) {
        defaultWidthValue = (int) Math.ceil((float) defaultWidthValue
                * widthScale);
        return defaultWidthValue;
    }

    // 带缓存表的遍历：表中已有的控件不再递归其子控件

    public static void auto(Activity root, Map<View, Boolean> cachedViews) {
        auto(root.getWindow().getDecorView(), cachedViews);
    }

    /**
     * Only key presence is checked, and the Boolean value is not read. A view in the map is scaled
     * itself, but its subtree is skipped.
     */
    public static void auto(View rootView, Map<View, Boolean> cachedViews) {
        if (rootView == null) return;
        // 字体大小
        autoTextSize(rootView);
        // 控件大小
        autoSize(rootView);
        // 内边距
        autoPadding(rootView);
        // 外边距
        autoMargin(rootView);
        // 递归适配
        if (!cachedViews.containsKey(rootView)) {
            if (rootView instanceof ViewGroup) {
                autoChildrenTracked((ViewGroup) rootView, cachedViews);
            }
        }
    }

    private static void autoChildrenTracked(ViewGroup viewGroup, Map<View, Boolean> cachedViews) {
        for (int i = 0, size = viewGroup.getChildCount(); i < size; i++) {
            View view = viewGroup.getChildAt(i);
            if (view == null) continue;
            auto(view, cachedViews);
        }
    }

}
