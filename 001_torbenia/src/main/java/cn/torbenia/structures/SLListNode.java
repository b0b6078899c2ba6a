/*
 * Holds one list entry: an optional lookup name, the stored value, and the link to the next node,
 * which is null at the end.
 */
package cn.torbenia.structures;

/**
 * 简单的链表节点
 * @param <T>
 */
public class SLListNode<T> {

	public Object info;
	public String name;
	protected SLListNode<T> next;

	public SLListNode(String name, T el, SLListNode<T> ptr) {
		this.name = name;
		info = el;
		next = ptr;
	}

	public SLListNode(T el, SLListNode<T> ptr) {
		this(null,el,ptr);
	}

	public SLListNode(T el) {
		this(null,el, null);
	}
}
