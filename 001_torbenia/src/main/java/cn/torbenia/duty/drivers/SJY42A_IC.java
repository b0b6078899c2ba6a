/*
 * Talks to one hardware security module through two-byte commands. Commands builds each request as
 * the ASCII command code followed by raw parameter bytes. It checks each reply: the first two
 * bytes must repeat the code with its second byte raised by one, and the next two ASCII digits are
 * a status. ErrorCodes maps those status numbers to texts. The driver uses Commands for the
 * serial-number query and the heartbeat, and frames a message with a big-endian two-byte length.
 */
package cn.torbenia.duty.drivers;

import cn.torbenia.duty.hsmDriver;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

import java.util.Arrays;

public class SJY42A_IC extends hsmDriver {
	/**
	 * 加密机命令字，返回命令字为命令字第二字节加一
	 */
	public enum Commands implements hsmDriver.Commands {
		/**
		 * 获取加密机基本信息
		 */
		CommandNC("CommandNC", "NC".getBytes()),
		/**
		 * 连接测试
		 */
		Command1M("Command1M", "1M".getBytes()),
		/**
		 * 产生随机数
		 */
		Command1B("Command1B", "1B".getBytes()),
		/**
		 * 导入子根密钥
		 */
		Command2B("Command2B", "2B".getBytes()),
		;

		private String Name;
		/**
		 * 命令字
		 */
		private byte[] Command;

		/**
		 * 返回命令字
		 */
		private byte[] rCommand;

		/**
		 * The reply code is derived once here: for "1M" the second byte 'M' plus one is 'N', so
		 * replies must begin "1N"; "NC" expects "ND". A null command leaves both codes null.
		 */
		Commands(String Name, byte[] Command) {
			this.Name = Name;
			if(Command != null) {
				this.Command = Command;
				this.rCommand = new byte[2];
				rCommand[0] = Command[0];
				rCommand[1] = (byte)(Command[1]+1); 
			}else {
				rCommand = null;
				this.Command = null;
			}
			
		}
		/**
		 * Every parameter is checked before any is written, so one null throws RuntimeException
		 * and no partial buffer comes back. With no parameters, or a null array, the buffer holds
		 * only the code. Example: Command1B with "0008" gives "1B0008".
		 */
		@Override
		public Bytes packageBuffer(byte[]... parameters) {
			int size=0;
			if(parameters != null) {
				size = parameters.length;
			}
			for(int i = 0; i < size; i++) {
				if(parameters[i] == null)
					throw new RuntimeException("parameters cannot be null.");
			}
			Bytes bytes = new Bytes(getCmdCode());
			for(int i = 0; i < size; i++) {
				bytes.writeBytes(parameters[i]);
			}
			return bytes;
		}


		/**
		 * Replies shorter than four bytes throw TAException. Example: "1N00" returns 0 and "1N21"
		 * returns 21, which ErrorCodes.getInstance maps to KeyNExist. Status text that is not a
		 * number throws NumberFormatException from parseInt instead.
		 */
		@Override
		public int checkResponse(byte[] response) throws TAException {
			if(response == null || response.length < 4)
				throw new TAException("Response Data Error.");
			int offset = 0;
			byte[] rCmdCode = new byte[2];
			System.arraycopy(response, offset, rCmdCode, 0, 2);
			offset +=2 ;
			if(!Arrays.equals(rCmdCode, this.getRCmdCode()))
				throw new TAException("Response Command Error ["+ new String(rCmdCode) +"].");
			// The code buffer is reused to hold the two status characters.
			System.arraycopy(response, offset, rCmdCode, 0, 2);
			offset +=2;
			return Integer.parseInt(new String(rCmdCode));
		}
		@Override
		public byte[] getCmdCode() {
			return Command;
		}
		@Override
		public byte[] getRCmdCode() {
			return rCommand;
		}
		@Override
		public String getCmdName() {
			return Name;
		}
		

		
	}
	

