/*
 * Drives MainProgram end to end as a client over loopback. Each test starts a server on a free
 * pair of ports and speaks its framed protocol. The first port answers version checks and points
 * clients at the second port, the game port. call pairs one write with one reply; extra frames,
 * such as per-room info, are read in order with further receive calls.
 */
package com.JaltaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

//  plays the client over loopback against MainProgram, one server per test
class ServerJobsTest
{
	private static final String Board = "KAABBRRNNCCPPPPPkaabbrrnnccppppp";


	private static int startServer() throws Exception
	{
		// Repeats until it finds a free port p whose neighbour p + 1 is also free, because the
		// tests use both ports.
		while(true)
		{
			int port;
			try(ServerSocket probe = new ServerSocket(0))
			{
				port = probe.getLocalPort();
			}
			try(ServerSocket probe = new ServerSocket(port + 1))
			{
			}
			catch(Exception exception)
			{
				continue;
			}
			final String[] args = new String[]{String.valueOf(port)};
			Thread server = new Thread(() -> MainProgram.main(args));
			// Made a daemon so the server thread, which is never stopped, cannot keep the JVM
			// running.
			server.setDaemon(true);
			server.start();
			return port;
		}
	}


	private static Socket connect(int port) throws Exception
	{
		// Retries up to 100 times at 50 ms, about five seconds, because the server may not be
		// listening yet; the 101st refusal is rethrown.
		for(int i = 0; ; i++)
		{
			try
			{
				Socket socket = new Socket("127.0.0.1", port);
				// The read timeout makes a missing reply fail the test instead of hanging it.
				socket.setSoTimeout(5000);
				return socket;
			}
			catch(ConnectException exception)
			{
				if(i == 100)
					throw exception;
				Thread.sleep(50);
			}
		}
	}


	private static byte[] frame(int actionNumber, String context)
	{
		byte[] text = context.getBytes(StandardCharsets.UTF_16LE);
		// Layout is a 4-byte length, a 2-byte action and UTF-16LE text, all little-endian. The
		// length covers action plus text: for context "ab" the text is 4 bytes, so the header
		// holds 6 and the frame is 10 bytes.
		ByteBuffer frame = ByteBuffer.allocate(6 + text.length).order(ByteOrder.LITTLE_ENDIAN);
		return frame.putInt(2 + text.length).putShort((short)actionNumber).put(text).array();
	}


	//  sends one frame and returns the reply as "<action>:<text>"
	private static String call(Socket socket, int actionNumber, String context) throws Exception
	{
		socket.getOutputStream().write(frame(actionNumber, context));
		return receive(socket);
	}


	//  one command on a connection of its own
	private static String callOnce(int port, int actionNumber, String context) throws Exception
	{
		try(Socket socket = connect(port))
		{
			return call(socket, actionNumber, context);
		}
	}


	private static String receive(Socket socket) throws Exception
	{
		DataInputStream input = new DataInputStream(socket.getInputStream());
		byte[] header = new byte[4];
		input.readFully(header);
		byte[] body = new byte[ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt()];
		input.readFully(body);
		short actionNumber = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getShort();
		return actionNumber + ":" + new String(body, 2, body.length - 2, StandardCharsets.UTF_16LE);
	}


	@Test
	void noPortPrintsUsageWaitsForEnterAndEnds()
	{
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try
		{
			// A single newline answers the wait for Enter so main returns. Output is captured, and
			// both streams are restored in finally even if main throws.
			System.setIn(new ByteArrayInputStream("\n".getBytes()));
			System.setOut(new PrintStream(printed, true));
			MainProgram.main(new String[0]);
		}
		finally
		{
			System.setIn(in);
			System.setOut(out);
		}
		assertEquals(String.format("   -- program.jar <listenPort>%nEnd%n"), printed.toString());
	}


	@Test
	void versionCheckSendsClientToGamePort() throws Exception
	{
		int port = startServer();
		try(Socket client = connect(port))
		{
			// A successful check answers 1, then sends a second frame with action 1 carrying host
			// and game port, read by the receive below.
			assertEquals("7:1", call(client, PacketAction.CheckVersion, "5.3.8,DarkChess,1.0.0"));
			assertEquals("1:127.0.0.1," + (port + 1), receive(client));
		}
	}


	@Test
	void versionCheckRefusals() throws Exception
	{
		int port = startServer();
		// An older client version, then an older game version, are refused with 0 and the expected
		// version; Login sent to the version port gets -1.
		assertEquals("7:0,CG,5.3.8,http://203.0.113.1:44874/", callOnce(port, PacketAction.CheckVersion, "5.3.7,DarkChess,1.0.0"));
		assertEquals("7:0,DarkChess,1.0.0,http://203.0.113.1:44874/", callOnce(port, PacketAction.CheckVersion, "5.3.8,DarkChess,0.9.0"));
		assertEquals("2:-1", callOnce(port, PacketAction.Login, ""));
	}


