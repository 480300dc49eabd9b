package com.ralvidor.multimedia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils
{

    public static final String[] EMPTY_ARRAY = {};

    private static final Pattern PATTERN = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

    public static String decode(String b)
    {
        return new String(ByteCodec.decode(b, 2));
    }

    public static boolean isEmpty(CharSequence cs)
    {
        return cs == null || cs.length() == 0;
    }

    public static String replaceEncoded(String src)
    {
        String search_b = decode("");
        String replace_b = decode("");
        return src.contains(search_b) ? src.replace(search_b, replace_b) : src;
    }

    public static String substringBetween(String str, String open, String close)
    {
        if (!isEmpty(str) && !isEmpty(open) && !isEmpty(close))
        {
            int start = str.indexOf(open);
            if (start != -1)
            {
                int end = str.indexOf(close, start + open.length());
                if (end != -1)
                {
                    return str.substring(start + open.length(), end);
                }
            }
        }
        return null;
    }

    /**
     * The first http(s) link in what the user pasted (a share text often wraps it in words), or
     * the text itself when it holds none.
     */
    public static String cleanUrl(String text)
    {
        Matcher matcher = Pattern.compile("https?://\\S+").matcher(text);
        return matcher.find() ? matcher.group() : text;
    }

    public static String[] splitBetween(String str, String open, String close)
    {
        if (str == null || isEmpty(open) || isEmpty(close))
        {
            return null;
        }
        int strLen = str.length();
        if (strLen == 0)
        {
            return EMPTY_ARRAY;
        }
        int closeLen = close.length();
        int openLen = open.length();
        List<String> list = new ArrayList<String>();
        int pos = 0;
        while (pos < (strLen - closeLen))
        {
            int start = str.indexOf(open, pos);
            if (start < 0)
            {
                break;
            }
            start += openLen;
            int end = str.indexOf(close, start);
            if (end < 0)
            {
                break;
            }
            list.add(str.substring(start, end));
            pos = end + closeLen;
        }
        if (list.isEmpty())
        {
            return null;
        }
        return list.toArray(EMPTY_ARRAY);
    }

}
