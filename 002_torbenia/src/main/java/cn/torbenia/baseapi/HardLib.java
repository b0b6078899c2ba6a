/*
 * Base for hardware security module drivers that are wired up at construction time: each of the
 * five constructors obtains a Configuration, then a Logger, then the subclass's driverModel, then
 * a Communication channel, so setDriverModel runs before comm exists. The variants take a file
 * path or a ready Configuration, an optional keystore password for two-way TLS, or a logger
 * supplied by the caller. Sessions are opened and closed through the channel, and updateConfigure
 * changes the settings while keeping the same Communication object.
 */
package cn.torbenia.baseapi;

import cn.torbenia.duty.Communication;
import cn.torbenia.duty.Configuration;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.Logger;
import cn.torbenia.duty.Session;
import cn.torbenia.exceptions.TAException;

import javax.naming.ConfigurationException;

/**
 * hsm base class
 */
public abstract class HardLib {
	/**
	 *  hsm driver module 
	 */
	protected String driverModel;
	
	protected Communication comm;
	public Logger log;
	protected Configuration conf;
	
	/**
	 * A file that fails to load is rethrown as a TAException naming the file, and a channel
	 * failure is rethrown with FRMERR_CONFIG.
	 */
	protected HardLib(String file)throws TAException{
		try {
			conf= Configuration.getInstance(file);			
		} catch (ConfigurationException e) {
			throw new TAException(e, "Failed to Create configure by file<%s>",file);
		}
		log=Logger.getInstance(this.conf);		
		if(log==null) throw new TAException("Failed to Create Logger Object.");
		
		setDriverModel();
		try {
			comm=new Communication(driverModel,this.conf,log);
		} catch (ConfigurationException e) {
			throw new TAException(e,ErrorCodes.FRMERR_CONFIG,"Failed by ConfigurationException.");
		}
	}
	/**
	 * A null cfg leaves conf unassigned instead of failing at this point.
	 */
	protected HardLib(Configuration cfg)throws TAException{
		if(cfg!=null)this.conf=cfg;
		log=Logger.getInstance(this.conf);		
		if(log==null) throw new TAException("Failed to Create Logger Object.");
		setDriverModel();
		try {
			comm=new Communication(driverModel,this.conf,log);
		} catch (ConfigurationException e) {
			throw new TAException(e,ErrorCodes.FRMERR_CONFIG,"Failed by ConfigurationException.");
		}
	}
	/**
	 * A ConfigurationException while building the TLS channel is logged and rethrown with
	 * FRMERR_SOCKET_CREATE, keeping only its cause.
	 */
	protected HardLib(String file,String keyStorePassword)throws TAException{
		try {
			conf= Configuration.getInstance(file);			
		} catch (ConfigurationException e) {
			throw new TAException(e, "Failed to Create configure by file<%s>",file);
		}
		log=Logger.getInstance(conf);		
		if(log==null) throw new TAException("Failed to Create Logger Object.");
		setDriverModel();
		try {
			// The key store password is used for two-way TLS with the device.
			comm=new Communication(driverModel,conf,log,keyStorePassword);
		} catch (ConfigurationException e) {
			log.error("TLS two-way communication keyStorefile can not be empty");
			throw new TAException(e.getCause(),ErrorCodes.FRMERR_SOCKET_CREATE,"TLS two-way communication keyStorefile can not be empty");
		}
	}
	/**
	 * Here a channel failure becomes a TAException without an error code, unlike the file-based
	 * keystore variant.
	 */
	protected HardLib(Configuration cfg,String keyStorePassword)throws TAException{
		if(cfg!=null) this.conf= cfg;
		log=Logger.getInstance(this.conf);		
		if(log==null)throw new TAException("Failed to Create Logger Object.");
		setDriverModel();
		try {
			comm=new Communication(driverModel,conf,log,keyStorePassword);
		} catch (ConfigurationException e) {
			throw new TAException("Communication Failed.",e);
		}
	}
	/**
	 * uses the given log object, or the default logger when it is null.
	 * @param file
	 * @param log
	 * @throws TAException
	 */
	protected HardLib(String file,Logger log)throws TAException, ConfigurationException{
		try {
			conf= Configuration.getInstance(file);			
		} catch (ConfigurationException e) {
			throw new TAException(e, "Failed to Create configure by file<%s>",file);
		}
		// In this variant the logger is not built from the configuration: a null argument falls
		// back to Logger.getInstance() with no conf.
		if(log==null) this.log=Logger.getInstance();
		else
		this.log=log;	
		setDriverModel();
		// There is no try block, so a ConfigurationException from Communication reaches the caller
		// unwrapped, as the signature declares.
		comm=new Communication(driverModel,conf,this.log);
	}
	/**
	 * The existing Communication is reconfigured in place rather than replaced; returns false only
	 * when the file cannot be loaded (unreadable, or unchanged since it was last read), and then
	 * the old setup stays.
	 */
	public synchronized boolean updateConfigure(String configureFile) throws TAException {
		try {
			// Unlike the constructors, this builds a new Configuration directly instead of going
			// through getInstance.
			conf = new Configuration(configureFile);
		} catch (ConfigurationException e) {
			log.error(e, "Failed to load config info.");
			return false;
		}
		log.updateConfigure(conf);
		try {
			// If this throws, conf and log already hold the new settings while the TAException
			// propagates.
			comm.updateConfigure(driverModel,conf,log);
		} catch (ConfigurationException e) {
			log.error("comm.updateConfigure Faild.");
			throw new TAException("comm.updateConfigure Faild.");
		}
		return true;
	}
	public Logger getLogInstance(){
		return this.log;
	}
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
	 * Releases the channel before the logger; both fields must already have been set by a
	 * constructor.
	 */
	public void finalize() {
		this.comm.finalize();
		this.log.finalize();
	}
}
