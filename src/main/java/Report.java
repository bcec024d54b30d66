import javafx.geometry.Rectangle2D;
import javafx.scene.control.Alert;
import javafx.stage.Screen;
import javafx.stage.Window;

/**
 * Wrapper for standard JavaFX Alert.
 */

@SuppressWarnings("restriction")
public class Report
{
	private static final int HEIGHT = 200;
	private static final int WIDTH = 500;

	//--------------------------------------------------------------------------
	// STATIC PRIVATE FUNCTIONS:
	//--------------------------------------------------------------------------

	//--------------------------------------------------------------------------
	/**
	 * Nastaví polohu objektu Alert.
	 */
	private static void setPosition(Alert alert)
	{
		// Without an open stage the alert gets neither a position nor an owner and keeps the
		// JavaFX defaults.
		if ((Window.getWindows() != null) && (Window.getWindows().size() != 0))
		{
			// Primární obrazovka
			if ((Screen.getPrimary() != null) && (Screen.getPrimary().getVisualBounds() != null))
			{
				// Primární obrazovka (informace).
				Rectangle2D primScreenBounds = Screen.getPrimary().getVisualBounds();

				// Nastaví pozici X.
				alert.setX(((primScreenBounds.getWidth() - Report.WIDTH) - 20) / 2);

				// Nastaví pozici Y.
				alert.setY(((primScreenBounds.getHeight() - Report.HEIGHT) - 20) / 3);
			}

			// Určí vlastníka dialogu (posledního z jejich seznamu).
			alert.initOwner(Window.getWindows().get(Window.getWindows().size() - 1));
		}
	}

	//--------------------------------------------------------------------------
	/**
	 * Vytvoří dialog Alert se zadaným textem.
	 */
	private static Alert createAlert(Alert.AlertType type, String title, String header, String content)
	{
		// Vytvoří objekt Alert.
		Alert alert = new Alert(type);
		alert.setResizable(true);
		alert.getDialogPane().setPrefWidth(Report.WIDTH);

		// Základní nastavení.
		alert.setTitle(title);
		alert.setHeaderText(header);
		alert.setContentText(content);

		// Nastaví polohu a vlastníka.
		Report.setPosition(alert);

		// Vracím zformátovaný objekt Alert.
		return alert;
	}

	//--------------------------------------------------------------------------
	// STATIC PUBLIC FUNCTIONS:
	//--------------------------------------------------------------------------

	//--------------------------------------------------------------------------
	/**
	 * Zobrazí error Alert.
	 */
	public static void error(String title, String header, String content)
	{
		// Errors are shown with the WARNING alert type.
		Report.createAlert(Alert.AlertType.WARNING, title, header, content).showAndWait();
	}

	//--------------------------------------------------------------------------
	/**
	 * Zobrazí info Alert.
	 */
	public static void info(String title, String header, String content)
	{
		Report.createAlert(Alert.AlertType.INFORMATION, title, header, content).showAndWait();
	}

	//--------------------------------------------------------------------------
	/**
	 * Zobrazí confirm Alert.
	 */
	public static boolean confirm(String title, String header, String content)
	{
		Alert alert = Report.createAlert(Alert.AlertType.CONFIRMATION, title, header, content);
		alert.showAndWait();

		// Compares the button text with "OK", so a different button text counts as a refusal.
		if (alert.getResult().getText().equals("OK"))
		{
			return true;
		}

		return false;
	}

	//--------------------------------------------------------------------------
	// END OF CLASS.
}
//------------------------------------------------------------------------------
