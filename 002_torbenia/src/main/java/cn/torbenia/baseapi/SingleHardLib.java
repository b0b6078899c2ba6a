/*
 * Base for drivers that talk to one HSM through an HsmDriver directly, with no Communication
 * object. The file-based constructors read the HOST section, pick the driver with
 * Communication.initHsm, set the message head and tail framing, and then call initalize with the
 * address, protocol, timeout and link count. The third constructor takes these values as arguments
 * instead. The logger is static and shared.
 */
package cn.torbenia.baseapi;

import cn.torbenia.duty.Communication;
import cn.torbenia.duty.Configuration;
import cn.torbenia.duty.HsmDriver;
import cn.torbenia.duty.Logger;
import cn.torbenia.exceptions.TAException;

import javax.naming.ConfigurationException;

public abstract class SingleHardLib {
	/**
	 *  hsm driver module 
	 */
	protected String driverModel;
	/**
	 * Static, so every instance and subclass shares one logger, and each constructor overwrites
	 * it; the most recent construction decides which logger is used.
	 */
	protected static Logger log;
	/**
	 * The driver chosen by Communication.initHsm from the model name; it stays null until a
	 * constructor reaches that call.
	 */
	protected HsmDriver hsm = null;
	protected Configuration conf;
	
	protected SingleHardLib(String file,Logger log)throws TAException, ConfigurationException{
		conf = new Configuration(file);
		if(log==null) SingleHardLib.log=Logger.getInstance();
		else
			SingleHardLib.log=log;
		// A missing hsmModel or host is logged and thrown, so no instance is left without hsm.
		driverModel = null;
		try {
			driverModel = conf.getValue("HOST","hsmModel");
		} catch (ConfigurationException e1) {
			SingleHardLib.log.info("HOST Get configuration [hsmModel] Failed.");
			throw e1;
		}
		
		String host = null;
		try {
			host = conf.getValue("HOST","host");
		} catch (ConfigurationException e2) {
			SingleHardLib.log.error("Get configuration [host] Failed.");
			throw e2;
		}

		// Optional HOST keys and their defaults: port 8018, timeout 6 multiplied by 1000 to give
		// 6000, linkNum 10, socketProtocol TCP, and cipherSuites null.
		int port = conf.getValueInt("HOST","port", 8018);
		int timeout = conf.getValueInt("HOST","timeout",6)*1000;
		int linkNum = conf.getValueInt("HOST","linkNum",10);
		String socketProtocol = conf.getValue("HOST","socketProtocol","TCP");
		String cipherSuites = conf.getValue("HOST","cipherSuites",null);
		
		hsm = Communication.initHsm(driverModel);
		
		// A literal msgHead is preferred; when reading it throws ConfigurationException,
		// msgHeadLength (default 0) is set instead. A TAException from the literal head ends the
		// constructor before initalize, while one from the length fallback is only logged and
		// setup continues.
		try {
			String msgHead=conf.getValue("HOST","msgHead");
			hsm.setMsgHead(msgHead);
		} catch (ConfigurationException e) {
			//no msgHead configured, fall back to the configured head length
			int msgHeadLength = conf.getValueInt("HOST","msgHeadLength", 0);
			try {
				hsm.setMsgHead(msgHeadLength);
			} catch (TAException e1) {
				SingleHardLib.log.error(e1, "Connect with Device[%s:%d] Failed.",host,port);
			}
		} catch (TAException e) {
			SingleHardLib.log.error(e, "Connect with Device[%s:%d] Failed.",host,port);
			return;
		}
		// The message tail follows the same precedence and error handling as the head.
		try {
			String msgTail=conf.getValue("HOST","msgTail");
			hsm.setMsgTail(msgTail);
		} catch (ConfigurationException e) {
			//no msgTail configured, fall back to the configured tail length
			int msgTailLength = conf.getValueInt("HOST","msgTailLength", 0);
			try {
				hsm.setMsgTail(msgTailLength);
			} catch (TAException e1) {
				SingleHardLib.log.error(e1, "Connect with Device[%s:%d] Failed.",host,port);
			}
		} catch (TAException e) {
			SingleHardLib.log.error(e, "Connect with Device[%s:%d] Failed.",host,port);
			return;
		}

		// Reached only if neither framing step returned early; the last argument is always the
		// string "yes".
		hsm.initalize(host, port, socketProtocol, cipherSuites, timeout, linkNum, "yes");
	}
	/**
	 * Unlike the logger-taking constructor, a missing hsmModel or host is logged and the
	 * constructor returns normally, leaving hsm null; the logger here comes from
	 * Logger.getInstance(conf).
	 */
	protected SingleHardLib(String file)throws TAException, ConfigurationException{
		conf = new Configuration(file);			
		log=Logger.getInstance(conf);		
		driverModel = null;
		try {
			driverModel = conf.getValue("HOST","hsmModel");
		} catch (ConfigurationException e1) {
			log.info("HOST Get configuration [hsmModel] Failed.");
			return;
		}
		
		String host = null;
		try {
			host = conf.getValue("HOST","host");
		} catch (ConfigurationException e2) {
			log.error("Get configuration [host] Failed.");
			return;
		}

		int port = conf.getValueInt("HOST","port", 8018);
		int timeout = conf.getValueInt("HOST","timeout",6)*1000;
		int linkNum = conf.getValueInt("HOST","linkNum",10);
		String socketProtocol = conf.getValue("HOST","socketProtocol","TCP");
		String cipherSuites = conf.getValue("HOST","cipherSuites",null);
		
		hsm = Communication.initHsm(driverModel);
		
		try {
			String msgHead=conf.getValue("HOST","msgHead");
			hsm.setMsgHead(msgHead);
		} catch (ConfigurationException e) {
			//no msgHead configured, fall back to the configured head length
			int msgHeadLength = conf.getValueInt("HOST","msgHeadLength", 0);
			try {
				hsm.setMsgHead(msgHeadLength);
			} catch (TAException e1) {
				log.error(e1, "Connect with Device[%s:%d] Failed.",host,port);
			}
		} catch (TAException e) {
			log.error(e, "Connect with Device[%s:%d] Failed.",host,port);
			return;
		}
		try {
			String msgTail=conf.getValue("HOST","msgTail");
			hsm.setMsgTail(msgTail);
		} catch (ConfigurationException e) {
			//no msgTail configured, fall back to the configured tail length
			int msgTailLength = conf.getValueInt("HOST","msgTailLength", 0);
			try {
				hsm.setMsgTail(msgTailLength);
			} catch (TAException e1) {
				log.error(e1, "Connect with Device[%s:%d] Failed.",host,port);
			}
		} catch (TAException e) {
			log.error(e, "Connect with Device[%s:%d] Failed.",host,port);
			return;
		}

		hsm.initalize(host, port, socketProtocol, cipherSuites, timeout, linkNum, "yes");
	}
	/**
	 * No config file is read: the model and address come from the arguments, the protocol is fixed
	 * to TCP with no cipher suites or message head and tail, timeout is passed to initalize
	 * without scaling, and driverModel stays unset.
	 */
	protected SingleHardLib(String hsmModel,Logger log,String ip, final int port,final int timeout,int linkNum)throws TAException{	
		SingleHardLib.log=log;
		if(SingleHardLib.log==null) SingleHardLib.log=Logger.getInstance();
		hsm = Communication.initHsm(hsmModel);
		hsm.initalize(ip, port, "TCP", null, timeout, linkNum, "yes");
	}
	public Logger getLogInstance(){
		return log;
	}
	protected abstract void setDriverModel();
	/**
	 * Releases the driver before the logger; the logger finalized here is the static one shared by
	 * all instances.
	 */
	public void finalize() {
		this.hsm.finalize();
		log.finalize();
	}
}
