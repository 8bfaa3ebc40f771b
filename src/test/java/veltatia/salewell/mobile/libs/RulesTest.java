/*
 * Pins the money and date arithmetic to exact expected values: decimal sums and products,
 * two-place half-up rounding, fixed two-decimal text, and signed day and month distances.
 */
package veltatia.salewell.mobile.libs;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;

import org.junit.Test;

/** The arithmetic the sales and report pages rest on. */
public class RulesTest {

	@Test
	public void moneyIsExactDecimal() {
		// A zero delta demands exact results, and plain double addition of 0.1 and 0.2 does not
		// give 0.3, so add must work in decimal.
		assertEquals(0.3, DoubleMethod.add(0.1, 0.2), 0);
		assertEquals(20.3, DoubleMethod.add(10.1, 10.2), 0);
		assertEquals(0.7, DoubleMethod.sub(1.0, 0.3), 0);
		// Sales: 9.99 x 0.85 = 8.4915 -> 8.49; x 3 = 25.47; x 0.9 = 22.923 -> 22.92
		double one = DoubleMethod.round(DoubleMethod.mul(9.99, 0.85), 2);
		assertEquals(8.49, one, 0);
		assertEquals(25.47, DoubleMethod.mul(one, 3), 0);
		assertEquals(22.92, DoubleMethod.round(DoubleMethod.mul(25.47, 0.9), 2), 0);
		// The double 8.495 lies just below 8.495, yet 8.5 is expected, so rounding goes half up on
		// the decimal value.
		assertEquals(8.5, DoubleMethod.round(8.495, 2), 0);
		assertEquals("1234.50", StepsJuage.changeNumber(1234.5));
	}

	@Test
	public void daysAndMonthsAreSigned() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Twenty minutes across midnight counts as one day, so days are counted by calendar date,
		// not by 24-hour spans.
		assertEquals(1, StepsJuage.daysBetween(f.parse("2024-02-28 23:50"), f.parse("2024-02-29 00:10")));
		assertEquals(-31, StepsJuage.daysBetween(f.parse("2024-04-01 12:00"), f.parse("2024-03-01 08:00")));
		assertEquals(366, StepsJuage.daysBetween(f.parse("2024-01-01 00:00"), f.parse("2025-01-01 00:00")));
		assertEquals(13, StepsJuage.getMonthSpace("2023-12", "2025-01"));
		assertEquals(-2, StepsJuage.getMonthSpace("2024-03", "2024-01"));
		assertEquals(StepsJuage.getMonth(-1), StepsJuage.getDay(-StepsJuage.daysBetween(
				new SimpleDateFormat("yyyy-MM").parse(StepsJuage.getMonth(-1)), new java.util.Date())).substring(0, 7));
	}
}
