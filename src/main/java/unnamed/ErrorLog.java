/*
 * Prints an error code with its report text to standard output, one line per call, with no level
 * filtering.
 */
package unnamed;

import java.util.Hashtable;

public final class ErrorLog {
	private final static String[] TYPE_LABELS = {
		"DEBUG\t",
		"INFO\t",
		"WARNING\t",
		"ERROR\t",
		"PRINT\t",
		"NONE\t"
	};

	private static Hashtable reports = new Hashtable();

	public static void reportError(byte errorCode, String report) {
		System.out.println("Log.error "+errorCode+" report: "+report);
	}
}
