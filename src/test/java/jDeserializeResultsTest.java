/*
 * Checks that merge moves true-flag data into the false-flag slot, trimmed of outer spaces.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class jDeserializeResultsTest
{
	@Test
	public void clipboardResultsBecomeMainOnMerge()
	{
		jDeserializeResults results = new jDeserializeResults();
		assertFalse(results.contains(true));
		assertFalse(results.contains(false));

		results.setData("<b>1</b> ", " 1", true);
		// An empty first argument keeps the false slot counted as empty despite "2".
		results.setData("", "2", false);
		assertTrue(results.contains(true));
		assertFalse(results.contains(false));

		results.merge();
		assertTrue(results.contains(false));
		// The spaces given with the true-flag data are expected to be gone after merge.
		assertEquals("<b>1</b>", results.getHtml());
		assertEquals("1", results.getJson());
	}
}
