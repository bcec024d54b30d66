/*
 * Parses a whole buffer of Java Object Serialization data into its top-level items, all during
 * construction, so getContent only hands back the finished list. Every read shares one
 * DataInputStream over the buffer. readContent dispatches on a type code and recurses through the
 * descriptor, object and field readers, which must consume bytes in exactly the order the stream
 * lays them out, because nothing records lengths to skip by. Each class descriptor, string, array,
 * object, Class or enum is appended to the handle list in the order the stream numbers them, so
 * that a later TC_REFERENCE can find it.
 */
package jdeserialize;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * Reads a whole buffer as a Java Object Serialization stream (version 5) into its top-level items.
 * A buffer that does not start with the magic number is read as the stream in hexadecimal text,
 * as it comes from the clipboard.
 */
public class jdeserialize_2
{
	//--------------------------------------------------------------------------
	// CONSTANTS:
	//--------------------------------------------------------------------------

	private static final int STREAM_MAGIC = 0xACED;
	private static final int STREAM_VERSION = 5;
	/**
	 * The first handle number; a reference to 0x7E0002 resolves to index 2 of the handle list.
	 */
	private static final int BASE_WIRE_HANDLE = 0x7E0000;

	/**
	 * Type codes from the serialization protocol, each starting one item.
	 */
	private static final byte TC_NULL = 0x70;
	private static final byte TC_REFERENCE = 0x71;
	private static final byte TC_CLASSDESC = 0x72;
	private static final byte TC_OBJECT = 0x73;
	private static final byte TC_STRING = 0x74;
	private static final byte TC_ARRAY = 0x75;
	private static final byte TC_CLASS = 0x76;
	private static final byte TC_BLOCKDATA = 0x77;
	private static final byte TC_ENDBLOCKDATA = 0x78;
	private static final byte TC_RESET = 0x79;
	private static final byte TC_BLOCKDATALONG = 0x7A;
	private static final byte TC_EXCEPTION = 0x7B;
	private static final byte TC_LONGSTRING = 0x7C;
	private static final byte TC_PROXYCLASSDESC = 0x7D;
	private static final byte TC_ENUM = 0x7E;

	/**
	 * Bits of a class descriptor's flags byte.
	 */
	private static final byte SC_WRITE_METHOD = 0x01;
	private static final byte SC_EXTERNALIZABLE = 0x04;
	private static final byte SC_BLOCK_DATA = 0x08;

	//--------------------------------------------------------------------------
	// MEMBERS:
	//--------------------------------------------------------------------------

	private DataInputStream in;

	// Items by handle, from BASE_WIRE_HANDLE on.
	private List<content> handles = new ArrayList<>();

	// Top-level items in stream order.
	private List<content> contents;

	//--------------------------------------------------------------------------
	// METHODS:
	//--------------------------------------------------------------------------

	public jdeserialize_2(byte[] buffer) throws IOException
	{
		// Anything not starting with the magic bytes is taken as ASCII hex with any whitespace, so
		// "ACED 0005" and "aced0005" give the same bytes; text that is not valid hex makes
		// parseHex throw IllegalArgumentException rather than IOException.
		if ((buffer.length < 2) || ((buffer[0] & 0xFF) != 0xAC) || ((buffer[1] & 0xFF) != 0xED))
			buffer = HexFormat.of().parseHex(new String(buffer, StandardCharsets.US_ASCII).replaceAll("\\s", ""));

		in = new DataInputStream(new ByteArrayInputStream(buffer));
		// The two reads run left to right, so the version is read only when the magic matches.
		if ((in.readUnsignedShort() != STREAM_MAGIC) || (in.readUnsignedShort() != STREAM_VERSION))
			throw new IOException("not a serialization stream of version 5");
		contents = readContents(false);
	}

	public List<content> getContent()
	{
		return contents;
	}

