/*
 * Keeps a list of handlers, each optionally paired with a Context, and calls every handler's
 * notify with sender and tag when an event fires. A handler with a Context is called through that
 * Activity's runOnUiThread, one without directly on the firing thread. Registering a handler again
 * replaces its earlier entry, so each handler is held at most once.
 */
package com.calterix.android.maps;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

class MapEvent {
	
	private class Item
	{
		public final Context context;
		public final IMapEventHandler handler;
	
		public Item(Context context, IMapEventHandler handler)
		{
			this.context = context;
			this.handler = handler;
		}
		
	}
	
	private class Executor
	{
		private final Object sender;
		private final Object tag;
		private final Item item;
		
		public Executor(Item item, Object sender, Object tag)
		{
			this.sender = sender;
			this.tag = tag;
			this.item = item;			
		}
		
		public void execute()
		{
			/**
			 * Ensure that the event notification takes place on the
			 * UI thread
			 */
			if(item.context  == null)
				item.handler.notify(sender, tag);
			else
			{
				// The context must be an Activity, otherwise the cast throws ClassCastException.
				Activity activity = (Activity) item.context; 
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						item.handler.notify(sender, tag);
					}
				});
			}
				
		}
	}
		
	private ArrayList<Item> items = new ArrayList<Item>();
	
	public MapEvent() 
	{
	}
	
	
	public synchronized void register(IMapEventHandler handler)
	{
		this.register(null, handler);
	}
	
	public synchronized void register(Context context, IMapEventHandler handler)
	{	
		// Drops any earlier entry for this handler first, so its context is replaced.
		unregister(handler);
		items.add(new MapEvent.Item(context, handler));
	}

	public synchronized Item getItem(IMapEventHandler handler)
	{
        for (MapEvent.Item item : items) {
        	// Handlers are matched by reference, not by equals.
        	if(item.handler == handler)
        		return item;
        }
        
        return null;
	}
	
	/**
	 * Unregister an existing event handler
	 */
	public synchronized void unregister(IMapEventHandler handler)
	{
		MapEvent.Item item = this.getItem(handler);
		if(null!=item) 
			items.remove(item);
	}
	
	public synchronized void clear()
	{
		items.clear();
	}
	
	/**
	 * Reads the size without taking the lock.
	 */
	public int count()
	{
		return items.size();
	}
	
	public boolean isEmpty()
	{
		return count()==0;
	}
	
	public synchronized void fireEvent(Object sender, Object tag)
	{
		// The lock is held during dispatch, so handlers without a context run inside it. A copy is
		// iterated, so a handler may unregister itself.
		for (final MapEvent.Item item : new ArrayList<Item>(items)) {
			final Executor executor = new Executor(item, sender, tag);
			executor.execute();
        }
	}
	
	
}
