/*
 * Writes leveled log lines (error, warn, info, debug) through one shared Logger instance, with
 * each enabled level going to its own file through its own NoteQueue writer thread.
 * getInstance(Configuration) reads the LOGGER section for file size, backup count, directory and
 * enabled levels, builds the queues and then records the JVM system properties. updateConfigure
 * later reapplies that section to the same instance. Each level method captures the caller's class
 * and method from the stack, builds a timestamped line in messageFormat and offers it to that
 * level's queue; a level whose queue is null drops the call. Both factories return any existing
 * instance, so whichever runs first decides whether configured settings are applied.
 */
package cn.torbenia.duty;

import cn.torbenia.kits.Forms;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.IllegalFormatException;

import javax.naming.ConfigurationException;

public class Logger {
	/**
	 * The one shared instance; both factories and noteProperties work through it, and finalize
	 * clears it so the next getInstance builds a new one.
	 */
	private static Logger log = null;
	private static final String formate = "yyyy-MM-dd HH:mm:ss ";
	/**
	 * One queue per level, where a null queue means that level is off; the holder itself is
	 * created by a factory or updateConfigure.
	 */
	private logSW logsw = null;
	private static final String cfgDomain = "LOGGER";
	private static final String cfgItemMaxFileLength = "MaxFileLength";
	private static final String cfgItemLogPath = "logPath";
	private static final String cfgItemLogSW = "logsw";
	private static final String cfgItemBackupNum = "BackupNum";
	private static final String cfgKeyWordError = "error";
	private static final String cfgKeyWordWarn = "warn";
	private static final String cfgKeyWordInfo = "info";
	private static final String cfgKeyWordDebug = "debug";
	/**
	 * 1638400 bytes is 1600 KB, used when MaxFileLength cannot be read; configured values are in
	 * KB and are multiplied by 1024.
	 */
	private static final int defaultMaxFileLength = 1638400;
	private static final int defaultBackupFileNum = 3;
	private int maxFileLength = defaultMaxFileLength;
	private int backupFileNum = defaultBackupFileNum;
	private String filePath = null;
	private static final String fileError = "taRecord_Error.log";
	private static final String fileWarn = "taRecord_Warn.log";
	private static final String fileInfo = "taRecord_Info.log";
	private static final String fileDebug = "taRecord_Debug.log";
	private SimpleDateFormat dateFormat = new SimpleDateFormat(formate);

	/**
	 * Groups the four level queues so updateConfigure and finalize can stop or replace each one on
	 * its own.
	 */
	private class logSW {
		NoteQueue errorQ = null;
		NoteQueue warnQ = null;
		NoteQueue infoQ = null;
		NoteQueue debugQ = null;
	}

