/*
 * Driver for one hardware security module type that defines its key type codes, error codes and
 * command codes, and frames and unframes the messages exchanged with the device by overriding
 * protected methods of HsmDriver. An outgoing message is a two-byte big-endian length, then the
 * inherited msgHead, then the body, then msgTail; the body is converted to EBCDIC when encodeType
 * is 1. A request body starts with a two-character command code from Commands. A response body
 * starts with that code's second byte raised by one, followed by a two-digit decimal error code
 * that checkResponse returns and ErrorCodes describes. The framing, heartbeat and serial methods
 * use the msgHead, msgTail, their lengths and encodeType held in HsmDriver.
 */
package cn.torbenia.duty.drivers;

import cn.torbenia.duty.HsmDriver;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.encoders.ASCIItoEBCDIC;
import cn.torbenia.structures.Bytes;

import java.util.Arrays;

public class DemoDeviceType extends HsmDriver {
    public final static String deviceType = "DemoDeviceType";

    /**
     * 密钥类型
     */
    public enum KeyType {
        /**
         * 用于保护密钥传输和存储
         */
        ZMK("ZMK", 0x000),
        /**
         * 密钥交换密钥，用于密钥的交换、传输
         */
        KEK("KEK", 0x000),

        MK_AC("MK_AC", 0x109),
        MDK("MDK", 0x109),

        /**
         * 发行行安全报文加解密密钥
         */
        MK_SMI("MK-SMI", 0x209),
        /**
         * 持卡人安全报文加解密密钥
         */
        MK_SMC("MK-SMC", 0x309),
        MK_DAK("MK-DAK", 0x409),
        MK_DN("MK-DN", 0x509),

        ZEK("ZEK", 0x00A),
        /**
         * 数据加密密钥，用于加密传输的明文数据
         */
        DEK("DEK", 0x00A),
        KMC("KMC", 0x011),

        /**
         * 检验（MAC）密钥
         */
        ZAK("ZAK", 0x008);

        private String name;
        private int value;

        /**
         * Several constants share a value: ZMK and KEK use 0x000, MK_AC and MDK use 0x109, ZEK and
         * DEK use 0x00A. The lookups by value below therefore return the first declared constant,
         * so getObject(0x109) gives MK_AC and getName(0x00A) gives "ZEK".
         */
        KeyType(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }

        public static boolean hasValue(int value) {
            for (KeyType mode : KeyType.values()) {
                if (mode.value == value) return true;
            }
            return false;
        }

        /**
         * Compares upper-cased strings, so "mk-smi" matches MK_SMI, whose name holds a hyphen;
         * "MK_SMI" with an underscore does not match. A null name throws NullPointerException from
         * toUpperCase, as do the other lookups by name.
         */
        public static boolean hasValue(String name) {
            for (KeyType mode : KeyType.values()) {
                if (mode.name.toUpperCase().equals(name.toUpperCase())) return true;
            }
            return false;
        }

        public static String getName(int value) {
            for (KeyType mode : KeyType.values()) {
                if (mode.value == value) return mode.name;
            }
            return null;
        }

        /**
         * Returns -1 when no name matches; -1 cannot collide with a real value because every
         * declared value is zero or positive.
         */
        public static int getValue(String name) {
            for (KeyType mode : KeyType.values()) {
                if (mode.name.toUpperCase().equals(name.toUpperCase())) return mode.value;
            }
            return -1;
        }

        /**
         * Returns null rather than throwing when no constant has the value, so callers must check
         * before use.
         */
        public static KeyType getObject(int value) {
            for (KeyType mode : KeyType.values()) {
                if (mode.value == value) return mode;
            }
            return null;
        }

        public static KeyType getObject(String name) {
            for (KeyType mode : KeyType.values()) {
                if (mode.name.toUpperCase().equals(name.toUpperCase())) return mode;
            }
            return null;
        }
    }

    // 对称/非对称密钥索引范围
    public static final int MININDEX_SYMMKEY = 1;
    public static final int MAXINDEX_SYMMKEY = 2048;
    public static final int MININDEX_USYMMKEY = 1;
    public static final int MAXINDEX_USYMMKEY = 64;

