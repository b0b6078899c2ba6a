/*
 * Defines the framework's error codes, each pairing a description string with a negative integer.
 * The codes are grouped by hundreds: general failures near -100, then the queue, configuration,
 * log, socket and parameter groups, and -999 for unknown. The enum implements HsmDriver.ErrorCodes
 * so callers read the code and description through that interface. getInstance turns a raw integer
 * back into a constant.
 */
package cn.torbenia.duty;

/**
 * 错误信息枚举定义
 * 
 */
public enum ErrorCodes implements HsmDriver.ErrorCodes
{
	/**
	 * FRMERR_OK is the only constant with code 0; every other code is negative.
	 */
	FRMERR_OK("\u6ca1\u6709\u9519\u8bef", 0), FRMERR_FAILED( "\u64cd\u4f5c\u5931\u8d25", -100),
	FRMERR_THREAD_FAILED("\u7ebf\u7a0b\u521b\u5efa\u5931\u8d25", -101), FRMERR_MEM_NULL("\u5f02\u5e38\u7684\u7a7a\u6570\u636e", -102),
	/** Queue异常 **/
	FRMERR_QUEUE("\u961f\u5217\u64cd\u4f5c\u5931\u8d25", -200),
	FRMERR_QUEUE_EMPTY("\u5f53\u524d\u64cd\u4f5c\u961f\u5217\u4e3a\u7a7a", -201),
	FRMERR_QUEUE_FIND("\u67e5\u627e\u961f\u5217\u5931\u8d25", -202),
	/** Config异常 **/
	FRMERR_CONFIG("\u914d\u7f6e\u4fe1\u606f\u5904\u7406\u5931\u8d25", -300) ,
	FRMERR_CONFIG_HANDLE( "\u914d\u7f6e\u4fe1\u606f\u5bf9\u8c61\u9519\u8bef", -301),
	FRMERR_CONFIG_INFO_NULL( "\u65e0\u6cd5\u83b7\u53d6\u914d\u7f6e\u4fe1\u606f", -302),
	FRMERR_CONFIG_FILE_READ("\u8bfb\u53d6\u914d\u7f6e\u6587\u4ef6\u5931\u8d25", -303),
	FRMERR_CONFIG_FILE_NAME("\u914d\u7f6e\u6587\u4ef6\u540d\u79f0\u65e0\u6548", -304),
	FRMERR_DEVMODEL_INVALID("\u4e0d\u652f\u6301\u7684\u8bbe\u5907\u578b\u53f7", -305),
	FRMERR_CONFIG_PARAMETER("\u914d\u7f6e\u53c2\u6570\u65e0\u6548", -306),
	/** Log异常 **/
	FRMERR_LOG("\u65e5\u5fd7\u5904\u7406\u5931\u8d25", -400),
	FRMERR_LOG_INFO_NULL("\u65e5\u5fd7\u4fe1\u606f\u4e3a\u7a7a", -401),
	FRMERR_LOG_INFO_FAILED("\u8bb0\u5f55\u65e5\u5fd7\u4fe1\u606f\u5931\u8d25", -402),
	FRMERR_LOG_LEVEL("\u65e0\u6cd5\u8bc6\u522b\u7684\u65e5\u5fd7\u7c7b\u522b", -403),
	/** Socket连接 **/
	FRMERR_SOCKET("Socket\u64cd\u4f5c\u5931\u8d25", -500),
	FRMERR_SOCKET_CREATE( "\u521b\u5efaSocket\u5931\u8d25", -501),
	FRMERR_SOCKET_CONNECT( "Socket\u8fde\u63a5\u5931\u8d25", -502),
	FRMERR_SOCKET_TIMEOUT("Socket\u8fde\u63a5\u8d85\u65f6", -503),
	FRMERR_SOCKET_CONFIGERR("\u8bfb\u53d6\u914d\u7f6e\u4fe1\u606f\u51fa\u9519", -504),
	FRMERR_SOCKET_SET("Socket\u8fde\u63a5\u672a\u5c31\u7eea", -505),
	FRMERR_SOCKET_SEND( "Socket\u5199\u51fa\u9519", -506),
	FRMERR_SOCKET_RECEIVE( "Socket\u8bfb\u51fa\u9519", -507),
	FRMERR_SOCKET_NODEVICE("\u6ca1\u6709\u5408\u9002\u7684\u53ef\u7528\u8bbe\u5907", -508),
	FRMERR_SOCKET_SERVERPORT("\u6307\u5b9a\u4e3b\u673a\u7aef\u53e3\u4e0d\u53ef\u8fbe", -509),
	/** 参数异常 **/
	FRMERR_PARAMETER("\u53c2\u6570\u5f02\u5e38", -600),
	FRMERR_PARAMETER_NULL("\u4e0d\u5408\u7406\u7684\u7a7a\u53c2", -601),
	FRMERR_PARAMETER_VALUE("\u53c2\u6570\u53d6\u503c\u4e0d\u5141\u8bb8", -602),
	FRMERR_PARAMETER_LENGTH("\u53c2\u6570\u6570\u636e\u957f\u5ea6\u4e0d\u5141\u8bb8", -603),
	FRMERR_ALGORITHM_INVALID("\u4e0d\u652f\u6301\u7684\u7b97\u6cd5\u6807\u8bc6", -604),
	FRMERR_CHECK("\u6570\u636e\u6821\u9a8c\u5931\u8d25", -610),
	/**
	 * FRMERR_UNKNOWN is also the fallback that getInstance returns for any integer not listed
	 * here.
	 */
	FRMERR_UNKNOWN( "\u672a\u77e5\u9519\u8bef", -999);

	private int errorCode;
	private String describe;

	/**
	 * The arguments run description first and code second, the reverse of the order toString
	 * prints them in.
	 */
	private ErrorCodes(String describe, int errorCode)
	{
		this.describe = describe;
		this.errorCode = errorCode;
	}

	/**
	 * This is a linear scan over values() that returns the first constant whose code matches. The
	 * codes are all distinct, so the match is unique. An unlisted value such as -700 returns
	 * FRMERR_UNKNOWN, whose own code is -999, not the value passed in.
	 */
	public static HsmDriver.ErrorCodes getInstance(int errorCode)
	{
		for (ErrorCodes phase : values())
		{
			if (phase.errorCode == errorCode)
				return phase;
		}
		return FRMERR_UNKNOWN;
	}

	public String toString()
	{
		// For FRMERR_QUEUE this gives " Error [-200] ," followed by its description, with a
		// leading space and no space after the comma.
		return " Error [" + errorCode + "] ," + describe;
	}

	@Override
	public int getCode()
	{
		return this.errorCode;
	}

	@Override
	public String getDescribe()
	{
		return this.describe;
	}

}
