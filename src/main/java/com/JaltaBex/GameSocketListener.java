/*
 * Accepts game clients on one port and keeps a single game room in the gameRoom field, which every
 * request shares. Frames use the same layout as the distribution listener: a 4-byte little-endian
 * length, a 2-byte little-endian action number and a UTF-16LE body. startListen reads the first
 * frame of each connection and passes it to analysisCommand. For some actions analysisCommand
 * reads the next frame from the same socket and calls itself again, either on the current thread
 * or on a new one. Because those threads and the accept loop all use gameRoom, one connection's
 * CreateRoom replaces the room every other connection sees.
 */
package com.JaltaBex;

import com.DarkChess.RoomCDC;
import com.PacketAndStateObjectDLL.Packet;
import com.PacketAndStateObjectDLL.StateObject;
import com.PlayerInfoDLL.PlayerInfo;
import com.RoomDLL.GameRoom;
import com.RoomDLL.RoomState;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

class GameSocketListener
{
	/**
	 * Port passed to ServerSocket; main sets it to the distribution port plus one.
	 */
	private int portNum;
	/**
	 * The shared room; it is null until a DarkChess CreateRoom succeeds and is reset to null at
	 * the start of every CreateRoom.
	 */
	private GameRoom gameRoom;


	GameSocketListener(int portNum)
	{
		this.portNum = portNum;

		gameRoom = null;
	}
	
	
	/**
	 * Holds the caller in the accept loop; it returns only if the server socket fails, after
	 * logging the error.
	 */
	void startListen()
	{
		MainProgram.display("開啟Port:" + this.portNum);
		
		try 
		{
			ServerSocket serverSocket = new ServerSocket(this.portNum);

			while(true)
			{
				// Only the first frame of each connection is read here; later frames are read by
				// analysisCommand or the threads it starts.
				Socket tmpSocket = serverSocket.accept();
				MainProgram.display(tmpSocket.getRemoteSocketAddress().toString() + "進入GameSocketListener");

				// A failure on one connection is logged and the loop goes on accepting.
				try
				{
					//  4-byte length header
					Packet packet = new Packet(4);
					StateObject stateObject = new StateObject(tmpSocket, packet, 0);
					stateObject = readData(stateObject);
					byte[] byteData = stateObject.packet.data;
		        
					Short actionNumber = byteArrayToShort(byteData, 0);
					String context = new String(byteData, PacketAction.PacketActionLength, byteData.length - PacketAction.PacketActionLength, StandardCharsets.UTF_16LE);
		        
					analysisCommand(tmpSocket, actionNumber, context);
				}
				catch(Exception exception)
				{
					exception.printStackTrace();
					MainProgram.saveToErrorLog(exception);
				}
			}
			
		}
		catch(Exception exception) 
		{
			exception.printStackTrace();
			MainProgram.saveToErrorLog(exception);
		}
	}
	
	
	
	/**
	 * Dispatches one request by action number. Login and GetRoomList reply and then wait for the
	 * next frame on a new thread, so the accept loop is not held. CreateRoom waits for the next
	 * frame on the calling thread, which holds startListen until the creator sends it. EnterRoom
	 * and SetBoard reply once and read nothing more. Unknown actions get no reply. Any exception
	 * is logged and answered with the same action number and body -1.
	 */
	private void analysisCommand(Socket socket, Short actionNumber, String context)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("\n------------------").append("GameSocketListener.analysisCommand").append("------------------");
		MainProgram.display(sb.toString());
		    
		sb = new StringBuilder();
		sb.append(">>  actionNum = ")
		.append(actionNumber)
		.append(",   ")
		.append(context);
		MainProgram.display(sb.toString());
		    
		sb = new StringBuilder();
		sb.append("------------------").append("GameSocketListener.analysisCommand").append("------------------\n");
		MainProgram.display(sb.toString());
		