	//--------------------------------------------------------------------------
	/**
	 * Reads items up to the end of the buffer, or up to TC_ENDBLOCKDATA for an annotation.
	 */
	private List<content> readContents(boolean annotation) throws IOException
	{
		List<content> items = new ArrayList<>();
		// At top level the buffer end stops the loop; inside an annotation only TC_ENDBLOCKDATA
		// does, and running out of bytes there throws EOFException from readByte.
		while (annotation || (in.available() > 0))
		{
			byte tc = in.readByte();
			if (annotation && (tc == TC_ENDBLOCKDATA))
				break;
			// A reset empties the handle table and adds no item, so later handles count from the
			// first number again.
			if (tc == TC_RESET)
				handles.clear();
			else
				items.add(readContent(tc));
		}
		return items;
	}

	//--------------------------------------------------------------------------
	/**
	 * Reads the item that the type code starts.
	 */
	private content readContent(byte tc) throws IOException
	{
		switch (tc)
		{
			// TC_NULL gives a null item, which is kept in the list like any other.
			case TC_NULL:
				return null;
			case TC_REFERENCE:
				int handle = in.readInt() - BASE_WIRE_HANDLE;
				if ((handle < 0) || (handle >= handles.size()))
					throw new IOException("reference to an unknown handle");
				return handles.get(handle);
			case TC_CLASSDESC:
			case TC_PROXYCLASSDESC:
				return readClassDesc(tc == TC_PROXYCLASSDESC);
			case TC_OBJECT:
				return readObject();
			case TC_STRING:
				return handle(new stringobj(readUtf(in.readUnsignedShort())));
			case TC_LONGSTRING:
				return handle(new stringobj(readUtf(in.readLong())));
			case TC_ARRAY:
				// The handle is taken after the descriptor is read, because the descriptor's own
				// handle comes first in the stream.
				arrayobj array = handle(new arrayobj((classdesc) readContent(in.readByte())));
				for (int size = in.readInt(); size > 0; size--)
					array.values.add(readValue(array.desc.name.charAt(1)));
				return array;
			case TC_CLASS:
				// A Class object gets a handle of its own even though it is written as the same
				// descriptor object.
				return handle((classdesc) readContent(in.readByte()));
			case TC_ENUM:
				readContent(in.readByte());
				// The constant's handle must be taken after its class descriptor and before its
				// name string, which takes the next handle.
				stringobj constant = handle(new stringobj(null));
				constant.value = ((stringobj) readContent(in.readByte())).value;
				return constant;
			case TC_BLOCKDATA:
				// Block data gets no handle and is kept as hex text; for example, a block holding
				// the int 2 is written as "00000002".
				return new stringobj(HexFormat.of().formatHex(readBytes(in.readUnsignedByte())));
			case TC_BLOCKDATALONG:
				return new stringobj(HexFormat.of().formatHex(readBytes(in.readInt())));
			case TC_EXCEPTION:
				// The handle table is emptied before and after the thrown object, so handles
				// inside it never mix with those around it.
				handles.clear();
				content exception = readContent(in.readByte());
				handles.clear();
				return exception;
			default:
				throw new IOException("unknown type code " + tc);
		}
	}

	//--------------------------------------------------------------------------
	/**
	 * Reads a class descriptor after its type code, with its annotation and superclass.
	 */
	private classdesc readClassDesc(boolean proxy) throws IOException
	{
		classdesc desc;
		if (proxy)
		{
			// A proxy descriptor's handle is taken before its interface names; its field types and
			// names stay empty, so its objects have no field values.
			desc = handle(new classdesc(null));
			String[] interfaces = new String[in.readInt()];
			for (int i = 0; i < interfaces.length; i++)
				interfaces[i] = readUtf(in.readUnsignedShort());
			desc.name = "proxy " + String.join(", ", interfaces);
		}
		else
		{
			desc = new classdesc(readUtf(in.readUnsignedShort()));
			// The serialVersionUID is read only to move past it, and the handle is taken after it,
			// as the stream numbers it.
			in.readLong(); // serialVersionUID
			handle(desc);
			desc.flags = in.readByte();
			desc.types = new char[in.readShort()];
			desc.names = new String[desc.types.length];
			for (int i = 0; i < desc.types.length; i++)
			{
				desc.types[i] = (char) in.readByte();
				desc.names[i] = readUtf(in.readUnsignedShort());
				// Object fields name their type as a String item.
				if ((desc.types[i] == 'L') || (desc.types[i] == '['))
					readContent(in.readByte());
			}
		}
		// The class annotation is read up to its end marker and dropped.
		readContents(true);
		// TC_NULL yields null here, which ends the superclass chain that hierarchy() walks.
		desc.superclass = (classdesc) readContent(in.readByte());
		return desc;
	}

