/*
 * Drives one model of hardware device through text command messages. Each public operation checks
 * its arguments, builds a request with a Commands entry's packageBuffer, exchanges it through the
 * inherited comm channel or a Session, and turns the reply into Java values. Every reply passes
 * the command's checkResponse first. A nonzero code is logged and raised as a TAException carrying
 * the matching ErrorCodes entry, and otherwise the payload is read from four bytes into the reply.
 * One shared instance is kept in a static field behind synchronized getInstance methods, while
 * package-level constructors let the same package build separate instances.
 */
package cn.torbenia.baseapi.DemoDeviceType;

import cn.torbenia.duty.Configuration;
import cn.torbenia.duty.Logger;
import cn.torbenia.duty.Session;
import cn.torbenia.duty.drivers.DemoDeviceType;
import cn.torbenia.duty.drivers.DemoDeviceType.Commands;
import cn.torbenia.duty.drivers.DemoDeviceType.ErrorCodes;
import cn.torbenia.duty.drivers.DemoDeviceType.KeyType;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.structures.Bytes;

import javax.naming.ConfigurationException;

/**
 * Adds this model's command set to the base HardLib and does all device traffic through the
 * inherited comm and log members.
 */
public class HardLib extends cn.torbenia.baseapi.HardLib {
	/**
	 * Shared instance, created by the first getInstance call and reset to null by finalize so that
	 * a later call builds a new one.
	 */
	private static HardLib instance = null;

	/**
	 * Private, so outside callers must go through getInstance. The config string is handed
	 * unchanged to the base constructor.
	 */
	private HardLib(String config) throws TAException {
		super(config);
	}

	/**
	 * Logger variant of the private constructor, reached only from the two-argument getInstance.
	 */
	private HardLib(String config, Logger logger) throws TAException, ConfigurationException {
		super(config, logger);
	}

	/**
	 * For the JCE provider of this model (same package), which builds its own instance.
	 */
	HardLib(Configuration config) throws TAException {
		super(config);
	}

	/**
	 * Passes the key store password to the base constructor along with the configuration. Like the
	 * other Configuration constructor, it leaves the static instance alone, so each call yields a
	 * separate object.
	 */
	HardLib(Configuration config, String keyStorePassword) throws TAException {
		super(config, keyStorePassword);
	}

	@Override
	protected void setDriverModel() {
		// Names this model in the inherited driverModel field.
		driverModel = "DemoDeviceType";
	}

	/**
	 * Only the first call builds the object, so the config of any later call is ignored and the
	 * existing instance comes back. Synchronizing keeps two threads from both seeing null and
	 * building two instances. Every call logs the instance at info level.
	 */
	public static synchronized HardLib getInstance(String config) throws TAException {
		if (instance == null) {
			instance = new HardLib(config);
		}
		instance.log.info("Instance: " + instance.toString());
		return instance;
	}

	/**
	 * Behaves like the one-argument form. When an instance already exists, both config and logger
	 * are ignored, so a logger only takes effect on the call that creates the instance.
	 */
	public static synchronized HardLib getInstance(String config, Logger logger) throws TAException,
			ConfigurationException {
		if (instance == null) {
			instance = new HardLib(config, logger);
		}
		instance.log.info("Instance: " + instance.toString());
		return instance;
	}

	/**
	 * Runs the base cleanup first and then clears the static field, so the next getInstance call
	 * constructs a fresh object instead of returning this one.
	 */
	@Override
	public void finalize() {
		super.finalize();
		instance = null;
	}

	/**
	 * get device information 
	 * Command Code : NC 
	 * 
	 * @return device information
	 * @throws TAException
	 */
	public String getDeviceInfo() throws TAException {
		// The NC request carries nothing beyond the command itself.
		byte[] message = Commands.CommandNC.packageBuffer().getBytes();
		byte[] response = comm.buffSwap(message);

		int errorCode = Commands.CommandNC.checkResponse(response);
		if (errorCode != 0) {
			log.error(ErrorCodes.getInstance(errorCode), "Get Device info Failed.");
			throw new TAException(ErrorCodes.getInstance(errorCode), "Get Device info Failed.");
		}

		// The bytes after the first four reply bytes are the device information, decoded with the
		// platform default charset.
		return new String(response, 4, response.length - 4);
	}

	/**
	 * Generate ramdom 
	 * Command Code : CR 
	 * @param len
	 * 			length of random value
	 * @return random value 
	 * @throws TAException
	 */
	public byte[] generateRandom(int len) throws TAException {
		// Zero passes this check and asks for an empty result; only negative lengths are rejected.
		if (len < 0) {
			log.error("Value of parameter length Invalid, larger than '0'.");
			throw new TAException("Value of parameter length Invalid, larger than '0'.");
		}

		// The requested length is sent as four decimal digits, e.g. 35 becomes "0035".
		byte[] message = Commands.CommandCR.packageBuffer("%04d", len).getBytes();
		byte[] response = comm.buffSwap(message);

		int errorCode = Commands.CommandCR.checkResponse(response);
		if (errorCode != 0) {
			log.error(ErrorCodes.getInstance(errorCode), "Generate random Failed.");
			log.debug("Message %s", message);
			log.debug("Response %s", response);
			throw new TAException(ErrorCodes.getInstance(errorCode), "Generate random Failed.");
		}

		byte[] r = new byte[len];
		// The reply must hold at least len bytes after its four-byte prefix, otherwise the copy
		// would run past its end. For example, len 35 needs 39 bytes. Any extra trailing bytes are
		// ignored.
		if (response.length < len + 4) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", message);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}
		System.arraycopy(response, 4, r, 0, len);

		return r;
	}

	/**
	 * Generate ramdom 
	 * Command Code : CR 
	 * @param session
	 * 			the session used for the exchange
	 * @param len
	 * 			length of random value
	 * @return random value 
	 * @throws TAException
	 */
	public byte[] generateRandom(Session session, int len) throws TAException {
		if (len < 0) {
			log.error("Value of parameter length Invalid, larger than '0'.");
			throw new TAException("Value of parameter length Invalid, larger than '0'.");
		}

		byte[] message = Commands.CommandCR.packageBuffer("%04d", len).getBytes();
		byte[] response = session.bufferSwap(message);

		int errorCode = Commands.CommandCR.checkResponse(response);
		if (errorCode != 0) {
			log.error(ErrorCodes.getInstance(errorCode), "Generate random Failed.");
			log.debug("Message %s", message);
			log.debug("Response %s", response);
			throw new TAException(ErrorCodes.getInstance(errorCode), "Generate random Failed.");
		}

		byte[] r = new byte[len];
		if (response.length < len + 4) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", message);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}
		System.arraycopy(response, 4, r, 0, len);

		return r;
	}

