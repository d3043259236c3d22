package com.peldavo.nplayer.media;

/**
 * The player's play list. For now only its repeat modes, which settings store by name.
 */
public class MediaPlayerPlayList
{
	public enum RepeatMode
	{
		REPEAT_MODE_NONE,
		REPEAT_MODE_ONE,
		REPEAT_MODE_ALL
	}
}
