/*
 * Keeps one shared logger that turns printf-style calls into timestamped lines and hands each line
 * to the noteQueue for its level (error, warn, info or debug). getInstance(configuration) reads
 * the LOGGER settings for file size, directory and enabled levels, and creates a queue for each
 * enabled level. Each logging method skips levels with no queue. Otherwise it builds the line with
 * messageFormat, naming the calling class and method taken from the stack trace, and offers it to
 * the queue. That queue's own thread writes it to disk.
 */
package cn.torbenia.duty;

import cn.torbenia.kits.Forms;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IllegalFormatException;

import javax.naming.ConfigurationException;

public class logger {
    static private logger log = null;

    static private final String formate = "yyyy-MM-dd HH:mm:ss ";

    private logSW logsw = null;

    private class logSW {
        noteQueue errorQ = null;

        noteQueue warnQ = null;

        noteQueue infoQ = null;

        noteQueue debugQ = null;
    }

    private final static String cfgDomain = "LOGGER";

    private int maxFileLength = 0;

    private String filePath = null;

    private static final String fileError = "taRecord_Error.log";

    private static final String fileWarn = "taRecord_Warn.log";

    private static final String fileInfo = "taRecord_Info.log";

    private static final String fileDebug = "taRecord_Debug.log";

    /**
     * Each call re-reads the settings and builds fresh queues for the levels listed under logsw,
     * even when the singleton already exists. A level that is not listed keeps whatever queue it
     * held before.
     */
    public static synchronized logger getInstance(configuration conf) {
        if (log == null) {
            log = new logger();
        }

        if (log.logsw == null) {
            log.logsw = log.new logSW();
        }
        try {
            // MaxFileLength is given in kilobytes, so 16000 becomes 16384000 bytes, the same
            // figure used as the fallback.
            log.maxFileLength = conf.getValueInt(cfgDomain, "MaxFileLength") * 1024;
        } catch (ConfigurationException e) {
            log.maxFileLength = 16384000;
        }

        try {
            log.filePath = conf.getValue(cfgDomain, "logPath");
        } catch (ConfigurationException e) {
            log.filePath = null;
        }
        if (log.filePath == null) {
            try {
                // With no logPath setting, logs go to the classpath root, URL-decoded so that
                // "%20" becomes a space. When there is no root resource, getResource returns null
                // and getPath throws, which falls back to "./".
                log.filePath = URLDecoder.decode(logger.class.getResource("/").getPath(),"UTF-8");
            } catch (UnsupportedEncodingException | NullPointerException e1) { // no root resource
                log.filePath ="./";
            }
        }
        
        // Paths are normalised so that a file name can be appended directly, for example "C:\logs"
        // becomes "C:/logs/".
        log.filePath = log.filePath.replace("\\","/");
        if (!log.filePath.endsWith("/")) {
            log.filePath += "/";
        }

        if (conf.existValue(cfgDomain, "logsw", "error")) {
            // noteQueue.getInstance returns null when the file cannot be opened, which leaves this
            // level switched off.
            log.logsw.errorQ = noteQueue.getInstance(
                "error",
                log.filePath + fileError,
                log.maxFileLength);
        }
        if (conf.existValue(cfgDomain, "logsw", "warn")) {
            log.logsw.warnQ = noteQueue.getInstance(
                "warn",
                log.filePath + fileWarn,
                log.maxFileLength);
        }
        if (conf.existValue(cfgDomain, "logsw", "info")) {
            log.logsw.infoQ = noteQueue.getInstance(
                "info",
                log.filePath + fileInfo,
                log.maxFileLength);
        }
        if (conf.existValue(cfgDomain, "logsw", "debug")) {
            log.logsw.debugQ = noteQueue.getInstance(
                "debug",
               log. filePath + fileDebug,
                log.maxFileLength);
        }

        return log;
    }

    /**
     * Never configures anything. If no logger exists yet, it creates one with every queue null, so
     * all logging calls are skipped until getInstance(configuration) runs.
     */
    public static synchronized logger getInstance() {
        if (log == null) {
            log = new logger();

            if (log.logsw == null) {
                log.logsw = log.new logSW();
            }

            log.maxFileLength = 16384000;

            log.logsw.errorQ = null;

            log.logsw.warnQ = null;

            log.logsw.infoQ = null;

            log.logsw.debugQ = null;

        }
        return log;
    }

    /**
     * Stops each queue's writer and drops logsw. After this, every logging method sees a null
     * switch and does nothing.
     */
    public void finalize() {
        if(logsw!=null){
            if (logsw.debugQ!= null) {
                logsw.debugQ.finalize();
                logsw.debugQ= null;
            }
            if (logsw.errorQ!= null) {
                logsw.errorQ.finalize();
                logsw.errorQ= null;
            }
            if (logsw.infoQ!= null) {
                logsw.infoQ.finalize();
                logsw.infoQ= null;
            }
            if (logsw.warnQ!= null) {
                logsw.warnQ.finalize();
                logsw.warnQ= null;
            }
            logsw =  null;     
        }
        
        try {
            super.finalize();
        } catch (Throwable e) {}
    }

    // Frame 3 is the caller of the public logging method.
    private String getClassPath() {
        return Thread.currentThread().getStackTrace()[3].getClassName(); 
    }

    /**
     * Uses the same frame depth as getClassPath, so it must also be called directly from a public
     * logging method.
     */
    private String getMethodName() {
        return Thread.currentThread().getStackTrace()[3].getMethodName(); 
    }

