// Stand-in for the media server: a shared pool of worker threads
package com.lanteza.wms.vhost;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool
{
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "ThreadPool");
		thread.setDaemon(true);
		return thread;
	});

	public void execute(Runnable task)
	{
		executor.execute(task);
	}
}
