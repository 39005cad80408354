/*
 * A plain data holder pairing an object id with a numeric type code; its public fields are set
 * directly.
 */
package com.fennolix.nitroid.helpers;

/** A search hit: the id of an object and its BLOB object type (1 mail, 2 event, 3 contact, 4 task, 5 note). */
public class ObjectRef {
	public String ObjectID;

	public int ObjectType;
}
