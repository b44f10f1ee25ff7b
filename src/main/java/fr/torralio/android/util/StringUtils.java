/*
 * Text helpers: word extraction around a cursor or selection, readable byte sizes, throwable
 * messages joined along the cause chain, and null handling for strings.
 */
package fr.torralio.android.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class StringUtils
{
	public static final DateFormat DATE_FORMAT=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Surrogate halves count as word characters, so letters outside the BMP are not split apart.
	 */
	public static boolean isWordChar(char c) 
	{
		return Character.isLetter(c) || Character.isLowSurrogate(c) || Character.isHighSurrogate(c);
	}

	/**
	 * A collapsed cursor inside the text expands to the word around or after it. Example: "hello
	 * world" with start=end=8 steps back to 5, forward to 6, then end runs to 11, giving "world".
	 * Otherwise the range is used, swapped if reversed, and the whole text is used if the range is
	 * empty or negative. An end past the text, or an empty text, gives null. The result is capped
	 * at max chars, and max<=0 means no cap.
	 */
	public static CharSequence extractWord(CharSequence txt, int start, int end, int max)
	{
		CharSequence cs = null;
		
		int len = txt.length();
		if (max <= 0) max = len;
		if ((start == end) && (start >= 0) && (start < len))
		{
			if (isWordChar(txt.charAt(start)))
				while ((start > 0) && isWordChar(txt.charAt(start))) start--;
			
			while ((start < len) && !isWordChar(txt.charAt(start))) start++;
			end = start;
			while ((end < len) && isWordChar(txt.charAt(end))) end++;
			
			if (start != end)
			{
				int towr = end - start;
				if (towr > max) towr = max;
				cs = txt.subSequence(start, start + towr);
			}
		}
		else
		{
			if (end < start)
			{
				int tmp = end;
				end = start;
				start = tmp;
			}
			
			if ((start < 0) || (end <= start))
			{
				start = 0;
				end = len;
			}
			
			if ((start >= 0) && (start < len) && (end >= 0) && (end <= len))
			{
				int towr = end - start;
				if (towr > max)	towr = max;
				
				cs = txt.subSequence(start, start + towr);
			}			
		}

		return cs;
	}

	public static String formatSize(int sz) 
	{
	    return formatSize((long)sz);
	}
	
	public static String formatSize(long sz) 
	{
		final long U_T = 1024L * 1024L * 1024L * 1024L; 
		final long U_G =        1024L * 1024L * 1024L; 
		final long U_M =                1024L * 1024L; 
		final long U_K =                        1024L; 
		final long U_B =                            1L; 

		final String[] syms = new String[] {"TiB", "GiB", "MiB", "KiB", "B"};
		final long[] divs = new long[] {U_T, U_G, U_M, U_K, U_B};
			
		// Picks the largest unit not above sz; 1536 gives "1.5 KiB". Plain bytes print as "500.0
		// B" because the ternary widens to double. Anything below 1 gives "0". Number formatting
		// follows the default locale.
		if (sz >= U_B)
		{
			for (int i = 0; i < divs.length; i++)
			{
				if (sz >= divs[i])
					return String.format("%.1f %s", ((divs[i] > U_B) ? (1.0 * sz / divs[i]) : sz), syms[i]);
			}
			return "?";
		}
        else
            return "0";
	}
	
	/**
	 * Joins messages down the cause chain and skips empty ones. Example: "A" caused by a throwable
	 * with no message, itself caused by "C", gives "A caused by C".
	 */
	public static String describeThrowable(Throwable thr)
	{
		String desc = thr.getMessage();
		if (desc == null) desc = "";
		
		if (thr.getCause() != null)
		{
			String cd = describeThrowable(thr.getCause());
			if (cd.length() != 0)
			{
				if (desc.length() == 0)
					desc = cd;
				else
					desc = desc + " caused by " + cd;
			}
		}
		
		return desc;
	}
	
	public static boolean isEmpty(String s)
	{
		return (s == null) || (s.length() == 0);
	}
	
	public static String nullToEmpty(String s)
	{
		return (s == null) ? "" : s; 
	}
	
	public static String firstNonNull(String s1, String s2)
	{
		return (s1 != null) ? s1 : s2;
	}
}
