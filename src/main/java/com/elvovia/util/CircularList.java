/*
 * A LinkedList capped by add(E): once size exceeds length, the oldest, first element is removed,
 * so length 3 after adding a, b, c, d holds b, c, d.
 */
package com.elvovia.util;

import java.util.LinkedList;

public class CircularList<E> extends LinkedList<E>{
	
	private static final long serialVersionUID = 1L;
	
	private int length;
	
	public CircularList(int length){
		this.length = length;
	}
	
	@Override
	public boolean add(E object) {
		super.add(object);
		if(this.size() > length){
			this.removeFirst(); 
		}
		return true;
	}
	
	public int getLength() {
		return length; 
	}
	
}
