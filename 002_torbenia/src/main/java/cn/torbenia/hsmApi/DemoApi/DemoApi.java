package cn.torbenia.hsmApi.DemoApi;

import cn.torbenia.baseapi.SingleHardLib;
import cn.torbenia.duty.drivers.DemoDeviceType;
import cn.torbenia.duty.drivers.DemoDeviceType.Commands;
import cn.torbenia.duty.drivers.DemoDeviceType.ErrorCodes;
import cn.torbenia.exceptions.TAException;

import javax.naming.ConfigurationException;

/**
 * The API of one DemoDeviceType device, configured by the section [HOST] of a file.
 */
public class DemoApi extends SingleHardLib {
	private static DemoApi instance = null;

	private DemoApi(String file) throws TAException, ConfigurationException {
		super(file);
	}

	/**
	 * The file of the first call wins; later calls return the same instance.
	 */
	public static synchronized DemoApi getInstance(String file) throws TAException, ConfigurationException {
		if (instance == null) {
			instance = new DemoApi(file);
		}
		return instance;
	}

	@Override
	protected void setDriverModel() {
		driverModel = DemoDeviceType.deviceType;
	}

	/**
	 * Fills the whole buffer with random bytes from the device (command CR, at most 9999 bytes an
	 * exchange).
	 */
	public void generateRandom(byte[] buf) throws TAException {
		for (int done = 0; done < buf.length;) {
			int len = Math.min(buf.length - done, 9999);
			byte[] response = hsm.buffSwap(Commands.CommandCR.packageBuffer("%04d", len).getBytes());
			int errorCode = Commands.CommandCR.checkResponse(response);
			if (errorCode != 0) {
				log.error(ErrorCodes.getInstance(errorCode), "Generate random Failed.");
				throw new TAException(ErrorCodes.getInstance(errorCode), "Generate random Failed.");
			}
			if (response.length < len + 4) {
				throw new TAException("Response Buffer abnormal.");
			}
			System.arraycopy(response, 4, buf, done, len);
			done += len;
		}
	}
}
