/*
 * Holds fixed integer resource identifiers grouped into drawable, layout and raw categories.
 */
package com.allatia.resources;

public final class AppResources
{
	public static final class Drawable
	{
		public static final int drawableId = 0x7f020000;
	}

	public static final class Layout
	{
		public static final int layoutId = 0x7f030000;
	}

	public static final class Raw
	{
    }
}
