/*
 * Builds styled text in which search matches are coloured with the theme's highlight colour.
 * getSearchSpannableStringBuilder walks a plain string, cutting it after each case-insensitive
 * match of a keyword and colouring that match. getHighlightSpannableStringBuilder instead strips
 * <em>…</em> markers and records where each marked run lands in the stripped text, then colours
 * those runs. The two private getSearchSpannable overloads each produce one coloured slice, and
 * the callers append the slices in order.
 */
package com.quasavo.mtestm.util;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.Range;

import java.util.ArrayList;
import java.util.List;

public class SearchUtil {
    public static final String HIGHLIGHT_PREFIX = "<em>";
    public static final String HIGHLIGHT_SUFFIX = "</em>";


    /**
     * Each pass appends the text up to and including the first match, with the match coloured,
     * then drops that part. An empty keyword skips the loop. Example: "abcAbd" with "ab" gives
     * "ab", then "cAb", then a plain "d", with both "ab" and "Ab" coloured.
     */
    public static SpannableStringBuilder getSearchSpannableStringBuilder(String source, String keyword)
    {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        while (StringUtil.caseInsensitiveContains(source, keyword) && keyword.length() > 0)
        {
            int start = StringUtil.caseInsensitiveIndexOf(source, keyword);
            spannableStringBuilder.append(getSearchSpannable(source.substring(0,start + keyword.length()),keyword));

            source = source.substring(start + keyword.length());
        }

        spannableStringBuilder.append(source);

        return spannableStringBuilder;
    }

    /**
     * Colours only the first case-insensitive match. Callers pass a slice that ends at that match.
     */
    private static SpannableStringBuilder getSearchSpannable(String source, String keyword)
    {
        int start = StringUtil.caseInsensitiveIndexOf(source, keyword);
        SpannableStringBuilder builder = new SpannableStringBuilder(source);

        int color = MTestMApplication.getInstance().getAttrColor(
                R.attr.mt_text_highlight,
                R.color.mt_text_highlight);

        ForegroundColorSpan highlightSpan = new ForegroundColorSpan(color);
        builder.setSpan(highlightSpan, start, start + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }

    /**
     * Takes source[from, to) and shifts the span left by from. So from 3, to 8, location 5, length
     * 3 colours offsets 2 to 5 of the slice.
     */
    private static SpannableStringBuilder getSearchSpannable(String source, int from, int to, int location, int length)
    {
        SpannableStringBuilder builder = new SpannableStringBuilder(source.substring(from, to));

        int color = MTestMApplication.getInstance().getAttrColor(
                R.attr.mt_text_highlight,
                R.color.mt_text_highlight);

        ForegroundColorSpan highlightSpan = new ForegroundColorSpan(color);
        builder.setSpan(highlightSpan, location - from, location + length - from, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }

    /**
     * Example: "a<em>bc</em>d" yields the text "abcd" with one Range at location 1, length 2. Text
     * without a complete marker pair comes back as it was.
     */
    public static SpannableStringBuilder getHighlightSpannableStringBuilder(String source)
    {
       StringBuilder stringBuilder = new StringBuilder();
        List<Range> rangeList = new ArrayList<>();

        int i = 0;
        while (i < source.length() - 1) {
            int start = source.indexOf(HIGHLIGHT_PREFIX, i);
            if (start < 0)
                break;

            // An opening marker with no closing one ends parsing. The append after the loop then
            // copies the rest as plain text, marker included.
            int end = source.indexOf(HIGHLIGHT_SUFFIX, start + HIGHLIGHT_PREFIX.length());

            if (end < 0)
                break;


            stringBuilder.append(source.substring(i, start));

            // The location is measured in the stripped text, after the plain text before this
            // marker has been appended.
            Range range = new Range(stringBuilder.length(), end - start - HIGHLIGHT_PREFIX.length());
            rangeList.add(range);


            stringBuilder = stringBuilder.append(source.substring(start + HIGHLIGHT_PREFIX.length(), start + HIGHLIGHT_PREFIX.length() + range.length));

            i = end + HIGHLIGHT_SUFFIX.length();
        }

        stringBuilder = stringBuilder.append(source.substring(i));

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        if (rangeList.size() == 0)
        {
            spannableStringBuilder.append(source);
            return spannableStringBuilder;
        }

        String result = stringBuilder.toString();


        i = 0;

        while (i < rangeList.size())
        {
            Range range = rangeList.get(i);

            // Each slice runs from the end of the previous range to the end of this one, so the
            // slices join without gaps or overlap.
            SpannableStringBuilder temp = getSearchSpannable(result, i ==0 ? 0 : rangeList.get(i-1).location + rangeList.get(i-1).length, range.location + range.length, range.location, range.length);
            spannableStringBuilder.append(temp);

            if (i == rangeList.size() - 1)
            {
                // Text after the last range is added once, uncoloured.
                spannableStringBuilder.append(result.substring(range.location + range.length));
            }

            i++;
        }

        return spannableStringBuilder;
    }
}
