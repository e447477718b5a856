/*
 * A holder for one boolean whose public field can be read and changed in place by any code sharing
 * the object.
 */
package com.zalneren.callsautoresponder.utils;

public class MutableBoolean {

	public boolean value;

}