	public enum ErrorCodes implements hsmDriver.ErrorCodes {
		/**
		 * 没有错误
		 */
		Ok("没有错误", 0),
		/**
		 * 报文命令码无效
		 */
		CmdInvalid("报文命令码无效", 1),
		/**
		 * 报文长度错误
		 */
		CmdLength("报文长度错误", 2),
		/**
		 * 内部函数错误
		 */
		FuncFailed("内部函数错误", 6),
		/**
		 * BCD码错误
		 */
		BCDEncode("BCD码错误", 10),
		/**
		 * UNBCD码错误
		 */
		BCDDecode("UNBCD码错误", 11),
		/**
		 * 密钥类型无效
		 */
		KeyType("密钥类型无效", 12),
		/**
		 * 输入数据长度无效
		 */
		DataLength("输入数据长度无效", 14),
		/**
		 * 输入数据错误
		 */
		Data("输入数据错误", 15),
		/**
		 * 数据打padding错误
		 */
		Padding("数据打padding错误", 16),
		/**
		 * 数据解padding错误
		 */
		UnPadding("数据解padding错误", 17),
		/**
		 * 密钥索引无效
		 */
		KeyIndex("密钥索引无效", 20),
		/**
		 * 密钥不存在
		 */
		KeyNExist("密钥不存在", 21),
		/**
		 * 密钥无效
		 */
		KeyInvalid("密钥无效", 22),
		/**
		 * 密钥长度无效
		 */
		KeyLength("密钥长度无效", 23),
		/**
		 * 密钥奇校验错误
		 */
		KeyOdd("密钥奇校验错误", 24),
		/**
		 * 密钥分散次数无效
		 */
		KeyDeriveTime("密钥分散次数无效", 25),
		/**
		 * 密钥分散错误
		 */
		KeyDerive("密钥分散错误", 26),
		/**
		 * 会话密钥模式错误
		 */
		SessionKeyMode("会话密钥模式错误", 27),
		/**
		 * 验证MAC失败
		 */
		MacVerify("验证MAC失败", 32),
		/**
		 * PIN格式代码错误
		 */
		PinMode("PIN格式代码错误", 40),
		/**
		 * 解析PIN Block失败
		 */
		PinblockAnalysis("解析PIN Block失败", 41),
		/**
		 * 封装PIN Block失败
		 */
		PinblockPackage("封装PIN Block失败", 42),
		/**
		 * PIN无效
		 */
		PinInvalid("PIN无效", 43),
		/**
		 * RSA索引无效
		 */
		RsaIndexInvalid("RSA索引无效", 50),
		/**
		 * RSA密钥不存在
		 */
		RsaKeyNExist("RSA密钥不存在", 51),
		/**
		 * RSA密钥无效
		 */
		RsaKeyInvalid("RSA密钥无效", 52),
		/**
		 * RSA密钥模无效
		 */
		RsaKeyModInvalid("RSA密钥模无效", 55),
		/**
		 * RSA密钥指数无效
		 */
		RsaKeyExpInvalid("RSA密钥指数无效", 56),
		/**
		 * RSA ANSI编码错误
		 */
		RsaAsniEncode("RSA ANSI编码错误", 57),
		/**
		 * RSA 解ANSI编码错误
		 */
		RsaAsniDecode("RSA 解ANSI编码错误", 58),
		/**
		 * 产生ARQC错误
		 */
		ArqcGenFailed("产生ARQC错误", 61),
		/**
		 * 产生ARPC错误
		 */
		ArpcGenFailed("产生ARPC错误", 62),
		/**
		 * 验证ARQC错误
		 */
		ArqcVerifyFailed("验证ARQC错误", 63),
		/**
		 * 模式标识错误
		 */
		ModFlagFailed("模式标识错误", 64),
		/**
		 * MAC模式标识错误
		 */
		MacModFlagInvalid("MAC模式标识错误", 65),
		/**
		 * 加解密算法标识无效
		 */
		EncModeInvalid("加解密算法标识无效", 66),
		/**
		 * IV无效
		 */
		IvInvalid("IV无效", 67),
		/**
		 * Padding模式无效
		 */
		PaddingModeInvalid("Padding模式无效", 68);
		
		private int errorCode;
		private String describe;

		private ErrorCodes(String describe, int errorCode) {
			this.describe = describe;
			this.errorCode = errorCode;
		}

		/**
		 * 说明:<BR>
		 * 根据错误码返回枚举对象，未找到时返回null<BR>
		 * 
		 * @param errorcode
		 * @return
		 */
		public static hsmDriver.ErrorCodes getInstance(int errorcode) {
			// Searches the constants in declaration order; an unlisted code such as 3 gives null,
			// which the TAException error-code constructors turn into no added text.
			for (ErrorCodes er : ErrorCodes.values()) {
				if (er.errorCode == errorcode) {
					return er;
				}
			}
			return null;
		}

		/**
		 * Renders Ok as " Error [0] ,没有错误"; the leading space separates it from the message
		 * TAException puts in front.
		 */
		@Override
		public String toString() {
			return new StringBuilder(" Error [").append(errorCode)
					.append("] ,").append(describe).toString();
		}

		/**
		 * 说明:<BR>
		 * 返回当前枚举的错误码 <BR>
		 * 
		 * 
		 * @return
		 */
		public int getCode() {
			return errorCode;
		}

		/**
		 * 说明:<BR>
		 * 返回当前枚举的错误描述<BR>
		 * 
		 * 
		 * @return
		 */
		public String getDescribe() {
			return describe;
		}
	}
	
	
	public SJY42A_IC() throws TAException {
		super("SJJ1310",null);
		
	}

	/**
	 * The total is the base-class head length plus the command length plus the tail length, stored
	 * high byte first: 300 gives 0x01, 0x2C. Only the low 16 bits are kept.
	 */
	@Override
	public byte[] calcLengthHead(int cmdLength) {
		byte[] head = new byte[2];
		int tlength = msgHeadLength + cmdLength + msgTailLength;
		head[1] =(byte)((tlength>>0)&0xff);
		head[0] =(byte)((tlength>>8)&0xff);
		return head;
	}

	@Override
	public byte[] packageGetSerial() {
		return Commands.CommandNC.getCmdCode();
	}

	/**
	 * A reply shorter than 12 bytes gives arraycopy a negative start index, which throws an index
	 * exception.
	 */
	@Override
	public String parseGetSerial(byte[] response) {
		// 序列号为响应的最后12字节
		byte[] baSerial = new byte[12];
		System.arraycopy(response, response.length-12, baSerial, 0, 12);
		
		return new String(baSerial);
	}

	/**
	 * The heartbeat request is "1M" followed by the ASCII text "0016".
	 */
	@Override
	public byte[] packageHeartbeat() {
		return Commands.Command1M.packageBuffer().writeString("0016");
	}

	/**
	 * A TAException is logged and leaves rc at -1, so only a reply starting "1N" with status "00"
	 * gives true.
	 */
	@Override
	public boolean parseHeartbeat(byte[] response) {
		int rc = -1;
		try {
			rc = Commands.Command1M.checkResponse(response);
		} catch (TAException e) {
			log.error(e, "PackageCommand of 1M Failed");
		}
		if(rc == 0) 
			return true;
		return false;
	}

}
