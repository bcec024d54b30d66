/**
 * Callback from the converter to the UI; implementations are called from the converter thread.
 */
public interface IConversionResults
{
	void loadingInputFileError();

	/**
	 * clipboard is true for clipboard input and false for file input, and it selects the slot in
	 * jDeserializeResults.
	 */
	void completed(String html, String json, boolean clipboard);
}