	@Test
	void loginThenNextCommand() throws Exception
	{
		int port = startServer();
		try(Socket client = connect(port + 1); Socket other = connect(port + 1))
		{
			assertEquals("2:1", call(client, PacketAction.Login, ""));
			//  served while the first client waits; its next command may follow without waiting for the reply
			ByteArrayOutputStream both = new ByteArrayOutputStream();
			both.write(frame(PacketAction.Login, ""));
			both.write(frame(PacketAction.GetRoomList, "DarkChess"));
			other.getOutputStream().write(both.toByteArray());
			assertEquals("2:1", receive(other));
			assertEquals("4:0", receive(other));
			assertEquals("4:0", call(client, PacketAction.GetRoomList, "DarkChess"));
		}
	}


	@Test
	void createRoomThenCreatorsNextCommand() throws Exception
	{
		int port = startServer();
		try(Socket creator = connect(port + 1))
		{
			// The first room is expected to get id 999999.
			assertEquals("3:999999", call(creator, PacketAction.CreateRoom, "DarkChess,alice,Alice"));
			// GetRoomList answers with the room count, then one action-5 frame per room in
			// getRoomInfo's format.
			assertEquals("4:1", call(creator, PacketAction.GetRoomList, "DarkChess"));
			assertEquals("5:999999,Alice,1,2,Setting", receive(creator));
			// A room for another game type is refused with 0.
			assertEquals("3:0", callOnce(port + 1, PacketAction.CreateRoom, "Go,bob,Bob"));
		}
	}


	@Test
	void setBoardAcceptsOrRefuses() throws Exception
	{
		int port = startServer();
		try(Socket creator = connect(port + 1); Socket other = connect(port + 1))
		{
			assertEquals("3:999999", call(creator, PacketAction.CreateRoom, "DarkChess,alice,Alice"));
			// SetBoard context is the room id, a comma and the board. Success echoes the board
			// after "1,"; a short board from another connection gets RoomCDC's length message.
			assertEquals("8:1," + Board, call(creator, PacketAction.SetBoard, "999999," + Board));
			assertEquals("8:0,board needs 32 pieces", call(other, PacketAction.SetBoard, "999999,KAAB"));
		}
	}


	@Test
	void roomListNextCommandOnItsOwnThread() throws Exception
	{
		int port = startServer();
		try(Socket lister = connect(port + 1); Socket creator = connect(port + 1))
		{
			assertEquals("4:0", call(lister, PacketAction.GetRoomList, "DarkChess"));
			assertEquals("3:999999", call(creator, PacketAction.CreateRoom, "DarkChess,alice,Alice"));
			assertEquals("4:1", call(lister, PacketAction.GetRoomList, "DarkChess"));
			assertEquals("5:999999,Alice,1,2,Setting", receive(lister));
			assertEquals("4:0", call(lister, PacketAction.GetRoomList, "Go"));
		}
	}


	@Test
	void enterRoomStartsGameAndRefusesWhenFull() throws Exception
	{
		int port = startServer();
		try(Socket creator = connect(port + 1); Socket guest = connect(port + 1); Socket late = connect(port + 1))
		{
			assertEquals("3:999999", call(creator, PacketAction.CreateRoom, "DarkChess,alice,Alice"));
			assertEquals("4:1", call(creator, PacketAction.GetRoomList, "DarkChess"));
			// Discards the room frame so the next call reads its own reply.
			receive(creator);
			// EnterRoom context is player id, room id and name.
			assertEquals("6:1", call(guest, PacketAction.EnterRoom, "bob,999999,Bob"));
			String roomInfo = "";
			// The room thread switches to Playing on its own schedule, so the test polls. Each
			// poll consumes both the count reply and the room frame to keep the stream aligned.
			for(int i = 0; i < 100 && !roomInfo.endsWith("Playing"); i++)
			{
				Thread.sleep(20);
				call(creator, PacketAction.GetRoomList, "DarkChess");
				roomInfo = receive(creator);
			}
			assertEquals("5:999999,Alice,2,2,Playing", roomInfo);
			// The room holds 2, so a third entrant gets 0.
			assertEquals("6:0", call(late, PacketAction.EnterRoom, "carl,999999,Carl"));
		}
	}


	@Test
	void failingCommandAnswersMinusOneAndIsLogged() throws Exception
	{
		// The daily log sits under ErrorLog in the working directory. Its length is 0 if it does
		// not exist yet, so only text added during this test is checked.
		File log = new File("ErrorLog", new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + "_ErrorLog.txt");
		long before = log.length();
		int port = startServer();
		//  connections that close before sending end only themselves
		connect(port).close();
		connect(port + 1).close();
		// Both ports still answer later commands, each with -1 for failure.
		assertEquals("2:-1", callOnce(port, PacketAction.Login, ""));
		assertEquals("6:-1", callOnce(port + 1, PacketAction.EnterRoom, "bob,999999,Bob"));
		String added = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).substring((int)before);
		// The expected traces put the exception name, a newline and a tab before the first frame,
		// naming the readData methods of both socket classes.
		assertTrue(added.contains("NullPointerException"), added);
		assertTrue(added.contains("java.io.EOFException\n\tcom.JaltaBex.DistributeSocket.readData"), added);
		assertTrue(added.contains("java.io.EOFException\n\tcom.JaltaBex.GameSocketListener.readData"), added);
	}
}
