package com.fennolix.nitroid.widgets;

/**
 * Base of the display-ready rows of the list widgets.
 */
public class BaseWidgetItemHolder
{
}
