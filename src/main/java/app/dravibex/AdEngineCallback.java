package app.dravibex;

/**
 * What the contents loader calls on the ad: the server's response to parse ("0" when the ad is in),
 * then the engine to load.
 */
public interface AdEngineCallback {
	/**
	 * Gets null when the body was not a JSON object. The result is compared with "0", so it must
	 * not be null.
	 */
	String parseResponse(Object response);

	void loadDravibex();
}
