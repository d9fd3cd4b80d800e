/*
 * Bundles a player's connection with an identifier and a display name; the tests build it with a
 * null socket.
 */
package com.PlayerInfoDLL;

import java.net.Socket;

public class PlayerInfo
{
	public Socket socket;
	public String playerID;
	public String playerName;


	public PlayerInfo(Socket socket, String playerID, String playerName)
	{
		this.socket = socket;
		this.playerID = playerID;
		this.playerName = playerName;
	}
}
