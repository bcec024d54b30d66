/*
 * Drives the Deserializer window in its testing mode through one long scenario on the JavaFX
 * toolkit. It starts the toolkit, switches on the private testing flag by reflection between
 * init() and start(), and then performs UI actions through onFx on the FX application thread.
 * Because conversions and dialogs complete asynchronously, await polls for each expected state.
 * Clipboard changes take effect through a focus loss and regain done by reflection. The finally
 * block stops the window, checks that its converter thread has ended and deletes the two
 * working-directory files.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * The window in its testing mode, which reads the file a2 and saves results.json in the working
 * directory; needs a display (xvfb-run).
 */
public class DeserializerTest
{
	/**
	 * Runs the task on the FX application thread and blocks for at most 10 seconds; an exception
	 * in the task comes back from get as an ExecutionException, so it fails the test.
	 */
	private static <T> T onFx(Callable<T> task) throws Exception
	{
		FutureTask<T> future = new FutureTask<>(task);
		Platform.runLater(future);
		return future.get(10, TimeUnit.SECONDS);
	}

	/**
	 * Polls up to 100 times, 100 ms apart, for about 10 seconds in all, then asserts once more, so
	 * a condition that never holds fails the test.
	 */
	private static void await(BooleanSupplier condition) throws Exception
	{
		for (int i = 0; (i < 100) && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Matches on the visible text among nodes with the button style class; an unknown text fails
	 * with the text as the message.
	 */
	private static Button button(Stage stage, String text)
	{
		for (Node node : stage.getScene().getRoot().lookupAll(".button"))
			if (text.equals(((Button) node).getText()))
				return (Button) node;
		throw new AssertionError(text);
	}

	/**
	 * Reads a private field of the window by reflection.
	 */
	private static Object field(Deserializer window, String name) throws Exception
	{
		Field field = Deserializer.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(window);
	}

	/**
	 * Puts the content on the clipboard and lets the window lose and regain focus.
	 */
	private static void refocus(Stage stage, ClipboardContent content) throws Exception
	{
		// Window.setFocused is not public, so it is called by reflection; setting false then true
		// gives a change to focused even when the window already had focus.
		Method setFocused = Window.class.getDeclaredMethod("setFocused", boolean.class);
		setFocused.setAccessible(true);
		onFx(() ->
		{
			Clipboard.getSystemClipboard().setContent(content);
			setFocused.invoke(stage, false);
			setFocused.invoke(stage, true);
			return null;
		});
	}

	@Test
	public void fileInputSaveMenuAndQuit() throws Exception
	{
		// Both paths are relative to the working directory, where the testing mode reads and
		// writes; both are deleted in the finally block.
		File input = new File("a2"), output = new File("results.json");
		Files.write(input.toPath(), ConversionTest.serialize(new ConversionTest.Person()));
		// Platform.startup may run only once per JVM; a second call throws IllegalStateException.
		Platform.startup(() -> {});
		Deserializer window = new Deserializer();
		window.init();
		Field testing = Deserializer.class.getDeclaredField("testing");
		testing.setAccessible(true);
		testing.set(window, true);
		try
		{
			Stage stage = onFx(() ->
			{
				Stage s = new Stage();
				window.start(s);
				return s;
			});
			assertEquals("Java Object Universal Deserializer", stage.getTitle());
			assertEquals(1, stage.getIcons().size());

			// Vstupní soubor: the HTML is served to the page.
			onFx(() ->
			{
				button(stage, "Vstupní soubor").fire();
				return null;
			});
			// The HTML string is null until a first conversion has been served, hence the null
			// check before contains.
			await(() -> (BadHttpServer.getInstance().getHtmlString() != null)
					&& BadHttpServer.getInstance().getHtmlString().contains("\"ConversionTest$Person\""));
			assertFalse(button(stage, "Uložit").isDisabled());

			// Uložit: the JSON is written and the report is placed over the window.
			Platform.runLater(() -> button(stage, "Uložit").fire());
			// Two windows means the main stage plus the report.
			await(() -> Window.getWindows().size() == 2);
			Stage report = (Stage) Window.getWindows().get(1);
			assertEquals(stage, report.getOwner());
			onFx(() ->
			{
				report.hide();
				return null;
			});
			// The saved file is compared with PERSON_JSON without its trailing line break.
			assertEquals(ConversionTest.PERSON_JSON.trim(), Files.readString(output.toPath()));

			// Clipboard text as hex: OK, so Použít is enabled.
			ClipboardContent text = new ClipboardContent();
			// Plain hex text with no whitespace, which the parser accepts as the stream.
			text.putString(HexFormat.of().formatHex(ConversionTest.serialize(new ConversionTest.Person())));
			refocus(stage, text);
			await(() -> !button(stage, "Použít").isDisabled());

			// A clipboard with no text (an image) is not converted, and nothing throws.
			AtomicReference<Throwable> thrown = new AtomicReference<>();
			onFx(() ->
			{
				// Set on the FX application thread, so an exception escaping from handling the
				// image clipboard is recorded instead of being printed.
				Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> thrown.set(e));
				return null;
			});
			ClipboardContent image = new ClipboardContent();
			image.putImage(new WritableImage(1, 1));
			refocus(stage, image);
			// No exception was recorded while the focus change for the image clipboard was
			// handled.
			assertNull(thrown.get());

			// Plné zobrazení and back.
			MenuItem fullScreen = ((MenuBar) ((BorderPane) stage.getScene().getRoot()).getTop()).getMenus().get(0).getItems().get(0);
			// The label text shows the mode the menu item switches to.
			Label label = (Label) field(window, "fullScreen");
			assertEquals("Plné zobrazení", label.getText());
			onFx(() ->
			{
				fullScreen.fire();
				return null;
			});
			// The label text swaps with each firing of the same item.
			await(() -> "Normální zobrazení".equals(label.getText()));
			onFx(() ->
			{
				fullScreen.fire();
				return null;
			});
			await(() -> "Plné zobrazení".equals(label.getText()));
		}
		finally
		{
			// What Ukončit leads to: stop() ends the converter thread.
			window.stop();
			// isAlive is checked as soon as stop() returns, so stop() must have ended the thread
			// by then.
			assertFalse(((Converter) field(window, "converter")).isAlive());
			input.delete();
			output.delete();
		}
	}
}
