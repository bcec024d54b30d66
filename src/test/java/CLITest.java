/*
 * Runs the CLI class in a separate JVM, using the same java binary and class path as the tests,
 * and compares its console text and the files it writes. Each test writes a serialized Person into
 * the temporary directory to use as input.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command line, run in its own JVM as a user starts it.
 */
public class CLITest
{
	@TempDir
	Path dir;

	/**
	 * Standard error is merged into the output, so error messages and normal messages compare as
	 * one string; all output is read before waitFor, so the pipe is drained while the process
	 * runs.
	 */
	private static String run(String... args) throws Exception
	{
		List<String> command = new ArrayList<>(Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "CLI"));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return output;
	}

	/**
	 * Writes a fresh serialized Person into the temporary directory and returns its path as the
	 * input argument.
	 */
	private String stream() throws Exception
	{
		File input = dir.resolve("input.data").toFile();
		Files.write(input.toPath(), ConversionTest.serialize(new ConversionTest.Person()));
		return input.getPath();
	}

	@Test
	public void help() throws Exception
	{
		for (String option : new String[] { "-help", "-?" })
		{
			String output = run(option);
			assertTrue(output.contains("Usage:"), output);
			assertTrue(output.contains("-print\tPrints the resulting json to the console."), output);
		}
	}

	@Test
	public void convertToFile() throws Exception
	{
		File output = dir.resolve("output.json").toFile();
		// The expected console text uses "\n" line ends.
		assertEquals("Deserialization completed.\nThe JSON file was saved correctly.\n", run(stream(), output.getPath()));
		assertEquals(ConversionTest.PERSON_JSON, Files.readString(output.toPath()));
	}

	@Test
	public void print() throws Exception
	{
		assertEquals("Deserialization completed.\n" + ConversionTest.PERSON_JSON + "\n", run("-print", stream()));

		File output = dir.resolve("output.json").toFile();
		// With an output file given, the JSON is not printed even with -print, yet the file is
		// still written.
		assertFalse(run("-print", stream(), output.getPath()).contains("\"class\""));
		assertEquals(ConversionTest.PERSON_JSON, Files.readString(output.toPath()));
	}

	@Test
	public void errors() throws Exception
	{
		File text = dir.resolve("text.txt").toFile();
		Files.writeString(text.toPath(), "no stream");
		// A single input argument without -print has no output to go to.
		assertEquals("\nERROR: OUTPUT NOT DEFINED!\n\n", run(stream()));
		assertEquals("\nERROR: THE INPUT FILE DOES NOT EXIST!\n\n", run(dir.resolve("missing").toString(), "out.json"));
		// The temporary directory exists but cannot be read as a file, which gives the loading
		// error rather than the missing-file one.
		assertEquals("\nERROR: THERE WAS AN ERROR LOADING THE FILE!\n\n", run(dir.toString(), "out.json"));
		// Text that is neither a stream nor valid hex fails during deserialization.
		assertEquals("\nERROR: AN ERROR OCCURRED WHILE DESERIALIZING!\n\n", run(text.getPath(), "out.json"));
		// out.json is relative to the working directory, and none of the failing runs may leave it
		// there.
		assertFalse(new File("out.json").exists());
	}
}
