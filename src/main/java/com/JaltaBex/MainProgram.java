/*
 * Starts the server from a command-line port: the version-check listener runs on its own thread at
 * that port and the game listener runs on the main thread at the next port. Shared helpers print
 * to standard output and append exceptions to a daily log file.
 */
package com.JaltaBex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainProgram
{
	public static void main(String[] args)
	{
		int listenPort = 0;
		
		try
		{
			// Without a port argument, the usage line is printed and the program waits for one
			// read from standard input before it ends.
			if(args.length > 0)
			{
				listenPort = Integer.parseInt(args[0]);
				
				display("######################## Local棋弈平台Server啟動 #########################");
				
	            DistributeSocket distributeSocket = new DistributeSocket(listenPort);
	            distributeSocket.start();
	            
	            GameSocketListener gameSocketListener = new GameSocketListener(listenPort + 1);
	            // startListen returns only when its server socket fails, so the lines below print
	            // only then, while the distribution thread keeps the process alive.
	            gameSocketListener.startListen();
				
	            display("開始監聽..");
			}
			else
			{
				display("   -- program.jar <listenPort>");
				System.in.read();
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
			saveToErrorLog(exception);
		}
		
		display("End");
	}
	
	
	/**
	 * Appends the time, the exception text and one line per stack frame (class.method and line) to
	 * a file named from the current date inside ErrorLog, creating the folder when it is absent.
	 * Errors while writing are printed, not rethrown.
	 */
	public static void saveToErrorLog(Exception exception)
	{
		Date date = new Date();
		String folderName = "ErrorLog";
		String fileName = new StringBuilder(new SimpleDateFormat("yyyy_MM_dd").format(date)).append("_").append("ErrorLog.txt").toString();
		
		StringBuilder outputMessage = new StringBuilder(new SimpleDateFormat("HH:mm:ss").format(date));
		outputMessage.append(", ").append(" ");
		outputMessage.append(exception.toString()).append("\n\t");
		
		StackTraceElement[] stacks = exception.getStackTrace();
		for (int i = 0; i < stacks.length; i++)
		{
			outputMessage.append(stacks[i].getClassName()).append(".").append(stacks[i].getMethodName());
			outputMessage.append("(Line: ").append(stacks[i].getLineNumber()).append(")\n\t");
		}
		outputMessage.append("\n");
		
		File folder = new File(folderName);
		if (!folder.exists())
			folder.mkdir();

		
		OutputStream outputStream = null;
		try
		{
			// true opens the file in append mode, so every error of one day collects in the same
			// file.
			outputStream = new FileOutputStream(new StringBuilder(folderName).append(File.separator).append(fileName).toString(), true);
			outputStream.write(outputMessage.toString().getBytes(StandardCharsets.UTF_8));
			outputStream.flush();
			outputStream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	public static void display(String outputString)
	{
		System.out.println(outputString);
	}
	
	
	public static void DEBUG(String outputString)
	{
		System.out.println(outputString);
	}
}
