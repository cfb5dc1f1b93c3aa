/*
 * Keeps one shared queue of ThreadPoolObject requests, a count of running threads and an on/off
 * pool flag; the synchronized methods use the instance's monitor. doGet and doPost take the same
 * steps: they queue the request and, while the flag is off, construct a ThreadPoolMaster. The flag
 * changes only through runThreadPool and stopThreadPool.
 */
package com.brinodor.pasangmata.http;

import java.util.ArrayList;

public class URLConnector {
	private static URLConnector urlConn = null;
	private ArrayList<Object> localStack = new ArrayList<Object>();
	private int runThreadCount = 0;
	private boolean poolRuns = false;
	private int maxConcurent = 4;

	protected URLConnector() {
	}

	public static URLConnector getInstance() {
		if (urlConn == null) {
			urlConn = new URLConnector();
		}
		return urlConn;
	}

	public synchronized int getRunThreadCount() {
		return runThreadCount;
	}

	/**
	 * The count is capped at the queue size: with 2 requests queued, a third call leaves it at 2,
	 * and removeRunThread never takes it below 0.
	 */
	public synchronized void addRunThread() {
		runThreadCount++;
		if (runThreadCount > localStack.size()) {
			runThreadCount = localStack.size();
		}
	}

	public synchronized void removeRunThread() {
		runThreadCount--;
		if (runThreadCount < 0) {
			runThreadCount = 0;
		}
	}

	public synchronized int getStackSize() {
		return localStack.size();
	}

	public synchronized Object getStack(int index) {
		return localStack.get(index);
	}

	public synchronized void addStack(ThreadPoolObject to) {
		localStack.add(to);
	}

	public synchronized void removeStack(int index) {
		localStack.remove(index);
	}

	public void runThreadPool() {
		poolRuns = true;
	}

	public synchronized void stopThreadPool() {
		poolRuns = false;
	}

	public synchronized boolean isThreadPoolRun() {
		return poolRuns;
	}

	public int getMaxConcurent() {
		return maxConcurent;
	}

	public void doGet(ThreadPoolObject to) {
		addStack(to);
		if (!isThreadPoolRun()) {
			new ThreadPoolMaster();
		}
	}

	public void doPost(ThreadPoolObject to) {
		addStack(to);
		if (!isThreadPoolRun()) {
			new ThreadPoolMaster();
		}
	}
}
