package jdeserialize;

import java.util.HashMap;
import java.util.Set;

/**
 * A String of the stream; also the name of an enum constant and the hexadecimal text of block data.
 */
public class stringobj extends content
{
	String value;

	stringobj(String value)
	{
		this.value = value;
	}

	@Override
	protected String json(String indent, Set<content> path, HashMap<String, String> formatting)
	{
		// Enum constants and block data print exactly like Strings, as quoted values.
		return wrap("valCol", quote(value), formatting);
	}
}
