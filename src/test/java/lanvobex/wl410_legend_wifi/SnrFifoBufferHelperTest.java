/*
 * Plain JUnit test of SnrFifoBufferHelper: five rows go into a buffer built with 3 and 2, then
 * peek, remove, clear, and removing and adding on an empty buffer are checked.
 */
package lanvobex.wl410_legend_wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import lanvobex.wl410_legend_wifi.helper.SnrFifoBufferHelper;

import org.junit.Test;

public class SnrFifoBufferHelperTest {

	@Test
	public void keepsNewestRowsAndSurvivesRemoveWhenEmpty() {
		SnrFifoBufferHelper fifo = new SnrFifoBufferHelper(3, 2);
		for (int i = 1; i <= 5; i++) {
			fifo.add(new int[] {i, 10 * i});
		}
		// Only the newest three rows remain: the two oldest were dropped.
		assertEquals(3, fifo.isSize());
		assertArrayEquals(new int[] {3, 30}, fifo.peek(0));
		assertArrayEquals(new int[] {5, 50}, fifo.peek(2));
		// Peeking past the last row gives null.
		assertNull(fifo.peek(3));

		assertArrayEquals(new int[] {3, 30}, fifo.remove());
		assertArrayEquals(new int[] {4, 40}, fifo.peek(0));
		assertEquals(2, fifo.isSize());

		fifo.clear();
		assertTrue(fifo.isEmpty());
		// Removing from an empty buffer neither throws nor changes its size.
		fifo.remove();
		assertEquals(0, fifo.isSize());
		fifo.add(new int[] {7, 70});
		assertEquals(1, fifo.isSize());
		assertArrayEquals(new int[] {7, 70}, fifo.peek(0));
	}
}