    /**
     * 错误代码
     */
    public enum ErrorCodes implements HsmDriver.ErrorCodes {
        // @formatter:off
        Ok("没有错误", 0),
        VerifyOrOE("验证错误或密钥奇校验错误", 1),
        AlgKeyLength("算法的密钥长度不符合", 2),
        AlgType("无效的算法模式", 3),
        KeyTypeCode("无效的密钥类型代码", 4),
        KeyLengthFlag("无效的密钥长度标识", 5),
        KeyComponent("无效的密钥成份个数或非法的偏移量", 6),
        KcvComparsion("密钥校验值对比失败", 7),
        DataType("输入数据类型无效", 8),
        ExpKeyNum("导出的密钥个数无效", 9),
        SrckeyOddCheck("源密钥奇校验错误", 10),
        KeyArea("用户存储区内容无效。复位、重启或覆盖", 12),
        Lmk("LMK 错误", 13),
        Pin_lmk("LMK组003-005 下加密的PIN无效", 14),
        DataInvalid("无效的输入数据 (无效的格式，无效的字符，或输入的数据长度不够等)", 15),
        OutputDevice("控制台或打印机没有准备好/没有连接", 16),
        Unauthorised("加密机没有在授权状态，或不允许输出明文PIN", 17),
        FormatNotInit("文档格式定义没有加载", 18),
        DieboldInvalid("指定的 Diebold 表无效", 19),
        PinInvalid("PIN数据块没有包含有效的值", 20),
        IndexInvalid("无效的索引值，或索引/数据长度数溢出", 21),
        PanInvalid("无效的帐号", 22),
        PinFormat("无效的PIN数据块格式代码", 23),
        PinLength("PIN 的长度不到4位或超过12位", 24),
        TransTable("十进制转换表不正确", 25),
        KeyFlag("密钥标识错", 26),
        KeyLength("密钥长度错", 27),
        KeyType("无效的密钥类型", 28),
        FunctionInvalid("密码功能不允许", 29),
        RefNo("无效的用户参考号", 30),
        OutofPinSpace("PIN申请函批处理空间不足", 31),
        TypeInput("输入类型无效，RSA算法标识、MAC报文块模式，ICV模式，交易模式等", 32),
        LmkSpaceError("LMK密钥交换存储区有故障", 33),
        MacMode("MAC算法模式无效", 34),
        MacValueMode("MAC取值方式无效", 35),
        DispLevel("密钥分散级数无效", 36),
        FactorType("会话密钥类型无效", 37),
        FactorMode("会话密钥算法类型错误", 38),
        PaddingMode("非法的数据padding类型", 39),
        DeviceCV("无效的固件校验值", 40),
        DeviceError("内在的硬件/软件错误。RAM损坏，无效的错误代码等", 41),
        OperationError("密码运算失败", 42),
        DeDERError("DER解码失败", 43),
        KeyNotExit("密钥不存在", 45),
        KeyError("密钥错误", 49),
        MsgHeaderInvalid("无效的消息头", 51),
        AsymKeyInvalid("非对称密钥密钥用法（签名、加密）错误", 52),
        AsymKeyLength("非对称密钥长度非法(RSA 512-2048. ECC 256)", 53),
        DERTypeInvalid("DER编码类型非法", 54),
        OutofKeyIndex("密钥索引超限", 55),
        RsaKeyExponent("RSA密钥指数非法", 56),
        AsymDataInvalid("非对称密钥数据非法", 57),
        ECCcurveError("ECC密钥曲线标识错误", 58),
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
        // @formatter:on

        private int errorCode;
        private String describe;

        ErrorCodes(String describe, int errorCode) {
            this.describe = describe;
            this.errorCode = errorCode;
        }

        /**
         * Searches by the numeric code and returns null for codes with no constant, such as 11 or
         * 44, which fall in gaps of the list.
         */
        public static HsmDriver.ErrorCodes getInstance(int code) {
            for (ErrorCodes err : ErrorCodes.values()) {
                if (err.errorCode == code) {
                    return err;
                }
            }

            return null;
        }