		try
		{
			// Login replies 1 whatever the body holds, then handles the one frame the client sends
			// next.
			if(actionNumber == PacketAction.Login)
			{
				//  wait next message
				Thread tmpThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							sendData(socket, PacketAction.Login, "1");
					
							Packet packet = new Packet(4);
							StateObject stateObject = new StateObject(socket, packet, 0);
							stateObject = readData(stateObject);
							byte[] byteData = stateObject.packet.data;
					
							analysisCommand(socket, byteArrayToShort(byteData, 0), new String(byteData, PacketAction.PacketActionLength, byteData.length - PacketAction.PacketActionLength, StandardCharsets.UTF_16LE));
						}
						catch (IOException e)
						{
							e.printStackTrace();
							MainProgram.saveToErrorLog(e);
						}
					}
				});
				tmpThread.start();
			}
			else if(actionNumber == PacketAction.CreateRoom)
			{
				// Clearing first means an unsupported game type leaves gameRoom null, which
				// triggers the 0 reply below.
				gameRoom = null;
				RoomState.roomState state = RoomState.roomState.Setting;
				// Every room gets this fixed ID, and the ID is sent back to the creator as the
				// success reply.
				int roomID = 999999;
				
				// The body holds the game type, then two player fields passed to PlayerInfo in
				// order; fewer than three fields throws and is answered with -1.
				final String gameType = context.split(",")[0];

				PlayerInfo playerInfo = new PlayerInfo(socket, context.split(",")[1], context.split(",")[2]);

				
				if(gameType.equals("DarkChess"))
				{
					// After the room ID is sent, the creator's next frame is read and handled on
					// this same thread, so the accept loop waits until it arrives.
					gameRoom = new RoomCDC(roomID, state, context, playerInfo);
					sendData(socket, PacketAction.CreateRoom, String.format("%d", roomID));
					
					Packet packet = new Packet(4);
					StateObject stateObject = new StateObject(socket, packet, 0);
					stateObject = readData(stateObject);
					byte[] byteData = stateObject.packet.data;
					
					analysisCommand(socket, byteArrayToShort(byteData, 0), new String(byteData, PacketAction.PacketActionLength, byteData.length - PacketAction.PacketActionLength, StandardCharsets.UTF_16LE));
				}
				
				// Only null here for an unsupported game type; a DarkChess room has already been
				// answered with its ID.
				if(gameRoom == null)
				{
					sendData(socket, PacketAction.CreateRoom, String.format("%d", 0));
				}
			}
			else if(actionNumber == PacketAction.GetRoomList)
			{
				// When the room's game type equals the body, two frames go out: a GetRoomCount of
				// 1, then the room's info under GetRoomList. Otherwise, for example when the body
				// names another game or no room exists, only a count of 0 is sent.
				if(gameRoom != null)
				{
					if(context.equals(gameRoom.getGameType()))
					{
						sendData(socket, PacketAction.GetRoomCount, String.format("%d", 1));
						
						sendData(socket, PacketAction.GetRoomList, gameRoom.getRoomInfo());
					}
					else
					{
						sendData(socket, PacketAction.GetRoomCount, String.format("%d", 0));
					}
				}
				else
				{
					sendData(socket, PacketAction.GetRoomCount, String.format("%d", 0));
				}
				
				//  wait next message
				Thread tmpThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						Packet packet = new Packet(4);
						StateObject stateObject = new StateObject(socket, packet, 0);
						try
						{
							stateObject = readData(stateObject);
							byte[] byteData = stateObject.packet.data;
							analysisCommand(socket, byteArrayToShort(byteData, 0), new String(byteData, PacketAction.PacketActionLength, byteData.length - PacketAction.PacketActionLength, StandardCharsets.UTF_16LE));
						}
						catch (IOException e)
						{
							e.printStackTrace();
							MainProgram.saveToErrorLog(e);
						}
					}
				});
				tmpThread.start();
			}
			else if(actionNumber == PacketAction.EnterRoom)
			{
				// Field order differs from CreateRoom: the room ID sits between the two player
				// fields, and a non-numeric ID throws and is answered with -1.
				int roomID = Integer.parseInt(context.split(",")[1]);

				PlayerInfo playerInfo = new PlayerInfo(socket, context.split(",")[0], context.split(",")[2]);
				
				// With no room yet gameRoom is null and this call throws, which the catch answers
				// with -1; the room thread is woken only after the join succeeded and 1 was sent.
				boolean success = gameRoom.baseAddPlayer(playerInfo);
				
				if(success)
				{
					sendData(socket, PacketAction.EnterRoom, String.format("%d", 1));
					gameRoom.roomThreadNotify();
				}
				else
				{
					sendData(socket, PacketAction.EnterRoom, String.format("%d", 0));
				}
			}
			else if(actionNumber == PacketAction.SetBoard)
			{
				// The leading ID must parse, then everything after the first comma goes to the
				// room. message is a one-element array the room may fill, and its text follows the
				// status in the reply, e.g. 1,<message>.
				int roomID = Integer.parseInt(context.split(",")[0]);
				String[] message = new String[]{""};

				boolean success = gameRoom.baseRoomSetBoard(context.substring(context.indexOf(',') + 1), message);

				if(success)
				{
					sendData(socket, PacketAction.SetBoard, String.format("%d,%s", 1, message[0]));
				}
				else
				{
					sendData(socket, PacketAction.SetBoard, String.format("%d,%s", 0, message[0]));
				}
			}
			else
			{
				// Unknown actions are only logged; nothing is sent back.
				MainProgram.display("Unknown actionNum");
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
			MainProgram.saveToErrorLog(exception);
			try
			{
				sendData(socket, actionNumber, "-1");
			}
			catch(IOException ioexception)
			{
				ioexception.printStackTrace();
			}
		}
	}


	/**
	 * Same framing as the distribution listener: the length of action plus body, then the action,
	 * then the UTF-16LE body. Each call wraps a new BufferedOutputStream and flushes without
	 * closing it, so the socket stays open for later frames.
	 */
	private void sendData(Socket socket, Short actionNumber, String context) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		sb.append("\n------------------").append("GameSocketListener.SendData").append("------------------");
		MainProgram.display(sb.toString());
		    
		sb = new StringBuilder();
		sb.append("<<  actionNum = ")
		.append(actionNumber)
		.append(",   ")
		.append(context);
		MainProgram.display(sb.toString());
		    
		sb = new StringBuilder();
		sb.append("------------------").append("GameSocketListener.SendData").append("------------------\n");
		MainProgram.display(sb.toString());
		

        byte[] byteActionNum = shortToByteArray(actionNumber);

        byte[] byteData = context.getBytes(StandardCharsets.UTF_16LE);

        byte[] byteLength = intToByteArray(byteActionNum.length + byteData.length);


        byte[] sendByteData = new byte[byteLength.length + byteActionNum.length + byteData.length];
        System.arraycopy(byteLength, 0, sendByteData, 0, byteLength.length);
        System.arraycopy(byteActionNum, 0, sendByteData, byteLength.length, byteActionNum.length);
        System.arraycopy(byteData, 0, sendByteData, byteLength.length + byteActionNum.length, byteData.length);

            

        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
        bufferedOutputStream.write(sendByteData);
        bufferedOutputStream.flush();
	}
	


	/**
	 * Reads the header and then the body straight from the socket stream with no buffering
	 * wrapper, looping until each part is complete because read may return fewer bytes than
	 * requested. Announced sizes outside 0..MaxPacketLength are refused with IOException.
	 */
	private StateObject readData(StateObject stateObject) throws IOException
	{
		InputStream inputStream = stateObject.socket.getInputStream();

	    int tmpLength = inputStream.read(stateObject.packet.data, 0, 4);
	    stateObject.doneLength += tmpLength;

	    while(stateObject.doneLength < stateObject.packet.dataLength)
    	{
    		if(tmpLength == -1)
    		{
    			throw new EOFException();
    		}
    		tmpLength = inputStream.read(stateObject.packet.data, stateObject.doneLength, stateObject.packet.dataLength - stateObject.doneLength);
    		stateObject.doneLength += tmpLength;
    	}

    	int realPacketSize = byteArrayToInt(stateObject.packet.data, 0);
    	if(realPacketSize < 0 || realPacketSize > PacketAction.MaxPacketLength)
    	{
    		throw new IOException(String.format("packet length %d", realPacketSize));
    	}



    	Packet realPacket = new Packet(realPacketSize);
	    StateObject realStateObject = new StateObject(stateObject.socket, realPacket, 1);

	    tmpLength = inputStream.read(realStateObject.packet.data, 0, realPacketSize);
	    realStateObject.doneLength += tmpLength;

	    while(realStateObject.doneLength < realStateObject.packet.dataLength)
    	{
    		if(tmpLength == -1)
    		{
    			throw new EOFException();
    		}
    		tmpLength = inputStream.read(realStateObject.packet.data, realStateObject.doneLength, realStateObject.packet.dataLength - realStateObject.doneLength);
    		realStateObject.doneLength += tmpLength;
    	}
	    
	    return realStateObject;
	}
	
	
	
	/**
	 * Low byte first, e.g. 0x0102 becomes {0x02, 0x01}, the order byteArrayToShort reads back.
	 */
	private byte[] shortToByteArray(short value)
	{
		byte[] arr = new byte[2];
		
		arr[0] = (byte)value;
		arr[1] = (byte)(value >> 8);
		
		return arr;
	}
	
	
	/**
	 * Low byte first: a length of 4 becomes {4, 0, 0, 0}.
	 */
	private byte[] intToByteArray(int value)
	{
		byte[] arr = new byte[4];
		
		arr[0] = (byte)value;
		arr[1] = (byte)(value >> 8);
		arr[2] = (byte)(value >> 16);
		arr[3] = (byte)(value >> 24);
		
		return arr;
	}
	

	
	/**
	 * Masking the low byte with 0xff keeps its sign bit out of the result, so {0xFF, 0x00} gives
	 * 255.
	 */
	private short byteArrayToShort(byte[] arr, int offset)
    {
        return (short)((arr[1 + offset] << 8 & 0xff00) | (arr[0 + offset] & 0xff));
    }
	
	
	/**
	 * Each byte is masked to its own position before combining, so {0x04, 0, 0, 0} gives 4.
	 */
	private int byteArrayToInt(byte[] arr, int offset)
    {
        return (arr[3 + offset] << 24 & 0xffffffff) | (arr[2 + offset] << 16 & 0xffffff) | 
              (arr[1 + offset] << 8 & 0xffff) | (arr[0 + offset] & 0xff);
    }
}
