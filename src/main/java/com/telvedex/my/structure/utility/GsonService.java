/*
 * Parses a JSON string into the given class with a fresh Gson on each call, returning null instead
 * of throwing.
 */
package com.telvedex.my.structure.utility;

import com.google.gson.Gson;

public final class GsonService {

	private GsonService() {
	}

	/** Returns null on empty or unreadable input. */
	public static <T> T parseJson(String json, Class<T> type) {
		// Whitespace-only input counts as empty.
		if (json == null || json.trim().length() == 0) {
			return null;
		}
		try {
			return new Gson().fromJson(json, type);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
