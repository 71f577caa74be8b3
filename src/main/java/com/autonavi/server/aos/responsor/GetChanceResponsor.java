/*
 * Response carrying four integer counters. Each counter is private and reached only through its
 * plain getter and setter. All four stay zero until a setter assigns them, and no setter checks
 * its value, so negative numbers are accepted as given.
 */
package com.autonavi.server.aos.responsor;

public class GetChanceResponsor extends AosResponsor {

	/**
	 * 投币数量
	 */
	private int count;

	/**
	 * 已开启数量
	 */
	private int unpick_number;
	/**
	 * 即将开启数量
	 */
	private int soon_number;

	/**
	 * 可摇一摇数量
	 */
	private int number;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getUnpick_number() {
		return unpick_number;
	}

	public void setUnpick_number(int unpick_number) {
		this.unpick_number = unpick_number;
	}

	public int getSoon_number() {
		return soon_number;
	}

	public void setSoon_number(int soon_number) {
		this.soon_number = soon_number;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}
}
