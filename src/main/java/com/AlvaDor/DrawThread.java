/*
 * Runs DrawRequests on one low-priority worker thread: submit queues a request from any thread,
 * the worker polls every 100 ms and draws each one the listener accepts, and cancelPending hands
 * queued requests to listener.cancel. stop clears running, cancels what is queued and joins the
 * worker; when the loop ends the queue is cleared and the listener dropped.
 */
package com.AlvaDor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class DrawThread implements Runnable
{
	Thread thread;
	/**
	 * At most 20 requests; a submit while full loses its request.
	 */
	final ArrayBlockingQueue queue = new ArrayBlockingQueue(20);
	final AtomicBoolean running = new AtomicBoolean(true);
	public boolean finished = false;
	private DrawListener listener = null;

	public DrawThread(DrawListener listener)
	{
		this.listener = listener;
	}

	public void start()
	{
		this.running.set(true);
		this.thread = new Thread(this, "ExcelDraw");
		this.thread.setPriority(1);
		this.thread.start();
		this.finished = false;
	}

	public void run()
	{
		this.thread.setName(this.thread.getName() + this.thread.getId());
		try
		{
			while (true)
			{
				if (!this.running.get())
					break;
				// The timeout lets the loop notice running turning false within about 100 ms.
				DrawRequest request = (DrawRequest)this.queue.poll(100L, TimeUnit.MILLISECONDS);
				if ((request == null) || (this.listener == null) || (!this.listener.accept(request)))
					continue;
				this.listener.draw(request);
			}
		} catch (Throwable ignored) {
		} finally {
			this.finished = true;
			if (this.queue != null)
				this.queue.clear();
			this.finished = true;
			this.listener = null;
		}
	}

	public void submit(int sheet, int row, int col)
	{
		DrawRequest request = new DrawRequest();

		request.sheet = sheet;
		request.row = row;
		request.col = col;
		this.queue.offer(request);
	}

	public void cancelPending()
	{
		ArrayList list = new ArrayList();

		this.queue.drainTo(list);
		Iterator it = list.iterator();
		while (true)
		{
			if (!it.hasNext())
				break;
			DrawRequest request = (DrawRequest)it.next();
			// After the worker has ended the listener is null, so requests drained then are just
			// dropped.
			if (this.listener == null)
				continue;
			this.listener.cancel(request);
		}
	}

	public void stop()
	{
		this.running.set(false);
		cancelPending();
		try
		{
			if (this.thread != null)
				this.thread.join();
		}
		catch (InterruptedException interruptedException)
		{
			interruptedException.printStackTrace();
		}
	}
}