	/**
	 * Derive symmetric target key 
	 * Command Code : KJ 
	 * @param srcKeyType
	 * 			the source key type
	 * @param srcKey
	 * 			the source key
	 * @param tarKeyType
	 * 			the target key type
	 * @param tarKeyAlg
	 * 			the target key algorithm : L/P/R/U/N/X
	 * @param deriveFlag
	 * 			the scheme defined
	 * @param IV
	 * 		    the IV
	 * @param deriveFactor
	 * 			the derive factor
	 * @param tarKeyIdx
	 * 			the target key index
	 * @param tarKeyTag
	 * 			the target key tag
	 * @return the target key cipher and CV
	 * @throws TAException
	 */
	public String[] deriveSymmKey(int srcKeyType, Object srcKey, int tarKeyType, char tarKeyAlg, int deriveFlag,
			String IV, String deriveFactor, int tarKeyIdx, String tarKeyTag) throws TAException {
		// Checks run in a fixed order: both key types, the target algorithm letter, the source key
		// form, then the factor length for the chosen deriveFlag. The first failure is logged and
		// thrown before anything is sent.
		if (!KeyType.hasValue(srcKeyType)) {
			log.error("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
			throw new TAException("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
		}
		if (!KeyType.hasValue(tarKeyType)) {
			log.error("Value of parameter tarKeyType <%#X> Invalid.", tarKeyType);
			throw new TAException("Value of parameter tarKeyType <%#X> Invalid.", tarKeyType);
		}
		// Only N, L, P, R, U and X pass here. The reply parsing further down relies on this, since
		// it assigns a cipher length only for these letters.
		switch (tarKeyAlg) {
		case 'N':
		case 'L':
		case 'P':
		case 'R':
		case 'U':
		case 'X':
			break;
		default:
			log.error("Value of parameter tarKeyAlg <%c> Invalid.", tarKeyAlg);
			throw new TAException("Value of parameter tarKeyAlg <%c> Invalid.", tarKeyAlg);
		}
		String srcKeyRef = null;
		// An Integer source key must lie in the symmetric index range and is sent as "K" plus four
		// digits, e.g. 7 becomes "K0007". A String is sent as given, and any other type, including
		// null, is rejected.
		if (srcKey instanceof Integer) {
			if ((Integer) srcKey > DemoDeviceType.MAXINDEX_SYMMKEY || (Integer) srcKey < DemoDeviceType.MININDEX_SYMMKEY) {
				log.error("Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
			}
			srcKeyRef = String.format("K%04d", srcKey);
		} else if (srcKey instanceof String) {
			srcKeyRef = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}

		// Checked before the flag-specific rules because every flag below reads the factor's
		// length.
		if (deriveFactor == null) {
			log.error("Value of parameter deriveFactor <null> Invalid.");
			throw new TAException("Value of parameter deriveFactor <null> Invalid.");
		}
		int keyCount;
		// The header is written before deriveFlag is validated and is simply dropped if the switch
		// throws. For example, srcKeyType 0x1, srcKey 7, tarKeyType 0x2, tarKeyAlg 'X' and
		// deriveFlag 0 give "001K0007002X0".
		Bytes message = Commands.CommandKJ.packageBuffer("%03X%s%03X%c%01X", srcKeyType, srcKeyRef, tarKeyType,
				tarKeyAlg, deriveFlag);
		// Each flag fixes the size of one factor block and the allowed block count. Flags 0 and 4
		// use 16 characters per block, flags 1, 3 and 5 use 32, and flag 2 uses 64. All allow at
		// most 8 blocks; flags 4 and 5 need at least 2 and the others at least 1.
		switch (deriveFlag) {
		case 0:
			// For example, 48 characters give keyCount 3, while 40 characters fail because 40 % 16
			// is 8.
			keyCount = deriveFactor.length() / 16;
			if ((deriveFactor.length() % 16 != 0) || (keyCount > 8 || keyCount == 0)) {
				log.error("Legnth of parameter deriveFactor <%d> Invalid.", deriveFactor.length());
				throw new TAException("Legnth of parameter deriveFactor <%d> Invalid.", deriveFactor.length());
			}
			break;
		case 1:
		case 3:
			keyCount = deriveFactor.length() / 32;
			if ((deriveFactor.length() % 32 != 0) || (keyCount > 8 || keyCount == 0)) {
				log.error("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.", deriveFactor.length(),
						deriveFlag);
				throw new TAException("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",
						deriveFactor.length(), deriveFlag);
			}
			break;
		case 2:
			// Flag 2 is tied to algorithm 'N', which is also the only letter whose reply holds a
			// 64-character cipher.
			if (tarKeyAlg != 'N') {
				log.error("Value of parameter deriveFlag <%d> when tarKeyAlg=%c.", deriveFlag, tarKeyAlg);
				throw new TAException("Value of parameter deriveFlag <%d> when tarKeyAlg=%c.", deriveFlag, tarKeyAlg);
			}
			keyCount = deriveFactor.length() / 64;
			if ((deriveFactor.length() % 64 != 0) || (keyCount > 8 || keyCount == 0)) {
				log.error("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.", deriveFactor.length(),
						deriveFlag);
				throw new TAException("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",
						deriveFactor.length(), deriveFlag);
			}
			break;
		case 4:
			keyCount = deriveFactor.length() / 16;
			// Flag 4 is limited to target algorithms 'X' and 'U' and needs two to eight
			// 16-character blocks.
			if (tarKeyAlg != 'X' && tarKeyAlg != 'U') {
				log.error("Value of parameter deriveFlag <%d> when tarKeyAlg=%c.", deriveFlag, tarKeyAlg);
				throw new TAException("Value of parameter deriveFlag <%d> when tarKeyAlg=%c.", deriveFlag, tarKeyAlg);
			}
			if ((deriveFactor.length() % 16 != 0) || (keyCount > 8 || keyCount < 2)) {
				log.error("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.", deriveFactor.length(),
						deriveFlag);
				throw new TAException("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",
						deriveFactor.length(), deriveFlag);
			}
			break;
		case 5:
			keyCount = deriveFactor.length() / 32;
			// Flag 5 also needs a 32-character IV. This is the only case that writes an IV, and it
			// lands in the message before the block count and factor.
			if (IV == null || IV.length() != 32) {
				log.error("Value of Parameter iv <%s> Invalid when deriveFlag=%d", IV, deriveFlag);
				throw new TAException("Value of Parameter iv <%s> Invalid when deriveFlag=%d", IV, deriveFlag);
			}
			if ((deriveFactor.length() % 32 != 0) || (keyCount > 8 || keyCount < 2)) {
				log.error("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.", deriveFactor.length(),
						deriveFlag);
				throw new TAException("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",
						deriveFactor.length(), deriveFlag);
			}
			message.writeString(IV);
			break;
		default:
			log.error("Value of parameter deriveFlag <%d> Invalid.", deriveFlag);
			throw new TAException("Value of parameter deriveFlag <%d> Invalid.", deriveFlag);
		}

		// The block count is written as two hex digits followed by the factor itself; e.g.
		// keyCount 3 gives "03" and then all 48 factor characters.
		message.writeString("%02X%s", keyCount, deriveFactor);

		// The target storage segment is written only for an index inside the symmetric range. Any
		// other tarKeyIdx leaves it out, and tarKeyTag is then never examined.
		if (tarKeyIdx >= DemoDeviceType.MININDEX_SYMMKEY && tarKeyIdx <= DemoDeviceType.MAXINDEX_SYMMKEY) {
			int i = 0;
			// A null tag counts as length 0 and sends no tag text, and tags over 16 characters are
			// rejected. For example, index 5 with tag "AB" appends "K000502AB".
			if (tarKeyTag != null)
				i = tarKeyTag.length();
			if (i > 16) {
				log.error("Length of parameter tarKeyTag <%d> Invalid", i);
				throw new TAException("Length of parameter tarKeyTag <%d> Invalid", i);
			}
			message.writeString("K%04d%02d%s", tarKeyIdx, i, i == 0 ? "" : tarKeyTag);
		}

		byte[] messageBuf = message.getBytes();
		byte[] response = comm.buffSwap(messageBuf);

		int errorCode = Commands.CommandKJ.checkResponse(response);
		if (errorCode != 0) {
			log.error(ErrorCodes.getInstance(errorCode), "Failed.");
			log.debug("Message %s", messageBuf);
			log.debug("Response %s", response);
			throw new TAException(ErrorCodes.getInstance(errorCode), "Failed.");
		}

		// Reading starts after the first four reply bytes.
		Bytes ret = new Bytes(response);
		ret.setOffset(4);

		int cipherLen = 0;
		String[] r = new String[2];
		// The expected cipher text is 64 characters for 'N' and 32 for the other letters. The
		// validation switch above guarantees that one of these cases matches.
		switch (tarKeyAlg) {
		case 'N':
			cipherLen = 64;
			break;
		case 'L':
		case 'P':
		case 'R':
		case 'U':
		case 'X':
			cipherLen = 32;
			break;
		}
		// Reads cipherLen plus one characters, e.g. 33 for 'X'. A null from the reader means the
		// reply was too short.
		r[0] = ret.ReadString(cipherLen + 1);
		if (r[0] == null) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", messageBuf);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}
		// The next string in the reply becomes the second returned element, alongside the cipher.
		r[1] = ret.ReadString();
		if (r[1] == null) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", messageBuf);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}
		return r;
	}

	/**
	 * Validates encFlag, keyType, the key, both derive factors and the padding flag, then sends an
	 * S3 request. Its header carries the block length and is followed by the raw block and, when
	 * given, the IV. The reply's length field must match the number of returned bytes.
	 */
	public byte[] symmEncryptData(int encFlag, int keyType, Object key, String keyDeriveFactor, int sesskeyFlag,
			String sesskeyDeriveFactor, int paddingFlag, String iv, byte[] block) throws TAException {
		// encFlag 0 needs no IV and 1 to 3 require one. The IV is appended whenever it is
		// non-null, even for flag 0.
		switch (encFlag) {
		case 0:
			break;
		case 1:
		case 2:
		case 3:
			if (iv == null) {
				log.error("Value of parameter iv <null> Invalid when encFlag=%d", encFlag);
				throw new TAException("Value of parameter iv <null> Invalid when encFlag=%d", encFlag);
			}
			break;

		default:
			log.error("Value of parameter encFlag <%d> Invalid.", encFlag);
			throw new TAException("Value of parameter encFlag <%d> Invalid.", encFlag);
		}

		if (!KeyType.hasValue(keyType)) {
			log.error("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}

		String keyRef = null;
		// An Integer key is range-checked and written as "K" plus four digits; a String key is
		// used as is.
		if (key instanceof Integer) {
			if ((Integer) key > DemoDeviceType.MAXINDEX_SYMMKEY || (Integer) key < DemoDeviceType.MININDEX_SYMMKEY) {
				log.error("Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
			}
			keyRef = String.format("K%04d", key);
		} else if (key instanceof String)
			keyRef = (String) key;

		int keyCount = 0;
		// The factor is optional: null means zero blocks and an empty string in the message.
		// Otherwise its length must be a multiple of 32 with at most 8 blocks, e.g. 64 characters
		// give keyCount 2. An empty string also yields 0.
		if (keyDeriveFactor != null) {
			keyCount = keyDeriveFactor.length() / 32;
			if ((keyDeriveFactor.length() % 32 != 0) || (keyCount > 8)) {
				log.error("Length of deriveFactor <%d> Invalid.", keyDeriveFactor.length());
				throw new TAException("Length of deriveFactor <%d> Invalid.", keyDeriveFactor.length());
			}
		} else
			keyDeriveFactor = "";

		// Session key flags 0, 3 and 4 send no factor, whatever the caller passed. Flag 1 needs
		// exactly 16 characters, and flags 2 and 5 need exactly 32.
		switch (sesskeyFlag) {
		case 0:
			sesskeyDeriveFactor = "";
			break;
		case 1:
			if (sesskeyDeriveFactor == null) {
				log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sesskeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
						sesskeyFlag);
			}
			if (sesskeyDeriveFactor.length() != 16) {
				log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sesskeyDeriveFactor.length(), sesskeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sesskeyDeriveFactor.length(), sesskeyFlag);
			}
			break;
		case 2:
			if (sesskeyDeriveFactor == null) {
				log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sesskeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
						sesskeyFlag);
			}
			if (sesskeyDeriveFactor.length() != 32) {
				log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sesskeyDeriveFactor.length(), sesskeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sesskeyDeriveFactor.length(), sesskeyFlag);
			}
			break;
		case 3:
			sesskeyDeriveFactor = "";
			break;
		case 4:
			sesskeyDeriveFactor = "";
			break;
		case 5:
			if (sesskeyDeriveFactor == null) {
				log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sesskeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
						sesskeyFlag);
			}
			if (sesskeyDeriveFactor.length() != 32) {
				log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sesskeyDeriveFactor.length(), sesskeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sesskeyDeriveFactor.length(), sesskeyFlag);
			}
			break;
		default:
			log.error("Value of parameter sessionKeyFlag <%d> Invalid.", sesskeyFlag);
			throw new TAException("Value of parameter sessionKeyFlag <%d> Invalid.", sesskeyFlag);
		}

		// Accepted padding flags are 0 to 5 and 10 to 11; e.g. 7 falls outside both ranges and is
		// rejected.
		if ((paddingFlag < 0 || paddingFlag > 5) && (paddingFlag < 10 || paddingFlag > 11)) {
			log.error("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
			throw new TAException("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
		}

		// The block length is four hex digits, e.g. a 32-byte block gives "0020". block must be
		// non-null because its length is read here.
		Bytes message = Commands.CommandS3.packageBuffer("%02X%03X%s%02X%s%02X%s%02X%04X", encFlag, keyType, keyRef,
				keyCount, keyDeriveFactor, sesskeyFlag, sesskeyDeriveFactor, paddingFlag, block.length);
		message.writeBytes(block);
		if (iv != null)
			message.writeString(iv);
		byte[] messageBuf = message.getBytes();

		byte[] response = comm.buffSwap(messageBuf);

		int errorCode = Commands.CommandS3.checkResponse(response);
		if (errorCode != 0) {
			log.error(ErrorCodes.getInstance(errorCode), "Failed.");
			log.debug("Message %s", messageBuf);
			log.debug("Response %s", response);
			throw new TAException(ErrorCodes.getInstance(errorCode), "Failed.");
		}

		Bytes ret = new Bytes(response);
		ret.setOffset(4);

		// Reads the reply's length field with ReadInteger(4, 16). A negative result is treated as
		// a malformed reply.
		int retLen = ret.ReadInteger(4, 16);
		if (retLen < 0) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", messageBuf);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}

		// The remaining bytes form the result and must number exactly retLen.
		byte[] r = ret.ReadByteArray();
		if (retLen != r.length) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", messageBuf);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}

		return r;
	}

	/**
	 * Mirrors symmEncryptData but uses command S4, with keyRef in the role of key. Argument
	 * checks, request layout and reply parsing are the same.
	 */
	public byte[] symmDecryptData(int encFlag, int keyType, Object keyRef, String keyDeriveFactor, int sessKeyFlag,
			String sessKeyDeriveFactor, int paddingFlag, String iv, byte[] block) throws TAException {
		switch (encFlag) {
		case 0:
			break;
		case 1:
		case 2:
		case 3:
			if (iv == null) {
				log.error("Value of parameter iv <null> Invalid when encFlag=%d", encFlag);
				throw new TAException("Value of parameter iv <null> Invalid when encFlag=%d", encFlag);
			}
			break;

		default:
			log.error("Value of parameter encFlag <%d> Invalid.", encFlag);
			throw new TAException("Value of parameter encFlag <%d> Invalid.", encFlag);
		}

		if (!KeyType.hasValue(keyType)) {
			log.error("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}

		String _key = null;
		if (keyRef instanceof Integer) {
			if ((Integer) keyRef > DemoDeviceType.MAXINDEX_SYMMKEY || (Integer) keyRef < DemoDeviceType.MININDEX_SYMMKEY) {
				log.error("Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
			}
			_key = String.format("K%04d", keyRef);
		} else if (keyRef instanceof String)
			_key = (String) keyRef;

		int keyCount = 0;
		if (keyDeriveFactor != null) {
			keyCount = keyDeriveFactor.length() / 32;
			if ((keyDeriveFactor.length() % 32 != 0) || (keyCount > 8)) {
				log.error("Length of deriveFactor <%d> Invalid.", keyDeriveFactor.length());
				throw new TAException("Length of deriveFactor <%d> Invalid.", keyDeriveFactor.length());
			}
		} else
			keyDeriveFactor = "";

		switch (sessKeyFlag) {
		case 0:
			sessKeyDeriveFactor = "";
			break;
		case 1:
			if (sessKeyDeriveFactor == null) {
				log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
						sessKeyFlag);
			}
			if (sessKeyDeriveFactor.length() != 16) {
				log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessKeyDeriveFactor.length(), sessKeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessKeyDeriveFactor.length(), sessKeyFlag);
			}
			break;
		case 2:
			if (sessKeyDeriveFactor == null) {
				log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
						sessKeyFlag);
			}
			if (sessKeyDeriveFactor.length() != 32) {
				log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessKeyDeriveFactor.length(), sessKeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessKeyDeriveFactor.length(), sessKeyFlag);
			}
			break;
		case 3:
			sessKeyDeriveFactor = "";
			break;
		case 4:
			sessKeyDeriveFactor = "";
			break;
		case 5:
			if (sessKeyDeriveFactor == null) {
				log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
						sessKeyFlag);
			}
			if (sessKeyDeriveFactor.length() != 32) {
				log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessKeyDeriveFactor.length(), sessKeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessKeyDeriveFactor.length(), sessKeyFlag);
			}
			break;
		default:
			log.error("Value of parameter sessionKeyFlag <%d> Invalid.", sessKeyFlag);
			throw new TAException("Value of parameter sessionKeyFlag <%d> Invalid.", sessKeyFlag);
		}

