package jp.co.belvotor.eeatsdk;

import java.util.HashMap;

/**
 * EeatTracker's map of error statuses.
 */
public class StatusMap extends HashMap<Integer, String> {

	public StatusMap(EeatTracker tracker) {
	}
}
