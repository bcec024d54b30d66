import java.util.HashMap;

public class jDeserializeResults
{
	//--------------------------------------------------------------------------
	// KONTANTY:
	//--------------------------------------------------------------------------

	// Klíč výsledků ze schránky.
	private final Boolean TEST = true;

	// Klíč výsledků ze vstupního souboru.
	private final Boolean NON_TEST = false;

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
		this.html.put(TEST, new String());
		this.html.put(NON_TEST, new String());

		this.json.put(TEST, new String());
		this.json.put(NON_TEST, new String());
	}

	//--------------------------------------------------------------------------
	/**
	 * Vykoná nastavení výsledků taky, aby se připojily do seznamu.
	 */
	public void setData(String html, String json, boolean testing)
	{
		// Trimming means whitespace-only input counts as empty in contains(); a null argument
		// throws here.
		this.html.put(testing, html.trim());
		this.json.put(testing, json.trim());
	}

	//--------------------------------------------------------------------------
	/**
	 * Vrací HTML řetězec.
	 */
	public String getHtml()
	{
		// Always returns the file slot, which after merge() holds the clipboard results.
		return this.html.get(NON_TEST);
	}

	//--------------------------------------------------------------------------
	/**
	 * Vrací JSON řetězec.
	 */
	public String getJson()
	{
		return this.json.get(NON_TEST);
	}

	//--------------------------------------------------------------------------
	/**
	 * Převezme výsledky ze schránky jako hlavní výsledky.
	 */
	public void merge()
	{
		this.html.put(NON_TEST, this.html.get(TEST));
		this.json.put(NON_TEST, this.json.get(TEST));
	}

	//--------------------------------------------------------------------------
	/**
	 * Vrací TRUE, pokud je obsaženo HTML i JSON.
	 */
	public boolean contains(boolean testing)
	{
		String html = this.html.get(testing);
		String json = this.json.get(testing);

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
