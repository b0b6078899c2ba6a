package cn.torbenia.jce.provider;

import cn.torbenia.baseapi.JCEProviderBase;
import cn.torbenia.exceptions.TAException;

import java.security.Provider;

/**
 * The JCE provider "TASS": its algorithms run on the device of the model that tassjce.ini names.
 * It offers Cipher.AES (modes ECB and CBC).
 */
public class TassHsmProvider extends Provider {
	private static final long serialVersionUID = 1L;

	/** The model's implementation, loaded once by JCEProviderBase.getBaseapi. */
	public static JCEProviderBase baseapi;

	public TassHsmProvider() throws TAException {
		super("TASS", 1.0, "HSM provider");
		try {
			JCEProviderBase.getBaseapi(null);
		} catch (RuntimeException e) {
			throw new TAException(e, "Failed to load the HSM implementation.");
		}
		baseapi = JCEProviderBase.baseapi;
		put("Cipher.AES", HsmSymmCipher.AES.class.getName());
	}
}
