/*
 * Lists room states; GameRoom itself only ever switches a room to Playing.
 */
package com.RoomDLL;

public class RoomState
{
	public enum roomState
	{
		Setting,
		Playing
	}
}
