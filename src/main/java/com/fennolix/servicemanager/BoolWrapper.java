/*
 * Mutable boolean that lets a method return a second result.
 */
package com.fennolix.servicemanager;

/** Boolean out-parameter. */
public class BoolWrapper {
	public boolean Value;
}
