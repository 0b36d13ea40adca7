/*
 * A checked exception whose only content is the message it is given.
 */
package app.dravibex.error;

public class UnsupportedOsException extends Exception {
	public UnsupportedOsException(String message) {
		super(message);
	}
}
