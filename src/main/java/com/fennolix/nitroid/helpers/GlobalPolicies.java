package com.fennolix.nitroid.helpers;

/** Policy switches shared by the screens; set by the policy code. */
public class GlobalPolicies
{
	/** Links in mail, events, notes and contacts are not launched. */
	public static boolean DisableLinks = false;
}
