/*
 * A checked exception whose only content is the message it is given.
 */
package app.dravibex.error;

public class NoDiskSpaceException extends Exception {
	public NoDiskSpaceException(String message) {
		super(message);
	}
}
