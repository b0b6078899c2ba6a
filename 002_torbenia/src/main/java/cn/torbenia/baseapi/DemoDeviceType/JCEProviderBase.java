package cn.torbenia.baseapi.DemoDeviceType;

import cn.torbenia.duty.Configuration;
import cn.torbenia.duty.drivers.DemoDeviceType;
import cn.torbenia.duty.drivers.DemoDeviceType.KeyType;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.keys.HsmPrivateKey;
import cn.torbenia.keys.HsmPublicKey;
import cn.torbenia.keys.KeyGenerationParameters;
import cn.torbenia.keys.TaSecretKey;
import cn.torbenia.kits.Forms;

import java.security.KeyPair;
import java.util.ArrayList;

/**
 * The JCE provider's work on a DemoDeviceType device: symmetric encryption and decryption, keys
 * loaded as ciphers or bound to a device index, and the algorithm tables. A key's algorithm tag is
 * the scheme letter the device names such a key by (for instance 'L' for a 128-bit AES key).
 */
public class JCEProviderBase extends cn.torbenia.baseapi.JCEProviderBase {
	private static final String[] PADDINGS = { "NoPadding", "PKCS5Padding", "PKCS7Padding" };
	private static final String[][] SYMM_TAGS = { { "DES", "64", "Z" }, { "DES", "128", "X" }, { "DES", "192", "Y" },
			{ "AES", "128", "L" }, { "AES", "192", "T" }, { "AES", "256", "N" }, { "SM4", "128", "P" } };
	private static final String[] ASYMM_ALGS = { "RSA", "SM2" };

	private HardLib lib;

	public JCEProviderBase() {
		setDriverModel();
	}

	@Override
	public void initialize(Configuration cfg, String pwd) throws TAException {
		lib = new HardLib(cfg, pwd);
		setLogInstance();
	}

	@Override
	public void initialize(Configuration cfg) throws TAException {
		lib = new HardLib(cfg);
		setLogInstance();
	}

	@Override
	public void setLogInstance() {
		log = lib.getLogInstance();
	}

	@Override
	protected void setDriverModel() {
		driverModel = DemoDeviceType.deviceType;
	}

	private TAException notOffered(String member) {
		return new TAException("The %s provider does not offer %s.", driverModel, member);
	}

	/** The key as the device's commands name it: its index, its stored name, else its scheme letter and hex. */
	private Object keyRef(TaSecretKey key) {
		if (key.getStoreIndex() > 0)
			return key.getStoreIndex();
		if (storeKeyFormat.equals(key.getFormat()))
			return new String(key.getEncoded());
		return (char) key.getAlgTag() + Forms.byteToHexString(key.getEncoded());
	}

	private int paddingFlag(String padName) {
		return "NoPadding".equals(checkSymmPadmod(padName)) ? 0 : 1;
	}

	/** CBC with the IV given, ECB without. */
	@Override
	public byte[] symmEncrypt(TaSecretKey akey, String algName, String padName, byte[] iv, byte[] inData)
			throws TAException {
		return lib.symmEncryptData(iv == null ? 0 : 1, KeyType.DEK.getValue(), keyRef(akey), null, 0, null,
				paddingFlag(padName), iv == null ? null : Forms.byteToHexString(iv), inData);
	}

	@Override
	public byte[] symmDecrypt(TaSecretKey akey, String algName, String padName, byte[] iv, byte[] encData)
			throws TAException {
		return lib.symmDecryptData(iv == null ? 0 : 1, KeyType.DEK.getValue(), keyRef(akey), null, 0, null,
				paddingFlag(padName), iv == null ? null : Forms.byteToHexString(iv), encData);
	}

	/** The bytes are the key as a cipher under the device's master key. */
	@Override
	public TaSecretKey loadSymmKey(String algName, byte[] encKey) throws TAException {
		return new TaSecretKey(cipherKeyFormat, algName, encKey, null);
	}

	/** A key that stays in the device at the index; its bytes are the index's name there. */
	@Override
	public TaSecretKey getSymmKey(String algName, int index) throws TAException {
		return new TaSecretKey(storeKeyFormat, algName, String.format("K%04d", index).getBytes(), null);
	}

	@Override
	public HsmPrivateKey getAsymmPrivateKey(String algName, int index) throws TAException {
		return new HsmPrivateKey(algName, String.format("K%04d", index).getBytes(), storeKeyFormat, index, 0);
	}

	@Override
	public String[] getSymmPadList() {
		return PADDINGS.clone();
	}

	/** NoPadding, or PKCS7Padding for PKCS5Padding and PKCS7Padding; null for the rest. */
	@Override
	public String checkSymmPadmod(String jcePadName) {
		if (PADDINGS[0].equalsIgnoreCase(jcePadName))
			return PADDINGS[0];
		if (PADDINGS[1].equalsIgnoreCase(jcePadName) || PADDINGS[2].equalsIgnoreCase(jcePadName))
			return PADDINGS[2];
		return null;
	}

