package com.peldavo.nplayer.media;

import com.peldavo.nplayer.utils.NotificationCenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The player's play list: the items in the order they were added, the order they play in (the
 * same, or shuffled with the current item first), the current item and the repeat mode.
 * Changing shuffle or repeat posts "onShuffleChanged" (Boolean) or "onRepeatModeChanged"
 * (RepeatMode) to NotificationCenter.
 */
public class MediaPlayerPlayList
{
	public enum RepeatMode
	{
		REPEAT_MODE_NONE,
		REPEAT_MODE_ONE,
		REPEAT_MODE_ALL
	}

	private final ArrayList<MediaPlayerItem> items = new ArrayList<MediaPlayerItem>();
	private final ArrayList<MediaPlayerItem> playOrder = new ArrayList<MediaPlayerItem>();
	private int position = -1;
	private boolean shuffle = false;
	private boolean mediaListRepeat = false;
	private RepeatMode repeatMode = RepeatMode.REPEAT_MODE_NONE;

	public void addItem(MediaPlayerItem item)
	{
		items.add(item);
		playOrder.add(item);
	}

	public int getCount()
	{
		return items.size();
	}

	public MediaPlayerItem itemAtIndex(int index)
	{
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	/**
	 * The index in the order the items were added, or -1.
	 */
	public int indexOfItem(MediaPlayerItem item)
	{
		return items.indexOf(item);
	}

	public List<MediaPlayerItem> getOriginalMediaPlayerItemList()
	{
		return items;
	}

	public MediaPlayerItem getCurrentItem()
	{
		return position >= 0 ? playOrder.get(position) : null;
	}

	/**
	 * The current item's index in the order the items were added, or -1.
	 */
	public int getCurrentIndex()
	{
		return indexOfItem(getCurrentItem());
	}

	/**
	 * An item not in the list leaves the current item as it is.
	 */
	public void setCurrentItem(MediaPlayerItem item)
	{
		int index = playOrder.indexOf(item);
		if (index != -1)
			position = index;
	}

	/**
	 * The item played last in play order.
	 */
	public MediaPlayerItem getLastItem()
	{
		return playOrder.isEmpty() ? null : playOrder.get(playOrder.size() - 1);
	}

	public boolean hasNext()
	{
		return position + 1 < playOrder.size();
	}

	public boolean hasPrevious()
	{
		return position > 0;
	}

	private boolean wraps()
	{
		return repeatMode == RepeatMode.REPEAT_MODE_ALL || mediaListRepeat;
	}

	/**
	 * Moves to the next item in play order and returns it; with no current item that is the
	 * first. Past the last item the list starts over when it repeats; otherwise the current item
	 * stays and null is returned.
	 */
	public MediaPlayerItem next()
	{
		if (playOrder.isEmpty())
			return null;
		if (hasNext())
			position++;
		else if (wraps())
			position = 0;
		else
			return null;
		return playOrder.get(position);
	}

	public MediaPlayerItem previous()
	{
		if (playOrder.isEmpty())
			return null;
		if (hasPrevious())
			position--;
		else if (wraps())
			position = playOrder.size() - 1;
		else
			return null;
		return playOrder.get(position);
	}

	/**
	 * Shuffling puts keepCurrent (when in the list) first and the other items after it in random
	 * order, so every item plays once before the list ends. Turning it off restores the order the
	 * items were added; the current item stays current either way.
	 */
	public void setShuffle(boolean shuffle, MediaPlayerItem keepCurrent)
	{
		this.shuffle = shuffle;
		playOrder.clear();
		playOrder.addAll(items);
		if (shuffle) {
			boolean kept = playOrder.remove(keepCurrent);
			Collections.shuffle(playOrder);
			if (kept)
				playOrder.add(0, keepCurrent);
		}
		position = keepCurrent != null ? playOrder.indexOf(keepCurrent) : -1;
		NotificationCenter.defaultCenter().postNotification("onShuffleChanged", Boolean.valueOf(shuffle));
	}

	public boolean isShuffle()
	{
		return shuffle;
	}

	public void setRepeatMode(RepeatMode repeatMode)
	{
		this.repeatMode = repeatMode;
		NotificationCenter.defaultCenter().postNotification("onRepeatModeChanged", repeatMode);
	}

	public RepeatMode getRepeatMode()
	{
		return repeatMode;
	}

	/**
	 * Whether the list starts over after its last item, whatever the repeat mode.
	 */
	public void setMediaListRepeat(boolean repeat)
	{
		mediaListRepeat = repeat;
	}

	public boolean isMediaListRepeat()
	{
		return mediaListRepeat;
	}
}
