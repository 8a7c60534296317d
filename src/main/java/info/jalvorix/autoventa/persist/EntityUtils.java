package info.jalvorix.autoventa.persist;

public class EntityUtils {

	/**
	 * Null-safe: two nulls are equal; otherwise the same instance, or the same class and id.
	 */
	public static boolean equals(Entity a, Entity b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		return a.getClass().equals(b.getClass()) && a.getId() != null && a.getId().equals(b.getId());
	}
}
