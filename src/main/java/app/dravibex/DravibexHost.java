package app.dravibex;

/**
 * Hosts the button overlay; button types: 0 = close, 1 = replay, 2 = sound.
 */
public interface DravibexHost {
	/**
	 * Called when an overlay button is pressed, with one of the three types above.
	 */
	void onButtonClick(int button);
}
