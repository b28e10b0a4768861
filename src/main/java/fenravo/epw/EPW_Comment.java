/*
 * Holds one COMMENTS header line as a number and its text. It strips one layer of surrounding
 * quotes when the text comes in and adds quotes back, with inner quotes doubled, when it goes out,
 * so reading and writing a line gives the same text.
 */
package fenravo.epw;

import java.util.Locale;

public class EPW_Comment {

	// Static fields
	public static final String ID = "COMMENTS";
	// Fields
	private int ID_value;
	/**
	 * Kept without its surrounding quotes or doubled inner quotes; normalizeComment applies this
	 * in every constructor and setter.
	 */
	private String A1_comment;

	// Constructors
	public EPW_Comment(String ID_value, String[] fields) {
		// A non-numeric value throws NumberFormatException. The element at index 0 of fields is
		// skipped below, so the text starts at index 1; for example, ["x", "a", "b"] gives "a,b".
		this.ID_value = Integer.parseInt(ID_value);
		// Re-join the remaining fields, which may have been split on commas inside the comment.
		StringBuilder comment = new StringBuilder();
		for (int index = 1; index < fields.length; index++) {
			if (index > 1) {
				comment.append(',');
			}
			comment.append(fields[index]);
		}
		this.A1_comment = normalizeComment(comment.toString());
	}

	public EPW_Comment(int ID_value, String A1_comment) {
		this.ID_value = ID_value;
		this.A1_comment = normalizeComment(A1_comment);
	}

	// Methods
	public boolean checkIntegrity() {
		// This method is used to check the Integrity of the Class
		if (ID_value == -1) {
			return false;
		}
		if (A1_comment == null) {
			return false;
		}
		return true;
	}

	public String getString() {
		// Doubles each quote before wrapping the text in quotes, so say "hi" is written as
		// COMMENTS 1,"say ""hi""" followed by the platform line separator.
		String escaped = A1_comment.replace("\"", "\"\"");
		return String.format(Locale.ROOT, "%s %d,\"%s\"%n", ID, ID_value,
				escaped);
	}

	private static String normalizeComment(String comment) {
		if (comment == null) {
			return null;
		}
		String normalized = comment;
		// Unescapes only when the text both starts and ends with a quote. For example, "a ""b"""
		// becomes a "b", while a lone quote or partly quoted text is kept as it is.
		if (normalized.length() >= 2 && normalized.charAt(0) == '"'
				&& normalized.charAt(normalized.length() - 1) == '"') {
			normalized = normalized.substring(1, normalized.length() - 1)
					.replace("\"\"", "\"");
		}
		return normalized;
	}

	// Getters and Setters
	public int getID_value() {
		return ID_value;
	}

	public String getA1_comment() {
		return A1_comment;
	}

	public void setID_value(int ID_value) {
		this.ID_value = ID_value;
	}

	public void setA1_comment(String A1_comment) {
		this.A1_comment = normalizeComment(A1_comment);
	}
}
