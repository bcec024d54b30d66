package jdeserialize;

import java.util.HashMap;
import java.util.Set;

/**
 * An array of the stream: its elements are the values.
 */
public class arrayobj extends instance
{
	arrayobj(classdesc desc)
	{
		super(desc);
	}

	@Override
	String body(String indent, Set<content> path, HashMap<String, String> formatting)
	{
		// Only the elements are written; the array's class name does not appear.
		return list(values, indent, path, formatting);
	}
}
