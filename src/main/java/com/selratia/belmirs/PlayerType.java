package com.selratia.belmirs;

/**
 * How the player gets a track. Its ordinal is the PLAYER_TYPE extra of AudioService's intents,
 * whose senders always pass 0, STREAM.
 */
public enum PlayerType {
	STREAM
}
