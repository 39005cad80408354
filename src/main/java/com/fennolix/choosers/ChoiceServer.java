/*
 * Subclasses supply getChoiceList, returning the items at a path narrowed by the given options.
 */
package com.fennolix.choosers;

import java.util.ArrayList;

/** Source of a chooser: lists the items found at a location. */
public abstract class ChoiceServer {
	public abstract ArrayList<ChoiceItemBase> getChoiceList(ChoicePathBase path, ChoiceOptionBase options);
}
