/*
 * An intrusive doubly linked list: nodes carry their own prev and next links, and the list keeps
 * only first, last and a size count. touch moves a node to the front, so the front holds the most
 * recently touched node and the back the least recently touched one. The add methods refuse a node
 * whose links are set.
 */
package xtc.server.util;

public class DoublyLinkedList {
	
	private Node first, last;
	private int size;
	
	public void addFirst(Node n) {
		if(n.getPrev() != null || n.getNext() != null)
			throw new RuntimeException("node is already in a list");
		// On an empty list the node becomes both ends; otherwise it is linked in before first.
		if(first == null) {
			first = n;
			last = n;
			n.setPrev(null);
			n.setNext(null);
			size = 1;
		} else {
			insertBefore(first, n);
		}
	}
	
	/**
	 * Links n2 in front of n1, which must be in this list; if n1 was first, n2 takes its place.
	 */
	public void insertBefore(Node n1, Node n2) {
		n2.setNext(n1);
		n2.setPrev(n1.getPrev());
		if(n1.getPrev() == null) {
			first = n2;
		} else {
			n1.getPrev().setNext(n2);
		}
		n1.setPrev(n2);
		
		size++;
	}
	
	public void addLast(Node n) {
		if(n.getPrev() != null || n.getNext() != null)
			throw new RuntimeException("node is already in a list");
		if(first == null) {
			addFirst(n);
		} else {
			insertAfter(last, n);
		}
	}
	
	private void insertAfter(Node n1, Node n2) {
		n2.setPrev(n1);
		n2.setNext(n1.getNext());
		if(n1.getNext() == null) {
			last = n2;
		} else {
			n1.getNext().setPrev(n2);;
		}
		n1.setNext(n2);
		
		size++;
	}
	
	/**
	 * n must be in this list; its links are cleared afterwards so it can be added again.
	 */
	public void remove(Node n) {
		if(n.getPrev() == null) {
			first = n.getNext();
		} else {
			n.getPrev().setNext(n.getNext());
		}
		if(n.getNext() == null) {
			last = n.getPrev();
		} else {
			n.getNext().setPrev(n.getPrev());
		}
		n.setPrev(null);
		n.setNext(null);
		size--;
	}
	
	/**
	 * Removing first clears n's links, which is what lets addFirst accept it.
	 */
	public void touch(Node n) {
		remove(n);
		addFirst(n);
	}
	
	
	public Node peekFirst() {
		return first;
	}
	
	public Node peekLast() {
		return last;
	}
	
	public int size() {
		return size;
	}
	
	public static class NodeImpl implements Node {
		private Node prev;
		private Node next;
		
		@Override
		public Node getNext() {
			return next;
		}
		
		@Override
		public Node getPrev() {
			return prev;
		}
		
		@Override
		public void setNext(Node next) {
			this.next = next;
		}
		
		@Override
		public void setPrev(Node prev) {
			this.prev = prev;
		}
		
	}
	
	public static interface Node {
		
		public void setPrev(Node prev);
		
		public Node getPrev();
		
		public void setNext(Node next);
		
		public Node getNext();
		
	}
	
}
