/*
 * Checks the token parsers on lines split on single spaces, where index 0 holds the keyword. Empty
 * tokens from repeated spaces are skipped and extra values are ignored. Null is returned when too
 * few values are found or a value does not parse.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UtilsTest {
	@Test
	void parsersSkipEmptyTokensAndIgnoreExtraValues() {
		// The 9 beyond the two requested values is dropped.
		assertArrayEquals(new double[] { 1.5, -2 }, Utils.getDoubleArguments("K  1.5   -2 9".split(" "), 2));
		assertArrayEquals(new int[] { 7 }, Utils.getIntArguments("K   7".split(" "), 1));
		assertArrayEquals(new String[] { "a", "b" }, Utils.getStringArguments("K  a b".split(" "), 2));
		assertEquals("out.txt", Utils.getStringArgument("K   out.txt".split(" ")));
	}

	@Test
	void parsersReturnNullWhenValuesAreMissingOrBad() {
		assertNull(Utils.getDoubleArguments("K 1".split(" "), 2));
		// Trailing spaces yield empty tokens that do not count as a second value.
		assertNull(Utils.getDoubleArguments("K 1  ".split(" "), 2));
		assertNull(Utils.getDoubleArguments("K 1 x".split(" "), 2));
		assertNull(Utils.getIntArguments("K 1.5".split(" "), 1));
		assertNull(Utils.getStringArguments("K a".split(" "), 2));
		// A token that is only a space counts as empty, so no argument is found.
		assertNull(Utils.getStringArgument(new String[] { "K", " ", "" }));
	}
}
