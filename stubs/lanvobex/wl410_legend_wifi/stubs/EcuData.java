// Stand-in for the seeder's ECU: the values it reports; a device or host that is not rebuilt here (see README).
package lanvobex.wl410_legend_wifi.stubs;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the seeder's ECU (a device, not rebuilt here): the values it reports, set by its
 * caller, and the parts of its sensor frame that its Wi-Fi and USB replies share.
 */
public class EcuData {

	/** One seed sensor; the second path counts only on a dual-path loop. */
	public static class Sensor {
		public int seedCount, seedCount2, temperature, serial;
		public float seedRate, seedRate2;

		public Sensor(int seedCount, float seedRate, int temperature) {
			this.seedCount = seedCount;
			this.seedRate = seedRate;
			this.temperature = temperature;
		}
	}

	public volatile int inVolt, regVolt, temperature;
	/** Per loop: forward and reverse sent, forward and reverse received, CRC errors. */
	public final int[][] linkCounters = new int[2][5];
	public final int[] rpm = new int[16];
	public final int[] logic = new int[16];
	public final boolean[] dualPath = new boolean[2];
	public final Sensor[][] loops = {new Sensor[0], new Sensor[0]};

	static void le16(ByteArrayOutputStream out, int value) {
		out.write(value);
		out.write(value >> 8);
	}

	static void le32(ByteArrayOutputStream out, int value) {
		le16(out, value);
		le16(out, value >> 16);
	}

	/** Input volts, temperature (sent with its offset of 50) and regulated volts. */
	void writePower(ByteArrayOutputStream out) {
		le16(out, inVolt);
		le16(out, temperature + 50);
		le16(out, regVolt);
	}

	/** Both loops' link statistics, the 16 rpm and logic pairs, then each loop's sensor records. */
	void writeBody(ByteArrayOutputStream out) {
		for (int lp = 0; lp < 2; lp++) {
			for (int count : linkCounters[lp]) {
				out.write(count);
			}
			out.write(0);                   // last forward read
			out.write(0);                   // last reverse read
			out.write(loops[lp].length);    // sensors seen
			out.write(0);                   // data count
			out.write(0);                   // overload
			le16(out, 0);                   // amp load
		}
		for (int i = 0; i < 16; i++) {
			le32(out, rpm[i]);
			out.write(logic[i]);
		}
		for (int lp = 0; lp < 2; lp++) {
			// A dual-path loop counts each sensor's two paths.
			out.write(dualPath[lp] ? 2 * loops[lp].length : loops[lp].length);
			for (Sensor s : loops[lp]) {
				out.write(1);               // software version
				out.write(1);               // hardware version
				out.write(0);               // type
				le32(out, s.seedCount);
				le32(out, Math.round(s.seedRate * 1000));
				out.write(120);             // input volts
				out.write(s.temperature);
				out.write(50);              // regulated volts
				le32(out, 0);               // time
				le16(out, 0);               // auto-detect levels
				le16(out, 0);
				out.write(0);               // eye and LED levels
				out.write(0);
				out.write(0);
				le32(out, s.serial);
				if (dualPath[lp]) {
					out.write(0);           // second path's sub-location
					out.write(0);
					out.write(0);
					le32(out, s.seedCount2);
					le32(out, Math.round(s.seedRate2 * 1000));
					out.write(new byte[18], 0, 18);
				}
			}
		}
	}
}
