/*
 * Load-tests HardLib.getDeviceInfo from many threads. main builds one shared instance from
 * "cfg.ini", starts ThreadNum daemon workers that share one ThreadTest object, and releases them
 * together with notifyAll on that object. It then reports the summed per-thread counters every two
 * seconds until no worker is alive. Each worker writes only its own slot of totalCount and
 * errorCount, indexed by the number in its thread name, and main reads those slots without
 * locking.
 */
package cn.torbenia.tests;

import cn.torbenia.baseapi.DemoDeviceType.HardLib;
import cn.torbenia.exceptions.TAException;

import java.util.Date;

public class ThreadTest implements Runnable {
	/**
	 * These defaults are used unless at least two arguments are given.
	 */
	static int LoopNum = 0x24A00;
	static int ThreadNum = 0xA;
	/**
	 * Caps the thread count and sizes the per-thread arrays; the loop count has no cap.
	 */
	static final int MAX_THREAD = 0x400;
	static long[] totalCount = new long[MAX_THREAD];
	static long[] errorCount = new long[MAX_THREAD];
	static Thread[] th = new Thread[MAX_THREAD];
	static String request = null;
	static HardLib instance = null;
	/** Set before notifyAll, so a worker that reaches its wait late does not wait for ever. */
	static boolean started = false;

	public static void main(String[] args) {
		int loop = 0;
		if (args.length >= 2) {
			// For example, arguments "20 1000" give 20 threads of 1000 calls each, and "5000 10"
			// give 1024 threads.
			ThreadNum = Math.min(Integer.parseInt(args[0]), MAX_THREAD);
			LoopNum = Integer.parseInt(args[1]);
		}
		System.out
				.printf("Starting Threads Test for [%d * %d] Threads*Loops \n",
						ThreadNum, LoopNum);
		try {
			// If the instance cannot be built, main returns before any worker starts, since every
			// worker calls it.
			instance = HardLib.getInstance("cfg.ini");
		} catch (TAException e2) {
			e2.printStackTrace();
			return;
		} catch (Exception e2) {
			e2.printStackTrace();
			return;
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		ThreadTest threadtest = new ThreadTest();
		for (loop = 0; loop < ThreadNum; loop++) {
			String str = String.format("%d", loop);
			// The name is the slot index as a plain decimal number, which threads() parses back to
			// find its counters.
			th[loop] = new Thread(threadtest, str);
			th[loop].setDaemon(true); /* 设置为后台线程，该值必须在线程启动前设定 */
			th[loop].start();
		}
		// The one-second pause gives each worker time to reach its own wait() before notifyAll
		// releases them all together; a worker that comes later sees started and does not wait.
		synchronized (threadtest) {
			try {
				threadtest.wait(1 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			started = true;
			threadtest.notifyAll();
		}
		Date StartTime = new Date();
		Date TestTime;
		while (true) {
			/* output progression every 2 seconds */
			long TotalPass = 0;
			long TotalError = 0;
			int CntNum = ThreadNum;
			synchronized (threadtest) {
				try {
					// Nothing in this class notifies after the start, so this wait serves as a
					// two-second pause.
					threadtest.wait(2 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			CntNum = ThreadNum;
			for (loop = 0; loop < ThreadNum; loop++) {
				// A worker that has returned no longer counts as running, and the loop ends once
				// none are alive.
				if (th[loop].isAlive() == false)
					CntNum--;
				TotalPass += totalCount[loop];
				TotalError += errorCount[loop];
			}
			TestTime = new Date();
			long PassTime = TestTime.getTime() - StartTime.getTime();
			// Throughput uses whole elapsed seconds; for example, 50000 calls after 2500 ms give
			// 50000 / 2 = 25000.
			if (PassTime != 0)
				System.out
						.printf("<%08d> s Passed, [%d] Threads Running, Total [%08d], Error [%08d] TPS [%08d]\n",
								PassTime / 1000, CntNum, TotalPass, TotalError,
								TotalPass / (PassTime / 1000));
			if (CntNum == 0) // all threads are finished.
				break;
		}
		/* print test result */
		long timePassed = TestTime.getTime() - StartTime.getTime();

		// Unlike the progress line, the final throughput counts only calls that succeeded, that is
		// the total minus the errors.
		long totalRunCount = 0;
		long totalErrorCount = 0;
		for (loop = 0; loop < ThreadNum; loop++) {
			totalRunCount += totalCount[loop];
			totalErrorCount += errorCount[loop];
		}
		System.out.println(Thread.currentThread().getName()
				+ "  Completed. timepassed <" + timePassed
				+ "> ms TPS <" + (totalRunCount - totalErrorCount)
				/ (timePassed / 1000) + ">.");
		return;
	}

	public void threads() {
		int thread_ID = Integer.parseInt(Thread.currentThread().getName()); // thread number from the thread name
		// Only this thread writes its slot, so no lock is needed for the increments.
		totalCount[thread_ID] = 0;
		System.out.println(thread_ID + " waiting...");
		int loop = 0;
		String deviceinfo = null;
		synchronized (this) {
			try {
				// The loop re-checks the flag after each wakeup and skips the wait entirely if
				// main has already set it.
				while (!started)
					this.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		for (loop = 0; loop < LoopNum; loop++) {

			// The finally block counts every call, including ones that throw, and it still runs
			// before the continue. A thrown call counts as an error and skips the null check; a
			// null result counts as an error too. So 10 calls with 2 throws and 1 null give total
			// 10 and error 3.
			try {
				deviceinfo = instance.getDeviceInfo();
			} catch (TAException e) {
				e.printStackTrace();
				errorCount[thread_ID]++;
				continue;
			} finally {
				totalCount[thread_ID]++;
			}

			if (deviceinfo == null) {
				errorCount[thread_ID]++;
			}
		}
		System.out.println(Thread.currentThread().getName() + " Loop<" + loop
				+ "> Completed.");
	}

	public void run() {
		threads();
	}
}