	@Override
	public String checkSymmgMode(String jceModeName) {
		if ("ECB".equalsIgnoreCase(jceModeName) || "CBC".equalsIgnoreCase(jceModeName))
			return jceModeName.toUpperCase();
		return null;
	}

	@Override
	public int getSymmBlockSize(String algName) {
		if ("DES".equalsIgnoreCase(algName))
			return 8;
		if ("AES".equalsIgnoreCase(algName) || "SM4".equalsIgnoreCase(algName))
			return 16;
		return -1;
	}

	/**
	 * The tag of the algorithm at that key length; a length the table lacks (a key held in the
	 * device, whose bytes only name it) gets the algorithm's 128-bit tag; -1 for other algorithms.
	 */
	@Override
	public int getSymmAlgTag(String algName, int keylen) {
		for (String[] t : SYMM_TAGS)
			if (t[0].equalsIgnoreCase(algName) && Integer.parseInt(t[1]) == keylen)
				return t[2].charAt(0);
		return keylen == 128 ? -1 : getSymmAlgTag(algName, 128);
	}

	@Override
	public String getSymmAlgName(int tag) {
		for (String[] t : SYMM_TAGS)
			if (t[2].charAt(0) == tag)
				return t[0];
		return null;
	}

	/** RSA is 1 and SM2 is 2; -1 for the rest. */
	@Override
	public int getAsymmAlgTag(String algName) {
		for (int i = 0; i < ASYMM_ALGS.length; i++)
			if (ASYMM_ALGS[i].equalsIgnoreCase(algName))
				return i + 1;
		return -1;
	}

	@Override
	public String getAsymmAlgName(int tag) {
		return tag >= 1 && tag <= ASYMM_ALGS.length ? ASYMM_ALGS[tag - 1] : null;
	}

	@Override
	public TaSecretKey generateSymmKey(KeyGenerationParameters params) throws TAException {
		throw notOffered("generateSymmKey");
	}

	@Override
	public byte[] unloadSymmKey(TaSecretKey key) throws TAException {
		throw notOffered("unloadSymmKey");
	}

	@Override
	public boolean checkSymmKey(TaSecretKey key) throws TAException {
		throw notOffered("checkSymmKey");
	}

	@Override
	public KeyPair generateAsymmKeyPair(String algName, int keyLen, int keyType, Object parameters)
			throws TAException {
		throw notOffered("generateAsymmKeyPair");
	}

	@Override
	public HsmPublicKey getAsymmPublicKey(String keyPassword, int keyType) throws TAException {
		throw notOffered("getAsymmPublicKey");
	}

	@Override
	public int getAsymmPubKeyStrength(String algName, Object keyParam) throws TAException {
		throw notOffered("getAsymmPubKeyStrength");
	}

	@Override
	public int getAsymmPriKeyStrength(String algName, Object keyParam) throws TAException {
		throw notOffered("getAsymmPriKeyStrength");
	}

	@Override
	public byte[] symmMac(TaSecretKey akey, String algName, String algPadMode, byte[] macIV, byte[] inData)
			throws TAException {
		throw notOffered("symmMac");
	}

	@Override
	public byte[] hashInit(byte[] key, byte[] iv) throws TAException {
		throw notOffered("hashInit");
	}

	@Override
	public byte[] hashInit(String algName) throws TAException {
		throw notOffered("hashInit");
	}

	@Override
	public byte[] hashUpdate(byte[] context, byte[] algIV) throws TAException {
		throw notOffered("hashUpdate");
	}

	@Override
	public byte[] hashFinal(byte[] context) throws TAException {
		throw notOffered("hashFinal");
	}

	@Override
	public byte[] asymmSignature(HsmPrivateKey prikey, byte[] inData) throws TAException {
		throw notOffered("asymmSignature");
	}

	@Override
	public boolean asymmSignVerify(HsmPublicKey pubkey, byte[] checkData, byte[] inSign) throws TAException {
		throw notOffered("asymmSignVerify");
	}

	@Override
	public boolean fileCreate(String fileName, String fileRamk) throws TAException {
		throw notOffered("fileCreate");
	}

	@Override
	public byte[] fileRead(String fileName, String fileRamk) throws TAException {
		throw notOffered("fileRead");
	}

	@Override
	public int fileWrite(String fileName, String fileRamk, byte[] writeData) throws TAException {
		throw notOffered("fileWrite");
	}

	@Override
	public ArrayList<String> enumFiles() throws TAException {
		throw notOffered("enumFiles");
	}

	@Override
	public boolean setFilePassword(String fileName, String oldFpk, String newFpk) throws TAException {
		throw notOffered("setFilePassword");
	}
}
