/*
 * Command-line entry point that starts the JavaFX GUI when no arguments are given, and otherwise
 * parses options and an input/output pair, runs one conversion on a Converter thread and reports
 * the result through the IConversionResults callbacks. Options are looked up in a static map keyed
 * by abbreviation. Running one either prints help or sets the printJSON flag that lets the output
 * file be omitted. main hands the input file to the converter, waits, then ends and joins it,
 * while completed saves the JSON to outputFile or prints it when none was given.
 */
import io.FileWorker;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javafx.application.Application;

public class CLI implements IConversionResults
{
	/**
	 * Command-line switch whose equality and hash use only abbr, so a bare Option built from an
	 * argument finds the described entry in the options map.
	 */
	private static class Option
	{
		String abbr;
		String about;

		/**
		 * Builds a lookup key with no description, which main uses to test each argument.
		 */
		public Option(String abbr)
		{
			this.abbr = abbr;
			this.about = null;
		}

		public Option(String abbr, String about)
		{
			this.abbr = abbr;
			this.about = about;
		}

		@Override
		public String toString()
		{
			return abbr + "\t" + about;
		}

		@Override
		public int hashCode()
		{
			return abbr.hashCode();
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Option other = (Option) obj;
			return abbr.equals(other.abbr);
		}
	}

	/**
	 * Maps each switch to the action it runs; being a HashMap, help lists the options in no fixed
	 * order.
	 */
	private static HashMap<Option, Runnable> options = new HashMap<>();

	static
	{
		options.put(new Option("-?", "	Print this help message."), CLI::help);
		options.put(new Option("-help", "Print this help message."), CLI::help);
		options.put(new Option("-print", "Prints the resulting json to the console."), CLI::setPrintJSON);
	}

	/**
	 * Only relaxes the rule that an output file is required; the JSON goes to the console whenever
	 * no output file is named, whether or not this flag is set.
	 */
	private static boolean printJSON = false;

	private static void help()
	{
		System.out.println(
						"\nUsage:" +
						"\n    java ... -jar JOU_Deserializer.jar [-options] [args...]" +
						"\n" +
						"\n...:" +
						"\n    When running the app in the JVM 11, the following VM arguments may be required:" +
						"\n        --module-path libs\\javafx-sdk-11.0.2\\lib --add-modules=javafx.controls" +
						"\n" +
						"\n-options:" +
						"\n" + printOptions() + 
						"\nargs...:" +
						"\n    Input and output file. Output file need not be specified, if options contains -print." +
						"\n" +
						"\nNote: if no options and arguments are specified, the GUI is created." +
						"\n" +
						"\nExample:" +
						"\n    CLI: java -jar JOU_Deserializer.jar -print input.data output.json" +
						"\n    GUI: java -jar JOU_Deserializer.jar" +
						"\n"
		);
	}

	private static void setPrintJSON()
	{
		printJSON = true;
	}

	private static String printOptions()
	{
		String result = "";
		for (Option option : options.keySet())
			result += "    " + option + "\n";
		return result;
	}

	public static void main(String[] args)
	{
		// With no arguments the GUI class is launched and nothing below runs.
		if (args.length == 0)
			Application.launch(Deserializer.class, args);
		else
		{
			String input = null, output = null;
			// Options are applied in order until the first non-option, which becomes the input;
			// the next argument is taken as output even if it looks like an option, and scanning
			// stops. For "-print in.data", i=0 sets printJSON and i=1 makes in.data the input as
			// the last argument, so output stays null and the JSON is printed.
			for (int i=0; i<args.length; i++)
			{
				Option o = new Option(args[i]);
				if (options.containsKey(o))
					options.get(o).run();
				else
				{
					input = args[i];
					if (i != args.length - 1)
					{
						output = args[i+1];
						break;
					}
					else if (!printJSON)
					{
						// A final-position input is accepted only if -print came earlier, since
						// printJSON is read at this point.
						errorMessage("output not defined");
						return;
					}
				}
			}
			// Reached when only options such as -help were given.
			if (input == null)
				return;
			File inputFile = new File(input);
			if (!inputFile.exists())
			{
				errorMessage("the input file does not exist");
				return;
			}
			// Static so the CLI instance created below sees it in saveJson; null means console
			// output.
			outputFile = output == null ? null : new File(output);

			// The input is processed on the converter's own thread; after a one-second pause end()
			// clears its active flag and wakes it, and join() waits until its loop exits, which
			// happens only after any conversion in progress finishes.
			Converter thread = new Converter(new CLI());
			thread.start();
			thread.setInput(inputFile, null, false);
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				errorMessage("interrupted sleep of the main thread");
			}
			thread.end();
			try
			{
				thread.join();
			}
			catch (InterruptedException e)
			{
				errorMessage("while waiting for the converter thread");
			}
		}
	}

	private static void errorMessage(String message)
	{
		System.out.println("\nERROR: " + message.toUpperCase() + "!\n");
	}

	private static File outputFile = null;

	@Override
	public void loadingInputFileError()
	{
		errorMessage("there was an error loading the file");
	}

	@Override
	public void completed(String html, String json, boolean clipboard)
	{
		// Converter empties both strings when deserialization throws, so empty JSON marks a
		// failure.
		if (json != null && json.length() > 0)
		{
			System.out.println("Deserialization completed.");
			saveJson(json);
		}
		else
			errorMessage("an error occurred while deserializing");
	}

	private void saveJson(String json)
	{
		// Saves to the file named on the command line, or prints the JSON when main left
		// outputFile null.
		if (outputFile != null)
			try
			{
				FileWorker.saveJson(outputFile, json);
				System.out.println("The JSON file was saved correctly.");
			}
			catch (IOException e)
			{
				errorMessage("there was an error saving the JSON file.");
			}
		else
			System.out.println(json);
	}
}