	//--------------------------------------------------------------------------
	/**
	 * Reads an object after its type code: the data of each class from the topmost superclass down.
	 */
	private instance readObject() throws IOException
	{
		// All field values go into one flat list in hierarchy order; instance.body consumes them
		// in the same order, one per field name.
		instance object = handle(new instance((classdesc) readContent(in.readByte())));
		for (classdesc desc : object.desc.hierarchy())
		{
			if ((desc.flags & SC_EXTERNALIZABLE) != 0)
			{
				// Externalizable data written without block mode has no end marker to stop at, so
				// it is refused.
				if ((desc.flags & SC_BLOCK_DATA) == 0)
					throw new IOException("externalizable data without block data cannot be read");
				object.annotations.addAll(readContents(true));
				continue;
			}
			for (char type : desc.types)
				object.values.add(readValue(type));
			// A class with a writeObject method has extra data after its fields up to
			// TC_ENDBLOCKDATA; without the flag no end marker follows, so none is read.
			if ((desc.flags & SC_WRITE_METHOD) != 0)
				object.annotations.addAll(readContents(true));
		}
		return object;
	}

	//--------------------------------------------------------------------------
	/**
	 * Reads a field or array element of the type code: a boxed primitive or an item.
	 */
	private Object readValue(char type) throws IOException
	{
		// Primitives come back boxed, for example 'Z' as a Boolean and 'J' as a Long; the cases
		// follow the field type codes of class descriptors.
		switch (type)
		{
			case 'B':
				return in.readByte();
			case 'C':
				return in.readChar();
			case 'D':
				return in.readDouble();
			case 'F':
				return in.readFloat();
			case 'I':
				return in.readInt();
			case 'J':
				return in.readLong();
			case 'S':
				return in.readShort();
			case 'Z':
				return in.readBoolean();
			case 'L':
			case '[':
				return readContent(in.readByte());
			default:
				throw new IOException("unknown field type " + type);
		}
	}

	//--------------------------------------------------------------------------
	/**
	 * Reads a string in modified UTF-8 of the given length in bytes.
	 */
	private String readUtf(long length) throws IOException
	{
		byte[] bytes = readBytes(length);
		// Sized by the byte count, since each char takes at least one byte.
		char[] chars = new char[bytes.length];
		int count = 0;
		for (int i = 0; i < bytes.length; count++)
		{
			int b = bytes[i++] & 0xFF;
			// Lead bytes of 0xE0 and above start three-byte forms and 0xC0 up to 0xDF start
			// two-byte forms; for example C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
			if (b >= 0xE0)
				chars[count] = (char) (((b & 0x0F) << 12) | ((bytes[i++] & 0x3F) << 6) | (bytes[i++] & 0x3F));
			else if (b >= 0xC0)
				chars[count] = (char) (((b & 0x1F) << 6) | (bytes[i++] & 0x3F));
			else
				chars[count] = (char) b;
		}
		return new String(chars, 0, count);
	}

	private byte[] readBytes(long length) throws IOException
	{
		// Checking against the bytes left catches negative or too-large lengths before allocation;
		// after the check the cast to int cannot overflow, because available() is an int.
		if ((length < 0) || (length > in.available()))
			throw new EOFException("the buffer ends inside an item");
		return in.readNBytes((int) length);
	}

	/**
	 * Returns its argument with its own type, so callers can register an item and keep using it in
	 * one expression.
	 */
	private <T extends content> T handle(T item)
	{
		handles.add(item);
		return item;
	}
}
