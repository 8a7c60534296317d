/*
 * Wraps any Java array, primitive or object, as a read-only Collection whose size and iteration go
 * through reflection on the stored array reference, by way of ArrayIterator.
 */
package info.jalvorix.autoventa.util.collections;

import java.lang.reflect.Array;
import java.util.AbstractCollection;
import java.util.Iterator;

public class ArrayCollection extends AbstractCollection {

	private Object array;

	public ArrayCollection(Object array) {

		super();

		if (array == null || !array.getClass().isArray()) {
			
			throw new IllegalArgumentException();
		
		} else {

			this.array = array;
		}
	
	}
	
	public Iterator iterator() {

		return new ArrayIterator(array);
	
	}

	public int size() {

		return Array.getLength(array);
	
	}

}
