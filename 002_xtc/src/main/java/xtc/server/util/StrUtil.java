/*
 * Formats one report line, with the key left-aligned and padded to 40 characters and then the
 * value: longs get grouping separators (1234 as 1,234 in an English locale), doubles get four
 * decimals, and Date and String values use their toString.
 */
package xtc.server.util;

import java.util.Date;

public class StrUtil
{
	public static String formatKeyValue(String key,long value)
	{
		return String.format("%-40s %,d",key,value);
	}

	public static String formatKeyValue(String key,double value)
	{
		return String.format("%-40s %,.4f",key,value);
	}

	public static String formatKeyValue(String key,Date value)
	{
		return String.format("%-40s %s",key,value);
	}
	
	public static String formatKeyValue(String key,String value)
	{
		return String.format("%-40s %s",key,value);
	}
}
