package com.selratia.belmirs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new one, so a PendingIntent never stands
 * for an earlier one with the same intent and its old extras.
 */
public class IdGenerator {
	private static final AtomicInteger LAST = new AtomicInteger();

	public static int nextId() {
		return LAST.incrementAndGet();
	}
}
