/*
 * Pairs a byte buffer with a length that starts equal to its size.
 */
package com.PacketAndStateObjectDLL;

public class Packet
{
	public byte[] data;
	public int dataLength;


	public Packet(int dataLength)
	{
		this.dataLength = dataLength;
		this.data = new byte[dataLength];
	}
}
