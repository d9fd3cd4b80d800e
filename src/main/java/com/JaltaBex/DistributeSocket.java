/*
 * Runs a listening loop on its own thread that accepts one connection at a time, reads one
 * length-prefixed request from it and answers a version check. Each frame on the wire is a 4-byte
 * little-endian length, then a 2-byte little-endian action number, then a UTF-16LE text body.
 * readData parses that frame, analysisCommand dispatches on the action, and sendData writes
 * replies in the same layout. When the client's versions match, the reply points it at listenPort
 * + 1, the port MainProgram gives the game listener.
 */
package com.JaltaBex;

import com.DarkChess.RoomCDCProperty;
import com.PacketAndStateObjectDLL.Packet;
import com.PacketAndStateObjectDLL.StateObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class DistributeSocket extends Thread
{
	/**
	 * Must equal the first comma-separated field of a CheckVersion request; on a mismatch this
	 * value is sent back in the error reply.
	 */
	private static final String ServerVersion = "5.3.8";

	/**
	 * Port this thread accepts on; analysisCommand also hands out listenPort + 1 as the next port
	 * to use.
	 */
	private int listenPort;
	
	DistributeSocket(int listenPort)
	{
		this.listenPort = listenPort;
	}

	@Override
	public void run()
	{
		try
		{
			// The server socket is opened once; if binding fails, the outer catch logs it and the
			// thread ends without serving anything.
			ServerSocket serverSocket = new ServerSocket(this.listenPort);
			
			while(true) 
			{
				// accept blocks until a client connects; that request is read and answered on this
				// thread before the loop accepts again.
				Socket tmpSocket = serverSocket.accept();
				MainProgram.display(tmpSocket.getRemoteSocketAddress().toString() + "進入DistributeSocket");
				
				// Errors from one client are logged here so the loop keeps accepting; the outer
				// catch is reached only by failures of the server socket itself.
				try
				{
					//  4-byte length header
					Packet packet = new Packet(4);
					// The 4-byte buffer holds only the length header; readData returns a new
					// StateObject sized to the length that header announces.
					StateObject stateObject = new StateObject(tmpSocket, packet, 0);
					stateObject = readData(stateObject);
					byte[] byteData = stateObject.packet.data;
				
					// The first PacketActionLength (2) bytes are the little-endian action number
					// and the rest is the UTF-16LE body, so a 2-byte frame gives an empty context.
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
	 * Logs the request, then handles CheckVersion, whose body holds three comma-separated fields:
	 * server version, game name, game version. Any other action is answered with the same action
	 * number and body -1. Exceptions, such as a body with too few fields, are logged and also
	 * answered with -1; if that reply fails it is only printed.
	 */
	private void analysisCommand(Socket socket, Short actionNumber, String context)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("\n------------------").append("DistributeSocket.analysisCommand").append("------------------");
		MainProgram.display(sb.toString());
		    
		sb = new StringBuilder();
		sb.append(">>  actionNum = ")
		.append(actionNumber)
		.append(",   ")
		.append(context);
		MainProgram.display(sb.toString());
		    
		sb = new StringBuilder();
		sb.append("------------------").append("DistributeSocket.analysisCommand").append("------------------\n");
		MainProgram.display(sb.toString());
		
		try
		{
			if(actionNumber == PacketAction.CheckVersion)
			{
				boolean result = true;

				String[] contextArray = context.split(",");
				String errorMessage = "", version = "";

				String URL = "http://203.0.113.1:44874/";
				
				//  CGL Version
				if(!contextArray[0].equals(ServerVersion))
				{
					result = false;
					errorMessage = "CG" + "," + ServerVersion;
				}
				
				// version stays empty unless the game name is DarkChess, in which case it is read
				// from RoomCDCProperty.
				if(result)
				{
					if(contextArray[1].equals("DarkChess"))
					{
						RoomCDCProperty roomCDCProperty = new RoomCDCProperty();
						version = roomCDCProperty.getRoomCDCVersion();
					}
				}
				
				if(result)
				{
					// Reached only when the server version matched, so errorMessage names the
					// first check that failed: CG with the server version, or the game name with
					// its expected version.
					if(!contextArray[2].equals(version))
					{
						result = false;
						errorMessage = contextArray[1] + "," + version;
					}
				}
				
				
				
				if(result)
				{
					// A passed check sends two frames on the same socket: status 1 under
					// CheckVersion, then a loopback host and listenPort + 1 under DistributePort.
					// For example, a server started on port 5000 sends port 5001 in the second
					// frame.
					sendData(socket, PacketAction.CheckVersion, String.format("%d", 1));
					
					sendData(socket, PacketAction.DistributePort, String.format("%s,%d", "127.0.0.1", this.listenPort + 1));
				}
				else
				{
					// A failed check sends 0, the two-part errorMessage and the URL above as one
					// comma-joined body, e.g. 0,CG,<server version>,<URL>.
					sendData(socket, PacketAction.CheckVersion, String.format("%d,%s,%s", 0, errorMessage, URL));
				}
			}
			else
			{
				MainProgram.display("Unknown actionNum");
				sendData(socket, actionNumber, "-1");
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
	 * Builds one frame: a 4-byte little-endian length that counts only the action and body bytes,
	 * then the 2-byte action, then the UTF-16LE body. For body "1" the length is 2 + 2 = 4 and the
	 * whole frame is 8 bytes. Each call wraps the socket stream in a new BufferedOutputStream and
	 * flushes it without closing, because closing a socket's stream closes the socket.
	 */
	private void sendData(Socket socket, Short actionNumber, String context) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		sb.append("\n------------------").append("DistributeSocket.SendData").append("------------------");
		MainProgram.display(sb.toString());
		    
		sb = new StringBuilder();
		sb.append("<<  actionNum = ")
		.append(actionNumber)
		.append(",   ")
		.append(context);
		MainProgram.display(sb.toString());
		    
		sb = new StringBuilder();
		sb.append("------------------").append("DistributeSocket.SendData").append("------------------\n");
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
	 * Reads the 4-byte header into the buffer passed in, checks that the announced size lies
	 * within 0..MaxPacketLength, then reads exactly that many bytes into a new packet. Both parts
	 * are read in loops because one read may return fewer bytes than asked; a read returning -1
	 * makes the next loop pass throw EOFException.
	 */
	private StateObject readData(StateObject stateObject) throws IOException
	{
		BufferedInputStream bufferedInputStream = new BufferedInputStream(stateObject.socket.getInputStream());

		int tmpLength = bufferedInputStream.read(stateObject.packet.data, 0, 4);
		stateObject.doneLength += tmpLength;

		while(stateObject.doneLength < stateObject.packet.dataLength)
		{
			if(tmpLength == -1)
			{
				throw new EOFException();
			}
			tmpLength = bufferedInputStream.read(stateObject.packet.data, stateObject.doneLength, stateObject.packet.dataLength - stateObject.doneLength);
			stateObject.doneLength += tmpLength;
		}

		// A negative length, which comes from a header whose top byte is 0x80 or more, or one
		// above MaxPacketLength is refused before any buffer is allocated.
		int realPacketSize = byteArrayToInt(stateObject.packet.data, 0);
		if(realPacketSize < 0 || realPacketSize > PacketAction.MaxPacketLength)
		{
			throw new IOException(String.format("packet length %d", realPacketSize));
		}


		Packet realPacket = new Packet(realPacketSize);
		StateObject realStateObject = new StateObject(stateObject.socket, realPacket, 1);

		tmpLength = bufferedInputStream.read(realStateObject.packet.data, 0, realPacketSize);
		realStateObject.doneLength += tmpLength;

		while(realStateObject.doneLength < realStateObject.packet.dataLength)
		{
			if(tmpLength == -1)
			{
				throw new EOFException();
			}
			tmpLength = bufferedInputStream.read(realStateObject.packet.data, realStateObject.doneLength, realStateObject.packet.dataLength - realStateObject.doneLength);
			realStateObject.doneLength += tmpLength;
		}
		

		return realStateObject;
	}
	
	
	/**
	 * Little-endian, low byte first: 0x0102 becomes {0x02, 0x01}.
	 */
	private byte[] shortToByteArray(short value)
	{
		byte[] arr = new byte[2];
		
		arr[0] = (byte)value;
		arr[1] = (byte)(value >> 8);
		
		return arr;
	}
	
	
	/**
	 * Little-endian like shortToByteArray: 6 becomes {6, 0, 0, 0}.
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
	 * Inverse of shortToByteArray; masking with 0xff stops the sign of the low byte from spreading
	 * into the high bits, so {0xFF, 0x00} gives 255, not -1.
	 */
	private short byteArrayToShort(byte[] arr, int offset)
    {
        return (short)((arr[1 + offset] << 8 & 0xff00) | (arr[0 + offset] & 0xff));
    }
	
	
	/**
	 * Reassembles four little-endian bytes, each masked to its own byte position: {0x04, 0, 0, 0}
	 * gives 4.
	 */
	private int byteArrayToInt(byte[] arr, int offset)
    {
        return (arr[3 + offset] << 24 & 0xffffffff) | (arr[2 + offset] << 16 & 0xffffff) | 
              (arr[1 + offset] << 8 & 0xffff) | (arr[0 + offset] & 0xff);
    }
}
