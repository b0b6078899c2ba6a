/*
 * Reports list structure errors, such as a duplicate node name, carrying only a message.
 */
package cn.torbenia.structures;

import cn.torbenia.exceptions.TAException;

public class StructException extends TAException {
    
    private static final long serialVersionUID = -3487461695253790140L;

    public StructException(String message) {
        super(message);
    }
    
}
