/*
 * Text view that sets a bundled Roboto face named by the customFont XML attribute. Only names in
 * the static map are accepted; each face is loaded from the fonts asset folder on first use and
 * then shared by every instance through the static cache.
 */
package com.dalralix.thewalk.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.dalralix.thewalk.R;

import java.util.HashMap;

public class FutureTextView extends TextView {

  private static final String TAG = "FutureTextView";
  private static final HashMap<String, String> fontMap = new HashMap<String, String>();
  private static final HashMap<String, Typeface> fontCache = new HashMap<String, Typeface>();

  static {
    fontMap.put("sans-serif-light", "Roboto-Light.ttf");
    fontMap.put("sans-serif-thin", "Roboto-Thin.ttf");
  }

  /**
   * Built from code with no attributes, so it keeps the default typeface.
   */
  public FutureTextView(Context context) {
    super(context);
  }

  public FutureTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.setCustomFont(context, attrs);
  }

  public FutureTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.setCustomFont(context, attrs);
  }

  private void setCustomFont(Context context, AttributeSet attrs) {
    // Reads the customFont attribute of the FutureTextView styleable; the TypedArray is recycled
    // once the font is applied.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FutureTextView);
    String customFont = a.getString(R.styleable.FutureTextView_customFont);
    setCustomFont(context, customFont);
    a.recycle();
  }

  private boolean setCustomFont(Context ctx, String name) {
    // An unknown name, or a null one when the attribute is absent, logs an error and leaves the
    // typeface unchanged; the caller ignores the false result.
    if (!fontMap.containsKey(name)) {
      Log.e(TAG, "Font " + name + " does not exist in font map");
      return false;
    }

    if (!fontCache.containsKey(name)) {
      Typeface tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + fontMap.get(name));
      fontCache.put(name, tf);
    }

    setTypeface(fontCache.get(name));

    return true;
  }
}
