package com.peldavo.nplayer;

import java.util.ArrayList;

/**
 * Keeps the players that are open (the full-screen activity and the popup window) while they
 * live: each registers when created and unregisters when destroyed.
 */
public class ActivityRegistry
{
	public interface ActivityListener
	{
	}

	private static ActivityRegistry instance = null;

	private final ArrayList<ActivityListener> listeners = new ArrayList<ActivityListener>();

	public static synchronized ActivityRegistry getInstance()
	{
		if(instance == null)
			instance = new ActivityRegistry();
		return instance;
	}

	public synchronized void register(ActivityListener listener)
	{
		if(!listeners.contains(listener))
			listeners.add(listener);
	}

	public synchronized void unregister(ActivityListener listener)
	{
		listeners.remove(listener);
	}
}
