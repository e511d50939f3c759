package com.ibm.mqttclient.v4.internal.extended.buffered;

import com.ibm.mqttclient.v4.base.MqttException;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Handles allocation / de-allocation of integers.
 */
public class AllocatedInteger {
	/**
	 * These defaults are always replaced, because the only constructor sets both bounds.
	 */
	private Integer min = new Integer(0);
	private Integer max = new Integer(Integer.MAX_VALUE);
	private Integer nextValue;
	private HashSet inUseValues;


	/**
	 * Constructor specifying maximum and minimum values for the next integer.
	 * @param min minimum value.
	 * @param max maximum value.
	 */
	public AllocatedInteger(int min, int max) {
		this.min = new Integer(min);
		this.max = new Integer(max);
		nextValue = new Integer(min);
		inUseValues = new HashSet();
	}


	/**
	 * Gets the next value. This could be an integer that has been de-allocated.
	 * @return the next value.
	 * @exception MqttException thrown if the maximum number of integers have already been allocated.
	 */
	public synchronized int getNext() throws MqttException {
		/*
		 * So we aren't searching for something that isn't there.
		 */
		if (inUseValues.size() == max.intValue() - min.intValue() + 1) {
			throw new MqttException("Maximum inflight messages limit exceeded");
		} else {
			// Values in use are skipped, and the search wraps from max back to min. For example,
			// with min 1, max 3 and {1, 3} in use, a search starting at 3 moves to 1 and then to
			// 2.
			while (inUseValues.contains(nextValue)) {
				if (nextValue.intValue() == max.intValue()) {
					nextValue = min;
				} else {
					nextValue = new Integer(nextValue.intValue() + 1);
				}
			}

			// We have the next number so add it to the in use values map and return it.
			inUseValues.add(nextValue);
			// nextValue is not advanced here. The next call skips it because it is now in use,
			// unless it has been released, in which case it is handed out again at once.
			return nextValue.intValue();
		}
	}


	/**
	 * Releases an allocated integer for use by other services.
	 * @param value the integer to release.
	 */
	public synchronized void release(int value) {
		// Releasing a value that is not held has no effect.
		inUseValues.remove(new Integer(value));
	}


	/**
	 * Reserve this integer in the system.
	 * @param value integer value to reserve.
	 */
	public void reserve(int value) {
		inUseValues.add(new Integer(value));
	}


	/**
	 * Returns true if the value is currently in use.
	 * @param value integer to check
	 * @return true if the value is currently in use.
	 */
	public boolean isInUse(int value) {
		// This returns true when the value is currently held, whether by getNext or by reserve.
		return inUseValues.contains(new Integer(value));
	}


	/**
	 * Dump the contents of the currently allocated integers.
	 */
	public void dump() {
		System.out.print("allocated integer : [");
		Iterator iter = inUseValues.iterator();
		while(iter.hasNext()){
			System.out.print(((Integer) iter.next()) + " ");
		}
		System.out.println("]");
	}
}
