/*
 * Drains queued requests from the front, starting a worker whenever running workers are below the
 * limit; it sleeps 100 ms after each start or 500 ms when full, and marks the pool stopped once
 * the queue is empty.
 */
package com.brinodor.pasangmata.http;

public class ThreadPoolMaster extends Thread
{
	private URLConnector conn = URLConnector.getInstance();
	
	public ThreadPoolMaster()
	{
		conn.runThreadPool();
		start();
	}

	private void pleaseWait(int mili)
	{
		try
		{
			Thread.sleep(mili);
		}
		catch (InterruptedException e) {}
	}

	@Override
	public void run()
	{
		while (conn.getStackSize() > 0)
		{
			if (conn.getRunThreadCount() < conn.getMaxConcurent())
			{
				ThreadPoolObject to = (ThreadPoolObject)conn.getStack(0);
				new ThreadPoolSlave(to);
				conn.removeStack(0);
				pleaseWait(100);
			}
			else
			{
				pleaseWait(500);
			}
		}
		conn.stopThreadPool();
	}
}
