/*
 * Keeps a list of event handlers, each optionally tied to a Context. fireEvent calls every handler
 * with the sender and tag. Without a context the call runs directly on the firing thread; with one
 * it is posted to that activity's UI thread. Registering, removing and firing share this object's
 * lock.
 */
package com.calterix.android.locator.base;

import android.app.Activity;
import android.content.Context;

import com.calterix.android.locator.interfaces.IGOinEventHandler;

import java.util.ArrayList;

/*
 * Standard Notification Event Handler in G-OIN 
 */
public class GOinEvent {

	private class Item {
		public final Context context;
		public final IGOinEventHandler handler;
		
		public Item(Context context, IGOinEventHandler handler){
			this.context = context;
			this.handler = handler;
		}
	}
	
	/**
	 * A non-null context must be an Activity, because execute casts it. The handler then runs
	 * later on that activity's UI thread, so fireEvent may return before it has run.
	 */
	private class Executor {
		private final Object sender;
		private final Object tag;
		private final Item item;
		
		public Executor(Item item, Object sender, Object tag){
			this.sender = sender;
			this.tag = tag;
			this.item = item;
		}
		
		public void execute(){
			if (item.context == null){
				item.handler.notify(sender, tag);
			}
			else {
				Activity activity = (Activity)item.context;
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
	
	public synchronized void register(IGOinEventHandler handler){
		register(null, handler);
	}
	
	public synchronized void register(Context context, IGOinEventHandler handler){
		// Removing first means a handler is registered at most once; registering it again moves it
		// to the end and replaces its context.
		unregister(handler);
		items.add(new Item(context, handler));
	}
	
	public synchronized Item getItem(IGOinEventHandler handler){
		for (Item item : items) {
			// Handlers are matched by identity, not by equals.
			if (item.handler == handler) return item;
		}
		return null;
	}
	
	public synchronized void unregister(IGOinEventHandler handler){
		Item item = getItem(handler);
		if (item != null){
			items.remove(item);
		}
	}
	
	public synchronized void clear(){
		items.clear();
	}
	
	public int count(){
		return items.size();
	}
	
	public boolean isEmpty(){
		return count() == 0; 
	}
	
	/**
	 * Handlers are notified in registration order while this object's lock is held. The order is
	 * copied first, so a handler may register or unregister during its notification.
	 */
	public synchronized void fireEvent(Object sender, Object tag){
		for (Item item : new ArrayList<Item>(items)) {
			Executor executor = new Executor(item, sender, tag);
			executor.execute();
		}
	}

}
