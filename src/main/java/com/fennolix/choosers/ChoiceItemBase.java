package com.fennolix.choosers;

/** One entry that a ChoiceServer lists. */
public abstract class ChoiceItemBase {
}
