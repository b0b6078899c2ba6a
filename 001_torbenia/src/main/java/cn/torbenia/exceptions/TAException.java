package cn.torbenia.exceptions;

import cn.torbenia.duty.hsmDriver;

public class TAException extends Exception {

	private static final long serialVersionUID = 8653012635371289584L;
	
	public TAException(String message) {
        super(message);
    }

    /**
     * The error code's text follows the message directly, e.g. "Failed" with Ok gives "Failed
     * Error [0] ,没有错误". A code that is not listed (null) adds nothing.
     */
    public TAException(hsmDriver.ErrorCodes errCode, String message) {
        super(message + (errCode == null ? "" : errCode.toString()));
    }

    public TAException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * With arguments the message is String.format(format, args); without, the format is the
     * message as it is.
     */
    public TAException(String format, Object... args) {
        super(format(format, args));
    }

    public TAException(Throwable cause, String format, Object... args) {
        super(format(format, args), cause);
    }

    public TAException(Throwable cause, hsmDriver.ErrorCodes errCode, String message) {
        this(errCode, message);
        initCause(cause);
    }

    public TAException(hsmDriver.ErrorCodes errCode, String format, Object... args) {
        this(errCode, format(format, args));
    }

    private static String format(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(format, args);
    }

}
