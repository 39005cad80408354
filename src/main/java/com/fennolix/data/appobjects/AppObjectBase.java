/*
 * Declares an empty public class with no fields or methods.
 */
package com.fennolix.data.appobjects;

public class AppObjectBase {

}
