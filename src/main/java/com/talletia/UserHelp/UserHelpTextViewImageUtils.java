/*
 * Turns plain text into styled text in which each "line_start:" marker is drawn as a given
 * drawable resource instead.
 */
package com.talletia.UserHelp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserHelpTextViewImageUtils {
    
    /**
     * Pattern of the marker text that is replaced by an image.
     */
    private final Pattern mPattern = buildPattern();
    private final Context mContext;
    
    UserHelpTextViewImageUtils(Context context) {
        mContext = context;
    }
    CharSequence replaceWithImage(String text, int res) {
        return addSpans(text, res);
    }
    private Pattern buildPattern() {
        StringBuilder patternString = new StringBuilder();
        patternString.append("(line_start:)");

        return Pattern.compile(patternString.toString());
    }
    /**
     * A single drawable, sized to its own intrinsic dimensions, is shared by every span, and each
     * span covers exactly one marker. INCLUSIVE_EXCLUSIVE means text inserted at a span's start
     * joins the span, while text inserted at its end does not. Text without a marker is returned
     * unchanged, only wrapped.
     */
    public CharSequence addSpans(String text, int res) {
        final SpannableStringBuilder builder = new SpannableStringBuilder(text);
        final Matcher matcher = mPattern.matcher(text);
        final Drawable d = mContext.getResources().getDrawable(res);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        while (matcher.find()) {
            builder.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE),
                    matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            
        }
        return builder;
    }
}
