package jdeserialize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An item of a serialization stream, written out as JSON with the mark-up of a formatting map
 * (keys indent, lineBreak, classCol, fieldCol, valCol, keywordCol, closeTagCol).
 */
public abstract class content
{
	//--------------------------------------------------------------------------
	/**
	 * Writes the item at the given indent. path holds the objects being written on the current
	 * path; null means a top-level item, which ends with a line break.
	 */
	public String toJson(String indent, Set<content> path, HashMap<String, String> formatting)
	{
		// Each top-level item gets a fresh path set, so cycle detection never carries over between
		// items.
		if (path == null)
			return json(indent, new HashSet<content>(), formatting) + formatting.get("lineBreak");
		return json(indent, path, formatting);
	}

	protected abstract String json(String indent, Set<content> path, HashMap<String, String> formatting);

	//--------------------------------------------------------------------------
	/**
	 * Writes a field value: null, a boxed primitive or an item.
	 */
	static String value(Object value, String indent, Set<content> path, HashMap<String, String> formatting)
	{
		// null and Boolean print as bare keywords, so null is never quoted.
		if ((value == null) || (value instanceof Boolean))
			return wrap("keywordCol", String.valueOf(value), formatting);
		if (value instanceof content)
			return ((content) value).toJson(indent, path, formatting);
		// A char is quoted because its bare text is not valid JSON; other boxed numbers print as
		// toString gives them, e.g. 1.5 or -7.
		if (value instanceof Character)
			return wrap("valCol", quote(value.toString()), formatting);
		return wrap("valCol", value.toString(), formatting);
	}

	//--------------------------------------------------------------------------
	/**
	 * Writes the values as a JSON array.
	 */
	static String list(List<?> values, String indent, Set<content> path, HashMap<String, String> formatting)
	{
		String inner = indent + formatting.get("indent");
		String[] lines = new String[values.size()];
		for (int i = 0; i < lines.length; i++)
			lines[i] = value(values.get(i), inner, path, formatting);
		return block("[", "]", lines, indent, formatting);
	}

	//--------------------------------------------------------------------------
	/**
	 * Puts the lines, separated by commas, one more indent deep between the brackets.
	 */
	static String block(String open, String close, String[] lines, String indent, HashMap<String, String> formatting)
	{
		String lineBreak = formatting.get("lineBreak");
		StringBuilder text = new StringBuilder(open).append(lineBreak);
		for (int i = 0; i < lines.length; i++)
			text.append(indent).append(formatting.get("indent")).append(lines[i])
					.append((i < lines.length - 1) ? "," : "").append(lineBreak);
		return text.append(indent).append(close).toString();
	}

	//--------------------------------------------------------------------------
	/**
	 * Writes the line of one field of an object.
	 */
	static String field(String name, String value, HashMap<String, String> formatting)
	{
		return wrap("fieldCol", quote(name), formatting) + ": " + value;
	}

	static String wrap(String colour, String text, HashMap<String, String> formatting)
	{
		// formatting must hold every key used here, since a missing key is concatenated as the
		// text null.
		return formatting.get(colour) + text + formatting.get("closeTagCol");
	}

	//--------------------------------------------------------------------------
	/**
	 * JSON string; <, > and & are escaped too, so that the same text serves in HTML.
	 */
	static String quote(String text)
	{
		StringBuilder quoted = new StringBuilder("\"");
		for (char c : text.toCharArray())
			if ((c == '"') || (c == '\\'))
				quoted.append('\\').append(c);
			else if ((c < 0x20) || (c == '<') || (c == '>') || (c == '&'))
				quoted.append(String.format("\\u%04x", (int) c));
			else
				quoted.append(c);
		return quoted.append('"').toString();
	}
}
