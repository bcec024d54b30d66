/*
 * Runs deserialization on a worker thread: callers post an input file or string with setInput, the
 * run loop picks it up through getInput, and the parsed contents are rendered twice, as styled
 * HTML and as plain JSON, before both go to the IConversionResults callback. The input fields are
 * shared between the posting thread and the worker under entryLock. A semaphore signals that new
 * input is waiting, and because setInput overwrites the fields, only the latest posted input is
 * processed. end() clears the active flag and posts empty input so a worker blocked in getInput
 * wakes and leaves its loop.
 */
import io.FileWorker;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jdeserialize.content;
import jdeserialize.jdeserialize_2;

public class Converter extends Thread
{
	private IConversionResults ui;

	/**
	 * Checked by run before each wait; cleared only by end().
	 */
	private AtomicBoolean active;
	private Lock entryLock;
	/**
	 * Starts at zero so the worker blocks until the first setInput.
	 */
	private Semaphore inputAvailable;
	private File inputFile;
	private String inputString;
	private boolean clipboard;

	/**
	 * Both maps define the same seven keys; the JSON map sends the colour keys to empty strings so
	 * only tabs and newlines shape its output, while the HTML map wraps parts in styled spans.
	 */
	private HashMap<String, String> htmlFormatting = new HashMap<>();
	private HashMap<String, String> jsonFormatting = new HashMap<>();

	public Converter(IConversionResults ui)
	{
		this.ui = ui;

		active = new AtomicBoolean(true);
		entryLock = new ReentrantLock();
		inputAvailable = new Semaphore(0);

		fillInFormattingDictionaries();
	}

	private void fillInFormattingDictionaries()
	{
		htmlFormatting.put("indent", "<span style=\"margin-left:2em\">");
		htmlFormatting.put("lineBreak", "<br/>");
		htmlFormatting.put("classCol", "<span style=\"color:blue;font-weight:bold\">");
		htmlFormatting.put("fieldCol", "<span style=\"color:purple\">");
		htmlFormatting.put("valCol", "<span style=\"color:orange\">");
		htmlFormatting.put("keywordCol", "<span style=\"color:green\">");
		htmlFormatting.put("closeTagCol", "</span>");

		jsonFormatting.put("indent", "\t");
		jsonFormatting.put("lineBreak", "\n");
		jsonFormatting.put("classCol", "");
		jsonFormatting.put("fieldCol", "");
		jsonFormatting.put("valCol", "");
		jsonFormatting.put("keywordCol", "");
		jsonFormatting.put("closeTagCol", "");
	}

	public void end()
	{
		active.set(false);
		setInput(null, null, false);
	}

	public void setInput(File inputFile, String inputString, boolean clipboard)
	{
		// Overwrites any input not yet taken by the worker.
		entryLock.lock();
		this.inputFile = inputFile;
		this.inputString = inputString;
		this.clipboard = clipboard;
		entryLock.unlock();

		//Keep at most one pending permit, but always signal the new input
		inputAvailable.tryAcquire();
		inputAvailable.release();
	}

	public boolean getInput(AtomicReference<File> inputFile, AtomicReference<String> inputString, AtomicBoolean clipboard)
	{
		try
		{
			// Blocks until setInput signals; an interrupt returns false and run simply re-checks
			// active.
			inputAvailable.acquire();
		}
		catch (InterruptedException e)
		{
			return false;
		}
		entryLock.lock();
		inputFile.set(this.inputFile);
		inputString.set(this.inputString);
		clipboard.set(this.clipboard);
		// File and string are cleared so a wake-up without new input, such as the one from end(),
		// finds both null and does nothing; clipboard is left as it was.
		this.inputFile = null;
		this.inputString = null;
		entryLock.unlock();
		return true;
	}

	@Override
	public void run()
	{
		// No Runnable was given to this Thread, so this call does nothing.
		super.run();
		while (active.get())
		{
			AtomicReference<File> inputFile = new AtomicReference<>();
			AtomicReference<String> inputString = new AtomicReference<>();
			AtomicBoolean clipboard = new AtomicBoolean();
			if (!getInput(inputFile, inputString, clipboard))
				continue;
			// A file takes precedence when both are set; the string is turned into bytes with the
			// platform default charset.
			if (inputFile.get() != null)
				processFile(inputFile.get(), clipboard.get());
			else if (inputString.get() != null)
				processBytes(inputString.get().getBytes(), clipboard.get());
		}
	}

	private void processFile(File input, boolean clipboard)
	{
		byte[] array;
		try
		{
			array = FileWorker.loadByteArray(input);
		}
		catch (IOException e)
		{
			// On a load failure only this callback is made; completed is not called.
			ui.loadingInputFileError();
			return;
		}
		processBytes(array, clipboard);
	}

	private void processBytes(byte[] array, boolean clipboard)
	{
		StringBuilder html = new StringBuilder(), json = new StringBuilder();

		try
		{
			//Redirect the console output while deserializing
			System.setOut(FileWorker.createRedirectStream());
			convert(array, html, json);
		}
		catch (Exception e)
		{
			// Any failure empties both results, which the UI reads as a failed conversion.
			json.setLength(0);
			html.setLength(0);
		}
		finally
		{
			// Restores console output on every path before the callback, so messages printed by
			// the UI reach the console.
			System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out)));
		}
		ui.completed(html.toString(), json.toString(), clipboard);
	}

	private void convert(byte[] buffer, StringBuilder html, StringBuilder json) throws Exception
	{
		//Fill in the "json" and "html" variables
		jdeserialize_2 deserializer = new jdeserialize_2(buffer);
		List<content> contents = deserializer.getContent();

		// Null entries are skipped; each other entry is rendered once per formatting map and
		// appended in list order.
		for (content cnt : contents)
			if (cnt != null)
			{
				json.append(cnt.toJson("", null, jsonFormatting));
				html.append(cnt.toJson("", null, htmlFormatting));
			}
	}
}
