/*
 * Text view that applies a font loaded from assets in both constructors. It also keeps settings
 * for a typewriter-style text effect: the text, the interval between characters, a separator and a
 * write position. The setPrintText overloads fill in defaults and all end in the three-argument
 * form, which stores the values only when they pass its checks.
 */
package com.cytevik.www.XView;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TextViewTypeAndFont extends AppCompatTextView {

    public TextViewTypeAndFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The font file is read and a Typeface created on every construction, so the asset path
        // must exist in the app's assets.
        setFont(context);
    }

    public TextViewTypeAndFont(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFont(context);
    }


    // 打印机文字效果
    private String printText;//需要打印的字符串
    private final String defaultSeparator = "_";//打印分隔符
    private final int defaultInterval = 120;//打印间隔时间
    private int interval = defaultInterval;//打印间隔时间，默认120
    private String separator = defaultSeparator;//打印分隔符，不能为空字符串
    private int position = 0;//当前写到字符串的下标


    /**
     * Treats null and the empty string alike.
     */
    private boolean isEmpty(String str) {
        return str == null || "".equals(str);
    }

    /**
     * 设置默认字体
     *
     * @param ctx
     */
    public void setFont(Context ctx) {
        // 加载字体
        Typeface typeface = Typeface.createFromAsset(ctx.getAssets(),
                "fonts/AndroidHappyZcool.ttf");// 从asset中获取字体
        // 设置字体
        this.setTypeface(typeface);
    }


    /**
     * 设置打印文字
     *
     * @param printText
     */
    public void setPrintText(String printText) {
        // Uses the default interval, and the next overload adds the default separator.
        setPrintText(printText, defaultInterval);
    }

    /**
     * 设置打印文字、打印间隔时间，默认分隔符下划线
     *
     * @param printText 打印文字
     * @param interval  打印间隔时间
     */
    public void setPrintText(String printText, int interval) {
        setPrintText(printText, interval, defaultSeparator);
    }

    /**
     * 设置打印文字、打印间隔时间、打印分隔符
     *
     * @param printText 打印文字
     * @param interval  打印间隔时间
     * @param separator 打印分隔符，不能为空字符串
     */
    public void setPrintText(String printText, int interval, String separator) {
        // The values are stored only together. A null or empty text or separator, or an interval
        // of 0, leaves all three previous values in place without error. A negative interval
        // passes this check.
        if (!isEmpty(printText) && interval != 0 && !isEmpty(separator)) {
            this.printText = printText;
            this.interval = interval;
            this.separator = separator;
        }
    }

}
