/*
 * Iterates an array of any component type by reflective index, from element 0 upward. One
 * constructor walks the given array itself; the other sorts the array returned by ArrayUtil.clone
 * with a comparator and walks that.
 */
package info.jalvorix.autoventa.util.collections;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

public class ArrayIterator implements Iterator {

	private Object array;
	
	private int i;

	public ArrayIterator(Object array) {
		super();
		this.array = array;
		this.i = 0;
	}

	public ArrayIterator(Object array, Comparator comparator) {
		
		super();
		
		// Only object arrays can be sorted here, so a primitive component type is rejected before
		// any cloning.
		if (array.getClass().getComponentType().isPrimitive()) {

			throw new IllegalArgumentException("De momento no sabemos ordenar arrays primitivos");
		}
		
		Object clone = ArrayUtil.clone(array);
	
        Arrays.sort((Object[]) clone, comparator);
        
        this.array = clone;
        this.i = 0;
	}

	public boolean hasNext() {
		
		return i < Array.getLength(array);
	
	}

	public Object next() {

		return Array.get(array, i++);
	
	}

	public void remove() {

		throw new UnsupportedOperationException("No se pueden borrar elementos de un array");
	
	}

}
