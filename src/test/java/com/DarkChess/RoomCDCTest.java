/*
 * Tests RoomCDC directly without a server: the board validation messages, and the move to Playing
 * once a second player joins and the room thread is woken.
 */
package com.DarkChess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.PlayerInfoDLL.PlayerInfo;
import com.RoomDLL.RoomState;

import org.junit.jupiter.api.Test;

class RoomCDCTest
{
	private static final String Board = "KAABBRRNNCCPPPPPkaabbrrnnccppppp";


	private static RoomCDC newRoom()
	{
		return new RoomCDC(999999, RoomState.roomState.Setting, "DarkChess,alice,Alice", new PlayerInfo(null, "alice", "Alice"));
	}


	private static String setBoard(RoomCDC room, String board)
	{
		String[] message = new String[]{""};
		boolean success = room.baseRoomSetBoard(board, message);
		// Encodes the outcome like the SetBoard reply: "1," or "0," followed by message[0].
		return (success ? "1," : "0,") + message[0];
	}


	@Test
	void boardRules()
	{
		RoomCDC room = newRoom();
		assertEquals("0,board needs 32 pieces", setBoard(room, Board + "p"));
		assertEquals("0,unknown piece X", setBoard(room, Board.replace('K', 'X')));
		// The board now has three K and no A, so the count check fails at K, the first position.
		assertEquals("0,wrong count of K", setBoard(room, Board.replace('A', 'K')));
		// The first mismatch in board order is at position 11, where P now counts 10 against 5.
		assertEquals("0,wrong count of P", setBoard(room, Board.replace('p', 'P')));
		String shuffled = "pKcPaRnPbCkNrApBcPaRnPbCpNrApBpP";
		// Any permutation with the right counts is accepted and echoed back.
		assertEquals("1," + shuffled, setBoard(room, shuffled));
	}


	@Test
	void fullRoomPlaysAndRefusesPlayersAndBoards() throws Exception
	{
		RoomCDC room = newRoom();
		assertTrue(room.baseAddPlayer(new PlayerInfo(null, "bob", "Bob")));
		// Refused because this room's maxPlayers is 2.
		assertFalse(room.baseAddPlayer(new PlayerInfo(null, "carl", "Carl")));
		// Needed because baseAddPlayer does not wake the waiting room thread.
		room.roomThreadNotify();
		// Polls up to 100 times at 20 ms, about two seconds, for the thread to switch the state.
		for(int i = 0; i < 100 && room.getRoomInfo().endsWith("Setting"); i++)
			Thread.sleep(20);
		assertEquals("999999,Alice,2,2,Playing", room.getRoomInfo());
		assertEquals("0,room is Playing", setBoard(room, Board));
	}
}
