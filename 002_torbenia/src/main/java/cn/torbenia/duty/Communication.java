/*
 * Builds a pool of HSM drivers from numbered configuration sections HOST1, HOST2 and so on, then
 * routes request bytes and sessions to those drivers. loadHSMinfo reads each section whose model
 * matches, creates the driver class by reflection, and applies timeouts, message framing,
 * encoding, heartbeat and socket protocol (with JKS key material for TLSv1.2) before calling
 * initalize. The constructors and updateConfigure store the result in the hsms array. buffSwap and
 * openSession pick a device through getDeviceNo, which uses the shared next index under nextLock
 * and the workType mode. The broadcast methods send to every healthy device.
 */
package cn.torbenia.duty;

import cn.torbenia.exceptions.TAException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import javax.naming.ConfigurationException;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 加密机连接池。
 */
public class Communication {
	private static final String ENGINEPACKAGE = "cn.torbenia.duty.drivers.";
	
	private static final String cfgDomainGlobal = "GLOBAL";
	private static final String cfgItemGWorkType = "workType";
	private static final int WorkTypeBalanced = 0;
	private static final int WorkTypeStandby = 1;

	private static final String cfgDomain = "HOST";
	private static final String cfgItemHsmModel = "hsmModel";
	private static final String cfgItemHost = "host";
	private static final String cfgItemPort = "port";
	private static final String cfgItemTimeOut = "timeout";
	private static final String cfgItemConnTimeOut = "connTimeout";
	private static final String cfgItemReadTimeOut = "readTimeout";
	private static final String cfgItemLinkNum = "linkNum";
	
	private static final String cfgItemMsgHead = "msgHead";
	private static final String cfgItemMsgHeadLen = "msgHeadLength";
	private static final String cfgItemMsgTail = "msgTail";
	private static final String cfgItemMsgTailLen = "msgTailLength";
	private static final String cfgItemEncodeType = "encodeType";
	
	private static final String cfgItemSockProtocol = "socketProtocol";
	private static final String tlsProtocol = "TLS";
	private static final String cfgItemCipherSuites = "cipherSuites";
	private static final String clientKeyStoreFile = "keystorefile";
	private static final String DefaultSockProtocol = "TCP";
	/**
	 * Static, so managers loaded for one TLS device are passed to every later device and to every
	 * other Communication instance until they are overwritten.
	 */
	private static KeyManager[] KeyManagers = null;
	private static TrustManager[] TrustManagers = null;
	
	private Configuration conf;
	private Logger log;
	private HsmDriver[] hsms;
	/**
	 * Array index where getDeviceNo starts its next scan; rewritten under nextLock only in
	 * balanced mode.
	 */
	private Integer next = 0;
	private final Object nextLock = new Object();
	/**
	 * Read from GLOBAL/workType on each load; 1 selects standby, and any other value takes the
	 * balanced path in getDeviceNo.
	 */
	private int workType = WorkTypeBalanced;
	private KeyStore JKSKeyStore;
	private KeyManagerFactory kmf;
	private TrustManagerFactory tmf;
	private FileInputStream jks = null;
	
	/**
	 * Timeout values are upper-cased before matching, so "500ms" matches here and gives 500
	 * milliseconds.
	 */
	private static final String msPattern = "^(\\s+)?[0-9]+(\\s+)?[m,M][s,S](\\s+)?$";
	private static final String sPattern = "^(\\s+)?[0-9]+(\\s+)?[s,S](\\s+)?$";
	private static final String nPattern = "^(\\s)?[0-9]+(\\s+)?$";
	
	/**增加保活机制
	 * 
	 */
	
	private static final String cfgItemHeartBeat = "ifHeart";
	/**
	 * Used when ifHeart is missing or empty; otherwise only yes or no is accepted, in any letter
	 * case.
	 */
	private static final String DefaultHeartBeat = "yes";
	
