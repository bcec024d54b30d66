import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The conversion of streams into JSON and HTML, through Converter as the user interfaces run it.
 */
public class ConversionTest
{
	static class Person implements Serializable
	{
		int age = 30;
		Person friend = null;
		String name = "Alice";
	}

	static final String PERSON_JSON = "{\n\t\"class\": \"ConversionTest$Person\",\n\t\"age\": 30,\n\t\"friend\": null,\n\t\"name\": \"Alice\"\n}\n";

	enum Colour
	{
		RED
	}

	static class Values extends Person
	{
		boolean flag = true;
		char letter = 'x';
		double ratio = 1.5;
		long total = -7;
		Object none = null;
		String text = "a\"b\n<&";
		int[] numbers = { 1, 2 };
		Colour colour = Colour.RED;
		Class<?> type = String.class;
	}

	static byte[] serialize(Object... objects) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			for (Object object : objects)
				out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	/**
	 * Runs a Converter on a file, or on clipboard text when file is null; returns { html, json }.
	 */
	static String[] convert(byte[] file, String clipboard) throws Exception
	{
		File input = null;
		if (file != null)
		{
			input = File.createTempFile("stream", ".data");
			input.deleteOnExit();
			Files.write(input.toPath(), file);
		}
		CompletableFuture<String[]> result = new CompletableFuture<>();
		Converter converter = new Converter(new IConversionResults()
		{
			@Override
			public void loadingInputFileError()
			{
				result.complete(null);
			}

			@Override
			public void completed(String html, String json, boolean clipboard)
			{
				result.complete(new String[] { html, json });
			}
		});
		converter.start();
		converter.setInput(input, clipboard, clipboard != null);
		try
		{
			return result.get(10, TimeUnit.SECONDS);
		}
		finally
		{
			converter.end();
			converter.join();
		}
	}

	static String json(Object... objects) throws Exception
	{
		return convert(serialize(objects), null)[1];
	}

	@Test
	public void objectFieldsInStreamOrder() throws Exception
	{
		assertEquals(PERSON_JSON, json(new Person()));
	}

	@Test
	public void superclassFirstPrimitivesNullStringsArraysEnumAndClass() throws Exception
	{
		assertEquals("{\n\t\"class\": \"ConversionTest$Values\",\n\t\"age\": 30,\n\t\"friend\": null,\n\t\"name\": \"Alice\","
				+ "\n\t\"flag\": true,\n\t\"letter\": \"x\",\n\t\"ratio\": 1.5,"
				+ "\n\t\"total\": -7,\n\t\"colour\": \"RED\",\n\t\"none\": null,\n\t\"numbers\": [\n\t\t1,\n\t\t2\n\t],"
				+ "\n\t\"text\": \"a\\\"b\\u000a\\u003c\\u0026\",\n\t\"type\": \"java.lang.String\"\n}\n", json(new Values()));
		assertEquals("\"top\"\n\"RED\"\n\"java.lang.Integer\"\n", json("top", null, Colour.RED, Integer.class));
	}

	@Test
	public void writeObjectDataBecomesAnnotations() throws Exception
	{
		assertEquals("{\n\t\"class\": \"java.util.ArrayList\",\n\t\"size\": 2,\n\t\"annotations\": [\n\t\t\"00000002\",\n\t\t\"a\","
				+ "\n\t\t{\n\t\t\t\"class\": \"java.lang.Integer\",\n\t\t\t\"value\": 1\n\t\t}\n\t]\n}\n",
				json(new ArrayList<Object>(Arrays.asList("a", 1))));
	}

	@Test
	public void sharedObjectsInFullAndCyclesAsReference() throws Exception
	{
		Person alice = new Person();
		String body = PERSON_JSON.trim().replace("\n", "\n\t");
		assertEquals("[\n\t" + body + ",\n\t" + body + "\n]\n", json((Object) new Person[] { alice, alice }));

		Person bob = new Person();
		alice.friend = bob;
		bob.friend = alice;
		String json = json(alice);
		assertTrue(json.contains("\t\t\"friend\": \"reference to ConversionTest$Person\",\n"), json);
	}

	@Test
	public void htmlMarkUp() throws Exception
	{
		String html = convert(serialize(new Person()), null)[0];
		assertTrue(html.startsWith("{<br/><span style=\"margin-left:2em\"><span style=\"color:purple\">\"class\"</span>: "
				+ "<span style=\"color:blue;font-weight:bold\">\"ConversionTest$Person\"</span>,<br/>"), html);
		assertTrue(html.contains("<span style=\"color:orange\">30</span>"), html);
		assertTrue(html.contains("<span style=\"color:green\">null</span>"), html);
		assertTrue(html.endsWith("}<br/>"), html);
	}

	@Test
	public void clipboardHexTextAsTheBinaryStream() throws Exception
	{
		byte[] stream = serialize(new Person(), List.of(1));
		String hex = HexFormat.of().formatHex(stream).replaceAll("(.{32})", "$1\n").replaceAll("(\\w{4})(?=\\w)", "$1 ");
		assertArrayEquals(convert(stream, null), convert(null, hex));
		assertEquals(PERSON_JSON, convert(null, HexFormat.of().formatHex(serialize(new Person())))[1]);
	}

	@Test
	public void unreadableInputGivesEmptyResults() throws Exception
	{
		byte[] stream = serialize(new Person());
		String[] empty = { "", "" };
		assertArrayEquals(empty, convert(null, "not a stream"));
		assertArrayEquals(empty, convert(null, "cafe0005"));
		stream[3] = 4;
		assertArrayEquals(empty, convert(stream, null));
		assertArrayEquals(empty, convert(Arrays.copyOf(serialize(new Person()), stream.length - 3), null));
		assertArrayEquals(empty, convert(new byte[] { (byte) 0xAC, (byte) 0xED, 0, 5, 0x71, 0, 0x7E, 0, 0 }, null));
		assertArrayEquals(empty, convert(new byte[] { (byte) 0xAC, (byte) 0xED, 0, 5, 0x6F }, null));
	}
}
