package info.jalvorix.autoventa.util.collections;

import java.lang.reflect.Array;

public class ArrayUtil {

	/**
	 * True only for arrays, primitive or object; false for null.
	 */
	public static boolean isArray(Object value) {

		return value != null && value.getClass().isArray();

	}

	/**
	 * A shallow copy of the array, of the same component type.
	 */
	public static Object clone(Object array) {

		int length = Array.getLength(array);
		Object clone = Array.newInstance(array.getClass().getComponentType(), length);
		System.arraycopy(array, 0, clone, 0, length);
		return clone;

	}

}
