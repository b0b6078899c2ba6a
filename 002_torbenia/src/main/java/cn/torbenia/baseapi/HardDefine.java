/*
 * Base for hardware security module drivers that are set up after construction: initialize stores
 * the configuration, gets a Logger from it, lets the subclass set driverModel, and then builds the
 * Communication channel that openSession and closeSession delegate to. Subclasses implement
 * setDriverModel and the hash, RSA, SM2 and ECC operations declared abstract. initialize must run
 * before sessions or finalize are used, because it first sets comm and log; updateConfigure can
 * later reload the settings under the instance lock.
 */
package cn.torbenia.baseapi;

import cn.torbenia.duty.Communication;
import cn.torbenia.duty.Configuration;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.Logger;
import cn.torbenia.duty.Session;
import cn.torbenia.exceptions.TAException;

import java.util.ArrayList;

import javax.naming.ConfigurationException;

public abstract class HardDefine {
	/**
	 * Public, static and mutable, so a value assigned here is seen by every instance and subclass;
	 * both fields start at 4095.
	 */
	public static int MQ_group=4095;
	public static int MU_group=4095;
	/**
	 * Numeric codes for hash, HMAC and MAC transforms; codes 7 and 8 are not used, so the valid
	 * set is 0 to 6 plus 9.
	 */
	protected enum TransformAlg
		/** TA_SM3 */	{ TA_SM3(0),
		/** TA_SHA1 */ 	  TA_SHA1(1),
		/** TA_SHA256 */  TA_SHA256(2),
		/** TA_HMAC_SM3 */ TA_HMAC_SM3(3),
		/** TA_HMAC_SHA1 */ TA_HMAC_SHA1(4),
		/** TA_HMAC_SHA256 */ TA_HMAC_SHA256(5),
		/** TA_SM4_CBC_MAC */ TA_SM4_CBC_MAC(6),
		/** TA_NOTRANSFORM */ TA_NOTRANSFORM(9);
		
		int value;
		TransformAlg(int value){
			this.value=value;
		}
		/**
		 * Scans every constant and compares its stored code, so has(9) is true through
		 * TA_NOTRANSFORM, while has(7) and has(-1) are false.
		 */
		static boolean has(int alg){
			for(TransformAlg _alg:TransformAlg.values()){
				if(alg==_alg.value)return true;
			}
			return false;			
		}
	}
	/**
	 *  hsm driver module 
	 */
	protected String driverModel;
	
	protected Communication comm;
	public Logger log;
	protected Configuration conf;
	
	/**
	 * The order matters: the logger is built from conf, and Communication needs the driverModel
	 * that the subclass's setDriverModel fills in. A ConfigurationException becomes a TAException
	 * with FRMERR_SOCKET_CREATE that carries only the exception's cause.
	 */
	public void initialize(Configuration cfg)throws TAException{
		this.conf=cfg;
		log=Logger.getInstance(this.conf);		
		if(log==null) throw new TAException("Failed to Create Logger Object.");
		setDriverModel();
		try {
			comm=new Communication(driverModel,this.conf,log);
		} catch (ConfigurationException e) {
			throw new TAException(e.getCause(),ErrorCodes.FRMERR_SOCKET_CREATE,"");
		}
	}
	
	/**
	 * If the config fails to load, the error is logged and false is returned with the old conf,
	 * log and comm kept. Otherwise the logger is switched first and a fresh Communication replaces
	 * comm; if that step throws, conf and log already point at the new settings.
	 */
	public synchronized boolean updateConfigure(String configureFile) throws TAException {
		try {
			conf = Configuration.getInstance(configureFile);
		} catch (ConfigurationException e) {
			log.error(e, "Failed to load config info.");
			return false;
		}
		log.updateConfigure(conf);
		try {
			comm=new Communication(driverModel,conf,log);
		} catch (ConfigurationException e) {
			throw new TAException(e.getCause(),ErrorCodes.FRMERR_SOCKET_CREATE,"");
		}
		return true;
	}
	public Logger getLogInstance(){
		return this.log;
	}
	/**
	 * Uses Class.getMethod, so only public methods count, inherited ones included, and the
	 * parameter types must match exactly; a SecurityException is reported as false, the same as a
	 * missing method.
	 */
	public  boolean hasMethod(String methodName,Class...param) {
		try {
			this.getClass().getMethod(methodName, param);
			return true;
		} catch (SecurityException e) {
			return false;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}
	public Session openSession() throws TAException{
		return this.comm.openSession();
	}
	public void closeSession(Session session) {
		this.comm.closeSession(session);
	}
	protected abstract void setDriverModel();
	/**
	 * Closes the channel before the logger; it needs initialize to have set both fields.
	 */
	public void finalize() {
		this.comm.finalize();
		this.log.finalize();
	}
	/**
	 * 哈希运算初始化
	 */
	public abstract byte[] hashInit(int hashAlg, byte[] hmacKey,byte[]iv)throws TAException;
	public abstract byte[] hashUpdate(byte[] hashCtx,byte[] input)throws TAException;
	public abstract byte[] hashFinal(byte[] hashCtx) throws TAException;
	
	public abstract ArrayList<byte[]> genRSAKeyPair(int keyUse,int keyLen,int pubExp,int pad,int lmkId,String kmaName)throws TAException;
	public abstract byte[] getRsaPublicKey(int lmkid)throws TAException;
	
	public abstract ArrayList<byte[]> generateSm2KeyPair(int maId,int lmkId,String kmaName) throws TAException;
	public abstract byte[] rsaGenerateSignature(Object key,int padMode,int ihashAlg,byte[]data) throws TAException;
	public abstract byte[] rsaGenerateSignature(int hashAlg, int padMode, int keyLen, byte[] data, byte[] pubKey, char keyType, Object key)throws TAException;
	public abstract boolean rsaVerifySignature(Object pubKey,int padMode, int ihashAlg, byte[] data, byte[] signData)throws TAException;
	public abstract boolean rsaVerifySignature(int hashAlg, int padMode, int pubExp, byte[] data, byte[] signData, byte[] pubKey, char keyType, Object key)throws TAException;
	public abstract byte[]	getSM2PublicKey(int keyId) throws TAException;
	public abstract byte[]	genSM2Signature(byte[] keyId, byte[] userId,	int userIdLen,	byte[] hash,	byte[] e,int keyType)throws TAException;
	public abstract int	verifySM2Signature(byte[] keyId, int keyType, byte[] eid, byte[]	e,	int hashRet, byte[] signData)throws TAException;
	
	public abstract byte[] genEccSignature(int pubKeyLen, byte[] pubKey, Object key, int ihashAlg) throws TAException;
	public abstract boolean verifyEccSignature(int pubKeyLen, int hashAlg, byte[] pubKey, byte[] signData, Object key) throws TAException;
	
	public abstract ArrayList<byte[]> genOutSM2KeyPair() throws TAException;
	public abstract ArrayList<byte[]> genOutRSAKeyPair(int keyLen,int pubExp) throws TAException;
}