        /**
         * Produces text such as " Error [7] ," followed by the description, keeping the leading
         * space.
         */
        @Override
        public String toString() {
            return " Error [" + errorCode + "] ,"
                            + describe;
        }

        public int getCode() {
            return this.errorCode;
        }

        public String getDescribe() {
            return this.describe;
        }
    }

    /**
     * 密码机支持的命令
     */
    public enum Commands implements HsmDriver.Commands {
        // @formatter:off

        /**
         * 获取设备序列号
         */
        CommandNC("CommandNC", "NC"),

        /**
         * 保持联机
         */
        CommandCR("CommandCR", "CR"),

        CommandKD("CommandKD", "KD"),

        CommandKJ("CommandKJ", "KJ"),

        CommandS3("CommandS3", "S3"),

        CommandS4("CommandS4", "S4"),

        CommandS0("CommandS0", "S0"),

        CommandEW("CommandEW", "EW"),

        CommandEY("CommandEY", "EY"),

        Command3A("Command3A", "3A"),

        Command3B("Command3B", "3B"),

        CommandTV("CommandTV", "TV"),

        CommandTW("CommandTW", "TW");

        private String Name;
        // 命令码及其响应码（响应码第二字节为命令码第二字节加一）
        private byte[] Command;
        private byte[] rCommand;

        /**
         * Derives the expected response code by adding one to the second command byte, so "NC"
         * expects "ND" and "CR" expects "CS". As a result, S3's response code "S4" is the same as
         * S4's command code. The command must be at least two bytes long.
         */
        Commands(String name, byte[] cmd) {
            this.Name = name;
            if (cmd != null) {
                this.Command = cmd;
                rCommand = new byte[2];
                rCommand[0] = Command[0];
                rCommand[1] = (byte) (Command[1] + 1);
            } else {
                rCommand = null;
                Command = null;
            }
        }

        Commands(String name, String cmd) {
            this.Name = name;
            if (cmd != null) {
                // getBytes uses the platform default charset; the command strings used here are
                // plain ASCII letters and digits, so each yields two bytes.
                Command = cmd.getBytes();
                rCommand = new byte[2];
                rCommand[0] = Command[0];
                rCommand[1] = (byte) (Command[1] + 1);
            } else {
                rCommand = null;
                Command = null;
            }
        }

        // @formatter:on

        /**
         * 根据命令码返回一个完整的命令package
         *
         * @param reqParams 命令码后请求参数
         * @return 返回完整的命令packge
         */
        public Bytes packageBuffer(byte[]... reqParams) {
            int reqParamCount = 0;
            if (reqParams != null) {
                reqParamCount = reqParams.length;
            }

            Bytes command = new Bytes(this.getCmdCode());
            for (int i = 0; i < reqParamCount; i++) {
                if (reqParams[i] != null) {
                    command.writeBytes(reqParams[i]);
                }
            }
            return command;
        }

        /**
         * The format and arguments are handed to Bytes.writeString after the command code; a null
         * format leaves only the code. The heartbeat request uses this form with "0016".
         */
        public Bytes packageBuffer(String format, Object... args) {
            Bytes command = new Bytes(this.getCmdCode());
            if (format != null) {
                command.writeString(format, args);
            }
            return command;
        }

        /**
         * Requires at least four bytes: two for the response code and two ASCII digits for the
         * error code. For input "CS00..." it returns 0. Digits that are not decimal make
         * Integer.parseInt throw NumberFormatException, which is not a TAException.
         */
        public int checkResponse(byte[] rspData) throws TAException {

            int offset = 0;
            byte[] buffer = null;

            if (rspData == null || rspData.length < 4) {
                throw new TAException("Response Data Error.");
            }

            // 检查响应码
            buffer = new byte[2];
            System.arraycopy(rspData, offset, buffer, 0, 2);
            offset += 2;
            if (!Arrays.equals(buffer, this.getRCmdCode())) {
                throw new TAException("Response Command Error ["
                        + new String(buffer) + "].");
            }

            buffer = new byte[2];
            // 检查错误码
            System.arraycopy(rspData, offset, buffer, 0, 2);
            offset += 2;
            return Integer.parseInt(new String(buffer));
        }

