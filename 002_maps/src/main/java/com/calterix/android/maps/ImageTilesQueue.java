package com.calterix.android.maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class ImageTilesQueue<T>
{
	// stores a single queue for items which contains the first element
	// that should be loaded first in a queue
	// this is used for loading images in a specified order
	private ArrayList<T> items = new ArrayList<T>();
	private Comparator<T> comparator;
	
	public void setComparator(Comparator<T> comparator)
	{
		this.comparator = comparator; 
	}
	
	/**
	 * Sorting happens after appending, so the new item takes its place by the comparator at once.
	 */
	public synchronized void add(T item)
	{
		items.add(item);
		if (comparator != null)
		{
			Collections.sort(items, comparator);
		}
	}
	
	public synchronized void clear()
	{
		items.clear();
	}

	public synchronized void remove(T item)
	{
		items.remove(item);
	}

	public synchronized boolean contains(T item)
	{
		return items.contains(item);
	}
	
	public synchronized void removeLast()
	{
		if (items.size() == 0)
		{
			return;
		}
		items.remove(items.size() - 1);
	}
	/**
	 * Returns null when the queue is empty.
	 */
	public synchronized T removeFirst()
	{
		if (items.size() > 0)
		{
			T item = items.get(0);
			items.remove(0);
			return item;
		}
		return null;
	}
	
	public synchronized int size()
	{
		return items.size();
	}
}
