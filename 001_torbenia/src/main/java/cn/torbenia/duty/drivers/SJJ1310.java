/*
 * Drives an SJJ1310 hardware security module through a two-letter command protocol. The Commands
 * constants build requests by putting the two ASCII command bytes ahead of any parameters. They
 * check replies against a response code whose second letter is one higher, followed by a two-digit
 * decimal status that ErrorCodes maps to a description. The driver methods use NC to fetch the
 * device serial and CR as a heartbeat, and size each frame with a two-byte length head.
 */
package cn.torbenia.duty.drivers;

import cn.torbenia.duty.hsmDriver;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

import java.util.Arrays;

public class SJJ1310 extends hsmDriver {

	/**
	 * 服务器消息定义
	 */
	public enum Commands implements hsmDriver.Commands {
		CommandNC("CommandNC", new byte[] { 0x4e, 0x43 }),
		CommandCR("CommandCR", new byte[] { 0x43, 0x52 });

		private String Name;
		private byte[] Command;
		private byte[] rCommand;

		Commands(String name, byte[] cmd) {
			this.Name = name;
			if (cmd != null) {
				this.Command = cmd;
				this.rCommand = new byte[2];
				this.rCommand[0] = cmd[0];
				// The response code is the request code with its second byte raised by one: NC
				// (0x4e 0x43) expects replies starting 0x4e 0x44, "ND", and CR expects "CS".
				this.rCommand[1] = (byte) (cmd[1] + 1);
			} else {
				this.rCommand = null;
				this.Command = null;
			}
		}

		@Override
		public Bytes packageBuffer(byte[]... parameters) {
			int size = 0;
			if (parameters != null) {
				size = parameters.length;
			}
			// Every parameter is checked for null before anything is written, so a bad call builds
			// no partial buffer; a null varargs array counts as zero parameters.
			for (int i = 0; i < size; i++) {
				if (parameters[i] == null) {
					throw new RuntimeException("parameters cannot be null.");
				}
			}
			Bytes bytes = new Bytes(getCmdCode());
			for (int i = 0; i < size; i++) {
				bytes.writeBytes(parameters[i]);
			}
			return bytes;
		}

		@Override
		public int checkResponse(byte[] response) throws TAException {
			// Needs at least six bytes: the two-byte response code plus four more, though only the
			// first two of those four are read as the status.
			if (response == null || response.length < getRCmdCode().length + 4) {
				throw new TAException("Response Data Error.");
			}
			int offset = 0;
			byte[] rCmdCode = new byte[getRCmdCode().length];
			System.arraycopy(response, offset, rCmdCode, 0, rCmdCode.length);
			offset += rCmdCode.length;
			if (!Arrays.equals(rCmdCode, getRCmdCode())) {
				throw new TAException("Response Command Error [" + new String(rCmdCode) + "].");
			}
			// Reuses the two-byte array to hold the ASCII status digits, so a reply "CS05..."
			// yields 5; non-digit bytes make parseInt throw NumberFormatException, which is not
			// wrapped in TAException.
			System.arraycopy(response, offset, rCmdCode, 0, 2);
			offset += 2;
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

	};

