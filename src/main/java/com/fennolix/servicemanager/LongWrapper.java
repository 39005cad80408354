/*
 * Mutable long that a callee can set for its caller to read.
 */
package com.fennolix.servicemanager;

/** Long in/out parameter. */
public class LongWrapper {
	public long Value;

	public LongWrapper(long value) {
		Value = value;
	}
}
