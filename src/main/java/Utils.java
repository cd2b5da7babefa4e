public class Utils {


	/**
	 * Reads the first nDoubles numbers after tokens[0], skipping empty tokens left by repeated
	 * spaces; later tokens are ignored. Returns null if fewer are found or if a token before them
	 * fails to parse. Trims the tokens in place.
	 */
	public static double[] getDoubleArguments(String tokens[], int nDoubles) {
		double theDoubles[];

		// This is only a quick reject; empty tokens can still leave too few values, which ends in
		// null below.
		if (tokens.length < 1 + nDoubles) {
			return null;
		}

		theDoubles = new double[nDoubles];
		int nFound = 0;
		for (int i = 1; i < tokens.length; i++) {
			tokens[i] = tokens[i].trim();
			if (tokens[i].length() == 0) // check if empty
				continue;
			try {
				theDoubles[nFound++] = Double.valueOf(tokens[i]);

				if (nFound == nDoubles)
					return theDoubles;
			} catch (Exception e) {
				return null;
			}
		}

		return null;
	}

	public static int[] getIntArguments(String tokens[], int nInts) {
		int theInts[];

		if (tokens.length < 1 + nInts) {
			return null;
		}

		theInts = new int[nInts];
		int nFound = 0;
		for (int i = 1; i < tokens.length; i++) {

			tokens[i] = tokens[i].trim();
			if (tokens[i].length() == 0) // check if empty
				continue;

			try {
				theInts[nFound++] = Integer.valueOf(tokens[i]);

				if (nFound == nInts)
					return theInts;
			} catch (Exception e) {
				return null;
			}
		}

		return null;
	}

	public static String[] getStringArguments(String tokens[], int nStrs) {
		String theStrs[];

		if (tokens.length < 1 + nStrs) {
			return null;
		}

		theStrs = new String[nStrs];
		int nFound = 0;
		for (int i = 1; i < tokens.length; i++) {
			tokens[i] = tokens[i].trim();

			if (tokens[i].length() == 0) // check if empty
				continue;

			theStrs[nFound++] = tokens[i];
			if (nFound == nStrs)
				return theStrs;

		}

		return null;
	}

	/**
	 * Returns the first non-empty token after tokens[0], or null.
	 */
	public static String getStringArgument(String tokens[]) {
		if (tokens.length < 2) {
			return null;
		}
		for (int i = 1; i < tokens.length; i++) {
			String token = tokens[i].trim();
			if (token.length() > 0) {
				return token;
			}
		}

		return null;
	}
}
