package jdeserialize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * A class descriptor; also stands for a Class object of the stream. Written as its class name.
 */
public class classdesc extends content
{
	String name;
	byte flags;
	char[] types = new char[0];
	String[] names = new String[0];
	classdesc superclass;

	classdesc(String name)
	{
		this.name = name;
	}

	//--------------------------------------------------------------------------
	/**
	 * The serializable classes from the topmost superclass down to this one.
	 */
	List<classdesc> hierarchy()
	{
		List<classdesc> classes = new ArrayList<>();
		// Inserting at index 0 puts the topmost class first; with two ancestors the list is
		// [grandparent, parent, this].
		for (classdesc desc = this; desc != null; desc = desc.superclass)
			classes.add(0, desc);
		return classes;
	}

	@Override
	protected String json(String indent, Set<content> path, HashMap<String, String> formatting)
	{
		// Only the name is written, so a Class item prints as its quoted class name.
		return wrap("classCol", quote(name), formatting);
	}
}
