/*
 * Null-tolerant string checks and builders used by the storage and UI code.
 */
package util;

import android.content.Context;

public class StringHelper
{
	public static boolean isEmpty(String text)
	{
		return text == null || text.length() == 0;
	}

	public static boolean isEqual(String a, String b)
	{
		// Two nulls count as equal; a null and any string never do.
		return a == null ? b == null : a.equals(b);
	}

	public static String concat(String... parts)
	{
		StringBuilder sb = new StringBuilder();
		// A null part is appended as the text null.
		for (String part : parts) sb.append(part);
		return sb.toString();
	}

	/** The strings of the given resource ids, one a line. */
	public static String joinResources(Context context, int... ids)
	{
		StringBuilder sb = new StringBuilder();
		for (int id : ids)
		{
			// The separator goes before every string but the first, so two ids give "a\nb", with
			// no trailing newline; no ids give an empty string.
			if (sb.length() > 0) sb.append('\n');
			sb.append(context.getString(id));
		}
		return sb.toString();
	}
}
