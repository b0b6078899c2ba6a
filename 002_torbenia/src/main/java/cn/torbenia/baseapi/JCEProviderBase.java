/*
 * Base for JCE-style providers backed by a hardware security module, plus a static loader that
 * builds one shared implementation. getBaseapi finds tassjce.ini next to the jar or class
 * directory, reads hsmModel from it, creates the matching implementation class by reflection,
 * initializes it with an optional trust password, and publishes it in baseapi. Implementations
 * supply key generation, loading and lookup, symmetric encryption, MAC and hashing, asymmetric
 * signing and verification, mapping between algorithm names and tags, and device file storage.
 */
package cn.torbenia.baseapi;

import cn.torbenia.duty.Configuration;
import cn.torbenia.duty.Logger;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.keys.HsmPrivateKey;
import cn.torbenia.keys.HsmPublicKey;
import cn.torbenia.keys.KeyGenerationParameters;
import cn.torbenia.keys.TaSecretKey;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.util.ArrayList;

import javax.naming.ConfigurationException;

public abstract class JCEProviderBase {
	/** 生成密钥数据时 密钥数据 用LMK加密  */
	public static final String cipherKeyFormat="CIPHERbyLMK";
	/** 生成密钥数据时 密钥数据用存储密钥加密 */
	public static final String storeKeyFormat="STORE";
	/** 生成密钥对时 密钥对存储格式为X.509  */
	public static final String pubkeyFormat="X.509";
    /**
     *  hsm driver module 
     */
	protected String driverModel;
    public Logger log =null;
	/**
	 * The %s is replaced by the hsmModel value, so each model needs its own subpackage holding a
	 * class with this same simple name.
	 */
	private final static String ENGINEPACKAGE = "cn.torbenia.baseapi.%s.JCEProviderBase";
	/**
	 * A fixed file name, resolved by getBaseapi relative to the code source location of this
	 * class.
	 */
	private static String cfgName = "tassjce.ini";
	private static String cfgPath = null;

	/**
	 * Static and shared; getBaseapi sets it and finalizes it once initialization succeeds.
	 */
	protected static Configuration conf;
	/**
	 * The shared instance; it stays null until a call to getBaseapi completes successfully.
	 */
	public static JCEProviderBase baseapi = null;
	/**
	 * The environment variable read when getBaseapi is given a null password.
	 */
	private final static String pwdEnvName = "HsmTrustPwd";
	
