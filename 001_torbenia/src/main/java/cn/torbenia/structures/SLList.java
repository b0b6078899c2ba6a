/*
 * Keeps a singly linked list whose nodes may carry names and are read by position or by name.
 * Changes take a fair ReentrantLock, first without waiting and then for up to two seconds. The
 * named add methods keep names unique, with null counted as a name. Tail points at the last node
 * reachable from head, and both are null when the list is empty.
 */
package cn.torbenia.structures;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 简单的链表结构
 * @param <T>
 */
public class SLList<T> {

    public SLListNode<T> head, tail;
    private Lock objLocker;
	
	/**
	 * Returns true once the lock is held, and false after two more seconds of waiting or on
	 * interruption.
	 */
	private boolean lock(){
		try {
			if(!objLocker.tryLock()){
				if(!objLocker.tryLock(2,TimeUnit.SECONDS)){
					return false;
				}
			}
		} catch (InterruptedException e) {
			return false;
		}
		
		return true;
	}
	
	private void unlock(){
		objLocker.unlock();
	}

    //构造一个空链表
    public SLList() {
        head = tail = null;
        objLocker = new ReentrantLock(true);
    }
    
    //判断链表是否为空

    public boolean isEmpty() {
        if (head == null)
            return true;
        else
            return false;
    }

    //添加结点作为链表头部

    public void addToHead(T el) {
    	lock();
        head = new SLListNode<T>(el, head);
        // The first node added to an empty list is also the tail.
        if (tail == null) 
            tail = head;
        unlock();
    }
    
    //添加结点作为链表头部，并赋予名字

    public void addToHead(String name, T el) throws StructException {
    	lock();
    	SLListNode<T>tmp = head;
    	// Scans every node for the name before inserting; a match releases the lock and throws,
    	// leaving the list unchanged. Adding "a" twice fails on the second call, and so do two
    	// null names.
    	while(tmp != null){
    		if(( tmp.name == null && name == null) || 
    				( tmp.name != null && tmp.name.equals(name))){
    			unlock();
    			throw new StructException("Node has exist with name ["+name+"]");
    		}
    		
    		tmp = tmp.next;
    	}
        head = new SLListNode<T>(name, el, head);
        if (tail == null) 
            tail = head;
        unlock();
    }

    //添加结点作为链表尾部
    public void addToTail(T el) {
    	lock();
        if (!isEmpty()) {
            tail.next = new SLListNode<T>(el);
            tail = tail.next;
        } else
            head = tail = new SLListNode<T>(el);
        unlock();
    }
    
    //添加结点作为链表尾部，并赋予名字
    public void addToTail(String name, T el) throws StructException {
    	lock();
    	SLListNode<T>tmp = head;
    	while(tmp != null){
    		if(( tmp.name == null && name == null) || 
    				( tmp.name != null && tmp.name.equals(name))){
    			unlock();
    			throw new StructException("Node has exist with name ["+name+"]");
    		}
    		
    		tmp = tmp.next;
    	}
        if (!isEmpty()) {
            tail.next = new SLListNode<T>(name, el, null);
            tail = tail.next;
        } else
            head = tail = new SLListNode<T>(name, el, null);
        unlock();
    }

    //删除头结点并返回结点的内容
    public Object removeHead()  {
        lock();
    	if(head == null) {
    		unlock();
    		return null;
    	}
        Object el = head.info; 
        // A one-node list is emptied entirely so tail does not keep the removed node.
        if (head.equals(tail)) 
            head = tail = null;
        else
            head = head.next;
        unlock();
        return el;
    }

    //删除尾结点并返回结点的内容
    public Object removeTail() {
        lock();
    	if(head == null || tail == null) {
    		unlock();
    		return null;
    	}
        Object el = tail.info;
        if (head.equals(tail)) 
            head = tail = null;
        else {
            // With no back links, the node before tail is found by walking from head, so each tail
            // removal costs one pass.
            SLListNode<T> tmp = head;
            while (tmp.next != null && !tmp.next.equals(tail)) 
                tmp = tmp.next;
            tail = tmp;
            tail.next = null;
        }
        unlock();
        return el;
    }

    //删除由name指定的结点，若节点存在则移除该节点，并返回该节点的数据，否则返回null
    public Object remove(String name) {
    	SLListNode<T>pred = null;
    	SLListNode<T>tmp = head;
    	if(head == null)
    		return null;
    	// A match at head goes through removeHead, which handles emptying and tail; only the first
    	// node with the name is removed.
    	if((head.name == null && name == null) ||
    			head.name != null && head.name.equals(name)){
    		return removeHead();
    	}
    	lock();
    	
    	while(tmp.next != null){
    		if((tmp.next.name == null && name == null) ||
    				(tmp.next.name != null && tmp.next.name.equals(name))){
    			pred = tmp.next;
    			tmp.next = pred.next;
    			// Removing the last node moves tail back to its predecessor.
    			if(pred == tail)
    				tail = tmp;
    			break;
    		}
    		
    		tmp = tmp.next;
    	}
    	unlock();
    	if(pred == null)
    		return null;
    	else
    		return pred.info;
    }
    
    //删除由ex指定的结点，若节点存在则移除该节点，并返回该节点的数据，否则返回null
    public Object remove(int ex) {
    	SLListNode<T>pred = null;
    	SLListNode<T>tmp = head;
    	lock();
    	// An index at or past the length returns null, and index 0 goes through removeHead.
    	// Example: in [a, b, c] with ex 2 the loop stops at b, c is unlinked and tail becomes b.
    	if(ex >= size()) {
    		unlock();
    		return null;
    	}
    	if(ex == 0) {
    		unlock();
    		return removeHead();
    	}
    	
    	for(int i=0;i<ex-1;i++)
    		tmp = tmp.next;
    	
    	pred = tmp.next;
		tmp.next = pred.next;
		if(pred == tail)
			tail = tmp;
    	unlock();
    	return pred.info;
    }

    /**
     * Returns the value of the first node with the name, cast to T because nodes store Object;
     * null means no match or a stored null.
     */
    @SuppressWarnings("unchecked")
    public T get(String name){
    	SLListNode<T>tmp = head;
    	while(tmp != null){
    		if(( tmp.name == null && name == null) || 
    				( tmp.name != null && tmp.name.equals(name)))
    				break;
    		tmp = tmp.next;
    	}
    	if(tmp == null)
    		return null;
    	else
    		return (T) tmp.info;
    }
    
    public Object get(int ex){
    	SLListNode<T>tmp = head;
    	if(ex >= size())
    		return null;
    	
    	// Follows ex links from head; an index at or past size has already returned null.
    	for(int i=0;i<ex;i++)
    		tmp = tmp.next;
    	return tmp.info;
    }
    
    /**
     * Counts by walking from head, so each call is linear in the length.
     */
    public int size(){
    	int tmp = 0;
    	SLListNode<T>slin = head;
    	while(slin != null){
    		tmp++;
    		slin = slin.next;
    	}
    	return tmp;
    }

}
