import java.util.HashMap;

public class jDeserializeResults
{
	//--------------------------------------------------------------------------
	// KONTANTY:
	//--------------------------------------------------------------------------

	// Klíč výsledků ze schránky.
	private final Boolean CLIPBOARD = true;

	// Klíč výsledků ze vstupního souboru.
	private final Boolean INPUT_FILE = false;

	//--------------------------------------------------------------------------
	// MEMBERS:
	//--------------------------------------------------------------------------

	// Seznam HTML řetězců.
	private HashMap<Boolean, String> html;

	// Seznam JSON řetězců.
	private HashMap<Boolean, String> json;

	//--------------------------------------------------------------------------
	// METHODS:
	//--------------------------------------------------------------------------

	//--------------------------------------------------------------------------
	/**
	 * Konstruktor.
	 */
	public jDeserializeResults()
	{
		// Vytvořím nově pole výsledků.
		this.html = new HashMap<Boolean, String>();
		this.json = new HashMap<Boolean, String>();

		// Both slots start as empty strings, so get() never returns null and contains() is false
		// until data is set.
		this.html.put(CLIPBOARD, new String());
		this.html.put(INPUT_FILE, new String());

		this.json.put(CLIPBOARD, new String());
		this.json.put(INPUT_FILE, new String());
	}

	//--------------------------------------------------------------------------
	/**
	 * Vykoná nastavení výsledků taky, aby se připojily do seznamu.
	 */
	public void setData(String html, String json, boolean clipboard)
	{
		// Trimming means whitespace-only input counts as empty in contains(); a null argument
		// throws here.
		this.html.put(clipboard, html.trim());
		this.json.put(clipboard, json.trim());
	}

	//--------------------------------------------------------------------------
	/**
	 * Vrací HTML řetězec.
	 */
	public String getHtml()
	{
		// Always returns the file slot, which after merge() holds the clipboard results.
		return this.html.get(INPUT_FILE);
	}

	//--------------------------------------------------------------------------
	/**
	 * Vrací JSON řetězec.
	 */
	public String getJson()
	{
		return this.json.get(INPUT_FILE);
	}

	//--------------------------------------------------------------------------
	/**
	 * Převezme výsledky ze schránky jako hlavní výsledky.
	 */
	public void merge()
	{
		this.html.put(INPUT_FILE, this.html.get(CLIPBOARD));
		this.json.put(INPUT_FILE, this.json.get(CLIPBOARD));
	}

	//--------------------------------------------------------------------------
	/**
	 * Vrací TRUE, pokud je obsaženo HTML i JSON.
	 */
	public boolean contains(boolean clipboard)
	{
		String html = this.html.get(clipboard);
		String json = this.json.get(clipboard);

		// Both parts must be non-empty; one without the other counts as no result.
		if ((html.length() > 0) && (json.length() > 0))
		{
			return true;
		}

		return false;
	}

	//--------------------------------------------------------------------------
	// END OF CLASS.
}
//------------------------------------------------------------------------------
