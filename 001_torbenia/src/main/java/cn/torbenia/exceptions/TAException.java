package cn.torbenia.exceptions;

import cn.torbenia.duty.hsmDriver;

public class TAException extends Exception {

	private static final long serialVersionUID = 8653012635371289584L;
	
	public TAException(String message) {
        super(message);
    }

    /**
     * The error code's text follows the message directly, e.g. "Failed" with Ok gives "Failed
     * Error [0] ,没有错误".
     */
    public TAException(hsmDriver.ErrorCodes errCode, String message) {
        super(message + errCode.toString());
    }

    public TAException(String message, Throwable cause) {
        super(message, cause);
    }

}
