/*
 * Base for game rooms. The constructor records the creator as first player, takes the game type
 * from the context, and starts a thread that waits on the room's monitor until the room is full,
 * then sets Playing and calls the subclass's startGame. Every method that reads or changes players
 * or state is synchronized on the room. Callers add players with baseAddPlayer and then call
 * roomThreadNotify, because adding does not wake the thread.
 */
package com.RoomDLL;

import com.PlayerInfoDLL.PlayerInfo;

import java.util.ArrayList;

public abstract class GameRoom
{
	protected int roomID;
	private RoomState.roomState state;
	private String gameType;
	private int maxPlayers;
	private ArrayList<PlayerInfo> players;
	private Thread roomThread;


	protected GameRoom(int roomID, RoomState.roomState state, String context, PlayerInfo playerInfo, int maxPlayers)
	{
		this.roomID = roomID;
		this.state = state;
		// For example "DarkChess,alice,Alice" gives "DarkChess".
		this.gameType = context.split(",")[0];
		this.maxPlayers = maxPlayers;
		this.players = new ArrayList<PlayerInfo>();
		this.players.add(playerInfo);

		this.roomThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				roomThreadRun();
			}
		});
		this.roomThread.start();
	}


	//  waits until the room is full, then starts the game
	private void roomThreadRun()
	{
		try
		{
			synchronized(this)
			{
				// The check and the wait share the lock with baseAddPlayer, so a notify sent
				// before this thread waits is not lost: the thread sees the full list and skips
				// waiting.
				while(this.players.size() < this.maxPlayers)
					this.wait();

				this.state = RoomState.roomState.Playing;
			}
			// Runs outside the lock; an interrupt while waiting skips it.
			this.startGame();
		}
		catch(InterruptedException exception)
		{
			exception.printStackTrace();
		}
	}


	public String getGameType()
	{
		return this.gameType;
	}


	public synchronized String getRoomInfo()
	{
		// Gives id, creator name, player count, capacity and state, for example
		// "999999,<name>,2,2,Playing".
		return String.format("%d,%s,%d,%d,%s", this.roomID, this.players.get(0).playerName, this.players.size(), this.maxPlayers, this.state);
	}


	public synchronized boolean baseAddPlayer(PlayerInfo playerInfo)
	{
		if(this.players.size() >= this.maxPlayers)
			return false;

		this.players.add(playerInfo);
		return true;
	}


	public synchronized void roomThreadNotify()
	{
		this.notifyAll();
	}


	public synchronized boolean baseRoomSetBoard(String board, String[] message)
	{
		// Boards are taken only while Setting; once Playing, the caller gets "room is Playing".
		if(this.state != RoomState.roomState.Setting)
		{
			message[0] = String.format("room is %s", this.state);
			return false;
		}

		return this.roomSetBoard(board, message);
	}


	protected abstract boolean roomSetBoard(String board, String[] message);


	protected abstract void startGame();
}
