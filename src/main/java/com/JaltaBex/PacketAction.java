package com.JaltaBex;

/**
 * Constants shared by both listeners: frame limits and the action numbers carried in each frame's
 * first two bytes.
 */
class PacketAction
{
	public static final short PacketActionLength = 2;
	/**
	 * Upper bound on a frame's announced length; readData rejects anything larger.
	 */
	static final int MaxPacketLength = 65536;
	
	
	
	static final short DistributePort = 1;
	static final short Login = 2;
	static final short CreateRoom = 3;
	static final short GetRoomCount = 4;
	static final short GetRoomList = 5;
	static final short EnterRoom = 6;
	static final short CheckVersion = 7;
	static final short SetBoard = 8;
}
