package com.mivorio.dev531164.app555919;

/** How the audio screens play a podcast's episodes. */
public enum PlayerType {
	/** Played straight from the network. */
	STREAM
}
