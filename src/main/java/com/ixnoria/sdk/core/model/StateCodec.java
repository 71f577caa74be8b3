/*
 * Packs power-state records into ints held in static state. addState ORs a state flag, a count and
 * a recency into an accumulator. commit appends the packed value to a list and resets the
 * accumulator. drain returns the list and empties it.
 */
package com.ixnoria.sdk.core.model;

import java.util.ArrayList;

import com.ixnoria.sdk.core.PowerState;

public class StateCodec {
	protected static final String TAG = StateCodec.class.getSimpleName();

	private static int stateBits = 0;
	private static ArrayList<Integer> bitList = new ArrayList<Integer>();

	public static void addState(PowerState powerState, int recency, int count) {
		int val = 0;
		switch (powerState) {
		case ON:
			val = 1;
			break;
		case OFF:
			val = 2;
			break;
		case WAKEUP:
			val = 4;
			break;
		case OFF2:
			val = 8;
			break;
		case ON2:
			val = 16;
			break;
		default:
			break;
		}
		// The flag goes at bit 8, recency at bit 14, and count is unshifted. For example, OFF (2)
		// with count 3 and recency 1 gives 512|3|16384 = 16899. Count must stay below 256 to keep
		// clear of the flag bits.
		stateBits |= ((val) << 8) | count | (recency << 14);
	}

	public static void commit() {
		bitList.add(stateBits);
		stateBits = 0;
	}

	public static ArrayList<Integer> drain() {
		ArrayList<Integer> list = new ArrayList<Integer>(bitList);
		bitList.clear();
		bitList = new ArrayList<Integer>();
		return list;
	}
}