        public byte[] getCmdCode() {
            return this.Command;
        }

        public byte[] getRCmdCode() {
            return this.rCommand;
        }

        public String getCmdName() {
            return Name;
        }

    }

    /**
     * Thirty-two '0' characters.
     */
    public final static String STR_ZERO = "00000000000000000000000000000000";

    /**
     * 初始化默认密码机驱动参数.
     */
    public DemoDeviceType() throws TAException {
        super(deviceType, null, (short) 2);
    }

    /**
     * 根据数据体长度计算两字节的长度包头（高位在前），长度包括消息头和消息尾。
     *
     * @param bodyLen 数据体长度
     * @return 返回两字节的长度包头
     * @see cn.torbenia.duty.HsmDriver
     */
    @Override
    protected byte[] calcLengthHead(int bodyLen) {
        // The value counts the message header, body and tail but not the two length bytes
        // themselves. For example, a 20-byte body with a 4-byte header and no tail gives 24,
        // written as {0x00, 0x18}. Only the low 16 bits are kept, so totals above 65535 wrap.
        byte[] head = new byte[2];

        bodyLen = msgHeadLength + bodyLen + msgTailLength;

        head[1] = (byte) ((bodyLen >> 0) & 0xFF);
        head[0] = (byte) ((bodyLen >> 8) & 0xFF);

        return head;
    }

    /**
     * 获取查询设备序列号的请求数据包。
     *
     * @return 返回查询序列号的命令码
     */
    @Override
    protected byte[] packageGetSerial() {
        // The serial query is the bare "NC" code with no parameters.
        return Commands.CommandNC.getCmdCode();
    }

    @Override
    protected String parseGetSerial(byte[] rspData) {
        // Takes the last twelve bytes as the serial only when the response exceeds sixteen bytes.
        // Otherwise the result is twelve NUL characters, because the buffer is never filled.
        byte[] buffer = new byte[12];

        if (rspData.length > 16) {
            System.arraycopy(rspData, rspData.length - 12, buffer, 0, 12);
        }
        return new String(buffer);
    }

    @Override
    protected byte[] packageHeartbeat() {
        // Sends "CR" followed by the characters "0016"; parseHeartbeat expects "CS" back.
        return Commands.CommandCR.packageBuffer("0016").getBytes();
    }

    /**
     * 判断服务器返回数据是否为"网络连接正常"。在检测服务器连接状态时都应该调用该方法。
     *
     * @param rspData 服务器返回数据内容
     * @return 如果服务器连接状态正常返回true，异常返回false
     * @see cn.torbenia.duty.HsmDriver
     */
    @Override
    protected boolean parseHeartbeat(byte[] rspData) {
        // Starts at -1 so that a response rejected by checkResponse, which only logs the
        // exception, reports the connection as down. Only error code 0 counts as healthy.
        int res = -1;

        try {
            res = Commands.CommandCR.checkResponse(rspData);
        } catch (TAException e) {
            log.error(e, "PackageCommand of CR Failed");

        }

        return (res == 0);
    }

    /**
     * 根据数据交换的Command预定义将或响应内容封装为统一的数据交换格式并返回
     *
     * @param buf Command数据内容（包括除了数据包头和数据包尾部之外的全部Command定义）
     * @return 以字节数组的方式返回封装好的sendMsg消息数据，可以直接用于数据网络发送。
     * @see cn.torbenia.duty.HsmDriver
     */
    @Override
    protected byte[] packageSendMsg(final byte[] buf) {
        // A null body returns null before any length or framing work.
        byte[] res = buf;
        int offset = 0;

        if (res == null) {
            return null;
        }

        // 转码
        switch (this.encodeType) {
            case 1:
                // 转EBCDIC编码
                res = ASCIItoEBCDIC.asciiToEbcdic(buf);
                break;

            default:break;
        }

        byte[] lengthHead = this.calcLengthHead(res.length);
        // Total size is the two length bytes plus header, body and tail. For example, the 6-byte
        // body "CR0016" with a 4-byte header and no tail gives a length field of 10 and a 12-byte
        // message. msgHead and msgTail must hold at least msgHeadLength and msgTailLength bytes,
        // or arraycopy throws.
        byte[] sendMsg = new byte[lengthHead.length + this.msgHeadLength
                + res.length + this.msgTailLength];
        // 包长
        System.arraycopy(lengthHead, 0, sendMsg, offset, lengthHead.length);
        offset += lengthHead.length;

        // 包头
        System.arraycopy(this.msgHead, 0, sendMsg, offset, this.msgHeadLength);
        offset += this.msgHeadLength;

        // 包体
        System.arraycopy(res, 0, sendMsg, offset, res.length);
        offset += res.length;

        // 包尾
        System.arraycopy(this.msgTail, 0, sendMsg, offset, this.msgTailLength);
        offset += this.msgTailLength;

        return sendMsg;
    }

