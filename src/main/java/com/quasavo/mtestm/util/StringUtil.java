/*
 * Static, stateless string helpers for comparing, searching, masking and formatting numbers.
 * scoreToString formats a float and passes it to trimDecimalString, which only trims when a '.' is
 * present.
 */
package com.quasavo.mtestm.util;

import java.util.Locale;

public class StringUtil {
    /**
     * null sorts as the empty string, so compare(null, "a") is negative. The comparison is
     * case-sensitive.
     */
    public static int compare(String source, String destination)
    {
        if (source == null)
        {
            source = "";
        }

        if (destination == null)
        {
            destination = "";
        }

        return source.compareTo(destination);
    }

    public static boolean isHTMLString(String descriptionText)
    {
        if (descriptionText == null)
            return false;

        if (descriptionText.indexOf("<") == -1)
            return false;

        // True only when "</" appears: "<b>x</b>" passes, "a < b" does not.
        return descriptionText.indexOf("</") != -1;
    }

    /**
     * Returns -1, 0 or 1. "1.2.10" vs "1.2.9" compares 10 with 9 and gives 1. "1.2" vs "1.2.0"
     * share all common parts, so the longer one is greater and the result is -1. Empty parts count
     * as 0; other non-numeric parts throw NumberFormatException.
     */
    public static int versionCompare(String version1, String version2)
    {
        String[] vals1 = version1.split("\\.");
        String[] vals2 = version2.split("\\.");
        int i = 0;
        // set index to first non-equal ordinal or length of shortest version string
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }
        // compare first non-equal ordinal number
        if (i < vals1.length && i < vals2.length) {
            Integer i1 = vals1[i].trim().length() > 0 ? Integer.valueOf(vals1[i]) : 0;
            Integer i2 = vals2[i].trim().length() > 0 ? Integer.valueOf(vals2[i]) : 0;
            return Integer.signum(i1.compareTo(i2));
        } else {
            return Integer.signum(vals1.length - vals2.length);
        }
    }

    public static String subZeroAndDot(String s){
        // Only strings with a dot after the first character are trimmed, so "100" keeps its zeros.
        if(s.indexOf(".") > 0){
            // Although anchored at the end, the reluctant match still removes the whole run of
            // trailing zeros. "2.500" becomes "2.5", and "3.000" becomes "3." and then "3".
            s = s.replaceAll("0+?$", "");//去掉多余的0
            s = s.replaceAll("[.]$", "");//如最后一位是.则去掉
        }
        return s;
    }

    public static boolean caseInsensitiveContains(String source, String subString)
    {
        // Both sides are lowercased with the default locale.
        return source.toLowerCase().contains(subString.toLowerCase());
    }

    public static int caseInsensitiveIndexOf(String source, String subString)
    {
        return source.toLowerCase().indexOf(subString.toLowerCase());
    }

    public static String maskString(String sourceString, int frontNumber, int backNumber)
    {
        if (sourceString == null)
            return "";

        // The string is too short to leave anything between the kept ends, so it is returned
        // unmasked.
        if (sourceString.length() < frontNumber + backNumber + 1)
            return sourceString;

        // Example: "13812345678" with front 3 and back 4 masks 4 characters, giving "138****5678".
        // The cap limits long middles to 20 asterisks.
        int maskLength = sourceString.length() - frontNumber - backNumber;
        if (maskLength > 20)
        {
            maskLength = 20;
        }


        return String.format("%s%s%s",
                sourceString.substring(0,frontNumber),
                "*********************".substring(0, maskLength),
                sourceString.substring(sourceString.length() - backNumber));
    }

    public static String trimDecimalString(String original)
    {
        // Without a dot the zeros are significant and kept.
        if (original.indexOf(".") == -1)
            return original;

        // Strips trailing '0's, then one trailing '.'. So "12.500" gives "12.5" and "4.00" gives
        // "4".
        while (original.length() > 0)
        {
            int curLength = original.length();
            String lastChar = original.substring(curLength - 1,curLength);

            if (!lastChar.equals("0"))
                break;

            original = original.substring(0, curLength - 1);
        }

        if (original.length() == 0)
        {
            return original;
        }

        int curLength = original.length();
        String lastChar = original.substring(curLength - 1,curLength);

        if (lastChar.equals("."))
        {
            original = original.substring(0, curLength - 1);
        }


        return original;
    }

    public static String scoreToString(float score) {

        // Locale.US fixes '.' as the separator that trimDecimalString looks for. 87.5f gives
        // "87.50" and then "87.5".
        String stringScore = String.format(Locale.US, "%.2f", score );
        return StringUtil.trimDecimalString(stringScore);

    }
}
