/*
 * Writes one log file asynchronously: callers add finished lines to an in-memory Vector through
 * offer, and a daemon thread started by getInstance writes them in batches and rotates the file
 * once it reaches maxSize. Rotated copies run from filename-1, the newest, to filename-backNum,
 * the oldest; the constructor rotates any existing file the same way, so each queue starts on an
 * empty file. finalize raises the exit flag, after which the thread writes a closing line with the
 * count of entries still queued and closes the file.
 */
package cn.torbenia.duty;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class NoteQueue implements Runnable {

	private String filename;
	private int maxSize = 0;
	private int offset = 0;
	private int backNum = 0;
	private Vector<String> q = new Vector<String>(10240);
	private FileOutputStream fos = null;
	private Thread writeThread = null;
	private boolean ifexit = false;
	private int repetCount = 0;

	/**
	 * Returns null when the file cannot be opened, so the caller treats that level as off.
	 */
	protected static NoteQueue getInstance(String threadName,
			String filename,
			int maxSize,
			int backNum) {
		NoteQueue l = new NoteQueue(filename, maxSize, backNum);
		try {
			l.fos = new FileOutputStream(l.filename);
			l.writeThread = new Thread(l, threadName);
			l.ifexit = false;
			l.writeThread.setDaemon(true);
			l.writeThread.start();
		} catch (FileNotFoundException e) {
			try {
				l.finalize();
			} catch (Throwable e1) {
			}
			l = null;
		}
		return l;
	}

	private NoteQueue(String filename, int maxSize, int backNum) {
		this.filename = filename;
		this.maxSize = maxSize;
		this.backNum = backNum;
		this.offset = 0;
		File file = new File(this.filename);
		File bkFile = null;
		if (file.exists()) {
			bkFile = new File(this.filename + "-" + this.backNum);
			if (bkFile.exists()) {
				bkFile.delete();
			}
			// Example with backNum 3: f-3 is deleted, f-2 becomes f-3, f-1 becomes f-2, then f
			// becomes f-1.
			for (int i = this.backNum - 1; i > 0; i--) {
				bkFile = new File(this.filename + "-" + i);
				if (bkFile.exists()) {
					bkFile.renameTo(new File(this.filename + "-" + (i + 1)));
				}
			}
			file.renameTo(new File(this.filename + "-" + 1));
		}
	}

	protected void offer(String s) {
		synchronized (q) {
			// Consecutive identical lines still waiting in the queue are counted, not stored, and
			// the count is queued only when a different line arrives: A, A, A, B queues A,
			// "Repeted 2 times.", B.
			if (!q.isEmpty() && s.equals(q.lastElement())) {
				repetCount++;
			} else {
				if (repetCount > 0) {
					q.add("Repeted " + repetCount + " times.\r\n");
					repetCount = 0;
				}
				q.addElement(s);
			}
		}
	}

	protected void poll() {
		StringBuilder sb = new StringBuilder();
		while (!q.isEmpty()) {
			sb.setLength(0);
			// Up to 1000 entries are joined into one write; offset counts bytes since the file was
			// opened, so a file can pass maxSize by up to one batch before fileBackup rotates it.
			for (int i = 0; i < 1000; i++) {
				if (!q.isEmpty()) {
					sb.append(q.remove(0));
				} else {
					break;
				}
			}
			byte[] content = sb.toString().getBytes();
			try {
				fos.write(content);
				offset += content.length;
			} catch (IOException e) {
			}
			fileBackup();
		}
	}

	@Override
	protected void finalize() {
		ifexit = true;
		try {
			super.finalize();
		} catch (Throwable e) {
		}
	}

	private void fileBackup() {
		if (offset >= maxSize) {
			try {
				fos.flush();
				fos.close();
				File bkFile = new File(this.filename + "-" + this.backNum);
				if (bkFile.exists()) {
					bkFile.delete();
				}
				for (int i = this.backNum - 1; i > 0; i--) {
					bkFile = new File(this.filename + "-" + i);
					if (bkFile.exists()) {
						bkFile.renameTo(new File(this.filename + "-" + (i + 1)));
					}
				}
				new File(this.filename).renameTo(new File(this.filename + "-" + 1));

				fos = new FileOutputStream(this.filename);
				offset = 0;
			} catch (IOException e) {
			}
		}
	}

	@Override
	public void run() {
		while (!ifexit) {
			if (!q.isEmpty()) {
				poll();
			} else {
				try {
					synchronized (writeThread) {
						// Waits up to 10 ms between checks of the queue and the exit flag.
						writeThread.wait(10, 0);
					}
				} catch (InterruptedException e) {
				}
			}
		}
		try {
			String msg = String.format("writeThread exiting q.size=<%d>...\n", q.size());
			fos.write(msg.getBytes());
			fos.flush();
			fos.close();
			q = null;
			fos = null;
		} catch (Exception e) {
		}
	}
}
