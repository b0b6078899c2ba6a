/*
 * Owns one log file and a Vector of pending lines. getInstance opens the file and starts a daemon
 * thread, named after the level, that runs run(). That thread repeatedly polls, taking the oldest
 * line, writing and flushing it, adding its length to offset and rotating the file once offset
 * reaches maxSize. Other threads only call offer, and the Vector's own synchronisation handles
 * them appending while the writer removes. finalize sets ifexit so the loop ends and the thread
 * writes a closing line.
 */
package cn.torbenia.duty;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;



public class noteQueue implements Runnable {
    private String filename;

    private int maxSize = 0;

    private int offset = 0;

    private Vector<String> q = new Vector<>(10240);

    private FileOutputStream fos = null;

    private Thread writeThread = null;

    private boolean ifexit = false;

    private noteQueue(String fileName, int maxSize) {
        this.filename = fileName;
        this.maxSize = maxSize;
        this.offset = 0;

        File f = new File(filename);

        // Any file left from an earlier run is renamed with a "-yyMMddHHmmss" suffix, so each
        // start writes a fresh file.
        if (f.exists()) {
            f.renameTo(new File(filename + new SimpleDateFormat("-yyMMddHHmmss").format(new Date())));
        }
    }


    /**
     * Returns null when the file cannot be opened. logger treats null as a disabled level.
     */
    protected static noteQueue getInstance(String genre, String filename, int maxSize) {
        noteQueue nq = new noteQueue(filename, maxSize);

        try {
            nq.fos = new FileOutputStream(nq.filename);

            nq.writeThread = new Thread(nq, genre);

            nq.ifexit = false;

            // As a daemon, the writer does not keep the JVM running, so lines still queued when
            // the program exits are not written.
            nq.writeThread.setDaemon(true);

            nq.writeThread.start();
        } catch (FileNotFoundException e) {
            try {
                nq.finalize();
            } catch (Throwable e1) {}

            nq = null;
        }

        return nq;
    }

    /**
     * Does not wake the writer, so a new line may wait up to about one second for the next poll.
     */
    protected void offer(String o) {
        q.addElement(o);
    }

    protected void poll() {
        // When the queue is empty, waits up to one second and returns, so run rechecks ifexit at
        // least that often.
        if (q.isEmpty()) {
            try {
                synchronized (writeThread) {
                    writeThread.wait(1000, 0);
                }
            } catch (InterruptedException e) {}

            return;
        }

        // Removing index 0 keeps lines in the order they were offered.
        String s = q.remove(0);

        try {
            this.fos.write(s.getBytes());
            this.fos.flush();

            // offset counts characters, while getBytes encodes in the platform default charset, so
            // non-ASCII text makes the file larger than offset.
            this.offset += s.length();
        } catch (IOException e) {}

        fileBackup();
    }

    
    protected void finalize() {
        this.q = null;
        this.fos = null;

        // run finishes its current poll and then leaves the loop.
        ifexit = true;

        try {
            synchronized (this) {
                wait(1000L);
            }
        } catch (InterruptedException e) {}

        try {
            super.finalize();
        } catch (Throwable e) {}
    }

    // Rotates the log file once it reaches maxSize.
    private void fileBackup() {
        // With a maxSize of 16384000, rotation happens on the first write that brings offset to at
        // least that figure. The file is closed, renamed with a "-yyyyMMddHHmmss" suffix, reopened
        // empty, and offset is reset to 0.
        if (offset < maxSize) {
            return;
        }

        try {
            this.fos.close();
            File f = new File(filename);
            File b = new File(filename + new SimpleDateFormat("-yyyyMMddHHmmss").format(new Date()));

            f.renameTo(b);

            this.fos = new FileOutputStream(filename);

            this.offset = 0;
        } catch (IOException e) {}
    }

    public void run() {
        while (ifexit == false) {
            poll();
        }
        try {
            fos.write("writeThread exiting...\n".getBytes());
            fos.flush();
            fos.close();
        } catch (IOException e) {}
    }
}
