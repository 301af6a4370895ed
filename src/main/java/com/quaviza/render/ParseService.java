/*
 * Runs queued parse tasks one at a time on a single worker thread. enqueue offers to a queue of up
 * to 100 tasks and drops the task when the queue is full. stop clears the running flag, queues a
 * task with no sheet and type NONE to wake the worker blocked in take, and waits for it to end.
 * Anything a task throws is printed, and the loop goes on.
 */
package com.quaviza.render;

import com.XLSXReader.ThreadUtil;
import com.quaviza.common.AppException;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class ParseService implements Runnable {
	
	private String TAG = "SheetParseService";
	private Thread worker = null;
	
	final AtomicBoolean running = new AtomicBoolean(true);
	final ArrayBlockingQueue taskQueue = new ArrayBlockingQueue(100);
	
	public void start() {
		
		running.set(true);
		
		worker = new Thread(this, "XlsxParseService");
		worker.start();
	}
	
	public void stop() {
		
		running.set(false);
		
		// an empty task wakes the worker so it can exit
		ParseTask stopTask = new ParseTask(null, TaskType.NONE);
		taskQueue.offer(stopTask);
		
		if (worker != null) {
			try {
				
				worker.join();
			}
			catch (InterruptedException e) {
				
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void run() {
		
		worker.setName(worker.getName() + worker.getId());
		
		while (running.get()) {
			
			try {
				
				ParseTask task = (ParseTask) taskQueue.take();
				
				// Only a task with no sheet and type NONE ends the loop; every other task is
				// executed.
				if (task.getSheet() != null || task.getType() != TaskType.NONE) {
					
					task.execute();
					
					ThreadUtil.checkpoint();
				}
				else
					break;
			}
			catch (InterruptedException e) {
				
				e.printStackTrace();
			}
			catch (AppException e) {
				
				e.printStackTrace();
			}
			catch (OutOfMemoryError omem) {
			
				omem.printStackTrace();
			}
			catch (Throwable e) {
				
				e.printStackTrace();
			}
		}
	}
	
	public void enqueue(ParseTask task) {
		taskQueue.offer(task);
	}
}
