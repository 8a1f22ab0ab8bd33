package com.selratia.belmirs;

/**
 * Whether a shared-element transition from a dashboard tile is under way, and from which tile.
 */
public class TransitionState {
	public static boolean active;
	public static int position;
}
