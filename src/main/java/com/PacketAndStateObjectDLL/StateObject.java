/*
 * Tracks read progress on one socket: the buffer, the bytes received so far, and whether the
 * header or body phase is current.
 */
package com.PacketAndStateObjectDLL;

import java.net.Socket;

public class StateObject
{
	public Socket socket;
	public Packet packet;
	public int doneLength;
	//  0: the 4-byte length header, 1: the body
	public int state;


	public StateObject(Socket socket, Packet packet, int state)
	{
		this.socket = socket;
		this.packet = packet;
		this.doneLength = 0;
		this.state = state;
	}
}
