/*
 * Plain JUnit checks, with no Android runtime, that pin the results of the text, rounding,
 * accumulator and collection helpers through worked values. Each test is independent and uses only
 * literals.
 */
package info.jalvorix.autoventa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import info.jalvorix.autoventa.util.collections.ArrayIterator;
import info.jalvorix.autoventa.util.collections.CollectionUtil;
import info.jalvorix.autoventa.util.math.Acumulador;
import info.jalvorix.autoventa.util.math.Calcular;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

import org.junit.Test;

public class UtilTest {

	@Test
	public void incrementKeepsWidthAndLeadingZeros() {
		// The numeric tail grows in place, keeping its width: "A009" becomes "A010". A code with
		// no digits, such as "ABC", is returned unchanged.
		assertEquals("A010", StringFormater.increment("A009", 1));
		assertEquals("C00002", StringFormater.increment("C00001", 1));
		assertEquals("ABC", StringFormater.increment("ABC", 1));
	}

	@Test
	public void formatUsesSpanishSymbolsAndClampsToMask() {
		// Spanish grouping and decimal marks are used. A value wider than the mask is clamped to
		// the mask's largest number, so 12345 becomes 9999 under "####", and null prints as zero.
		assertEquals("1.234,50", StringFormater.format(1234.5d, "#,###.##"));
		assertEquals("9999", StringFormater.format(12345d, "####"));
		assertEquals("0,00", StringFormater.format((Double) null, "#.##"));
		assertEquals("5,25", StringFormater.format(5.25d, "0.00"));
		// 5.1 hours prints as 5:06, because 0.1 h is 6 minutes.
		assertEquals("5:06", StringFormater.toStringTime(5.1, "hh:mm"));
	}

	@Test
	public void splitLinesKeepsTheLineLimit() {
		// Four words are given, but only the first two lines are returned.
		assertEquals(Arrays.asList("aa", "bb"), StringFormater.splitLines("aa bb cc dd", 2, 5));
	}

	@Test
	public void roundMovesHalfwayCasesUp() {
		// Halves go up even where the double lies just below the half, as 2.345 does. 0.995
		// carries into 1.0, and 2.3449 stays down because only the digit after the cut decides.
		assertEquals(Double.valueOf(2.35), Calcular.round(2.345, 2));
		assertEquals(Double.valueOf(1.0), Calcular.round(0.995, 2));
		assertEquals(Double.valueOf(2.34), Calcular.round(2.3449, 2));
	}

	@Test
	public void acumuladorRoundsEveryStep() {
		Acumulador acumulador = new Acumulador();
		acumulador.add(0.1);
		acumulador.add(0.1);
		acumulador.add(0.1);
		acumulador.substract(0.05);
		// Three additions of 0.1 summed as plain doubles would not be exactly 0.3. Rounding each
		// step leaves 0.3 - 0.05 = 0.25 exactly.
		assertEquals(Double.valueOf(0.25), acumulador.getAcumulado());
	}

	@Test
	public void arraysBecomeCollectionsAndSortOnACopy() {
		Integer[] numeros = new Integer[] { 3, 1, 2 };
		Collection<?> coleccion = CollectionUtil.toCollection(numeros);
		assertEquals(3, coleccion.size());
		// A null becomes a one-element collection, and a primitive array is boxed, so it contains
		// the Integer 2.
		assertEquals(1, CollectionUtil.toCollection(null).size());
		assertTrue(CollectionUtil.toCollection(new int[] { 1, 2 }).contains(2));

		// Iterates in comparator order, 1, 2, 3, while the array passed in keeps its 3, 1, 2
		// order.
		Iterator<?> ordenado = new ArrayIterator(numeros, Comparator.naturalOrder());
		assertEquals(1, ordenado.next());
		assertEquals(2, ordenado.next());
		assertEquals(3, ordenado.next());
		assertFalse(ordenado.hasNext());
		assertEquals(Arrays.asList(3, 1, 2), Arrays.asList(numeros));
	}
}