	/**
	 * Creates the shared instance only on the first call that succeeds; later calls return at once
	 * and their trustPwd is ignored. An instance whose initialize failed is not kept.
	 */
	public static synchronized void getBaseapi(String trustPwd){
		if(baseapi==null) {
			//加载驱动实例
			String filePath = JCEProviderBase.class.getProtectionDomain().getCodeSource().getLocation().getPath();
			// Keeps everything up to the last '/' and appends the file name, so
			// /opt/app/lib/api.jar gives /opt/app/lib/tassjce.ini, and a classes directory ending
			// in '/' gets the file placed inside it.
			cfgPath = filePath.substring(0, filePath.lastIndexOf('/')).concat("/").concat(cfgName);
			// An explicit trustPwd wins; otherwise HsmTrustPwd is read, and if that is unset too,
			// the initialize overload without a password is used.
			String password=null;
			if(trustPwd!=null)password=trustPwd;
			else{
				password = System.getenv(pwdEnvName);
			}
			
			try {
				System.out.println("Loading Baseapi...");
				// The code source path is URL-encoded (for example %20 for a space), so it is
				// decoded before loading; the decoding happens after the file name has been
				// appended.
				cfgPath=URLDecoder.decode(cfgPath, "UTF-8");
				conf = Configuration.getInstance(cfgPath);

				// hsmModel in section HOST1 names the implementation package, e.g. model X loads
				// cn.torbenia.baseapi.X.JCEProviderBase, which needs a public no-argument constructor.
				String hsmModel = conf.getValue("HOST1", "hsmModel");
				JCEProviderBase api = (JCEProviderBase)
						Class.forName(String.format(ENGINEPACKAGE, hsmModel))
						.newInstance();
				if(null!=password)
					api.initialize(conf, password);
				else	
			        api.initialize(conf);
				// Assigned only after initialize returns, so a failed initialization leaves
				// baseapi null and the next call tries again from the start.
				baseapi = api;
				// The configuration is finalized only on this success path.
				conf.finalize();
				System.out.println("Load Baseapi done");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("Create Instance Failed ",e);
			} catch (ConfigurationException e1) {
				throw new RuntimeException("Create Instance configuration Failed by in paht <"+cfgPath+">",e1);
			} catch (InstantiationException e) {
				throw new RuntimeException("Create Instance Failed ",e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException("Create Instance Failed ",e);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("Create Instance Failed ",e);
			} catch (TAException e) {
				throw new RuntimeException(e.getMessage());				
			}
		}
	}
	/**
	 * getBaseapi calls this overload when a password came from the argument or the environment,
	 * and the one-argument overload otherwise.
	 */
	public abstract void initialize(Configuration cfg, String pwd) throws TAException;
	public abstract void initialize(Configuration cfg) throws TAException;
	public abstract void setLogInstance();
	protected abstract void setDriverModel();
	public abstract TaSecretKey generateSymmKey(KeyGenerationParameters params) throws TAException;
	public abstract TaSecretKey loadSymmKey(String algName, byte[] encKey) throws TAException;  //加载外部密钥
	public abstract byte[] unloadSymmKey(TaSecretKey key) throws TAException;	  //对称密钥明文导出
	public abstract boolean checkSymmKey(TaSecretKey key) throws TAException;
	public abstract KeyPair generateAsymmKeyPair(String algName, int keyLen, 
			int keyType, Object parameters) throws TAException;
	public abstract HsmPublicKey getAsymmPublicKey(String keyPassword,int keyType) throws TAException;  //获取内部管理非对称公钥
	public abstract HsmPrivateKey getAsymmPrivateKey(String keyPassword,int keyType) throws TAException;  //获取内部管理非对称私钥
	public abstract TaSecretKey getSymmKey(String keyPassword,int keyType) throws TAException;  //获取内部管理对称密钥
	public abstract String[] getSymmPadList();
	public abstract int getAsymmPubKeyStrength(String algName,Object keyParam) throws TAException;
	public abstract int getAsymmPriKeyStrength(String algName,Object keyParam) throws TAException;
	public abstract String checkSymmPadmod(String jcePadName);
	public abstract String checkSymmgMode(String jceModeName);
	public abstract int getSymmBlockSize(String algName);
	/**
	 * The tag methods map algorithm names to numeric codes and back; the symmetric tag lookup also
	 * takes the key length.
	 */
	public abstract int getSymmAlgTag(String algName, int keylen);
	public abstract String getSymmAlgName(int tag);
	public abstract int getAsymmAlgTag(String algName);
	public abstract String getAsymmAlgName(int tag);
	
	public abstract byte[] symmEncrypt(TaSecretKey akey, String algName,
			  String padName, byte[] iv, byte[] inData) throws TAException;
	public abstract byte[] symmDecrypt(TaSecretKey akey, String algName,
			String padName, byte[] iv, byte[] encData) throws TAException;
	public abstract byte[] symmMac(TaSecretKey akey, String algName,
			String algPadMode, byte[] macIV, byte[] inData) throws TAException;

	// 初始化以明文方式加载对称密钥算法进行运算
	public abstract byte[] hashInit(byte[] key, byte[] iv) throws TAException; 
	public abstract byte[] hashInit(String algName) throws TAException;
	// 以已初始化的算法运算
	public abstract byte[] hashUpdate(byte[] context, byte[] algIV) throws TAException;
	// 以已初始化的运算结束运算完成
	public abstract byte[] hashFinal(byte[] context) throws TAException;
	
	public abstract byte[] asymmSignature(HsmPrivateKey prikey, byte[] inData) throws TAException;
	public abstract boolean asymmSignVerify(HsmPublicKey pubkey, byte[] checkData, byte[] inSign) throws TAException;
	
	public abstract boolean fileCreate(String fileName, String fileRamk) throws TAException;
	public abstract byte[] fileRead(String fileName, String fileRamk) throws TAException;
	public abstract int fileWrite(String fileName, String fileRamk, byte[] writeData) throws TAException;
	public abstract ArrayList<String> enumFiles() throws TAException;
	public abstract boolean setFilePassword(String fileName, String oldFpk, String newFpk) throws TAException;
}