    /**
     * Sits at the same stack depth as the logging methods, so it prints the class and method of
     * whoever called printMethodInfo.
     */
    public void printMethodInfo() {
        System.out.println(getClassPath());
        System.out.println(getMethodName());
    }


    public void error(int errorCode, String formater, Object... args) {
        if ((log.logsw != null) && (log.logsw.errorQ != null)) {

            // The numeric code goes into the level tag, so code 5 gives "ERROR[5] ".
            logsw.errorQ.offer(messageFormat("ERROR[" + errorCode + "] ", getClassPath(), getMethodName(), formater, args));

        }
    }
    public void error(hsmDriver.ErrorCodes errorCode, String formater, Object... args) {

        if ((log.logsw != null) && (log.logsw.errorQ != null)) {

            logsw.errorQ.offer(messageFormat("ERROR[" + errorCode.toString() + "] ", getClassPath(), getMethodName(), formater, args));

        }
    }
    

    public void error(String formater, Object... args) {
        if (log.logsw != null && log.logsw.errorQ != null) {
            logsw.errorQ.offer(messageFormat("ERROR ", getClassPath(), getMethodName(), formater, args));
        }
    }

    public void error(Throwable cause, String formater, Object... args) {
        if (log.logsw != null && log.logsw.errorQ != null) {
            // messageFormat already ends the line with a newline, so the cause's message lands on
            // its own tab-indented line.
            logsw.errorQ.offer(messageFormat("ERROR ", getClassPath(), getMethodName(), formater, args)
                       + "\t" + cause.getMessage() + "\n");
        }
    }

    public void warn(String formater, Object... args) {
        if (logsw != null && logsw.warnQ != null) {
            logsw.warnQ.offer(messageFormat("WARN  ", getClassPath(), getMethodName(), formater, args));
        }
    }

    public void warn(Throwable cause, String formater, Object... args) {
        if (logsw != null && logsw.warnQ != null) {
            logsw.warnQ.offer(messageFormat("WARN  ", getClassPath(), getMethodName(), formater, args)
                    + "\t" + cause.getMessage() + "\n");
        }
    }

    public void info(String formater, Object... args) {
        if (logsw != null && logsw.infoQ != null) {
            logsw.infoQ.offer(messageFormat("INFO  ", getClassPath(), getMethodName(), formater, args));
        }
    }

    public void debug(final String formater, Object... args) {
        if (logsw != null && logsw.debugQ != null) {
            logsw.debugQ.offer(messageFormat("DEBUG  ", getClassPath(), getMethodName(), formater, args));
        }
    }

    // Byte array arguments for %s are rendered as hex strings.
    private static String messageFormat(String genre,
            String className,
            String method,
            String formater,
            Object ... args) {
        // idx scans the builder for '%' signs, and offset counts which argument each specifier
        // consumes.
        int idx = 0;
        int offset = 0;

        StringBuilder sbMessage = new StringBuilder(256);

        // The prefix reads "<date> <thread> TAG class:method, ", and the date pattern supplies its
        // own trailing space.
        sbMessage.append(getDate());
        sbMessage.append("<");
        sbMessage.append(Thread.currentThread().getName());
        sbMessage.append("> ");
        sbMessage.append(genre);
        sbMessage.append(className);
        sbMessage.append(":");
        sbMessage.append(method);
        sbMessage.append(", ");
        sbMessage.append(formater);
        // Every unescaped '%' other than "%%" and "%n" uses up one argument in order, so offset
        // always points at the argument for the current specifier.
        while ( (idx = sbMessage.indexOf("%", idx)) >= 0) {
            // A '%' preceded by a backslash is passed over without using up an argument.
            if (sbMessage.charAt(idx - 1) == '\\') {
                idx++;
                continue;
            }

            switch (sbMessage.charAt(idx + 1)) {
            case '%':
            case 'n':
                idx += 2;
                continue;
            case 's':
                // Only %s arguments are inspected. A byte array is replaced in the args array
                // itself by the bracketed hex text from Forms.byteToHexString, so String.format
                // prints that text rather than the array's identity.
                if (args[offset] != null && args[offset].getClass().isArray() &&
                    (args[offset].getClass().getComponentType() == byte.class)) {
                    args[offset] = "[" + Forms.byteToHexString( (byte[]) args[offset]) + "]";
                }
                offset++;
                idx++;
                break;
            // Other conversions such as %d or %x still consume one argument, which keeps later %s
            // checks aligned with the right argument.
            default:
                offset++;
                idx++;
            }
        }
        // The newline is added before formatting, so every queued line ends in one.
        sbMessage.append("\n");

        String newForm = sbMessage.toString();

        try {
            return String.format(newForm, args);
        } catch (IllegalFormatException e) { // an argument that does not fit its conversion
            // The caller still gets a line, with its specifiers left unfilled.
            return newForm;
        }

    }

    static String getDate() {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe and
        // logging runs on many threads.
        return new SimpleDateFormat(formate).format(new Date());
    }

    /**
     * Prints a sample timestamp, a string length and a timestamp in the style noteQueue uses to
     * rename an existing log file.
     */
    public static void main(String[] args) {
        System.out.println(getDate());

        String str = "Test String Message\n Message\n";

        System.out.println(str.length());

        System.out.println(new SimpleDateFormat("-yyMMddHHmmss").format(new Date()));
    }
}
