/*
 * Creates threads named name-0, name-1 and so on, each of which sets its own platform priority
 * when it starts running.
 */
package com.sysatia;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityThreadFactory implements ThreadFactory {

	private final int mPriority;
	private final AtomicInteger mNumber = new AtomicInteger();
	private final String mName;

	public PriorityThreadFactory(String name, int priority) {
		mName = name;
		mPriority = priority;
	}

	public Thread newThread(Runnable r) {
		// The atomic counter gives concurrent callers distinct suffixes.
		return new Thread(r, mName + '-'  + mNumber.getAndIncrement()) {
			@Override
			public void run() {
				// setThreadPriority without a thread id acts on the calling thread, so it must run
				// inside the new thread.
				android.os.Process.setThreadPriority(mPriority);
				super.run();
			}
		};
	}
}
