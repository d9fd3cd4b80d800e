/*
 * Exposes a fixed version string for the dark chess room module.
 */
package com.DarkChess;

public class RoomCDCProperty
{
	private static final String RoomCDCVersion = "1.0.0";


	public String getRoomCDCVersion()
	{
		return RoomCDCVersion;
	}
}