	public enum ErrorCodes implements hsmDriver.ErrorCodes{
		Ok("没有错误", 00),
		VerifyOrOE("验证错误或密钥奇校验错误", 01),
		AlgKeyLength("算法的密钥长度不符合", 02), 
		AlgType("无效的算法模式", 03),
		KeyTypeCode("无效的密钥类型代码", 04),
		KeyLengthFlag("无效的密钥长度标识", 05),
		KeyComponent("无效的密钥成份个数或非法的偏移量", 06),
		KcvComparsion("密钥校验值对比失败", 07),
		DataType("输入数据类型无效", 8),
		ExpKeyNum("导出的密钥个数无效", 9),
		SrckeyOddCheck("源密钥奇校验错误",10), 
		KeyArea("用户存储区内容无效。复位、重启或覆盖", 12),
		Lmk("LMK 错误", 13),
		Pin_lmk("LMK组003-005 下加密的PIN无效", 14),
		DataInvalid("无效的输入数据 (无效的格式，无效的字符，或输入的数据长度不够等)",15),
		OutputDevice("控制台或打印机没有准备好/没有连接", 16),
		Unauthorised("加密机没有在授权状态，或不允许输出明文PIN", 17), 
		FormatNotInit("文档格式定义没有加载",18), 
		DieboldInvalid("指定的 Diebold 表无效", 19),
		PinInvalid("PIN数据块没有包含有效的值", 20), 
		IndexInvalid("无效的索引值，或索引/数据长度数溢出",21),
		PanInvalid("无效的帐号", 22), 
		PinFormat("无效的PIN数据块格式代码", 23), 
		PinLength("PIN 的长度不到4位或超过12位",24), 
		TransTable("十进制转换表不正确", 25),
		KeyFlag("密钥标识错",26), 
		KeyLength("密钥长度错",27), 
		KeyType("无效的密钥类型",28),
		FunctionInvalid("密码功能不允许",29), 
		RefNo("无效的用户参考号",30), 
		OutofPinSpace("PIN申请函批处理空间不足",31), 
		TypeInput("输入类型无效，RSA算法标识、MAC报文块模式，ICV模式，交易模式等",32), 
		LmkSpaceError("LMK密钥交换存储区有故障",33), 
		MacMode("MAC算法模式无效", 34), 
		MacValueMode("MAC取值方式无效",35), 
		DispLevel("密钥分散级数无效",36),
		FactorType("会话密钥类型无效",37),
		FactorMode("会话密钥算法类型错误",38), 
		PaddingMode("非法的数据padding类型",39),
		DeviceCV("无效的固件校验值",40),
		DeviceError("内在的硬件/软件错误。RAM损坏，无效的错误代码等",41),
		OperationError("密码运算失败",42), 
		DeDERError("DER解码失败",43), 
		KeyNotExit("密钥不存在", 45),
		KeyError("密钥错误", 49),
		MsgHeaderInvalid("无效的消息头",51),
		AsymKeyInvalid("非对称密钥密钥用法（签名、加密）错误",52), 
		AsymKeyLength("非对称密钥长度非法(RSA 512-2048. ECC 256)", 53),
		DERTypeInvalid("DER编码类型非法",54),
		OutofKeyIndex("密钥索引超限", 55),
		RsaKeyExponent("RSA密钥指数非法",56), 
		AsymDataInvalid("非对称密钥数据非法",57), 
		ECCcurveError("ECC密钥曲线标识错误",58),
		TransIDsNULL("交易密钥标识设置为NULL",65), 
		UnauthorisedCMD("命令码没有授权",67),
		DisableCMD("命令码禁用",68), 
		DisablePINBLOCK("PINBLOCK禁用",69), 
		CipherDataInvalid("无效的密文数据，解密后去PADDING失败，或密钥头验证失败",70), 
		HashMode("摘要Hash模式不支持",74),
		SinggleKeyWrongUse("单长度的密钥用作双长度或三长度",75),
		PublicKeyLength("公钥长度错误",76),
		PlaintextError("明文数据块错误",77),
		KeyCipherLength("密文密钥长度错误",78),
		HashIDsError("哈希算法对象标识符错误",79),
		BufferLengthError("报文数据长度错误",80),
		AuthHeadInvalid("无效的证书头",81),
		KCVLength("无效的校验值长度",82),
		KeyFormat("密钥格式错误",83),
		KcvError("密钥校验值错误",84),
		OAEPAlgInvalid("无效的OAEP掩码产生算法",85),
		OAEPHashAlgInvalid("无效的OAEP掩码产生算法的摘要算法",86),
		OAEPParamError("OAEP参数错",87),
		DataCheckError("密码机接受的请求数据校验错误",90),
		LRCError("纵向冗余校验(LRC) 字符和通过输入数据计算的值不匹配",91),
		OperationValueError("命令/数据域中的计数值不正确或不在规定的范围内",92),
		PKeyFlagVerError("公钥标识验证失败",93),
		PKeyAbstractVerError("公钥摘要验证失败",94),
		KeyTagLength("密钥标签长度错误",96),
		ParamInsideError("内部参数错(如会话密钥模式与源密钥类型冲突)",97),
		BufferPackageError("报文封装错",98),
		OperationInsideError("内部运算错误",99);
		
		private int errorCode;
		private String describe; 
		ErrorCodes(String describe,int errorCode){
			this.describe = describe;
			this.errorCode = errorCode;
		}
		/**
		 * Linear search over all constants; any code not listed, such as 11 or 44, gives null, so
		 * callers must handle that.
		 */
		public static hsmDriver.ErrorCodes getInstance(int errorcode){
			for(ErrorCodes er : values()){
				if(er.errorCode == errorcode)return er;
			}
			return null;
		}
		@Override
		public String toString(){
			return new StringBuilder(" Error [").append(errorCode).append("] ,").append(describe).toString();
		}
		public int getCode(){
			return errorCode;
		}
		public String getDescribe() {
			return describe;
		}
	}
	
	public SJJ1310() throws TAException {
		super("SJJ1310",null);
	}
	@Override
	public byte[] calcLengthHead(int cmdLength) {
		byte[] head = new byte[2];
		// Only the low 16 bits are kept: a total of 300 gives the head 0x01 0x2C, and totals above
		// 65535 wrap.
		int l = msgHeadLength + cmdLength + msgTailLength;
		// two-byte big-endian total length
		head[1] = (byte) (l >> 0 & 0xff);
		head[0] = (byte) (l >> 8 & 0xff);
		return head;
	}

	@Override
	public byte[] packageGetSerial() {
		// The serial request is the bare NC code with no parameters, returned as the enum's own
		// array rather than a copy.
		return Commands.CommandNC.getCmdCode();
	}

	@Override
	public String parseGetSerial(byte[] response) {
		// The serial is taken as the last 12 bytes of the reply, whatever precedes them; a reply
		// shorter than 12 bytes makes arraycopy throw IndexOutOfBoundsException.
		byte[] baSerial = new byte[12];
		System.arraycopy(response, response.length - 12, baSerial, 0, baSerial.length);
		return new String(baSerial);
	}

	@Override
	public byte[] packageHeartbeat() {
		// The heartbeat request is the CR code with the ASCII text "0016" appended after it.
		return Commands.CommandCR.packageBuffer().writeString("0016");
	}

	@Override
	public boolean parseHeartbeat(byte[] response) {
		// rc stays -1 when checkResponse throws TAException, so a short or mismatched reply is
		// logged and reported as false; only status 0 counts as a live device.
		int rc = -1;
		try {
			rc = Commands.CommandCR.checkResponse(response);
		} catch (TAException e) {
			log.error(e, "PackageCommand of CR Failed");
		}
		if( rc == 00){
			return true;
		}else {
			return false;
		}		
	}
	

}
