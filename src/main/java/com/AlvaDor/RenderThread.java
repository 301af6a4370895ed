/*
 * Runs RenderItems on one low-priority worker thread and recycles them through a pool of 20
 * preallocated items. submit fills a pooled item and queues it; the worker polls every 100 ms,
 * renders what the listener accepts, and returns every polled item to the pool. The cancel methods
 * drain the queue, pass removed items to listener.discard and back to the pool, and re-queue
 * survivors in their original order; stop clears running, discards everything queued and joins the
 * worker.
 */
package com.AlvaDor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class RenderThread implements Runnable
{
	Thread thread;
	/**
	 * Capacity 20: when full, offer returns false and the item is neither rendered nor returned to
	 * the pool.
	 */
	final ArrayBlockingQueue inputQueue = new ArrayBlockingQueue(20);
	final ArrayBlockingQueue pool = new ArrayBlockingQueue(20);
	final AtomicBoolean running = new AtomicBoolean(true);
	public boolean finished = false;
	private RenderListener listener = null;

	/**
	 * Scratch lists reused by the cancel methods, so those methods must not run at the same time
	 * as each other.
	 */
	ArrayList pending = new ArrayList();
	ArrayList batch = new ArrayList();

	public RenderThread(RenderListener listener)
	{
		for (int i = 0; i < 20; i++)
			this.pool.offer(new RenderItem());
		this.listener = listener;
	}

	public void start() {
		this.running.set(true);
		this.thread = new Thread(this, "ExcelRender");
		this.thread.setPriority(1);
		this.thread.start();
		this.finished = false;
	}

	public void run() {
		this.thread.setName(this.thread.getName() + this.thread.getId());
		try {
			while (true) {
				if (!this.running.get())
					break;
				RenderItem request = (RenderItem)this.inputQueue.poll(100L, TimeUnit.MILLISECONDS);
				if ((request == null) || (this.listener == null))
					continue;
				if (this.listener.accept(request))
					this.listener.render(request);
				// Rejected and rendered items alike go back to the pool here.
				this.pool.offer(request);
			}
		} catch (Throwable ignored) {
		} finally {
			this.finished = true;
			this.inputQueue.clear();
			this.finished = true;
			this.listener = null;
		}
	}

	/**
	 * The col argument comes before row. An empty pool means a new item, so submit never waits.
	 */
	public void submit(int sheet, float scale, int left, int top, int col, int row)
	{
		RenderItem request;
		if (this.pool.size() != 0)
			request = (RenderItem)this.pool.poll(); 
		else
			request = new RenderItem();

		request.sheet = sheet;
		request.scale = scale;
		request.top = top;
		request.left = left;
		request.col = col;
		request.row = row;
		this.inputQueue.offer(request);
	}

	public void enqueue(RenderItem request)
	{
		this.inputQueue.offer(request);
	}

	public void cancelMatching(int sheet, int col, int row)
	{
		this.batch.clear();
		this.pending.clear(); 

		this.inputQueue.drainTo(this.batch); 
		Iterator it = this.batch.iterator();
		RenderItem request;
		while (it.hasNext()) {
			request = (RenderItem)it.next();
			if ((request.sheet != sheet) || (request.col != col) || (request.row != row)) {
				this.pending.add(request);
			} else {
				if (this.listener != null)
					this.listener.discard(request);
				this.pool.offer(request);
			}
		} 
		it = this.pending.iterator();
		while (it.hasNext()) {
			request = (RenderItem)it.next();
			enqueue(request);
		}
	}

	public void cancelOutside(int sheet, int colMin, int rowMin, int colMax, int rowMax)
	{
		this.batch.clear();
		this.pending.clear();

		this.inputQueue.drainTo(this.batch);
		Iterator it = this.batch.iterator();
		RenderItem request;
		while (it.hasNext()) {
			request = (RenderItem)it.next();
			// Bounds are inclusive: with colMin 2 and colMax 4, items at columns 2, 3 and 4 stay
			// queued, and any item of another sheet is discarded.
			if ((request.sheet == sheet) && (colMin <= request.col) && (colMax >= request.col) && (rowMin <= request.row) && (rowMax >= request.row)) {
				this.pending.add(request);
			} else {
				if (this.listener != null)
					this.listener.discard(request);
				this.pool.offer(request);
			}
		} 
		it = this.pending.iterator();
		while (it.hasNext()) {
			request = (RenderItem)it.next();
			enqueue(request);
		}
	}

	public void cancelAll()
	{
		this.batch.clear();
		this.inputQueue.drainTo(this.batch);
		Iterator it = this.batch.iterator();
		RenderItem request;
		while (it.hasNext()) {
			request = (RenderItem)it.next();
			if (this.listener != null)
				this.listener.discard(request);
			this.pool.offer(request);
		}
	}

	public void stop() {
		this.running.set(false);
		cancelAll();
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
