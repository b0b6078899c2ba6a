package cn.torbenia.baseapi;

import cn.torbenia.exceptions.TAException;

/**
 * ta hsm api interface exception special
 */
public class TAHSMException extends TAException {
	private static final long serialVersionUID = 1L;
	/**
	 * Carries only a description; no error code or cause is attached.
	 */
	public TAHSMException(String description){
		super(description);
	}
	
}
