package com.fennolix.choosers;

/** Options that narrow what a ChoiceServer lists. */
public abstract class ChoiceOptionBase {
}
