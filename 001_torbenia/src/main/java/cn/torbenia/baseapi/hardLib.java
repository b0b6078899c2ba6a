/*
 * Holds the configuration, logger and communication channel that device drivers share. The
 * constructor builds them in order, asking the subclass for its driver model before creating the
 * channel with that model.
 */
package cn.torbenia.baseapi;

import cn.torbenia.duty.communication;
import cn.torbenia.duty.configuration;
import cn.torbenia.duty.logger;
import cn.torbenia.exceptions.TAException;

/**
 * Base class for the various HSM devices
 */
public abstract class hardLib {
    protected String driverModel;
	protected communication comm;
	protected logger log;
	protected configuration conf;
	
	protected hardLib(String conf) throws TAException {
		this.conf = configuration.getInstance(conf);
		this.log = logger.getInstance(this.conf);
		// This must come before the channel is created, because communication receives
		// driverModel.
		setDriverModel();
		this.comm = new communication(this.driverModel, this.conf, this.log);
	}
	
	public logger getLogInstance(){
		return this.log;
	}
	
	public abstract void setDriverModel();
}