	/**
	 * 载入HSM信息
	 * @throws ConfigurationException
	 */
	public ArrayList<HsmDriver> loadHSMinfo(String hsmModel, String keyStorePassword) throws TAException, ConfigurationException{
		 String temp = null;
		 String password = null;
		 // With a null password the JKS store and the factories are never created, and the TLSv1.2
		 // branch below takes its no-keystore path.
		 if(keyStorePassword == null) {
			 password = "";
		 } else {
			password = keyStorePassword;
			try{
				JKSKeyStore = KeyStore.getInstance("JKS", "SUN");
				kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), "SunJSSE");
				tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(), "SunJSSE");	
			}catch(KeyStoreException e){
				log.error("When keyStore.getInstance Faild.", "JKS");
				throw new TAException("When keyStore.getInstance Faild.", "JKS");
			}catch(NoSuchProviderException e){
				log.error("When keyStore.getInstance  Provider Faild.", "SUN");
				throw new TAException("When keyStore.getInstance Provider Faild.", "SUN");
			}catch (NoSuchAlgorithmException e) {
				log.error("When ManagerFactory.getInstance  DefaultAlgorithm Faild.", KeyManagerFactory.getDefaultAlgorithm());
				throw new TAException("When ManagerFactory.getInstance DefaultAlgorithm Faild.", KeyManagerFactory.getDefaultAlgorithm());
			}
		 }
		 ArrayList<HsmDriver> hsms = new ArrayList<HsmDriver>();
		 int ErrorTimes = 0, i = 1;
		HsmDriver hsm = null;
		 
		 // Missing workType falls back to balanced mode.
		 workType = conf.getValueInt(cfgDomainGlobal, cfgItemGWorkType, WorkTypeBalanced);
		 while(true){
			try{
				// Sections are scanned as HOST1, HOST2 and so on; the scan stops at the first
				// section whose model lookup returns null or throws, so a gap in numbering ends
				// the pool.
				temp = conf.getValue(cfgDomain+i, cfgItemHsmModel);
				if( temp == null ){
					break;
				}else if(!temp.equals(hsmModel)){
					i++;
					continue;
				}else{
					hsm = initHsm(temp); 
					// hsmNO keeps the HOST section number, which differs from the device's index
					// in the returned list whenever earlier sections were skipped.
					hsm.hsmNO = i;
				} 
			}catch(ConfigurationException e){
				log.warn("HOST[%d] Get configuration [hsmModel] Failed.", i);
				log.error("HOST[%d] Get configuration [hsmModel] Failed.", i);
				break;
			}catch(TAException e1){
				log.error(e1.getMessage());
				break;
			}
			String host = null;
			try{
				host = conf.getValue(cfgDomain+i, cfgItemHost);
			}catch(ConfigurationException e){
				log.error("Get configuration [host] Failed.");	
				break;
			}
			// Port defaults to 8018 when the section has none.
			int port = conf.getValueInt(cfgDomain+i, cfgItemPort,8018);
			// each device starts from the default timeouts
			int connTimeout = 6000, readTimeout = 6000;
			Number timeout = null;
			try{
				// The general timeout sets both values first; connTimeout and readTimeout below
				// then override one side each. Example: "3s" becomes 3000 and a bare "5" becomes
				// 5000. A value that matches no pattern leaves the earlier setting, and a
				// ConfigurationException from the lookup keeps the 6000 defaults.
				String temp1 = conf.getValue(cfgDomain+i, cfgItemTimeOut).toUpperCase();
				if((Pattern.matches(msPattern, temp1))){
					timeout = Integer.parseInt(temp1.substring(0, temp1.indexOf("MS")));
					connTimeout = readTimeout = timeout.intValue();
					
				}else if((Pattern.matches(sPattern, temp1))){
					timeout = Integer.parseInt(temp1.substring(0, temp1.indexOf("S")));
					connTimeout = readTimeout = timeout.intValue()*1000;
					
				}else if(Pattern.matches(nPattern, temp1)){
					timeout = Integer.parseInt(temp1);
					connTimeout = readTimeout = timeout.intValue()*1000;
				}
			}catch(ConfigurationException ce){
			}
			try{
				// Same parsing as the general timeout, but it changes only the connect timeout.
				String temp1 = conf.getValue(cfgDomain+i, cfgItemConnTimeOut).toUpperCase();
				if( (Pattern.matches(msPattern, temp1))){
					timeout = Integer.parseInt(temp1.substring(0, temp1.indexOf("MS")));
					connTimeout =timeout.intValue();
				}else if ((Pattern.matches(sPattern, temp1))){
					timeout = Integer.parseInt(temp1.substring(0, temp1.indexOf("S")));
					connTimeout =timeout.intValue()*1000;
				}else if ((Pattern.matches(nPattern, temp1))) {
					timeout = Integer.parseInt(temp1);
					connTimeout = timeout.intValue() * 1000;
				}
			}catch(ConfigurationException ce) {
				
			 }	
				try {
					// Same parsing again, changing only the read timeout.
					String temp1 = conf.getValue(cfgDomain + i, cfgItemReadTimeOut).toUpperCase();
					if ((Pattern.matches(msPattern, temp1))) {
						timeout = Integer.parseInt(temp1.substring(0, temp1.indexOf("MS")));
						readTimeout = timeout.intValue();
					} else if ((Pattern.matches(sPattern, temp1))) {
						timeout = Integer.parseInt(temp1.substring(0, temp1.indexOf("S")));
						readTimeout = timeout.intValue() * 1000;
					} else if ((Pattern.matches(nPattern, temp1))) {
						timeout = Integer.parseInt(temp1);
						readTimeout = timeout.intValue() * 1000;
					}
				} catch (ConfigurationException ce) {
					
				}
			// Defaults to 10 when the section has no linkNum.
			int linkNum		= conf.getValueInt(cfgDomain+i, cfgItemLinkNum, 10);
			// Only the exact string "TLSv1.2" triggers keystore handling below; any other protocol
			// string is passed to the driver unchanged.
			String socketProtocol = conf.getValue(cfgDomain+i, cfgItemSockProtocol, DefaultSockProtocol);
			if(socketProtocol == null) {
				socketProtocol = DefaultSockProtocol;
			}
			String ifHeartBeat = conf.getValue(cfgDomain+i, cfgItemHeartBeat, DefaultHeartBeat);
			if(ifHeartBeat == null || (ifHeartBeat.equals(""))) {
				ifHeartBeat = DefaultHeartBeat;
			}else if(!(ifHeartBeat.equalsIgnoreCase("yes") || ifHeartBeat.equalsIgnoreCase("no"))){
				// An invalid heartbeat value aborts the whole load rather than skipping this
				// device.
				log.error(ErrorCodes.FRMERR_CONFIG_PARAMETER, "the value of ifHeart is Invalid", ifHeartBeat);
				throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER, "the value of ifHeart is Invalid", ifHeartBeat);
			}
			if(socketProtocol.equals("TLSv1.2") && password != "") {
				// The keystore path comes from the shared TLS section, not from the HOST section,
				// so every TLS device uses the same file and password. The store is reloaded for
				// each TLS device.
				String keyStoreFile = conf.getValue(tlsProtocol, clientKeyStoreFile);
				if(keyStoreFile == null) {
					log.error("TLS communication keyStoreFile can'not be null",keyStoreFile);
					throw new TAException("TLS communication keyStoreFile can'not be null",keyStoreFile);
				}
				
				try{
					jks = new FileInputStream(keyStoreFile);
					JKSKeyStore.load(jks, password.toCharArray());
					
					kmf.init(JKSKeyStore, password.toCharArray());
					// Key and trust managers are both built from the same keystore, so it must
					// hold the client key and the trusted device certificates.
					tmf.init(JKSKeyStore);
					KeyManagers = kmf.getKeyManagers();
					TrustManagers = tmf.getTrustManagers();
					jks.close();
				}catch(FileNotFoundException e){
					log.error("load KeyStoreFile Faild.<%s>", keyStoreFile);
					throw new TAException("load KeyStoreFile Faild.<%s>", keyStoreFile);
				}catch(KeyStoreException e){
					log.error("Key/Trust ManagerFactory.init Faild.<%s>", e);
					throw new TAException("Key/Trust ManagerFactory.init Faild.<%s>", e);
				}catch(CertificateException e){
					log.error("keyStore.load Faild.<%s>", e);
					throw new TAException("keyStore.load Faild.<%s>", e);
				}catch(UnrecoverableKeyException e){
					log.error("KeyManagerFactory.init Faild.<%s>", e);
					throw new TAException("KeyManagerFactory.init Faild.<%s>", e);
				}catch (IOException e) {
					log.error("FileInputStream reader Faild.<%s>", e);
					throw new TAException("FileInputStream reader Faild.<%s>", e);
				}catch(NoSuchAlgorithmException e){
					log.error("When TLSsocket at KeyStore.load() or KeyManagerFactory.init() Faild.<%s>", keyStoreFile);
					throw new TAException("When TLSsocket at KeyStore.load() KeyManagerFactory.init() Faild.<%s>", keyStoreFile);
				}
			}else if(socketProtocol.equals("TLSv1.2") && password =="") {
				// Without a keystore the device is checked against the JVM's default trust store.
				KeyManagers = null;
				TrustManagers = null;
			}
			
			// A missing cipherSuites value reaches the driver as null.
			String cipherSuites = conf.getValue(cfgDomain + i, cfgItemCipherSuites, null);
			
		try {
			try {
				// An explicit msgHead string wins; only if its lookup throws is msgHeadLength
				// used, with 0 as the default.
				hsm.setMsgHead(conf.getValue(cfgDomain + i, cfgItemMsgHead));
			}catch(ConfigurationException ee){
				int msgHeadLength = conf.getValueInt(cfgDomain + i, cfgItemMsgHeadLen, 0);
				try {
					hsm.setMsgHead(msgHeadLength);
				}catch(TAException e){
					log.error(e, "Connect with Device[%s:%d] Failed.", host, port);
					// A framing failure skips this device: it is neither added to the pool nor
					// counted in ErrorTimes.
					i++;
					continue;
				}
			}
			
			try {
				// Tail framing follows the same rule as the head: a string first, then a length
				// that defaults to 0.
				hsm.setMsgTail(conf.getValue(cfgDomain + i, cfgItemMsgTail));
			}catch(ConfigurationException ee){
				int msgTailLength = conf.getValueInt(cfgDomain + i, cfgItemMsgTailLen, 0);
				try {
					hsm.setMsgTail(msgTailLength);
				}catch(TAException e){
					log.error(e, "Connect with Device[%s:%d] Failed.", host, port);
					i++;
					continue;
				}
			}
		} catch(TAException e){
			log.error(e, "Connect with Device[%s:%d] Failed.",host, port);
			i++;
			continue;
		}
			// Encoding type defaults to 0 when the section has none.
			hsm.setEncodeType(conf.getValueInt(cfgDomain + i, cfgItemEncodeType, 0));
			try{
				hsm.initalize(host, port, socketProtocol, cipherSuites, connTimeout, readTimeout, linkNum, KeyManagers,TrustManagers,ifHeartBeat);
				log.info("loadHSMinfo of hsm.init :<%s>", "host:" + host + "port:" + port + "socketProtocol:" + socketProtocol);
			}catch(TAException e) {
				// A device whose initalize fails is still added to the pool; only the failure
				// count records it.
				ErrorTimes++;
			}
			
			hsms.add(hsm);
			
			i++;
		}

		// Fails when every added device failed to initialize, or when none were added. Example:
		// three devices with three failures throws, while three devices with two failures returns
		// all three.
		if(ErrorTimes >= hsms.size() || hsms.isEmpty()){
			log.error(ErrorCodes.FRMERR_SOCKET_NODEVICE, "No Device can use.");
			throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE, "No Device can use.");
		}
		return hsms;
	}

	/**
	 * 设备连接池构造函数
	 */
	public Communication(String hsmModel, Configuration conf, Logger log) throws TAException, ConfigurationException {
		this.conf = conf;
		this.log = log;
		// Passing null means no keystore is loaded.
		ArrayList<HsmDriver> temp = loadHSMinfo(hsmModel, null);
		this.hsms = new HsmDriver[temp.size()];
		temp.toArray(this.hsms);
		return;
	}
	
	/**
	 * 设备连接池构造函数
	 */
	public Communication(String hsmModel, Configuration conf, Logger log,String keyStorePassword) throws TAException, ConfigurationException {
		this.conf = conf;
		this.log = log;
		ArrayList<HsmDriver> temp = loadHSMinfo(hsmModel, keyStorePassword);
		this.hsms = new HsmDriver[temp.size()];
		temp.toArray(this.hsms);
		return;
	}	

	public synchronized void updateConfigure(String hsmModel, Configuration conf, Logger log) throws TAException, ConfigurationException {
		this.conf = conf;
		this.log = log;
		// The new list is built first, so if loading throws, the old array stays in place and no
		// old driver is finalized.
		ArrayList<HsmDriver> temp = loadHSMinfo(hsmModel, null);
		HsmDriver[] lastHsms = this.hsms;
		synchronized(hsms){
			this.hsms = new HsmDriver[temp.size()];
			temp.toArray(this.hsms);
		}
		// Old drivers are finalized only after the new array has been installed.
		for(int i=0; i<lastHsms.length; i++){
			lastHsms[i].finalize();
			lastHsms[i] = null;
		}
		return;
	}

	public synchronized void updateConfigure(String hsmModel, Configuration conf, Logger log, String keyStorePassword) throws TAException, ConfigurationException {
		this.conf = conf;
		this.log = log;
		ArrayList<HsmDriver> temp = loadHSMinfo(hsmModel, keyStorePassword);
		HsmDriver[] lastHsms = this.hsms;
		synchronized(hsms){
			this.hsms = new HsmDriver[temp.size()];
			temp.toArray(this.hsms);
		}
		for(int i=0; i<lastHsms.length; i++){
			lastHsms[i].finalize();
			lastHsms[i] = null;
		}
		return;
	}
	
	/**
	 * 设备连接池 析构函数 说明：对象释放时连接池销毁
	 */
	@Override
	public void finalize() {
		// Finalizes every driver and then the configuration, and ignores anything thrown by the
		// superclass finalizer.
		for (int i = 0; i < hsms.length; i++) {
			hsms[i].finalize();
		}
		conf.finalize();
		try{
			super.finalize();
		}catch(Throwable e){
		}
		
	}

	/**
	 * 按型号加载并实例化加密机驱动类
	 */
	
	public static HsmDriver initHsm(String hsmModel) throws TAException {
		try {
			// The driver class name is the package prefix plus the configured model, and it is
			// created through its no-argument constructor.
			return (HsmDriver) Class.forName(ENGINEPACKAGE + hsmModel).newInstance();
		}catch (InstantiationException e) {
			throw new TAException(e, ErrorCodes.FRMERR_FAILED, "Cannot Find DriverClass of Model[" + hsmModel + "].");
		}catch (IllegalAccessException e) {
			throw new TAException(e, ErrorCodes.FRMERR_FAILED, "Cannot Find DriverClass of Model[" + hsmModel + "].");
		}catch (ClassNotFoundException e) {
			// A missing class is reported as an invalid model; creation or access failures are
			// reported as a general failure with the cause attached.
			throw new TAException(ErrorCodes.FRMERR_DEVMODEL_INVALID, "Cannot Find DriverClass of Model[" + hsmModel + "].");
		}		
	}

	/**
	 * 获取加密机型号列表，始终返回null
	 */
	public static String[] getModelList() {
		
		return null;
	}

	/**
	 * 获取设备编号 说明：获得一空闲设备的编号
	 */
	private int getDeviceNo() {
		// Scans at most hsms.length devices in ring order from next, returns the first healthy
		// index, and returns -1 when none is healthy.
		int k = next % hsms.length;
		int i;
		for( i=0;i<hsms.length;i++ ){
			if( hsms[k].isHealthy() ){
				synchronized(nextLock){
					switch(workType){
					// In standby mode next is left unchanged, so the same device keeps being
					// chosen while it stays healthy.
					case WorkTypeStandby:
						break;
					default:
						int j;
						// In balanced mode next moves past k, then jumps to any healthy device
						// with a lower use count. Example: use counts [5,2,7] with k=0 give
						// next=1, and device 1 stays because no count is below 2.
						next = (k+1)%hsms.length;
						for( j=0; j<hsms.length; j++ ){
							if( hsms[next.intValue()].useCnt.value() > hsms[j].useCnt.value() && hsms[j].isHealthy() ){
								next = j;
							}
						}
						break;
					}
				}
				return k;
			}
			k=(k+1)%hsms.length;
		}
		return -1;
	}
	
	/**
	 * 选取可用设备发送请求并返回响应
	 */
	
	public byte[] buffSwap(byte[] reqst) throws TAException {
		// A null request returns null without choosing a device.
		if (reqst == null) {
			return null;
		}
		int deviceNo;
		byte[] response = null;
		deviceNo = getDeviceNo();
		if (deviceNo < 0) {
			log.error(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Length fo DeviceList <%d>, No Device Can Use.", hsms.length));
			throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Length fo DeviceList <%d>, No Device Can Use.", hsms.length));
		}
		try {
			response = hsms[deviceNo].buffSwap(reqst);
		}catch(TAException e) {
			log.warn(e, "Communicat with HSM<%d> Faild.", deviceNo);
			response = null;
		}
		// The retry clock starts after the first attempt; a null response or a TAException leads
		// to another device selection.
		Date beginDate = new Date();
		Date curDate = null;
		while (true) {
			if (response != null) {
				break;
			}
			curDate = new Date();
			// Whole seconds are compared, so 6999 ms gives 6 and still retries, while 7000 ms
			// gives 7 and throws.
			if (((curDate.getTime() - beginDate.getTime()) / (1000)) > TIMEOUT) {
				log.error(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Timeout when select device."));
				throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Timeout when select device."));
			}
			deviceNo = getDeviceNo();
			if (deviceNo < 0) {
				log.error(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Length fo DeviceList <%d>, No Device Can Use.", hsms.length));
				throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE, String.format("Length fo DeviceList <%d>, No Device Can Use.", hsms.length));
			}
			try{
				response = hsms[deviceNo].buffSwap(reqst);
			}catch(TAException e) {
				log.warn("Communicat with HSM<%d> Faild.", deviceNo);
				response = null;
			}
		}
		
		return response;
	}

	/**
	 * 使设备连接池发送给硬件设备信息并返回对应的响应信息(带设备标记)
	 */
	
	public ArrayList<Ret> bufferSwapAll(byte[] msgSend) {
		// The result has one entry per device in array order; an unhealthy device or a failed
		// exchange leaves a null entry.
		if (msgSend == null) {
			return null;
		}
		int i = 0;
		ArrayList<Ret> msgGet = new ArrayList<Ret>();
		Ret ret = null;
		for (i = 0; i < hsms.length; i++) {
			ret = null;
			if(hsms[i].isHealthy()){
				byte[] recvBuff;
				try {
					recvBuff = hsms[i].buffSwap(msgSend);
			
					if (recvBuff != null) {
						ret = new Ret();
						ret.setName("host:" + hsms[i].host + " port:" + hsms[i].port);
						ret.setHsmReturn(recvBuff);
						msgGet.add(ret);
					}else {
						log.error("message of hsmReturn is null");
						// This exception is caught just below while ret is still null, so a null
						// reply also ends up as a null entry.
						throw new TAException(ErrorCodes.FRMERR_MEM_NULL, "message of hsmReturn is null");
					}
				}catch(TAException ed) {
						msgGet.add(ret);
				}		
			}else {
				msgGet.add(ret);
			}
		}
		return msgGet;
	}

	/**
	 * 使设备连接池发送给硬件设备信息并返回对应的响应信息
	 */
	
	public ArrayList<byte[]> bufferSwap2All(byte[] msgSend) {
		// Same per-device layout as bufferSwapAll, holding raw replies, with null for unhealthy or
		// failed devices.
		if (msgSend == null) {
			return null;
		}
		int i = 0;
		ArrayList<byte[]> msgGet = new ArrayList<byte[]>();
		
		for (i = 0; i < hsms.length; i++) {
			byte[] recvBuff = null;
			if(hsms[i].isHealthy()){
				try{
					recvBuff = hsms[i].buffSwap(msgSend);
				}catch(TAException e){
					msgGet.add(null);
					continue;
				}			
				if (recvBuff == null) {
					msgGet.add(null);
				}else {
					msgGet.add(recvBuff);
				}
			}else {
				msgGet.add(null);
			}
		}
		return msgGet;
	}

	/**
	 * 打开硬件连接
	 */
	public Session openSession() throws TAException {
		Session se;
		int deviceNo;
		deviceNo = getDeviceNo();
		if (deviceNo < 0) {
			log.error(ErrorCodes.FRMERR_DEVMODEL_INVALID,
					String.format("Length fo DeviceList <%d>, No Device Can Use.", hsms.length));
			throw new TAException(ErrorCodes.FRMERR_DEVMODEL_INVALID, String.format(
							"Length fo DeviceList <%d>, No Device Can Use.", hsms.length));
		}
		log.info("Got DeviceNo=<%d>", deviceNo);
		// The session's hsmNO is set to the array index, not the HOST section number, because
		// closeSession indexes hsms with it.
		se = hsms[deviceNo].openSession();
		if (se != null) // null when the device gave no socket
			se.hsmNO = deviceNo;
		return se;
	}

	/**
	 * 关闭连接
	 */
	public void closeSession(Session se) {
		// se must come from openSession, since its hsmNO selects the driver that closes it.
		hsms[se.hsmNO].closeSession(se);
	}
	
	/**
	 * Pairs a device's host and port text, formatted as "host:... port:...", with the reply bytes
	 * that device returned.
	 */
	public class Ret{
		String name;
		byte[] hsmReturn;
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public byte[] getHsmReturn() {
			return hsmReturn;
		}
		public void setHsmReturn(byte[] hsmReturn) {
			this.hsmReturn = hsmReturn;
		}
		
	}
	private static class NullX509TrustManager implements X509TrustManager{

		@Override
		public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
			
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
			
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
		
	}

	/**
	 * Limit in whole seconds for buffSwap's retry loop.
	 */
	private final static int TIMEOUT = 6;
	



}
