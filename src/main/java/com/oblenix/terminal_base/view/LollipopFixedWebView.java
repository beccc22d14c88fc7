package com.oblenix.terminal_base.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView whose context is replaced on API 21 and 22 only; every constructor routes through
 * getFixedContext before reaching WebView.
 */
public class LollipopFixedWebView extends WebView {
    public LollipopFixedWebView(Context paramContext)
    {
        super(getFixedContext(paramContext));
    }

    public LollipopFixedWebView(Context paramContext, AttributeSet paramAttributeSet)
    {
        super(getFixedContext(paramContext), paramAttributeSet);
    }

    public LollipopFixedWebView(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
    {
        super(getFixedContext(paramContext), paramAttributeSet, paramInt);
    }

    public LollipopFixedWebView(Context paramContext, AttributeSet paramAttributeSet, int paramInt1, int paramInt2)
    {
        super(getFixedContext(paramContext), paramAttributeSet, paramInt1, paramInt2);
    }

    public LollipopFixedWebView(Context paramContext, AttributeSet paramAttributeSet, int paramInt, boolean paramBoolean)
    {
        super(getFixedContext(paramContext), paramAttributeSet, paramInt, paramBoolean);
    }

    public static Context getFixedContext(Context paramContext)
    {
        // On API 21 and 22 the view gets a context built from a default Configuration. Below 21
        // and from 23 up, the caller's context passes through unchanged.
        if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 23) {
            return paramContext.createConfigurationContext(new Configuration());
        }
        return paramContext;
    }
}
