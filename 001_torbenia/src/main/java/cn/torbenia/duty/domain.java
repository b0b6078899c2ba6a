package cn.torbenia.duty;

import cn.torbenia.structures.SLList;

/**
 * One configuration section: its upper-cased name and its key=value pairs.
 */
class domain {
	protected boolean ifFresh = false;
	
	protected String name;//domain name
	protected SLList<String> keyList=null;//save all of the key which in the domain
	protected domain(){}
}
