package xtc.server.util;

import java.util.regex.Pattern;

public class PathRegExpProcessor
{
	/**
	 * Holds the regex built by the last setPattern call; match throws until a pattern has been
	 * set.
	 */
	private Pattern compiled = null;
	private int[] int_pattern = null;
	private byte[] byte_axis = null;
	private String string_pattern = "";
	private final String digits = "[1-9][0-9]*";
	private final String variableChildPathLength = "(c" + digits + ")*";
	private final String descendant = variableChildPathLength+"c";
	private final String attribute = variableChildPathLength+"a";

	public int[] getPatternInt()
	{
		return null;
	}

	public String getPatternString()
	{
		return string_pattern;
	}

	//////////////////////////////////////////////////////////////////////////////////
	//
	//Following functions assume that an integer array pattern is passed as pattern
	//and path
	//
	//////////////////////////////////////////////////////////////////////////////////
	private final int wildcard_star = -1;

	/**
	 * The axes are ignored; a concrete path is always encoded as plain child steps, e.g. {4,5}
	 * becomes "c4c5".
	 */
	public boolean match(int path[], byte axes[])
	{
		String txt = path2string(path, null);
		return match(txt);
	}

	public boolean match(String txt)
	{
		return compiled.matcher(txt).matches();
	}

	/**
	 * 
	 * @param path
	 * @param axes
	 *            axes[i] indicates which the axis is between path[i] and
	 *            path[i-1]
	 */
	public void setPattern(int path[], byte axes[])
	{
		// Copies are kept so that later changes to the caller's arrays do not alter the stored
		// pattern.
		int_pattern = new int[path.length];
		System.arraycopy(path, 0, int_pattern, 0, path.length);
		byte_axis = new byte[axes.length];
		System.arraycopy(axes, 0, byte_axis, 0, axes.length);
		string_pattern = path2string(int_pattern, byte_axis);
		compiled = Pattern.compile(string_pattern);
	}

	////////////////////////////////////////////////////////////////////////
	//
	// Following functions translate an read friendly string-path into a 
	// string which can be used to match a query path
	//
	////////////////////////////////////////////////////////////////////////
	
	/**
	 * Set a pattern in a shorter notation e.g. //@*
	 * @param pattern
	 */
	public void setPattern(String pattern)
	{
		pattern=replaceSlashes(pattern);
		
		string_pattern = convertReadFriendly2Pattern(pattern);
		byte_axis = null;
		int_pattern = null;
		compiled = Pattern.compile(string_pattern);
	}
	
	public String replaceSlashes(String pattern)
	{
		// Longer slash forms are replaced first; replacing "/" first would split "//@" and "//"
		// into child steps.
		return pattern.replace("//@", "A").replace("/@", "a").replace("//", "d").replace("/", "c");
	}

	public String path2string(int path[], byte axes[])
	{
		StringBuffer buffer = new StringBuffer();

		if (axes == null)
		{
			for (int i = 0; i < path.length; i++)
			{
				buffer.append("c");
				buffer.append(path[i]);
			}
			return buffer.toString();
		}

		// Axis 7 allows any number of child steps before the final "c", while axis 8 allows them
		// before the final "a". A step of -1 matches any positive number.
		for (int i = 0; i < path.length; i++)
		{
			switch (axes[i])
			{
				case 7: // descendant axis
					buffer.append(descendant);
					break;
				case 8: // attribute axis
					buffer.append(attribute);
					break;
				default:
					buffer.append("c");
			}

			if (path[i] == wildcard_star)
				buffer.append(digits);
			else
				buffer.append(path[i]);
		}
		return buffer.toString();
	}

	/**
	 * Set a pattern in a shorter notation e.g. //c4/c5/a*
	 * @param pattern
	 */
	public void setReadFriendlyPattern(String pattern)
	{
		setPattern(pattern);
	}

	/**
	 * Expects input already passed through replaceSlashes, e.g. "dc4a*" becomes
	 * "(c[1-9][0-9]*)*cc4a[1-9][0-9]*". Other characters are copied unchanged and are read as
	 * regex syntax.
	 */
	public String convertReadFriendly2Pattern(String pattern)
	{
		StringBuffer buffer = new StringBuffer();
		int len = pattern.length();
		char c;

		for (int i = 0; i < len; i++)
		{
			c = pattern.charAt(i);
			switch (c)
			{
				case 'c':
					buffer.append('c');
					break;
				case 'd':
					buffer.append(descendant); // replace "//" by full pattern
					break; 
				case 'a':
					buffer.append('a');
					break;
				case 'A':
					buffer.append(attribute); // replace "//@" by full pattern
					break; 
				case '*':
					buffer.append(digits); // replace "*" by full pattern
					break;
				default:
					buffer.append(c);
			}
		}
		return buffer.toString();
	}
	


}