    /**
     * 服务器返回消息数据包解析。
     *
     * @param buffer 服务器返回的完整消息数据内容
     * @return 返回完成拆包并解码好的Command响应内容
     * @throws TAException 消息头错，消息尾错，数据长度错
     * @see cn.torbenia.duty.HsmDriver
     */
    @Override
    protected byte[] parseRspMsg(final byte[] buffer) throws TAException {
        byte[] rspData = buffer;
        int offset = 0;
        int bodyLen = 0;
        int tmpLen = 0;

        // The first two bytes are a big-endian length that must equal the rest of the buffer. The
        // body left after removing the header and tail must be at least four bytes, enough for
        // checkResponse. For example, 14 bytes with field 12, a 4-byte header and no tail leave an
        // 8-byte body.
        tmpLen = ((rspData[0] & 0xFF) << 8) + (rspData[1] & 0xFF);
        offset += 2;
        if ((tmpLen != (rspData.length - 2))
                || ((bodyLen = tmpLen - this.msgHeadLength - this.msgTailLength)
                < 4)) {
            throw new TAException("Response Length Error.");
        }

        byte[] head = new byte[this.msgHeadLength];
        System.arraycopy(rspData, offset, head, 0, this.msgHeadLength);
        offset += this.msgHeadLength;

        // The header must match msgHead byte for byte; a mismatch is logged and thrown.
        if (!Arrays.equals(this.msgHead, head)) {
            log.error("Response msgHead [%s] Error.", new String(head));
            throw new TAException("Response msgHead ["
                    + new String(head) + "] Error.");

        }

        byte[] tail = new byte[this.msgTailLength];
        // The tail is read from the end of the buffer, which the length check ties to the tail
        // position that packageSendMsg writes.
        System.arraycopy(rspData, rspData.length - this.msgTailLength, tail, 0,
                this.msgTailLength);
        if (!Arrays.equals(this.msgTail, tail)) {
            log.error("Response msgTail [%s] Error.", new String(tail));
            throw new TAException("Response msgTail ["
                    + new String(tail) + "] Error.");
        }

        byte[] res = new byte[bodyLen];
        System.arraycopy(rspData, offset, res, 0, bodyLen);
        offset += bodyLen;

        // Reverses the send-side conversion, so callers get ASCII when encodeType is 1.
        switch (this.encodeType) {
            case 1:
                res = ASCIItoEBCDIC.ebcdicToAscii(res);
                break;
            default:break;
        }
        return res;
    }

    /**
     * 解析响应消息数据长度。在分析数据交换数据时需要调用该方法。
     *
     * @param buffer 数据交换的完整消息。包括数据包头、数据包尾。
     * @return 返回交换数据长度。
     * @see cn.torbenia.duty.HsmDriver
     */
    @Override
    protected int parseRspLength(byte[] buffer) throws TAException {
        // Reads only the two-byte length field. Like calcLengthHead, it excludes those two bytes,
        // so {0x01, 0x02} returns 258 bytes still to come.
        byte[] rspData = buffer;

        if (rspData == null || rspData.length < 2) {
            throw new TAException("length Head Invalid.");
        }

        return ((rspData[0] & 0xFF) << 8) + (rspData[1] & 0xFF);
    }


}
