/*
 * Static string helpers.
 */
package web;

public class Util
{
	public static int indexOf(String[] strings, String string)
	{
		// Elements must be non-null; the first equal one wins.
		for (int i=0; i<strings.length; i++)
			if (strings[i].equals(string))
				return i;
		return -1;
	}

	public static String join(String separator, String... strings)
	{
		StringBuilder s = new StringBuilder();
		// Null strings are skipped: join(",", "a", null, "b") gives "a,b".
		for (String string: strings)
			if (string != null)
			{
				if (s.length() > 0)
					s.append(separator);
				s.append(string);
			}
		return s.toString();
	}
}
