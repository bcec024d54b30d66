package jdeserialize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * An object of the stream: the field values of its classes, superclass first, and the data its
 * writeObject or writeExternal methods wrote.
 */
public class instance extends content
{
	classdesc desc;
	List<Object> values = new ArrayList<>();
	List<content> annotations = new ArrayList<>();

	instance(classdesc desc)
	{
		this.desc = desc;
	}

	@Override
	protected String json(String indent, Set<content> path, HashMap<String, String> formatting)
	{
		// A reference back to an object on the current path is a cycle.
		if (!path.add(this))
			return wrap("classCol", quote("reference to " + desc.name), formatting);

		String text = body(indent, path, formatting);
		// Removing it afterwards lets an object shared by siblings be written in full each time,
		// not as a reference.
		path.remove(this);
		return text;
	}

	//--------------------------------------------------------------------------
	/**
	 * Writes the class name, the fields and the annotations.
	 */
	String body(String indent, Set<content> path, HashMap<String, String> formatting)
	{
		String inner = indent + formatting.get("indent");
		List<String> lines = new ArrayList<>();
		lines.add(field("class", desc.json(inner, path, formatting), formatting));
		// values is flat across the hierarchy; i walks it in the same superclass-first order that
		// readObject filled it.
		int i = 0;
		for (classdesc cls : desc.hierarchy())
			for (String name : cls.names)
				lines.add(field(name, value(values.get(i++), inner, path, formatting), formatting));
		if (!annotations.isEmpty())
			lines.add(field("annotations", list(annotations, inner, path, formatting), formatting));

		return block("{", "}", lines.toArray(new String[0]), indent, formatting);
	}
}
