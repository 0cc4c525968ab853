package fenvoria.ad.ptune;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * A tuning system: a name, a base frequency f0, a number of steps in the base interval and the
 * base ratio. Step n sounds at f0 * base^(n/scale); tones are named by their step value.
 */
public class PitchDef {

	/** The built-in systems, as MainActivity.DEFAULTS lists them. */
	static final String[] SYSTEMS = { "Western A440EQ12", "Arabic A440EQ24", "Indian S240AG12", "Thai C425SK7" };
	static final double[] SYS_F0 = { 440, 440, 240, 425 };
	static final String[] WESTERN = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };
	static final String[][] SYS_NAMES = {
		WESTERN,
		{ "C", "C+", "C#", "C#+", "D", "D+", "D#", "D#+", "E", "E+", "F", "F+",
		  "F#", "F#+", "G", "G+", "G#", "G#+", "A", "A+", "A#", "A#+", "B", "B+" },
		{ "Sa", "re", "Re", "ga", "Ga", "ma", "Ma", "Pa", "dha", "Dha", "ni", "Ni" },
		{ "\u0e14", "\u0e23", "\u0e21", "\u0e1f", "\u0e0b", "\u0e25", "\u0e17" } };
	/** Place of step 0 in its cycle of names: A in the Western and Arabic ones. */
	static final int[] SYS_FIRST = { 9, 18, 0, 0 };

	/** The range that the tuner hears, about A0 to C8. */
	static final double LOW = 27.5, HIGH = 4200;

	/** Why the last create failed. */
	public static String errMsg = "";

	public String nameOfScale;
	protected double f0;
	protected int scale;
	protected double base;

	public TreeMap<Double, String> map = new TreeMap<Double, String>();
	public Double[] keys = new Double[0];
	/** Western names at their step values in this system. */
	public TreeMap<Double, String> std_map = new TreeMap<Double, String>();
	public Double[] std_keys = new Double[0];

	/** Distance in steps from the nearest key, set by getNearestPitchOf. */
	public double diff = 0;

	public PitchDef() {
		// Without an index, the first built-in system is used.
		this(0);
	}

	public PitchDef(int i) {
		// There is one step for each name and a ratio of 2, so one cycle of names spans an octave.
		this(SYSTEMS[i], SYS_F0[i], SYS_NAMES[i].length, 2);
		nameSteps(map, SYS_NAMES[i], SYS_FIRST[i], f0, base);
		createKeySet();
	}

	public PitchDef(String name, double f0, int scale, double base) {
		nameOfScale = name;
		setPitchScale(scale, f0, base);
	}

	public double getF0() { return f0; }

	public int getOctaveScale() { return scale; }

	public double getBase() { return base; }

	public void setPitchScale(int scale, double f0, double base) {
		this.scale = scale;
		this.f0 = f0;
		this.base = base;
		std_map.clear();
		// Std_map always holds the Western A440 names. It is rebuilt here because their step
		// values depend on this system's scale, f0 and base.
		nameSteps(std_map, WESTERN, 9, 440, 2);
		std_keys = std_map.keySet().toArray(new Double[0]);
	}

	/**
	 * Names each step of the system (rf0, one cycle of names a ratio rbase) that lies from LOW to
	 * HIGH, at its step value in this system; octave 4 is the cycle of step 0.
	 */
	private void nameSteps(Map<Double, String> m, String[] names, int first, double rf0, double rbase) {
		int len = names.length;
		double off = getN(rf0);
		// This is one named step of the reference system, measured in this system's steps. Western
		// names in the 24-step Arabic system give 24/12*1 = 2.
		double step = (double) scale / len * (Math.log(rbase) / Math.log(base));
		// The 1e-6 margin keeps a tone that lies on LOW or HIGH despite rounding. For Western
		// A440, n runs from -48 (27.5 Hz) to 39.
		int last = (int) Math.floor(getN(len, rf0, HIGH, rbase) + 1e-6);
		for (int n = (int) Math.ceil(getN(len, rf0, LOW, rbase) - 1e-6); n <= last; n++) {
			int c = n + first;
			// With first 9, n = -48 gives c = -39, which names A0. n = 0 gives A4, and n = 3 gives
			// C5.
			m.put(off + n * step, names[Math.floorMod(c, len)] + (4 + Math.floorDiv(c, len)));
		}
	}

	public void createKeySet() {
		keys = map.keySet().toArray(new Double[0]);
	}

	public double getFrequency(double n) {
		return f0 * Math.pow(base, n / scale);
	}

	public double getN(double f) {
		return getN(scale, f0, f, base);
	}

	public static double getN(int scale, double f0, double f, double base) {
		// For 12 steps with base 2, f = 880 with f0 = 440 gives 12.
		return scale * Math.log(f / f0) / Math.log(base);
	}

	/** Index of the first key at or above q, or -1 where there is none. */
	public int getKeyIndex(double q) {
		return indexOf(keys, q);
	}

	public int getStdKeyIndex(double q) {
		return indexOf(std_keys, q);
	}

	static int indexOf(Double[] k, double q) {
		int i = Arrays.binarySearch(k, q);
		// The keys come from a TreeMap, so they are sorted, as binarySearch needs. A miss gives
		// its insertion point.
		if (i < 0) i = -i - 1;
		return (i < k.length) ? i : -1;
	}

	/** The nearest key's name with the signed cents from it; diff is set to that distance. */
	public String getNearestPitchOf(double f) {
		if (keys.length == 0) return TuneUtil.NODATA;
		double q = getN(f);
		int k = getKeyIndex(q);
		if (k < 0) k = keys.length - 1;
		else if (k > 0 && q - keys[k - 1] < keys[k] - q) k--;
		diff = q - keys[k];
		// Diff is in steps, and fmtCents shows a hundredth of a step. A whole step reads 100 in
		// any system, so the value is cents only for 12 steps per octave.
		return map.get(keys[k]) + " " + TuneUtil.fmtCents(diff, true);
	}

	/** Names the tone at step q, in place of foundKey where that is a key. */
	public void addPitchName(double q, String name, Double foundKey) {
		map.remove(foundKey);
		map.put(q, name);
		// Lookups search keys, not map, so keys is rebuilt after every change to map.
		createKeySet();
	}

	public String removePitchKey(Double key) {
		String name = map.remove(key);
		createKeySet();
		return name;
	}

	/** The whole system as text: name, f0, steps and ratio, then a line per tone. */
	public String getDefData() {
		StringBuilder sb = new StringBuilder();
		sb.append("name ").append(nameOfScale).append('\n');
		sb.append("f0 ").append(f0).append('\n');
		sb.append("steps ").append(scale).append('\n');
		sb.append("ratio ").append(base).append('\n');
		for (Map.Entry<Double, String> e : map.entrySet()) {
			sb.append(e.getKey()).append(' ').append(e.getValue()).append('\n');
		}
		return sb.toString();
	}

	/** Reads the text of getDefData back; null, with the reason in errMsg, where it can't. */
	public static PitchDef create(String data) {
		if (data == null) {
			errMsg = "No data";
			return null;
		}
		// The split eats the whitespace around line breaks, so blank lines and indentation vanish.
		String[] lines = data.trim().split("\\s*\n\\s*");
		try {
			String name = value(lines, 0, "name");
			double f0 = Double.parseDouble(value(lines, 1, "f0"));
			int scale = Integer.parseInt(value(lines, 2, "steps"));
			double base = Double.parseDouble(value(lines, 3, "ratio"));
			// These limits keep the logarithm of base above 0 and the division by scale away from
			// zero.
			if (f0 <= 0 || base <= 1 || scale <= 0) {
				errMsg = "f0 must be above 0, ratio above 1 and steps above 0";
				return null;
			}
			PitchDef p = new PitchDef(name, f0, scale, base);
			for (int n = 4; n < lines.length; n++) {
				// The limit of 2 keeps any spaces inside a tone name. A repeated step value keeps
				// the last name read.
				String[] tone = lines[n].split("\\s+", 2);
				if (tone.length < 2) throw new Exception("line " + (n + 1) + ": step and name expected");
				p.map.put(Double.parseDouble(tone[0]), tone[1]);
			}
			p.createKeySet();
			return p;
		} catch (Exception e) {
			errMsg = "Unreadable data: " + e.getMessage();
			return null;
		}
	}

	private static String value(String[] lines, int n, String label) throws Exception {
		if (n >= lines.length || !lines[n].startsWith(label + " "))
			throw new Exception("line " + (n + 1) + ": \"" + label + "\" expected");
		return lines[n].substring(label.length() + 1).trim();
	}
}
