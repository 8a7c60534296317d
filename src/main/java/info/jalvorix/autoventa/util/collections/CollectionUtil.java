/*
 * Turns any value into a Collection: arrays become an ArrayCollection view, collections are
 * returned as they are, and any other value becomes a one-element singleton.
 */
package info.jalvorix.autoventa.util.collections;

import java.util.Collection;
import java.util.Collections;

public class CollectionUtil {

	@SuppressWarnings("unchecked")
	public static Collection toCollection(Object value) {

		Collection result;

		if (ArrayUtil.isArray(value)) {

			result = new ArrayCollection(value);

		} else if (value instanceof Collection) {

			result = (Collection) value;

		} else {

			result = Collections.singleton(value);

		}

		return result;

	}

}
