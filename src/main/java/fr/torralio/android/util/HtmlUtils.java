/*
 * Turns HTML strings into styled text for TextViews, adding inline images and strikethrough tags
 * to Android's Html.fromHtml. toSpanned passes a DataUriImageGetter when a Context is given and
 * uses StrikethroughTagHandler by default, and the TextView setters build the text with the view's
 * own Context. Each step falls back instead of failing: a parse error returns the text with its
 * tags stripped, and a view that rejects styled text gets the plain string.
 */
package fr.torralio.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.util.SparseArray;
import android.widget.TextView;

import org.xml.sax.XMLReader;

public final class HtmlUtils {


    public static CharSequence toSpanned(String html, Context c, Html.TagHandler tagHandler) {
        final CharSequence result;
        try {
            // If fromHtml throws, the fallback turns each <br> into a newline and removes every
            // tag with a non-greedy match; for example, "a<br><b>x</b>" becomes "a\nx".
            result = Html.fromHtml(html, c == null ? null : new DataUriImageGetter(c), tagHandler);
        } catch (Throwable e) {
            // fall back to plain text with the tags stripped
            return html.replace("<br>", "\n").replaceAll("\\<.*?>", "");
        }

        return result;
    }

    public static CharSequence toSpanned(String html, Context c) {
        return toSpanned(html, c, new StrikethroughTagHandler());
    }

    public static CharSequence toSpanned(String html) {
        return toSpanned(html, null);
    }

    public static void setHtmlText(TextView tv, String html) {
        setTextSafely(tv, toSpanned(html, tv.getContext()));
    }

    public static void setTextSafely(TextView tv, CharSequence text) {
        try {
            tv.setText(text);
        } catch (Throwable e) {
            // Retrying with toString drops all spans, for views that throw on styled text.
            tv.setText(text.toString());
        }
    }

    public static void setHtmlHint(TextView tv, String html) {
        setHintSafely(tv, toSpanned(html, tv.getContext()));
    }

    public static void setHintSafely(TextView tv, CharSequence text) {
        try {
            tv.setHint(text);
        } catch (Throwable e) {
            tv.setHint(text.toString());
        }
    }


    /**
     * Manages both "data:" inline images, and "id:num" images.
     * Images given as "data:id=num,..." are also stored in a SparseArray, so that "id:num" can refer to them later.
     */
    public static class DataUriImageGetter implements Html.ImageGetter {

        private final Context context;
        /**
         * Created on the first data:id= image, so an id: lookup before any such image returns no
         * drawable. A new getter is made for each toSpanned call, so ids only resolve within the
         * same HTML string.
         */
        private SparseArray<Drawable> drawablesById;

        public DataUriImageGetter(Context context) {
            this.context = context;
            drawablesById = null;
        }

        @Override
        public Drawable getDrawable(String url) {
            Drawable result = null;
            if (url.startsWith("data:")) {
                int i = url.indexOf(',');
                if (i > -1) {
                    try {
                        // Everything after the first comma goes to DataDecoder.decode, and the
                        // bytes are read as a bitmap; exceptions here are logged, not thrown.
                        byte[] b = DataDecoder.decode(url.substring(i + 1));
                        Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
                        result = new BitmapDrawable(context.getResources(), bmp);
                        // remember the drawable under its id
                        if (url.startsWith("data:id=")) {
                            int from = 8;
                            int count = 0;
                            int len = url.length();
                            // Counts the digits after "data:id=". For "data:id=12,...", it reads
                            // '1' and '2' and stops at ',' with from at 11 and count at 2, so the
                            // substring is (8, 10), which gives id 12.
                            while (true) {
                                char c = url.charAt(from++);
                                if (from >= len || !Character.isDigit(c))
                                    break;
                                count++;
                            }
                            int imageId = Integer.parseInt(url.substring(from - 1 - count, from - 1));
                            if (drawablesById == null) {
                                drawablesById = new SparseArray<Drawable>();
                            }
                            drawablesById.put(imageId, result);
                        }
                    } catch (Exception e) {
                        Log.w("EXAMPLE_FMK", "d", e);
                    }
                }
            } else if (url.startsWith("id:")) {
                if (drawablesById != null) {
                    try {
                        result = drawablesById.get(Integer.parseInt(url.substring(3)));
                    } catch (Exception e) {
                        Log.w("EXAMPLE_FMK", "i", e);
                    }
                }
            } else {
                Log.w("EXAMPLE_FMK", "Unmanaged img " + url);
            }
            if (result != null) {
                // Bounds are set to the intrinsic size so the image is drawn at that size instead
                // of with empty bounds.
                result.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());
            }
            return result;
        }
    }


    /**
     * Manage "strikethrough" with "<s>" and "<strike>".
     */
    public static class StrikethroughTagHandler implements Html.TagHandler {

        @Override
        public void handleTag(boolean opening, String tag, Editable output,
                              XMLReader xmlReader) {
            if (tag.equalsIgnoreCase("s") || tag.equalsIgnoreCase("strike")) {
                applyStrikethrough(opening, output);
            }
        }

        protected void applyStrikethrough(boolean opening, Editable output) {
            int len = output.length();
            if (opening) {
                // An opening tag leaves a zero-length SPAN_MARK_MARK marker at the current end,
                // which the closing tag later replaces.
                output.setSpan(new StrikethroughSpan(), len, len, Spannable.SPAN_MARK_MARK);
            } else {
                Object obj = findSpanWithFlags(output, StrikethroughSpan.class);
                int where = output.getSpanStart(obj);
                output.removeSpan(obj);
                // An empty range, as in "<s></s>", gets no span, and the marker is removed either
                // way.
                if (where != len) {
                    output.setSpan(new StrikethroughSpan(), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        protected <T> Object findSpanWithFlags(Editable text, Class<T> kind) {
            Object[] objs = text.getSpans(0, text.length(), kind);
            if (objs.length == 0) {
                return null;
            }
            // Searches back from the end of the getSpans result for a span still flagged
            // SPAN_MARK_MARK; closed ranges carry SPAN_EXCLUSIVE_EXCLUSIVE spans and are skipped.
            for (int i = objs.length; i > 0; i--) {
                if (text.getSpanFlags(objs[i - 1]) == Spannable.SPAN_MARK_MARK) {
                    return objs[i - 1];
                }
            }
            return null;
        }

    }

}