		if ((paddingFlag < 0 || paddingFlag > 5) && (paddingFlag < 10 || paddingFlag > 11)) {
			log.error("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
			throw new TAException("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
		}

		// Same header layout as the S3 request, e.g. a 16-byte block gives the length "0010".
		Bytes message = Commands.CommandS4.packageBuffer("%02X%03X%s%02X%s%02X%s%02X%04X", encFlag, keyType, _key,
				keyCount, keyDeriveFactor, sessKeyFlag, sessKeyDeriveFactor, paddingFlag, block.length);
		message.writeBytes(block);
		if (iv != null)
			message.writeString(iv);

		byte[] messageBuf = message.getBytes();
		byte[] response = comm.buffSwap(messageBuf);

		int errorCode = Commands.CommandS4.checkResponse(response);
		if (errorCode != 0) {
			log.error(ErrorCodes.getInstance(errorCode), "Failed.");
			log.debug("Message %s", messageBuf);
			log.debug("Response %s", response);
			throw new TAException(ErrorCodes.getInstance(errorCode), "Failed.");
		}

		Bytes ret = new Bytes(response);
		ret.setOffset(4);

		// Same length-and-payload reply check as the encryption path.
		int retLen = ret.ReadInteger(4, 16);
		if (retLen < 0) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", messageBuf);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}

		byte[] r = ret.ReadByteArray();
		if (retLen != r.length) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", messageBuf);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}
		return r;
	}

	/**
	 * Only encFlag 0 and 3 are accepted, and all other checks plus the exchange happen inside that
	 * case. Any other encFlag goes straight to the default branch and throws without checking the
	 * rest.
	 */
	public String symmCalculateMac(int encFlag, int flag, int keyType, Object keyRef, String keyDeriveFactor,
			int sesskeyFlag, String sesskeyDeriveFactor, int paddingFlag, String iv, byte[] block) throws TAException {
		switch (encFlag) {
		case 0:
		case 3:
			// The value flag must lie in 0 to 0x50, and its low four bits also set how many MAC
			// characters are read back.
			if (flag > 0x50 || flag < 0) {
				log.error("Value of parameter valueFlag <%#X> Invalied.", flag);
				throw new TAException("Value of parameter valueFlag <%#X> Invalied.", flag);
			}

			if (!KeyType.hasValue(keyType)) {
				log.error("Value of parameter keyType <%#X> Invalid.", keyType);
				throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
			}

			String _key = null;
			if (keyRef instanceof Integer) {
				if ((Integer) keyRef > DemoDeviceType.MAXINDEX_SYMMKEY || (Integer) keyRef < DemoDeviceType.MININDEX_SYMMKEY) {
					log.error("Value of parameter rsaKey Invalid, between '1' and '64'");
					throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
				}
				_key = String.format("K%04d", keyRef);
			} else if (keyRef instanceof String)
				_key = (String) keyRef;

			int keyCount = 0;
			if (keyDeriveFactor != null) {
				keyCount = keyDeriveFactor.length() / 32;
				if ((keyDeriveFactor.length() % 32 != 0) || (keyCount > 8)) {
					log.error("Length of deriveFactor <%d> Invalid.", keyDeriveFactor.length());
					throw new TAException("Length of deriveFactor <%d> Invalid.", keyDeriveFactor.length());
				}
			} else
				keyDeriveFactor = "";

			switch (sesskeyFlag) {
			case 0:
				sesskeyDeriveFactor = "";
				break;
			case 1:
				if (sesskeyDeriveFactor == null) {
					log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sesskeyFlag);
					throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
							sesskeyFlag);
				}
				if (sesskeyDeriveFactor.length() != 16) {
					log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
							sesskeyDeriveFactor.length(), sesskeyFlag);
					throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
							sesskeyDeriveFactor.length(), sesskeyFlag);
				}
				break;
			case 2:
				if (sesskeyDeriveFactor == null) {
					log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sesskeyFlag);
					throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
							sesskeyFlag);
				}
				if (sesskeyDeriveFactor.length() != 32) {
					log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
							sesskeyDeriveFactor.length(), sesskeyFlag);
					throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
							sesskeyDeriveFactor.length(), sesskeyFlag);
				}
				break;
			case 3:
				sesskeyDeriveFactor = "";
				break;
			case 4:
				sesskeyDeriveFactor = "";
				break;
			case 5:
				if (sesskeyDeriveFactor == null) {
					log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sesskeyFlag);
					throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
							sesskeyFlag);
				}
				if (sesskeyDeriveFactor.length() != 32) {
					log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
							sesskeyDeriveFactor.length(), sesskeyFlag);
					throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
							sesskeyDeriveFactor.length(), sesskeyFlag);
				}
				break;
			default:
				log.error("Value of parameter sessionKeyFlag <%d> Invalid.", sesskeyFlag);
				throw new TAException("Value of parameter sessionKeyFlag <%d> Invalid.", sesskeyFlag);
			}

			if ((paddingFlag < 0 || paddingFlag > 5) && (paddingFlag < 10 || paddingFlag > 11)) {
				log.error("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
				throw new TAException("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
			}

			// Unlike S3 and S4, the block length here is four decimal digits, so a 32-byte block
			// gives "0032". The value flag follows encFlag as two hex digits.
			Bytes message = Commands.CommandS0.packageBuffer("%02X%02X%03X%s%02X%s%02X%s%02X%04d", encFlag, flag,
					keyType, _key, keyCount, keyDeriveFactor, sesskeyFlag, sesskeyDeriveFactor, paddingFlag, block.length);
			message.writeBytes(block);
			// The IV is appended whenever present; both accepted encFlag values allow it to be
			// null.
			if (iv != null)
				message.writeString(iv);
			byte[] messageBuf = message.getBytes();
			byte[] response = comm.buffSwap(messageBuf);

			int errorCode = Commands.CommandS0.checkResponse(response);
			if (errorCode != 0) {
				log.error(ErrorCodes.getInstance(errorCode), "Failed.");
				log.debug("Message %s", messageBuf);
				log.debug("Response %s", response);
				throw new TAException(ErrorCodes.getInstance(errorCode), "Failed.");
			}

			Bytes ret = new Bytes(response);
			ret.setOffset(4);

			// low nibble of the value flag gives the MAC length, 0 meaning 16
			int macLen = flag & 0x0F;
			if (macLen == 0)
				macLen = 16;
			// For example, flag 0x18 reads 8 characters and flag 0x10 reads 16. A null from the
			// reader means the reply was shorter than that.
			String r = ret.ReadString(macLen);
			if (r == null) {
				log.error("Response Buffer abnormal.");
				log.debug("Message %s", messageBuf);
				log.debug("Response %s", response);
				throw new TAException("Response Buffer abnormal.");
			}

			return r;
		default:
			log.error("Value of parameter encFlag <%d> Invalid.", encFlag);
			throw new TAException("Value of parameter encFlag <%d> Invalid.", encFlag);
		}
	}

	public void newMethod(int i, String info) throws TAException {
		byte[] message = Commands.CommandNC.packageBuffer().getBytes();
		byte[] response = comm.buffSwap(message);

		int errorCode = Commands.CommandNC.checkResponse(response);
		if (errorCode != 0) {
			log.error(ErrorCodes.getInstance(errorCode), "Failed.");
			throw new TAException(ErrorCodes.getInstance(errorCode), "Failed.");
		}

		log.debug("Message %s", message);
		log.debug("Response %s", response);
	}

	/**
	 * Sends an EW request: a header of hash identifier, the fixed "01", padding mode and hash
	 * length, then the hash and a ';', then the key. The reply holds a four-character length
	 * followed by the signature, and their sizes must agree.
	 */
	public byte[] rsaGenerateSignature(Object rsaKey, int paddingMode, int hashIdentifier, byte[] hashValue)
			throws TAException {
		// Only hash identifiers 1 to 8 and padding modes 0 or 1 are accepted.
		if (hashIdentifier < 1 || hashIdentifier > 8) {
			log.error("Value of parameter hashFlag Invalid, between '1' and '8'.");
			throw new TAException("Value of parameter hashFlag Invalid, between '1' and '8'.");
		}
		if (paddingMode != 0 && paddingMode != 1) {
			log.error("Value of parameter padFlag Invalid, '0' or '1'.");
			throw new TAException("Type of parameter rsaKey Invalid, '0' or '1'.");
		}
		if (hashValue == null) {
			log.error("Value of parameter data Invalid, cannot be null.");
			throw new TAException("Value of parameter data Invalid, cannot be null.");
		}

		// For example, identifier 3, padding 1 and a 32-byte hash give "0301010032" ahead of the
		// hash bytes.
		Bytes buffer = Commands.CommandEW.packageBuffer(
				String.format("%02d01%02d%04d", hashIdentifier, paddingMode, hashValue.length).getBytes(), hashValue,
				";".getBytes());

		byte[] message = null;
		byte[] response;
		// A stored key is written as "K" plus four digits. Raw key bytes follow "K9999" and a
		// four-digit length, e.g. a 270-byte key gives "K99990270". No extra ';' is added because
		// one already follows the hash.
		if (rsaKey instanceof Integer) {
			if ((Integer) rsaKey > DemoDeviceType.MAXINDEX_USYMMKEY || (Integer) rsaKey < DemoDeviceType.MININDEX_USYMMKEY) {
				log.error("Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
			}
			buffer.writeString(String.format("K%04d", rsaKey));
			message = buffer.getBytes();
		} else if (rsaKey instanceof byte[]) {
			buffer.appendBuffer(String.format("K9999%04d", ((byte[]) rsaKey).length).getBytes(), (byte[]) rsaKey);
			message = buffer.getBytes();
		} else {
			log.error("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
		}

		response = comm.buffSwap(message);

		int errorCode = Commands.CommandEW.checkResponse(response);
		if (errorCode != 0) {
			log.error(ErrorCodes.getInstance(errorCode), "Generate random Failed.");
			log.debug("Message %s", message);
			log.debug("Response %s", response);
			throw new TAException(ErrorCodes.getInstance(errorCode), "Generate random Failed.");
		}

		Bytes ret = new Bytes(response);
		ret.setOffset(4);
		// ReadInteger(4) takes the four-character length, and ReadByteArray takes the rest of the
		// reply as the signature.
		int sigLen = ret.ReadInteger(4);
		byte[] signature = ret.ReadByteArray();
		if (signature.length != sigLen) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", message);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}

		return signature;
	}

	/**
	 * Builds an EY request: a header with the signature length, the signature, ';', a four-digit
	 * hash length and the hash, then ';' and the key. Reply code 0 means the signature matched and
	 * 1 that it did not; only other codes throw.
	 */
	public boolean rsaVerifySignature(Object rsaKey, int paddingMode, int hashIdentifier, byte[] hashValue,
			byte[] signature) throws TAException {
		if (hashIdentifier < 1 || hashIdentifier > 8) {
			log.error("Value of parameter hashFlag Invalid, between '1' and '8'.");
			throw new TAException("Value of parameter hashFlag Invalid, between '1' and '8'.");
		}
		if (paddingMode != 0 && paddingMode != 1) {
			log.error("Value of parameter padFlag Invalid, '0' or '1'.");
			throw new TAException("Type of parameter rsaKey Invalid, '0' or '1'.");
		}
		if (hashValue == null) {
			log.error("Value of parameter data Invalid, cannot be null.");
			throw new TAException("Value of parameter data Invalid, cannot be null.");
		}
		if (signature == null) {
			log.error("Value of parameter signature Invalid, cannot be null.");
			throw new TAException("Value of parameter signature Invalid, cannot be null.");
		}

		// For example, identifier 2, padding 0, a 256-byte signature and a 20-byte hash give
		// "0201000256", the signature, ";", "0020" and the hash.
		Bytes buffer = Commands.CommandEY.packageBuffer(
				String.format("%02d01%02d%04d", hashIdentifier, paddingMode, signature.length).getBytes(), signature,
				";".getBytes(), String.format("%04d", hashValue.length).getBytes(), hashValue);

		byte[] message = null;
		byte[] response;
		if (rsaKey instanceof Integer) {
			if ((Integer) rsaKey > DemoDeviceType.MAXINDEX_USYMMKEY || (Integer) rsaKey < DemoDeviceType.MININDEX_USYMMKEY) {
				log.error("Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
			}
			// The key segment here starts with its own ';' because the hash was the last item
			// written.
			buffer.writeString(String.format(";K%04d", rsaKey));
			message = buffer.getBytes();

		} else if (rsaKey instanceof byte[]) {
			buffer.appendBuffer(String.format(";K9999%04d", ((byte[]) rsaKey).length).getBytes(), (byte[]) rsaKey);
			message = buffer.getBytes();

		} else {
			log.error("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
		}

		response = comm.buffSwap(message);
		int errorCode = Commands.CommandEY.checkResponse(response);
		// Code 1 comes back as false rather than an exception, so a mismatch is an ordinary result
		// for the caller.
		if (errorCode == 0)
			return true;
		else if (errorCode == 1)
			return false;
		else {
			log.error(ErrorCodes.getInstance(errorCode), "Failed.");
			log.debug("Message %s", message);
			log.debug("Response %s", response);
			throw new TAException(ErrorCodes.getInstance(errorCode), "Failed.");
		}
	}

	/**
	 * Sends a 3A request made of "01", the padding flag and a four-digit data length, then the
	 * data, then ';' and the key. The reply is a four-character length followed by exactly that
	 * many result bytes.
	 */
	public byte[] rsaEncryptData(Object rsaKey, int padFlag, byte[] data) throws TAException {
		if (padFlag != 0 && padFlag != 1) {
			log.error("Value of parameter padFlag Invalid, '0' or '1'.");
			throw new TAException("Type of parameter rsaKey Invalid, '0' or '1'.");
		}
		if (data == null) {
			log.error("Value of parameter data Invalid, cannot be null.");
			throw new TAException("Value of parameter data Invalid, cannot be null.");
		}

		// For example, padFlag 1 and 100 bytes of data give "01010100".
		Bytes buffer = Commands.Command3A.packageBuffer(String.format("01%02d%04d", padFlag, data.length).getBytes(),
				data);

		byte[] message;
		byte[] response;
		// Key handling matches the signature commands: either a range-checked index as ";K" plus
		// four digits, or raw bytes after ";K9999" and their four-digit length.
		if (rsaKey instanceof Integer) {
			if ((Integer) rsaKey > DemoDeviceType.MAXINDEX_USYMMKEY || (Integer) rsaKey < DemoDeviceType.MININDEX_USYMMKEY) {
				log.error("Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
			}
			buffer.writeString(String.format(";K%04d", rsaKey));
			message = buffer.getBytes();
		} else if (rsaKey instanceof byte[]) {
			buffer.appendBuffer(String.format(";K9999%04d", ((byte[]) rsaKey).length).getBytes(), (byte[]) rsaKey);
			message = buffer.getBytes();
		} else {
			log.error("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
		}
		response = comm.buffSwap(message);

		int errorCode = Commands.Command3A.checkResponse(response);
		if (errorCode != 0) {
			log.error(ErrorCodes.getInstance(errorCode), "Generate random Failed.");
			log.debug("Message %s", message);
			log.debug("Response %s", response);
			throw new TAException(ErrorCodes.getInstance(errorCode), "Generate random Failed.");
		}

		Bytes buff = new Bytes(response);
		buff.setOffset(4);
		// The returned bytes must number exactly what the length field says, or the reply is
		// treated as malformed.
		int plainLen = buff.ReadInteger(4);
		byte[] plain = buff.ReadByteArray();
		if (plain.length != plainLen) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", message);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}

		return plain;
	}

	/**
	 * Same request and reply layout as rsaEncryptData, with the cipher in place of the data and
	 * command 3B instead of 3A.
	 */
	public byte[] rsaDecryptData(Object rsaKey, int padFlag, byte[] cipher) throws TAException {
		if (padFlag != 0 && padFlag != 1) {
			log.error("Value of parameter padFlag Invalid, '0' or '1'.");
			throw new TAException("Type of parameter rsaKey Invalid, '0' or '1'.");
		}
		if (cipher == null) {
			log.error("Value of parameter data Invalid, cannot be null.");
			throw new TAException("Value of parameter data Invalid, cannot be null.");
		}

		// For example, padFlag 0 and a 256-byte cipher give "01000256".
		Bytes buffer = Commands.Command3B.packageBuffer(String.format("01%02d%04d", padFlag, cipher.length).getBytes(),
				cipher);

		byte[] message;
		byte[] response;
		if (rsaKey instanceof Integer) {
			if ((Integer) rsaKey > DemoDeviceType.MAXINDEX_USYMMKEY || (Integer) rsaKey < DemoDeviceType.MININDEX_USYMMKEY) {
				log.error("Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
			}
			buffer.writeString(String.format(";K%04d", rsaKey));
			message = buffer.getBytes();
		} else if (rsaKey instanceof byte[]) {
			buffer.appendBuffer(String.format(";K9999%04d", ((byte[]) rsaKey).length).getBytes(), (byte[]) rsaKey);
			message = buffer.getBytes();
		} else {
			log.error("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
		}
		response = comm.buffSwap(message);

		int errorCode = Commands.Command3B.checkResponse(response);
		if (errorCode != 0) {
			log.error(ErrorCodes.getInstance(errorCode), "Generate random Failed.");
			log.debug("Message %s", message);
			log.debug("Response %s", response);
			throw new TAException(ErrorCodes.getInstance(errorCode), "Generate random Failed.");
		}

		Bytes buff = new Bytes(response);
		buff.setOffset(4);
		int plainLen = buff.ReadInteger(4);
		byte[] plain = buff.ReadByteArray();
		if (plain.length != plainLen) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", message);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}

		return plain;
	}

	/**
	 * Sends a TV request naming the symmetric key to export and its derive factor, then the RSA
	 * key and the byte arrays ra1 and ra2 separated by ';'. Returns the exported bytes together
	 * with a 16-character string from the reply.
	 */
	public Object[] rsaExportSymmKey(Object rsaKey, byte[] ra1, byte[] ra2, int rsaFlag, int keyType, Object keyRef,
			String deriveFactor) throws TAException {
		// Only rsaFlag 1 and key types KEK, DEK and MDK are accepted.
		if (rsaFlag != 1) {
			log.error("Value of parameter paddingMode <%02d> Invalid.", rsaFlag);
			throw new TAException("Value of parameter paddingMode <%02d> Invalid.", rsaFlag);
		}
		if (keyType != KeyType.KEK.getValue() && keyType != KeyType.DEK.getValue()
				&& keyType != KeyType.MDK.getValue()) {
			log.error("Value of parameter tarKeyType <%03X> Invalid.", keyType);
			throw new TAException("Value of parameter tarKeyType <%03X> Invalid.", keyType);
		}
		String _key = null;
		// An Integer index is formatted without the range check used elsewhere. Any type other
		// than Integer or String is rejected.
		if (keyRef instanceof Integer) {
			_key = String.format("K%04d", keyRef);
		} else if (keyRef instanceof String) {
			_key = (String) keyRef;
		} else {
			log.error("Type of parameter tarKey Invalid.");
			throw new TAException("Type of parameter tarKey Invalid.");
		}

		// A null factor becomes empty, which passes the multiple-of-32 rule and sends a block
		// count of "00"; e.g. 96 characters send "03".
		if (deriveFactor == null)
			deriveFactor = "";
		if (deriveFactor.length() % 32 != 0) {
			log.error("Value(length) of parameter tarKeyDeriveFactor Invalid.");
			throw new TAException("Value(length) of parameter tarKeyDeriveFactor Invalid.");
		}

		// With rsaFlag 1 the message starts with "01", then the key type as three hex digits, the
		// key reference, the hex block count and the factor.
		Bytes message = Commands.CommandTV.packageBuffer("%02d%03X%s%02X%s", rsaFlag, keyType, _key,
				deriveFactor.length() / 32, deriveFactor);
		// Raw key bytes follow "K9999" directly, with no length prefix, unlike the other RSA
		// commands here; ra1, ';' and ra2 follow either key.
		if (rsaKey instanceof Integer) {
			message.writeString("K%04d", rsaKey);
		} else if (rsaKey instanceof byte[]) {
			message.writeString("K9999");
			message.appendBuffer((byte[]) rsaKey);
		}
		// ra1 and ra2 are written as raw bytes around a ';', after the key.
		message.appendBuffer(ra1, ";".getBytes(), ra2);

		byte[] messageBuf = message.getBytes();
		byte[] response = comm.buffSwap(messageBuf);

		int errorCode = Commands.CommandTV.checkResponse(response);
		if (errorCode != 0) {
			log.error(ErrorCodes.getInstance(errorCode), "Failed.");
			log.debug("Message %s", messageBuf);
			log.debug("Response %s", response);
			throw new TAException(ErrorCodes.getInstance(errorCode), "Failed.");
		}

		Object[] r = new Object[2];
		Bytes ret = new Bytes(response);
		ret.setOffset(4);
		// The first element is a byte block whose length the reply supplies through ReadInteger(4,
		// 16). A null means the reply held fewer bytes.
		r[0] = ret.ReadByteArray(ret.ReadInteger(4, 16));
		if (r[0] == null) {
			log.error("Response Buffer abnormal.");
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}
		r[1] = ret.ReadString();
		// The second element must be exactly 16 characters, or the reply is treated as malformed.
		if (r[1] == null || ((String) r[1]).length() != 16) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", messageBuf);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}

		return r;
	}

	/**
	 * Sends a TW request carrying a symmetric key encrypted under the RSA key, with an optional
	 * storage index and tag, its check value and its cipher. Returns two strings cut from the
	 * reply.
	 */
	public String[] rsaImportSymmKey(Object rsaKey, int paddingMode, int tarKeyType, char tarKeyAlg, int tarIdx,
			String tarTAG, String tarCV, byte[] tarCipher) throws TAException {
		if (paddingMode != 1) {
			log.error("Value of parameter paddingMode <%02d> Invalid.", paddingMode);
			throw new TAException("Value of parameter paddingMode <%02d> Invalid.", paddingMode);
		}
		if (tarKeyType != KeyType.KEK.getValue() && tarKeyType != KeyType.DEK.getValue()
				&& tarKeyType != KeyType.MDK.getValue()) {
			log.error("Value of parameter tarKeyType <%03X> Invalid.", tarKeyType);
			throw new TAException("Value of parameter tarKeyType <%03X> Invalid.", tarKeyType);
		}
		// The accepted algorithms differ from deriveSymmKey's: T, Y and Z are allowed here, while
		// N is not.
		switch (tarKeyAlg) {
		case 'L':
		case 'P':
		case 'R':
		case 'X':
		case 'T':
		case 'Y':
		case 'Z':
		case 'U':
			break;
		default:
			log.error("Value of parameter tarKeyALg <%c> Invalid", tarKeyAlg);
			throw new TAException("Value of parameter tarKeyALg <%c> Invalid", tarKeyAlg);
		}
		// A null tag is sent as an empty tag, and a null check value is sent as padding alone.
		if (tarTAG == null)
			tarTAG = "";

		if (tarCV == null)
			tarCV = "";
		else if (tarCV.length() > 16) {
			log.error("Length of parameter tarKeyCV <%d> Invalid.", tarCV.length());
			throw new TAException("Length of parameter tarKeyCV <%d> Invalid.", tarCV.length());
		}

		if (tarCipher == null) {
			log.error("Value of parameter tarKeyCipher <null> Invalid.");
			throw new TAException("Value of parameter tarKeyCipher <null> Invalid.");
		}

		Bytes message = Commands.CommandTW.packageBuffer("%02d%03X%c", paddingMode, tarKeyType, tarKeyAlg);
		// The storage segment appears only for an index inside the symmetric range, e.g. index 12
		// with tag "T1" gives "K001202T1". No tag length limit is applied here.
		if (tarIdx >= DemoDeviceType.MININDEX_SYMMKEY && tarIdx <= DemoDeviceType.MAXINDEX_SYMMKEY)
			message.writeString("K%04d%02d%s", tarIdx, tarTAG.length(), tarTAG);

		// CV is right-padded with '0' to 16 characters
		message.writeString("%s%04X", (tarCV + DemoDeviceType.STR_ZERO).substring(0, 16), tarCipher.length);
		message.writeBytes(tarCipher);

		// Raw RSA key bytes here carry a four-digit length after "K9999", unlike the TV request,
		// and no ';' separates the key from the cipher.
		if (rsaKey instanceof Integer)
			message.writeString("K%04d", rsaKey);
		else if (rsaKey instanceof byte[]) {
			message.writeString("K9999%04d", ((byte[]) rsaKey).length);
			message.writeBytes((byte[]) rsaKey);
		}

		byte[] messageBuf = message.getBytes();
		byte[] response = comm.buffSwap(messageBuf);

		int errorCode = Commands.CommandTW.checkResponse(response);
		if (errorCode != 0) {
			log.error(ErrorCodes.getInstance(errorCode), "Failed.");
			log.debug("Message %s", messageBuf);
			log.debug("Response %s", response);
			throw new TAException(ErrorCodes.getInstance(errorCode), "Failed.");
		}

		String[] r = new String[2];
		Bytes ret = new Bytes(response);
		ret.setOffset(4);
		// Everything except the last 16 characters becomes the first element and the final 16
		// become the second; e.g. a 48-character payload splits into 32 and 16.
		r[0] = ret.ReadString(ret.remainLength() - 16);
		if (r[0] == null) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", messageBuf);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}

		r[1] = ret.ReadString();
		if (r[1] == null) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", messageBuf);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}

		return r;
	}

	/**
	 * Demonstration entry point that obtains the shared instance from "cfg.ini" and prints the
	 * device information. It then requests 35 random bytes in an endless loop and prints each
	 * result until the process is stopped.
	 */
	public static void main(String[] args) {
		HardLib lib = null;
		try {
			lib = HardLib.getInstance("cfg.ini");
		} catch (TAException e) {
			e.printStackTrace();
			return;
		}

		String info = null;
		try {
			info = lib.getDeviceInfo();
		} catch (TAException e) {
			e.printStackTrace();
		}
		// Prints null when the device information call failed.
		System.out.println(info);

		while (true) {
			byte[] rand = null;
			try {
				rand = lib.generateRandom(35);
			} catch (TAException e) {
				e.printStackTrace();
			}

			// A failed request leaves rand null, so nothing is printed for that round and the loop
			// continues.
			if (rand != null)
				Forms.printBuf(Thread.currentThread().getName() + " Random", rand);
		}
	}
}
