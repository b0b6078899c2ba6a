/*
 * Builds drivers for every configuration section HOST1, HOST2 and so on whose hsmModel matches the
 * requested model, then spreads traffic over them. Each driver class is loaded by name, given its
 * message head and tail, and connected. buffSwap and borrowDialog share one rotating index, so
 * one-shot exchanges and borrowed dialogs take turns across the same devices. A dialog must go
 * back through bufferSwap and repayDialog on this object, because both route by the index that
 * borrowDialog stored in it.
 */
package cn.torbenia.duty;

import cn.torbenia.exceptions.TAException;

import java.util.ArrayList;

import javax.naming.ConfigurationException;

public class communication {
	private static final String enginePackage = "cn.torbenia.duty.drivers.";
	private configuration conf;
	private logger log;
	private hsmDriver[] hsms;
	/**
	 * Index of the device the next request goes to; it is read and advanced only under this
	 * object's lock.
	 */
	private Integer next = 0;

	public communication(String driverModel, configuration conf, logger log) throws TAException{
		this.conf = conf;
		this.log = log;
		
		// get all driverModel
		ArrayList<hsmDriver> alHsms = new ArrayList<hsmDriver>();
		hsmDriver hsm = null;
		
		// The scan ends when a section lacks hsmModel or host, or when its driver class cannot be
		// loaded. A section for another model is skipped without ending the scan.
		for (int i = 1; true; ++i){
			String hsmModel;
			try {
				hsmModel = this.conf.getValue("HOST" + i, "hsmModel");
				// if not use, skip
				if (! hsmModel.equals(driverModel)) continue;
				hsm = initHsm(hsmModel);
				// The configuration section number, e.g. 2 for HOST2. It appears in the monitor
				// thread's name, while routing uses array indexes instead.
				hsm.hsmNO = i;
			} catch (ConfigurationException e) {
				log.info("HOST[%d] Get configuration [hsmModel] Failed.", i);
				break;
			} catch (TAException e){
				log.error(e.getMessage());
				break;
			}
			
			String host;
			try {
				host = this.conf.getValue("HOST" + i, "host");
			} catch (ConfigurationException e) {
				log.error("Get configuration [host] Failed.");
				break;
			}
			
			// get other info
			int port = this.conf.getValueInt("HOST" + i, "port", 8018);
			int timeout = this.conf.getValueInt("HOST" + i, "timeout", 6);
			int linkNum = this.conf.getValueInt("HOST" + i, "linkNum", 10);
			
			// set msgHead and msgTail
			try {
				String msg = this.conf.getValue("HOST" + i, "msgHead");
				hsm.setMsgHead(msg);
			} catch (ConfigurationException e) {
				int msgLength = this.conf.getValueInt("HOST" + i, "msgHeadLength", 0);
				try {
					hsm.setMsgHead(msgLength);
				} catch (TAException e1) {
					log.error(e1, "Connect with Device[%s:%d] Failed.", host, port);
					continue;
				}
			} catch (TAException e){
				log.error(e, "Connect with Device[%s:%d] Failed.", host, port);
				continue;
			}
			
			try {
				String msg = this.conf.getValue("HOST" + i, "msgTail");
				hsm.setMsgTail(msg);
			} catch (ConfigurationException e) {
				int msgLength = this.conf.getValueInt("HOST" + i, "msgTailLength", 0);
				try {
					hsm.setMsgTail(msgLength);
				} catch (TAException e1) {
					log.error(e1, "Connect with Device[%s:%d] Failed.", host, port);
					continue;
				}
			} catch (TAException e){
				log.error(e, "Connect with Device[%s:%d] Failed.", host, port);
				continue;
			}
			
			// Head and tail must already be set, because the serial request sent here is framed
			// with them. A failure here is not caught and aborts the whole constructor.
			hsm.initalize(host, port, timeout, linkNum);
			alHsms.add(hsm);
		}
		
		if (alHsms.isEmpty()) {
			log.error("No Device can use.");
			throw new TAException("No Device can use.");
		}
		
		hsms = new hsmDriver[alHsms.size()];
		alHsms.toArray(hsms);
	}
	
	private hsmDriver initHsm(String hsmModel) throws TAException {
		try {
			// The model is taken as a simple class name in the drivers package, and that class
			// needs an accessible no-argument constructor.
			return (hsmDriver) Class.forName(enginePackage + hsmModel).newInstance();
			
		} catch (InstantiationException e) {
			throw new TAException("Cannot Find DriverClass of Model[" + hsmModel + "].", e);
		} catch (IllegalAccessException e) {
			throw new TAException("Cannot Find DriverClass of Model[" + hsmModel + "].", e);
		} catch (ClassNotFoundException e) {
			throw new TAException("Cannot Find DriverClass of Model[" + hsmModel + "].", e);
		}
	}
	
	
	
	public static String[] getModelList(){
		return null;
	}
	public byte[] buffSwap(byte[] command) throws TAException {
		if (command == null) return null;
		
		int num;
		// Round robin: with three devices, successive calls use 0, 1, 2, 0. A null command returns
		// before the index moves.
		synchronized (this) {
			num = next;
			next = (num + 1) % hsms.length;
		}
		
		return hsms[num].buffSwap(command);
	};
	
	/**
	 * The dialog records the array index, so repayDialog can hand its socket back to the same
	 * device. Null when that device gives no socket.
	 */
	public hsmDriver.dialog borrowDialog() {
		// just get one
		int num;
		synchronized (this) {
			num = next;
			next = (num + 1) % hsms.length;
		}
		hsmDriver.dialog thisDialog = hsms[num].borrowDialog();
		if (thisDialog != null) thisDialog.hsmNO = num;
		
		return thisDialog;
	}
	
	public byte[] bufferSwap(hsmDriver.dialog d, byte[] command) throws TAException {
		try {
			// d.hsmNO is the array index set by borrowDialog, so the exchange runs on the device
			// that lent the socket.
			return hsms[d.hsmNO].bufferSwap(d, command);
		} catch (TAException e) {
			log.error(e, "BufferSwap Failed by [%s]", d.toString());
			throw new TAException(d.toString(), e);
		}
	};
	
	public void repayDialog(hsmDriver.dialog d) {
		hsms[d.hsmNO].repayDialog(d);
	};

}
