/*
 * Signals an error that carries a message only, as a subtype of TAException.
 */
package cn.torbenia.baseapi;

import cn.torbenia.exceptions.TAException;

public class TAHSMException extends TAException {
	private static final long serialVersionUID = 1L;
	
	public TAHSMException(String string) {
		super(string);
	}

}
