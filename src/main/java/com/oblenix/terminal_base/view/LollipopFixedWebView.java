/*
 * A WebView that passes the supplied context through getFixedContext in every constructor before
 * calling the WebView superclass. On API levels 21 and 22 the view is built on a derived
 * configuration context, and on every other level it uses the given context unchanged.
 */
package com.oblenix.terminal_base.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LollipopFixedWebView extends WebView {
    public LollipopFixedWebView(Context context)
    {
        super(getFixedContext(context));
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs)
    {
        super(getFixedContext(context), attrs);
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(getFixedContext(context), attrs, defStyleAttr);
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(getFixedContext(context), attrs, defStyleAttr, defStyleRes);
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing)
    {
        super(getFixedContext(context), attrs, defStyleAttr, privateBrowsing);
    }

    /**
     * Returns context.createConfigurationContext with a new, empty Configuration only when SDK_INT
     * is 21 or 22. For API 20 or API 23 and above, the argument is returned as is.
     */
    public static Context getFixedContext(Context context)
    {
        if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 23) {
            return context.createConfigurationContext(new Configuration());
        }
        return context;
    }
}