	/**
	 * Builds and configures the shared instance on the first call only; later calls ignore c and
	 * return the existing one, so setting changes must go through updateConfigure.
	 */
	public static synchronized Logger getInstance(Configuration c) {
		if (log == null) {
			log = new Logger();
			if (log.logsw == null) {
				log.logsw = log.new logSW();
			}
			try {
				// Example: MaxFileLength = 100 gives 102400 bytes before a log file rotates.
				log.maxFileLength = c.getValueInt(cfgDomain, cfgItemMaxFileLength) * 1024;
			} catch (ConfigurationException ex) {
				log.maxFileLength = defaultMaxFileLength;
			}
			// Passes defaultBackupFileNum to the three-argument lookup instead of catching an
			// exception as the other items do.
			log.backupFileNum = c.getValueInt(cfgDomain, cfgItemBackupNum, defaultBackupFileNum);
			try {
				log.filePath = c.getValue(cfgDomain, cfgItemLogPath);
			} catch (ConfigurationException ex) {
				log.filePath = null;
			}
			// With no logPath, logs go to the classpath root with URL escapes such as %20 decoded,
			// or to the working directory when there is no root resource.
			if (log.filePath == null) {
				try {
					log.filePath = URLDecoder.decode(Logger.class.getResource("/").getPath(), "UTF-8");
				} catch (UnsupportedEncodingException | NullPointerException e) { // no root resource
					log.filePath = "./";
				}
			}
			// Normalizes the directory so file names can be appended directly: C:\logs becomes
			// C:/logs/.
			log.filePath = log.filePath.replace("\\", "/");
			if (!log.filePath.endsWith("/")) {
				log.filePath += "/";
			}
			// A level is enabled when the logsw item contains its keyword; NoteQueue.getInstance
			// returns null if the file cannot be opened, which leaves that level off.
			if (c.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordError)) {
				log.logsw.errorQ = NoteQueue.getInstance(cfgKeyWordError, log.filePath + fileError, log.maxFileLength, log.backupFileNum);
			}
			if (c.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordWarn)) {
				log.logsw.warnQ = NoteQueue.getInstance(cfgKeyWordWarn, log.filePath + fileWarn, log.maxFileLength, log.backupFileNum);
			}
			if (c.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordInfo)) {
				log.logsw.infoQ = NoteQueue.getInstance(cfgKeyWordInfo, log.filePath + fileInfo, log.maxFileLength, log.backupFileNum);
			}
			if (c.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordDebug)) {
				log.logsw.debugQ = NoteQueue.getInstance(cfgKeyWordDebug, log.filePath + fileDebug, log.maxFileLength, log.backupFileNum);
			}
			// Runs only after log is assigned and the queues exist, because noteProperties goes
			// through the static instance; the properties are written once into each enabled
			// level's file.
			noteProperties();
			return log;
		}
		return log;
	}

	public static synchronized Logger getInstance() {
		if (log == null) {
			log = new Logger();
			if (log.logsw == null) {
				log.logsw = log.new logSW();
			}
			// Because filePath stays null on this instance, the first updateConfigure on it always
			// takes the full rebuild path.
			log.maxFileLength = 16384000;
			log.logsw.errorQ = null;
			log.logsw.warnQ = null;
			log.logsw.infoQ = null;
			log.logsw.debugQ = null;
		}
		return log;
	}

	/**
	 * Must only run once the shared instance exists, since it calls through the static log.
	 */
	public static void noteProperties() {
		Properties p = System.getProperties();
		log.info(p.toString());
		log.warn(p.toString());
		log.debug(p.toString());
		log.error(p.toString());
	}

	/**
	 * Reapplies the LOGGER section to the shared instance, resolving size, backup count and
	 * directory exactly as getInstance(Configuration) does.
	 */
	public synchronized void updateConfigure(Configuration c) {
		if (log.logsw == null) {
			log.logsw = log.new logSW();
		}
		int maxFileLengthE = 0;
		try {
			maxFileLengthE = c.getValueInt(cfgDomain, cfgItemMaxFileLength) * 1024;
		} catch (ConfigurationException ex) {
			maxFileLengthE = defaultMaxFileLength;
		}
		int backupFileNumE = c.getValueInt(cfgDomain, cfgItemBackupNum, defaultBackupFileNum);
		String filePathE = null;
		try {
			filePathE = c.getValue(cfgDomain, cfgItemLogPath);
		} catch (ConfigurationException ex) {
			filePathE = null;
		}
		if (filePathE == null) {
			try {
				filePathE = URLDecoder.decode(Logger.class.getResource("/").getPath(), "UTF-8");
			} catch (UnsupportedEncodingException | NullPointerException e) { // no root resource
				filePathE = "./";
			}
		}
		filePathE = filePathE.replace("\\", "/");
		if (!filePathE.endsWith("/")) {
			filePathE += "/";
		}
		boolean swError, swWarn, swInfo, swDebug;
		swError = swWarn = swInfo = swDebug = false;
		// When size, backup count and directory are unchanged, running queues keep their files: a
		// level is opened only if newly enabled and stopped only if newly disabled.
		if ((maxFileLengthE == log.maxFileLength) && (backupFileNumE == log.backupFileNum) && (filePathE.equals(log.filePath))) {
			swError = c.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordError);
			if (swError && log.logsw.errorQ == null) {
				log.logsw.errorQ = NoteQueue.getInstance(cfgKeyWordError, log.filePath + fileError, log.maxFileLength, log.backupFileNum);
			} else if (!swError && log.logsw.errorQ != null) {
				log.logsw.errorQ.finalize();
				log.logsw.errorQ = null;
			}
			swWarn = c.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordWarn);
			if (swWarn && log.logsw.warnQ == null) {
				log.logsw.warnQ = NoteQueue.getInstance(cfgKeyWordWarn, log.filePath + fileWarn, log.maxFileLength, log.backupFileNum);
			} else if (!swWarn && log.logsw.warnQ != null) {
				log.logsw.warnQ.finalize();
				log.logsw.warnQ = null;
			}
			swInfo = c.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordInfo);
			if (swInfo && log.logsw.infoQ == null) {
				log.logsw.infoQ = NoteQueue.getInstance(cfgKeyWordInfo, log.filePath + fileInfo, log.maxFileLength, log.backupFileNum);
			} else if (!swInfo && log.logsw.infoQ != null) {
				log.logsw.infoQ.finalize();
				log.logsw.infoQ = null;
			}
			swDebug = c.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordDebug);
			if (swDebug && log.logsw.debugQ == null) {
				log.logsw.debugQ = NoteQueue.getInstance(cfgKeyWordDebug, log.filePath + fileDebug, log.maxFileLength, log.backupFileNum);
			} else if (!swDebug && log.logsw.debugQ != null) {
				log.logsw.debugQ.finalize();
				log.logsw.debugQ = null;
			}
		} else {
			// Any changed setting stops every queue and recreates those still enabled with the new
			// values; creating a queue rotates that level's existing file into its first backup.
			log.maxFileLength = maxFileLengthE;
			log.backupFileNum = backupFileNumE;
			log.filePath = filePathE;
			swError = c.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordError);
			if (log.logsw.errorQ != null) {
				log.logsw.errorQ.finalize();
				log.logsw.errorQ = null;
			}
			if (swError) {
				log.logsw.errorQ = NoteQueue.getInstance(cfgKeyWordError, log.filePath + fileError, log.maxFileLength, log.backupFileNum);
			}
			swWarn = c.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordWarn);
			if (log.logsw.warnQ != null) {
				log.logsw.warnQ.finalize();
				log.logsw.warnQ = null;
			}
			if (swWarn) {
				log.logsw.warnQ = NoteQueue.getInstance(cfgKeyWordWarn, log.filePath + fileWarn, log.maxFileLength, log.backupFileNum);
			}
			swInfo = c.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordInfo);
			if (log.logsw.infoQ != null) {
				log.logsw.infoQ.finalize();
				log.logsw.infoQ = null;
			}
			if (swInfo) {
				log.logsw.infoQ = NoteQueue.getInstance(cfgKeyWordInfo, log.filePath + fileInfo, log.maxFileLength, log.backupFileNum);
			}
			swDebug = c.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordDebug);
			if (log.logsw.debugQ != null) {
				log.logsw.debugQ.finalize();
				log.logsw.debugQ = null;
			}
			if (swDebug) {
				log.logsw.debugQ = NoteQueue.getInstance(cfgKeyWordDebug, log.filePath + fileDebug, log.maxFileLength, log.backupFileNum);
			}
		}
		// Records the system properties again in every level enabled after the change.
		noteProperties();
	}

	/**
	 * Stops every level's writer and clears the shared instance, so the next getInstance call
	 * builds and configures a fresh Logger.
	 */
	@Override
	public void finalize() {
		if (logsw != null) {
			if (logsw.debugQ != null) {
				logsw.debugQ.finalize();
				logsw.debugQ = null;
			}
			if (logsw.errorQ != null) {
				logsw.errorQ.finalize();
				logsw.errorQ = null;
			}
			if (logsw.infoQ != null) {
				logsw.infoQ.finalize();
				logsw.infoQ = null;
			}
			if (logsw.warnQ != null) {
				logsw.warnQ.finalize();
				logsw.warnQ = null;
			}
			logsw = null;
		}
		log = null;
		try {
			super.finalize();
		} catch (Throwable ex) {
		}
	}

	/**
	 * Prints the class and method of whoever called printMethodInfo; stack element 0 is
	 * printMethodInfo itself.
	 */
	public void printMethodInfo() {
		StackTraceElement[] ste = new Throwable().getStackTrace();
		System.out.println(ste[1].getClassName());
		System.out.println(ste[1].getMethodName());
	}

	/**
	 * Element 1 of the new stack trace is the method that called error, which becomes the
	 * class:method part of the line; the code goes inside the brackets through String.valueOf.
	 */
	public void error(HsmDriver.ErrorCodes code, String message, Object... args) {
		if (logsw == null) {
			return;
		}
		if (logsw.errorQ != null) {
			StackTraceElement[] ste = new Throwable().getStackTrace();
			logsw.errorQ.offer(messageFormat("ERROR[" + String.valueOf(code) + "] ", ste[1].getClassName(), ste[1].getMethodName(), message, args));
		}
	}

	/**
	 * Same as the ErrorCodes form with a numeric code: code 12 gives the prefix ERROR[12].
	 */
	public void error(int code, String message, Object... args) {
		if (logsw == null) {
			return;
		}
		if (logsw.errorQ != null) {
			StackTraceElement[] ste = new Throwable().getStackTrace();
			logsw.errorQ.offer(messageFormat("ERROR[" + code + "] ", ste[1].getClassName(), ste[1].getMethodName(), message, args));
		}
	}

	public void error(String message, Object... args) {
		if (logsw == null) {
			return;
		}
		if (logsw.errorQ != null) {
			StackTraceElement[] ste = new Throwable().getStackTrace();
			logsw.errorQ.offer(messageFormat("ERROR ", ste[1].getClassName(), ste[1].getMethodName(), message, args));
		}
	}

	/**
	 * The formatted line already ends in \r\n, so the exception message follows on its own
	 * tab-indented line ended by \n; a null message prints as null.
	 */
	public void error(Throwable e, String message, Object... args) {
		if (logsw == null) {
			return;
		}
		if (logsw.errorQ != null) {
			StackTraceElement[] ste = new Throwable().getStackTrace();
			logsw.errorQ.offer(messageFormat("ERROR ", ste[1].getClassName(), ste[1].getMethodName(), message, args) + "\t" + e.getMessage() + "\n");
		}
	}

	public void warn(String message, Object... args) {
		if (logsw == null) {
			return;
		}
		if (logsw.warnQ != null) {
			StackTraceElement[] ste = new Throwable().getStackTrace();
			logsw.warnQ.offer(messageFormat("WARN  ", ste[1].getClassName(), ste[1].getMethodName(), message, args));
		}
	}

	/**
	 * Same layout as error(Throwable, ...), written to the warning file.
	 */
	public void warn(Throwable e, String message, Object... args) {
		if (logsw == null) {
			return;
		}
		if (logsw.warnQ != null) {
			StackTraceElement[] ste = new Throwable().getStackTrace();
			logsw.warnQ.offer(messageFormat("WARN  ", ste[1].getClassName(), ste[1].getMethodName(), message, args) + "\t" + e.getMessage() + "\n");
		}
	}

	public void info(String message, Object... args) {
		if (logsw == null) {
			return;
		}
		if (logsw.infoQ != null) {
			StackTraceElement[] ste = new Throwable().getStackTrace();
			logsw.infoQ.offer(messageFormat("INFO  ", ste[1].getClassName(), ste[1].getMethodName(), message, args));
		}
	}

	public void debug(String message, Object... args) {
		if (logsw == null) {
			return;
		}
		// Nothing is built, not even the stack trace, while this level's queue is null.
		if (logsw.debugQ != null) {
			StackTraceElement[] ste = new Throwable().getStackTrace();
			logsw.debugQ.offer(messageFormat("DEBUG  ", ste[1].getClassName(), ste[1].getMethodName(), message, args));
		}
	}

	/**
	 * Builds date, <thread>, level and class:method, appends the message, then hands the whole
	 * string to String.format with args. In the message, each conversion other than %% and %n
	 * takes one argument in order, and a conversion left without an argument is doubled so it
	 * prints as text. If String.format still rejects the string, the unformatted text is returned,
	 * doubled signs included.
	 */
	private String messageFormat(String level, String className, String pname, String message, Object... args) {
		StringBuilder sb = new StringBuilder(256);
		sb.append(getDate());
		sb.append("<");
		sb.append(Thread.currentThread().getName());
		sb.append("> ");
		sb.append(level);
		sb.append(className);
		sb.append(":");
		sb.append(pname);
		sb.append(", ");
		int i = 0;
		int argsIndex = 0;
		// escape '%' in the prefix so String.format keeps it literal
		while ((i = sb.indexOf("%", i)) >= 0) {
			// A %% already present is stepped over whole so it is not doubled again; the prefix
			// ends in ", " so i + 1 stays inside the builder here.
			if (sb.charAt(i + 1) == '%') {
				i++;
				i++;
				continue;
			}
			// Example: a thread named a%b becomes a%%b and prints as a%b.
			sb.insert(i, '%');
			i++;
			i++;
		}
		sb.append(message);
		// match conversions to arguments; byte[] for %s is shown as text plus hex
		while ((i = sb.indexOf("%", i)) >= 0) {
			// A "%" at the very end of the message is left as it is; "%%" and "%n" take no argument.
			if (sb.length() <= i + 1 || sb.charAt(i + 1) == '%' || sb.charAt(i + 1) == 'n') {
				i++;
				i++;
				continue;
			}
			// Example: message "n=%d id=%s" with the single argument 5: %d takes 5, %s finds none
			// and becomes %%s, so the line reads n=5 id=%s.
			if (argsIndex >= args.length) {
				sb.insert(i, '%');
				i++;
				i++;
				continue;
			}
			switch (sb.charAt(i + 1)) {
			case 's':
				// A byte[] for %s is replaced inside args itself, so a caller passing its own
				// Object[] sees the new String there; the text is decoded with the platform
				// default charset and followed by [HEX: and Forms.byteToHexString's result.
				if (args[argsIndex] != null && args[argsIndex].getClass().isArray() && args[argsIndex].getClass().getComponentType() == byte.class) {
					args[argsIndex] = new String((byte[]) args[argsIndex]) + "[HEX:" + Forms.byteToHexString((byte[]) args[argsIndex]) + "]";
				}
				argsIndex++;
				break;
			default:
				// Any other character after %, including a width or index such as the 5 in %5d,
				// still counts as taking the next argument.
				argsIndex++;
				break;
			}
			i++;
		}
		sb.append("\r\n");
		String source = sb.toString();
		try {
			return String.format(source, args);
		} catch (IllegalFormatException ex) {
			return source;
		}
	}

	String getDate() {
		// SimpleDateFormat is not safe to share between threads.
		synchronized (dateFormat) {
			return dateFormat.format(new Date());
		}
	}
}
