/*
 * Text view that sets an OpenSans typeface from TypefaceCache according to a fontStyle value read
 * from its XML attributes.
 */
package com.zenvivex.patephone.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.helpers.TypefaceCache;

public class CustomFontTextView extends AppCompatTextView {

  /**
   * Values 0 and 2 select the regular file, and 1 and 3 the bold one. Any other value keeps the
   * inherited typeface.
   */
  private int fontStyle = 0;

  public CustomFontTextView(Context context) {
    super(context);
    // Without attributes the default style 0 applies the regular face.
    applyFont();
  }

  public CustomFontTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs);
  }

  public CustomFontTextView(Context context, AttributeSet attrs,
                            int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(context, attrs);
  }

  /**
   * Walks every attribute present in the CustomFontTextView styleable, where index 0 is the font
   * style. It recycles the array and then applies the font once.
   */
  private void readAttributes(Context context, AttributeSet attrs) {
    TypedArray a =
        context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);

    final int N = a.getIndexCount();
    for (int i = 0; i < N; ++i) {
      int attr = a.getIndex(i);
      switch (attr){
        case 0:
          fontStyle = a.getInt(attr, fontStyle);
          break;
      }
    }

    a.recycle();
    applyFont();
  }

  private void applyFont(){
    switch (fontStyle){
      case 1:
        setTypeface(TypefaceCache.loadTypeface(getContext(),
            "OpenSans-Bold.ttf"));
        break;
      case 3:
        setTypeface(TypefaceCache.loadTypeface(getContext(),
            "OpenSans-Bold.ttf"));
        break;
      case 2:
        setTypeface(TypefaceCache.loadTypeface(getContext(),
            "OpenSans-Regular.ttf"));
        break;
      case 0:
        setTypeface(TypefaceCache.loadTypeface(getContext(),
            "OpenSans-Regular.ttf"));
        break;
    }
  }
}
