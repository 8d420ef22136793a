/*
 * Queues walk items for replay. add appends an item, getNext removes and returns the oldest one or
 * null once the walk is empty, and toXML wraps the items still queued in a "measure" element.
 * merge builds a new walk by repeatedly taking the earlier of the two head items, which drains
 * both inputs.
 */
package com.calterix.android.locator.walksimu;

import java.util.ArrayList;

public class SimuWalk {
	private ArrayList<SimuWalkItem> items;

	public SimuWalk() {
		items = new ArrayList<SimuWalkItem>();
	}
	synchronized int size() {
		return this.items.size();
	}

	public synchronized void add(SimuWalkItem scan) {
		this.items.add(scan);
	}

	public static SimuWalk merge(SimuWalk w1, SimuWalk w2) {
		SimuWalk result = new SimuWalk();
		SimuWalkItem w1_i = w1.getNext();
		SimuWalkItem w2_i = w2.getNext();
		
		while (w1_i != null && w2_i != null) {
			// Strict less-than sends equal timestamps from w2 first. The output is in time order
			// only if each input already is: w1 at 1,5 and w2 at 3 give 1,3,5.
			if (w1_i.getTimestamp() < w2_i.getTimestamp()) {
				result.add(w1_i);
				w1_i = w1.getNext();
			} else {
				result.add(w2_i);
				w2_i = w2.getNext();
			}
		}
		while (w1_i != null) {
			result.add(w1_i);
			w1_i = w1.getNext();
		}
		while (w2_i != null) {
			result.add(w2_i);
			w2_i = w2.getNext();
		}
		
		return result;
	}
	public synchronized SimuWalkItem getNext() {
		if (items.size() > 0) {
			SimuWalkItem result = items.get(0);
			// Removing index 0 shifts every remaining item down, so each call costs time in
			// proportion to the walk's length.
			items.remove(0);
			return result;
		} else {
			return null;
		}
	}

	public String toXML() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("<measure>");
		
		for (SimuWalkItem item : items) {
			strBuilder.append(item.toXML());
		}
		
		strBuilder.append("</measure>");
		return strBuilder.toString();
	}
}
