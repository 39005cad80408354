/*
 * Mutable int that a callee can set for its caller to read.
 */
package com.fennolix.servicemanager;

/** Int in/out parameter. */
public class IntWrapper {
	public int Value;

	public IntWrapper(int value) {
		Value = value;
	}
}
