/*
 * Posted by loadEngine to run after FORCE_CLOSE_DELAY; it reports a contents error unless the
 * engine already sent play tap or ready.
 */
package app.dravibex;

import java.util.TimerTask;

import static app.dravibex.TriDTypes.TriggerEvent.FORCE_CLOSE_CONTENTS_ERROR;

final class ForceCloseTask extends TimerTask {
	final DravibexView view;

	ForceCloseTask(DravibexView view) {
		this.view = view;
	}

	@Override
	public final void run() {
		if (!view.readyReceived) {
			view.fireTrigger(FORCE_CLOSE_CONTENTS_ERROR);
		}
	}
}
