/*
 * Implements a two-player dark chess room on GameRoom. A submitted board is accepted only when it
 * is a permutation of the 32-piece set. When the room fills, startGame keeps that board or
 * shuffles the set into a random one, then prints it. Validation runs under GameRoom's lock
 * through baseRoomSetBoard, so boards are refused once the room is Playing.
 */
package com.DarkChess;

import com.PlayerInfoDLL.PlayerInfo;
import com.RoomDLL.GameRoom;
import com.RoomDLL.RoomState;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

//  Chinese Dark Chess: 2 players, a 4x8 board of 32 pieces, red upper case, black lower case
public class RoomCDC extends GameRoom
{
	/**
	 * Passed to GameRoom as maxPlayers, so the game starts once a second player is added and the
	 * room thread is notified.
	 */
	private static final int PlayerCount = 2;
	//  K general, A advisor, B elephant, R chariot, N horse, C cannon, P soldier
	private static final String Pieces = "KAABBRRNNCCPPPPPkaabbrrnnccppppp";

	/**
	 * Null until a valid board is set; if still null when the game starts, a shuffled board fills
	 * it.
	 */
	private String board;


	public RoomCDC(int roomID, RoomState.roomState state, String context, PlayerInfo playerInfo)
	{
		super(roomID, state, context, playerInfo, PlayerCount);
	}


	@Override
	protected boolean roomSetBoard(String board, String[] message)
	{
		if(board.length() != Pieces.length())
		{
			message[0] = String.format("board needs %d pieces", Pieces.length());
			return false;
		}

		for(int i = 0; i < board.length(); i++)
		{
			char piece = board.charAt(i);
			if(Pieces.indexOf(piece) < 0)
			{
				message[0] = String.format("unknown piece %c", piece);
				return false;
			}
			// Counts are taken at each position, so with three K and no A the check fails at K,
			// the first position.
			if(countPiece(board, piece) != countPiece(Pieces, piece))
			{
				message[0] = String.format("wrong count of %c", piece);
				return false;
			}
		}

		this.board = board;
		// The accepted board doubles as the reply text.
		message[0] = board;
		return true;
	}


	@Override
	protected void startGame()
	{
		if(this.board == null)
		{
			// split("") yields one-letter strings; the fixed-size list from Arrays.asList still
			// allows the in-place shuffle.
			List<String> pieces = Arrays.asList(Pieces.split(""));
			Collections.shuffle(pieces);
			this.board = String.join("", pieces);
		}

		System.out.println(String.format("Room %d DarkChess board: %s", this.roomID, this.board));
	}


	private long countPiece(String board, char piece)
	{
		return board.chars().filter(c -> c == piece).count();
	}
}
