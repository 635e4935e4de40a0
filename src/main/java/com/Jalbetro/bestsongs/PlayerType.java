package com.Jalbetro.bestsongs;

/** The kind of player a screen drives; the screens here all play streams and files. */
public enum PlayerType {
	STREAM
}
