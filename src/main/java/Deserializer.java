/*
 * Runs a JavaFX window that takes a serialized input either from a chosen file or from the system
 * clipboard. It passes that input to a Converter running on its own thread and shows the resulting
 * HTML in a WebView, with the JSON available to save. Converter reports back through completed and
 * loadingInputFileError, which change the UI only inside Platform.runLater. Results for both
 * sources share one jDeserializeResults with a clipboard slot (true) and a file slot (false), and
 * the view and the save always read the file slot. init starts the converter before start builds
 * the window, and stop ends it and waits for it.
 */
import io.FileWorker;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.effect.BlendMode;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class Deserializer extends Application implements IConversionResults
{
	//--------------------------------------------------------------------------
	// Parametry aplikace:
	//--------------------------------------------------------------------------

	// Vstupní instance.
	private Stage stage;

	// Blokuje zpracování schránky při získání fokusu (např. během dialogů).
	public static boolean blockFocusProperty = false;

	// Popisek položky menu pro změnu velikosti zobrazení.
	private Label fullScreen;

	// Stránka pro vykreslení výsledků.
	private WebEngine webEngine;

	// Kontejner pro tlačítko nastavující výstupní soubor + labelu pro výpis
	// aktuálně nastavené cesty.
	private VBox outputLayout;

	// Indikátor vstupu ze schránky.
	private ProgressIndicator clipBoardIndicator;

	// OK/ERROR - Indikátor vstupu ze schránky.
	private Label clipBoardResults;

	// Akce zpracování vstupu ze schránky.
	private Button setInputFromCB;

	// Poslední vstup ze schránky.
	private String lastClipBoardData;

	// Třída pro provádění převodů.
	private Converter converter;

	// Výsledky deserializace.
	private AtomicReference<jDeserializeResults> results;

	// Vstupní soubor.
	private File defaultInput = new File("a2");

	// Výstupní soubor.
	private File defaultOutput = new File("results.json");

	// Jestli je aplikace testovací.
	private boolean testing;

	//--------------------------------------------------------------------------
	// Metody vlastní aplikace:
	//--------------------------------------------------------------------------

	/**
	 * Inicializace Java FX aplikace.
	 */
	@Override
	public void init() throws Exception
	{
		super.init();

		// testing is only ever assigned here, so every testing branch below stays inactive as the
		// code stands.
		testing = false;
		// null means no clipboard text has been seen yet, so on the first focus any non-null
		// clipboard text is converted.
		lastClipBoardData = null;

		// The converter gets this object as its callback target and is started before start()
		// runs, so it can already accept setInput when the window first gains focus.
		converter = new Converter(this);
		converter.start();

		// Both slots start as empty strings, so contains() reports false for either source until
		// setData stores non-empty text.
		results = new AtomicReference<jDeserializeResults>(new jDeserializeResults());
	}

	/**
	 * Ukončení Java FX aplikace.
	 */
	@Override
	public void stop() throws Exception
	{
		super.stop();
		// end() is requested first and join() then blocks until the converter thread has finished.
		converter.end();
		converter.join();
	}

	/**
	 * Hlavní metoda Java FX aplikace.
	 */
	@Override
	public void start(Stage stage) throws Exception
	{
		// Uchovám odkaz
		this.stage = stage;

		// Nastavení ikon a titulku.
		stage.getIcons().add(new javafx.scene.image.Image(getResource("logo.png")));
		stage.setTitle("Java Object Universal Deserializer");

		// Obsah okna, minimální šířka, zobrazení.
		stage.setScene(createScene());
		stage.setMinWidth(400);
		stage.show();

		// Akce změny zobrazení
		stage.fullScreenProperty().addListener((obs, oldState, newState) -> {
			// Keeps the menu label and icon matching the real state, including when full screen is
			// left without using the menu item.
			changeFullScreenMenuItem();
		});

		// Each time the window gains focus, the clipboard text is read and sent for conversion
		// unless blockFocusProperty is set.
		stage.focusedProperty().addListener(new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue)
			{
				// Při zobrazení aplikace.
				if (newValue && (!Deserializer.blockFocusProperty))
				{
					// lookupMimeType returns null when no format with this MIME type is
					// registered, and the clipboard is then ignored.
					DataFormat df = DataFormat.lookupMimeType("text/plain");

					if (df != null)
					{
						// This cast assumes the clipboard holds a String for text/plain; a clipboard
						// with no text (e.g. an image) gives null and there is nothing to convert.
						String data = (String) Clipboard.getSystemClipboard().getContent(df);
						if (data == null)
							return;

						// An unchanged clipboard is not converted again; on the first focus there is
						// nothing to compare against, so the content is converted.
						if (data.equals(lastClipBoardData))
							return;
						lastClipBoardData = data;

						// Shows the spinner and hides the OK/error mark, and disables "Použít"
						// until completed reports on the clipboard slot.
						changeIndicatorState(false, false);
						setInputFromCB.setDisable(true);

						// Nastavím vstup ze schránky.
						converter.setInput(null, data, true);
					}
				}
			}
		});
	}

	/**
	 * Vytvoří scénu aplikace.
	 */
	private Scene createScene()
	{
		// Vytvořím menu včetně reakcí na stisknutí.
		createMenu();

		Scene scene = new Scene(createLayout());
		// Stylesheet URL comes from getResource, so main.css is looked up next to this class on
		// the classpath.
		scene.getStylesheets().add(getResource("main.css"));
		return scene;
	}

	/**
	 * Vytvoří obsah stránky (menu + výsledky).
	 */
	private Parent createLayout()
	{
		BorderPane layout = new BorderPane();
		layout.setTop(createMenu());
		layout.setCenter(createBodyLayout());

		return layout;
	}

	/**
	 * Vytvoří obsah stránky (výsledky).
	 */
	private Parent createBodyLayout()
	{
		// Vstupní soubor.
		Label forInputFile = new Label("Soubor k deserializaci:");
		Label inputFile;

		// Outside testing, the label shows an italic placeholder until a file is picked, then the
		// chosen path in bold.
		if (!testing)
		{
			inputFile = new Label("    Ještě nebyl vybrán žádný soubor...");
			inputFile.setStyle("-fx-font-style: italic;");
		}
		else
		{
			inputFile = new Label(defaultInput.getAbsolutePath());
			inputFile.setStyle("-fx-font-weight: bold;");
		}

		// The preferred width of 500 together with an unbounded maximum lets the label widen with
		// its column.
		inputFile.setPrefWidth(500);
		inputFile.setMaxWidth(Double.MAX_VALUE);

		Button setInputFile = new Button("Vstupní soubor");
		setInputFile.setOnAction((event) ->
		{
			// showOpenDialog blocks until the dialog closes, so the flag covers the focus the
			// window regains from the dialog and stops that refocus from reading the clipboard.
			blockFocusProperty = true;

			if (testing)
			{
				converter.setInput(defaultInput, null, false);
			}
			else
			{
				FileChooser fCh = new FileChooser();
				fCh.setInitialDirectory(new File("."));

				File file = fCh.showOpenDialog(stage);

				if (file != null)
				{
					// Saving stays disabled until completed reports a successful conversion of
					// this file.
					setOutputLayoutDisabled(true);
					inputFile.setText(file.getAbsolutePath());
					inputFile.setStyle("-fx-font-weight: bold;");

					// Null text and clipboard=false make the converter's result land in the file
					// slot.
					converter.setInput(file, null, false);
				}
			}

			blockFocusProperty = false;
		});

		HBox bIF = new HBox();
		bIF.setAlignment(Pos.CENTER_RIGHT);
		bIF.getChildren().add(setInputFile);

		VBox forInput = new VBox();
		forInput.setSpacing(5);
		forInput.getChildren().addAll(forInputFile, inputFile, bIF);

		// Vstup ze schránky
		clipBoardIndicator = new ProgressIndicator();
		// The spinner and the result mark share one fixed 38x38 box, and changeIndicatorState
		// shows exactly one of them.
		clipBoardIndicator.setMaxSize(38, 38);
		clipBoardIndicator.setVisible(false);

		clipBoardResults = new Label();
		clipBoardResults.setMaxSize(38, 38);
		clipBoardResults.setVisible(false);

		HBox clipBoardStateLayout = new HBox();
		clipBoardStateLayout.setSpacing(0.0);
		clipBoardStateLayout.setMinSize(38, 38);
		clipBoardStateLayout.setMaxSize(38, 38);
		clipBoardStateLayout.getChildren().addAll(clipBoardResults, clipBoardIndicator);

		// Vstup ze schránky
		Label forClipBoardInput = new Label("Vstup ze schránky");
		setInputFromCB = new Button("Použít");
		setInputFromCB.setOnAction((event) ->
		{
			// merge copies the clipboard slot into the file slot, so the view and a later save
			// both use the clipboard output. The button stays disabled until the next successful
			// clipboard conversion.
			setInputFromCB.setDisable(true);

			results.get().merge();

			// Clipboard results are shown with loadContent directly, while file results go through
			// the BadHttpServer URL in completed.
			webEngine.loadContent(results.get().getHtml(), "text/html");
			setOutputLayoutDisabled(false);
		});
		setInputFromCB.setDisable(true);

		HBox indicatorLayout = new HBox();
		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		// The growing spacer pushes the state box to the right edge.
		indicatorLayout.getChildren().addAll(forClipBoardInput, spacer, clipBoardStateLayout);

		HBox bInputCB = new HBox();
		bInputCB.setAlignment(Pos.CENTER_RIGHT);
		bInputCB.getChildren().add(setInputFromCB);

		VBox forInputCB = new VBox();
		forInputCB.setSpacing(5);
		forInputCB.setMinWidth(175);
		forInputCB.getChildren().addAll(indicatorLayout, bInputCB);

		// Výstupní soubor.
		Label forOutputFile = new Label("Výstupní soubor:");
		Label outputFile;

		if (!testing)
		{
			outputFile = new Label("    Ještě nebyl vybrán žádný soubor...");
			outputFile.setStyle("-fx-font-style: italic;");
		}
		else
		{
			outputFile = new Label(defaultOutput.getAbsolutePath());
			outputFile.setStyle("-fx-font-weight: bold;");
		}

		Button setOutputFile = new Button("Uložit");
		setOutputFile.setOnAction((event) ->
		{
			// Same guard as for the input dialog, so closing the save dialog does not trigger a
			// clipboard conversion.
			blockFocusProperty = true;

			File jsonFile = null;

			if (testing)
			{
				jsonFile = defaultOutput;
			}
			else
			{
				FileChooser fCh = new FileChooser();
				fCh.setInitialDirectory(new File("."));
				fCh.getExtensionFilters().add(new FileChooser.ExtensionFilter("JSON Files", "*.json"));

				File file = fCh.showSaveDialog(stage);

				if (file != null)
				{
					jsonFile = file;
					outputFile.setText(file.getAbsolutePath());
					outputFile.setStyle("-fx-font-weight: bold;");
				}
			}

			// Cancelling the dialog leaves jsonFile null, and nothing is written. contains(false)
			// requires both HTML and JSON in the file slot, which a file conversion or merge
			// fills.
			if ((jsonFile != null) && (results.get().contains(false)))
			{
				String title = "Uložení JSON";

				try
				{
					// Any exception from saveJson leads to the error dialog, and the exception
					// detail is not shown.
					FileWorker.saveJson(jsonFile, results.get().getJson());
					Report.info(title, null, "Uložení JSON souboru proběhlo v pořádku.");
				}
				catch (Exception e)
				{
					Report.error(title, null, "Při ukládání JSON souboru nastala chyba.");
				}
			}

			blockFocusProperty = false;
		});

		HBox bOF = new HBox();
		bOF.setAlignment(Pos.CENTER_RIGHT);
		bOF.getChildren().add(setOutputFile);

		outputLayout = new VBox();
		outputLayout.setSpacing(5);
		outputLayout.getChildren().add(forOutputFile);
		outputLayout.getChildren().add(outputFile);
		outputLayout.getChildren().add(bOF);

		// The output area starts disabled and is enabled by a successful file result or by
		// "Použít".
		setOutputLayoutDisabled(true);

		// Výsledky deserializace.
		WebView resultantJson = new WebView();
		resultantJson.setPrefHeight(400);

		webEngine = resultantJson.getEngine();
		resultantJson.setBlendMode(BlendMode.DARKEN);

		HBox header = new HBox();
		header.setSpacing(10);
		// The file column takes the spare width, while the clipboard column keeps its minimum of
		// 175.
		HBox.setHgrow(forInput, Priority.ALWAYS);
		header.getChildren().addAll(forInput, new Separator(Orientation.VERTICAL), forInputCB);

		VBox layout = new VBox();
		layout.setPadding(new Insets(10));
		layout.setSpacing(10);
		// The WebView takes all spare vertical space.
		VBox.setVgrow(resultantJson, Priority.ALWAYS);
		layout.getChildren().addAll(header, new Separator(), resultantJson, new Separator(), outputLayout);

		return layout;
	}

	/**
	 * Vytvoří horní menu.
	 */
	private Node createMenu()
	{
		//-------------------------------------------------------------------------------------------------------------
		// Menu Aplikace
		//-------------------------------------------------------------------------------------------------------------
		Menu menu = new Menu("Aplikace");

		// Změna velikosti zobrazení.
		MenuItem fullScreen = createMenuItem(null, null,
				new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN));

		// Only toggles the stage, and the fullScreenProperty listener in start updates the label
		// afterwards.
		fullScreen.setOnAction((event) -> stage.setFullScreen(!stage.isFullScreen()));
		// createMenuItem puts a Label as the item's graphic. Keeping it lets
		// changeFullScreenMenuItem fill in its text and icon, which were created as null.
		this.fullScreen = (Label) fullScreen.getGraphic();
		changeFullScreenMenuItem();

		// Ukončení aplikace.
		MenuItem close = createMenuItem("Ukončit", getResource("close.png"),
				new KeyCodeCombination(KeyCode.E, KeyCombination.CONTROL_DOWN));

		// Platform.exit makes JavaFX call stop(), which ends and joins the converter thread.
		close.setOnAction((event) -> Platform.exit());

		menu.getItems().addAll(fullScreen, new SeparatorMenuItem(), close);

		//-------------------------------------------------------------------------------------------------------------
		// Vytvoření menu:
		//-------------------------------------------------------------------------------------------------------------
		MenuBar bar = new MenuBar();
		bar.getMenus().add(menu);

		return bar;
	}

	/**
	 * Změní popis na tlačítku pro změnu velikosti okna.
	 */
	private void changeFullScreenMenuItem()
	{
		// The label names the action that would happen next, for example "Normální zobrazení"
		// while already full screen.
		fullScreen.setText(stage.isFullScreen() ? "Normální zobrazení" : "Plné zobrazení");
		fullScreen.setGraphic(new ImageView(stage.isFullScreen() ? getResource("normal.png") : getResource("full.png")));
	}

	/**
	 * Pomocná metoda pro vytvoření prvků menu + úprava a základní
	 * nastavení.
	 */
	private MenuItem createMenuItem(String name, String icon, KeyCodeCombination keyCodeComb)
	{
		// Equal minimum and maximum widths fix every menu label at 175, and the style class
		// applies to the label rather than to the MenuItem.
		Label label = new Label(name);
		label.setGraphicTextGap(10);
		label.getStyleClass().add("menu-graphics");
		label.setMinWidth(175);
		label.setMaxWidth(label.getMinWidth());

		// A null icon leaves the label without a graphic, as for the full-screen item until
		// changeFullScreenMenuItem sets one.
		if (icon != null)
		{
			label.setGraphic(new ImageView(new javafx.scene.image.Image(icon)));
		}

		MenuItem menuItem = new MenuItem();
		menuItem.setGraphic(label);
		menuItem.setAccelerator(keyCodeComb);

		return menuItem;
	}

	/**
	 * Nastaví větev pro zadání výstupního souboru.
	 */
	private void setOutputLayoutDisabled(boolean disable)
	{
		// In testing the output area is never disabled; otherwise it follows the argument.
		outputLayout.setDisable((!testing) && disable);
	}

	/**
	 * Změní stav indikátoru vstupu ze schránky.
	 */
	private void changeIndicatorState(boolean showResults, boolean result)
	{
		// showResults=false shows only the spinner; true hides it and shows ok.png or error.png
		// according to result.
		clipBoardIndicator.setVisible(!showResults);

		if (showResults)
		{
			clipBoardResults.setGraphic(new ImageView(new javafx.scene.image.Image((result) ? getResource("ok.png")
					: getResource("error.png"))));
		}

		clipBoardResults.setVisible(showResults);
	}

	/**
	 * Pomocná metoda vracející lokální adresu zdroje.
	 */
	private String getResource(String path)
	{
		// The returned URL string is the form that Image and getStylesheets accept.
		return Deserializer.class.getResource(path).toString();
	}

	//--------------------------------------------------------------------------
	// Metody implementace rozhraní:
	//--------------------------------------------------------------------------
	@Override
	public void loadingInputFileError()
	{
		// The Alert is created and shown through Platform.runLater because dialogs must run on the
		// JavaFX thread.
		Platform.runLater(() -> Report.error("Načítání souboru", null, "Při načítání souboru došlo k chybě."));
	}

	@Override
	public void completed(String html, String json, boolean clipboard)
	{
		// The data is stored on the calling thread before the UI task is queued, so the runnable
		// below reads the new slot.
		results.get().setData(html, json, clipboard);

		// Zobrazení výsledků ve vlákně uživatelského rozhraní.
		Platform.runLater(() ->
		{
			// Checks only the slot that was just written.
			boolean result = results.get().contains(clipboard);

			// A clipboard result only updates the indicator and enables "Použít" when it
			// succeeded. The view stays unchanged until the user presses the button.
			if (clipboard)
			{
				changeIndicatorState(clipboard, result);
				setInputFromCB.setDisable(!result);
			}
			else
			{
				// A failed file conversion still replaces the page, with a bold error text instead
				// of the HTML.
				BadHttpServer.getInstance().setHtmlString(
						(result) ? results.get().getHtml() : "<b>--- CHYBA PŘI DESERIALIZACI! ---</b>");
				// The load is queued as a further JavaFX task, so it runs after this runnable,
				// including setOutputLayoutDisabled, has finished.
				Platform.runLater(() -> webEngine.load(BadHttpServer.getInstance().getURL()));
				// JSON saving is enabled only after a successful file conversion.
				setOutputLayoutDisabled(!result);
			}
		});
	}

	//--------------------------------------------------------------------------
	// END OF CLASS
}
//------------------------------------------------------------------------------
