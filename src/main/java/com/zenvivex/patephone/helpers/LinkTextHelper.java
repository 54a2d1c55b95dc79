/*
 * Helpers for text views: setTextWithLineSpacing sets text and adds extra line spacing only when
 * the text wraps, the trim methods strip chosen characters from string ends (DeepLinkRouter uses
 * trimEdges on route paths), and replaceWithLinkSpan swaps URLSpans for LinkSpans.
 * SpanLinkMovementMethod is the touch handler for those LinkSpans: it tracks which span is pressed
 * so it draws in the pressed colour, and the click then reaches DeepLinkRouter.handleLink through
 * LinkSpan.onClick.
 */
package com.zenvivex.patephone.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.PatephoneApplication;
import com.zenvivex.patephone.ui.MainActivity;

public class LinkTextHelper {

    public static void setTextWithLineSpacing(final TextView textView, final String descriptionText) {
        textView.setText(descriptionText);
        // On API 21 alone the spacing is applied without measuring, whatever the line count.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            textView.setLineSpacing(
                    textView
                            .getResources()
                            .getDimensionPixelSize(R.dimen.line_spacing), 1);
        } else {
            // The listener removes itself once it has measured, so rebinding the view adds no more.
            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                // Early layout passes can report zero width; returning early keeps the listener
                // registered for the next pass and avoids dividing by zero in measureLineCount.
                if (textView.getWidth() == 0) {
                    return;
                }
                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int lineCount = measureLineCount(
                        textView.getTextSize(),
                        descriptionText,
                        textView.getWidth());
                if (lineCount > 1) {
                    textView.setLineSpacing(
                            textView
                                    .getResources()
                                    .getDimensionPixelSize(R.dimen.line_spacing), 1);
                } else {
                    // Resets spacing for single-line text, which matters when a view that earlier
                    // held multi-line text is given new text.
                    textView.setLineSpacing(0, 1);
                }
                }
            });
        }
    }

    /**
     * With a null list, leading whitespace is stripped; with an empty list the text comes back
     * unchanged; otherwise every leading character found in the list is removed. Example: "//a/b"
     * with "/" gives "a/b".
     */
    private static String trimLeading(final String text, final String trimCharacterList) {
        if (text == null) return text;
        final int length = text.length();
        if (length == 0) return text;
        int len = length;
        int st = 0;
        if (trimCharacterList == null) {
            while ((st != len) && (Character.isWhitespace(text.charAt(st)))) {
                st++;
            }
        } else {
            if (trimCharacterList.isEmpty())
                return text;
            while ((st != len) && (trimCharacterList.indexOf(text.charAt(st)) != -1)) {
                st++;
            }
        }
        return (st > 0) ? text.substring(st) : text;
    }

    /**
     * Estimates lines from the unwrapped text width divided by the view width, rounded up: 250 px
     * of text in a 100 px view gives 250 / 100 = 2, and since 200 < 250 the count becomes 3. It
     * measures one unbroken run, so word breaks are not followed.
     */
    private static int measureLineCount(final float textSize, final String text, final int width) {
        final Rect bounds = new Rect();
        final Paint textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        int txtWidth = (int) Math.ceil(bounds.width());
        int lineCount = txtWidth / width;
        if (width * lineCount < txtWidth)
            lineCount++;
        return lineCount;
    }

    /**
     * Mirror of trimLeading working from the end: "a/b//" with "/" gives "a/b", and the st != len
     * test stops once nothing is left.
     */
    private static String trimTrailing(final String text, final String trimCharacterList) {
        if (text == null) return text;
        final int length = text.length();
        if (length == 0) return text;
        int len = length;
        int st = 0;
        if (trimCharacterList == null) {
            while ((st != len) && (Character.isWhitespace(text.charAt(len - 1)))) {
                len--;
            }
        } else {
            if (trimCharacterList.isEmpty())
                return text;
            while ((st != len) && (trimCharacterList.indexOf(text.charAt(len - 1)) != -1)) {
                len--;
            }
        }
        return (len < length) ? text.substring(0, len) : text;
    }

    /**
     * Start, end and flags are read before the URLSpan is removed, since a removed span reports -1
     * for both; the new LinkSpan covers the same range and keeps the URL. getColor with a theme
     * argument exists only from API 23, so older versions use the single-argument form.
     */
    public static void replaceWithLinkSpan(SpannableStringBuilder text, URLSpan linkSpan, Context context) {
        int start = text.getSpanStart(linkSpan);
        int end = text.getSpanEnd(linkSpan);
        int flags = text.getSpanFlags(linkSpan);

        Resources resources = context.getResources();
        final int linkColor;
        final int pressedColor;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            linkColor = resources.getColor(R.color.text_2_alt, null);
            pressedColor = resources.getColor(R.color.theme_accent, null);
        } else {
            linkColor = resources.getColor(R.color.text_2_alt);
            pressedColor = resources.getColor(R.color.theme_accent);
        }
        LinkSpan span = new LinkSpan(linkSpan.getURL(), linkColor, pressedColor);

        text.setSpan(span, start, end, flags);
        text.removeSpan(linkSpan);
    }

    /**
     * Null or empty text is returned as is. Leading characters go first, then trailing:
     * "/book/12/" with "/" gives "book/12", and "///" gives "".
     */
    public static String trimEdges(String text, String trimCharacterList) {
        if (TextUtils.isEmpty(text)) return text;
        text = trimLeading(text, trimCharacterList);
        text = trimTrailing(text, trimCharacterList);
        return text;
    }

    public static class SpanLinkMovementMethod extends LinkMovementMethod {
        private LinkSpan pressedSpan;
        /**
         * One shared instance, created on the first getInstance call.
         */
        private static LinkMovementMethod instance;

        /**
         * Maps a touch to a character offset: the point is moved into text coordinates by removing
         * padding and adding scroll, then the layout finds the line for y and the offset on that
         * line for x. Returns the first LinkSpan covering that offset, or null.
         */
        private LinkSpan findSpanAt(TextView widget, Spannable buffer, MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            LinkSpan[] spans = buffer.getSpans(offset, offset, LinkSpan.class);

            if (spans.length > 0)
                return spans[0];

            return null;
        }

        public static MovementMethod getInstance() {
            if (instance == null)
                instance = new SpanLinkMovementMethod();

            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                pressedSpan = findSpanAt(widget, buffer, event);
                if (pressedSpan != null) {
                    pressedSpan.setPressed(true);
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(pressedSpan),
                            buffer.getSpanEnd(pressedSpan));
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                LinkSpan currentPressedSpan = findSpanAt(widget, buffer, event);
                if (pressedSpan != null && currentPressedSpan != pressedSpan) {
                    pressedSpan.setPressed(false);
                    pressedSpan = null;
                    Selection.removeSelection(buffer);
                }
            } else {
                if (pressedSpan != null) {
                    pressedSpan.setPressed(false);
                    super.onTouchEvent(widget, buffer, event);
                }
                pressedSpan = null;
                Selection.removeSelection(buffer);
            }
            return true;
        }
    }

    /**
     * Clickable span drawn in one of two colours depending on whether it is pressed, always
     * without underline.
     */
    private static final class LinkSpan extends ClickableSpan {
        private final String url;
        private final int normalColor;
        private final int pressedColor;
        private boolean pressed;

        LinkSpan(String url, int normalColor, int pressedColor) {
            this.url = url;
            this.normalColor = normalColor;
            this.pressedColor = pressedColor;
        }

        void setPressed(boolean state) {
            pressed = state;
        }

        @Override
        public void onClick(View v) {
            // Routes the URL through DeepLinkRouter against the current main activity; without one
            // the click does nothing.
            final MainActivity activity = PatephoneApplication.getMainActivity();
            if (activity != null)
                DeepLinkRouter.handleLink(url, activity);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(pressed ? pressedColor : normalColor);
            ds.setUnderlineText(false);
        }
    }
}
