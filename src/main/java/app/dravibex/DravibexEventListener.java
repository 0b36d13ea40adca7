package app.dravibex;

/**
 * Receives every trigger; several triggers share one getValue() string.
 */
public interface DravibexEventListener {
	/**
	 * 트리거 이벤트 수신하는 콜백 리스너입니다.
	 *
	 * @param event {@link TriDTypes.TriggerEvent}
	 */
	void onTrigger(TriDTypes.TriggerEvent event);
}
