package io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File access of the converter and of the user interfaces.
 */
public class FileWorker
{
	//--------------------------------------------------------------------------
	/**
	 * Writes the JSON text to the file as UTF-8.
	 */
	public static void saveJson(File file, String json) throws IOException
	{
		// Files.write creates the file, or truncates an existing one, before writing the bytes.
		Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	//--------------------------------------------------------------------------
	/**
	 * Returns all bytes of the file; a file that cannot be read, such as a directory, throws.
	 */
	public static byte[] loadByteArray(File file) throws IOException
	{
		return Files.readAllBytes(file.toPath());
	}

	//--------------------------------------------------------------------------
	/**
	 * Returns the stream that takes the console output during a conversion: it discards it.
	 */
	public static PrintStream createRedirectStream()
	{
		// The null stream discards everything written, so redirected console output builds up
		// nowhere.
		return new PrintStream(OutputStream.nullOutputStream());
	}
}
