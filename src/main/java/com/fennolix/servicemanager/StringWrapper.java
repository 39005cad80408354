/*
 * Holds one mutable string, so a called method can hand back a new value.
 */
package com.fennolix.servicemanager;

/** String in/out parameter. */
public class StringWrapper {
	public String Value;

	public StringWrapper(String value) {
		Value = value;
	}
}
