/*
 * Tests PitchDef directly: key ranges and names of the four built-in systems, key lookup,
 * nearest-pitch naming with cents, and adding, moving and removing tones. It also checks that the
 * text form from getDefData reads back unchanged through create, and which texts create refuses,
 * each with errMsg set.
 */
package fenvoria.ad.ptune;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The tuning-system rules that every screen rests on. */
public class PitchDefTest {

	@Test
	public void builtInSystemsNameEachStepOnceFromA0ToC8() {
		PitchDef w = new PitchDef();
		// Keys count steps from A4, so in the default system A0 is -48, C4 is -9 and C8 is 39.
		assertEquals(88, w.keys.length);
		assertEquals("A0", w.map.get(-48.0));
		assertEquals("C4", w.map.get(-9.0));
		assertEquals("C8", w.map.get(39.0));
		for (int i = 0; i < 4; i++) {
			PitchDef p = new PitchDef(i);
			// The frequency ratio of one step, base^(1/steps), for example 2^(1/12) ≈ 1.0595.
			double step = Math.pow(p.getBase(), 1.0 / p.getOctaveScale());
			double low = p.getFrequency(p.keys[0]), high = p.getFrequency(p.keys[p.keys.length - 1]);
			// Each system's keys run from the first step at or above 27.5 Hz to the last step at
			// or below 4200 Hz.
			assertTrue(p.nameOfScale, low >= 27.5 - 1e-9 && low / step < 27.5);
			assertTrue(p.nameOfScale, high <= 4200 && high * step > 4200);
			assertEquals(p.keys.length, new HashSet<>(p.map.values()).size());
		}
		PitchDef arabic = new PitchDef(1);	// Western names at their steps there
		// With 24 steps per octave, C5 lies three semitones above A4, which is six steps.
		assertEquals("A4", arabic.std_map.get(0.0));
		assertEquals("C5", arabic.std_map.get(6.0));
	}

	@Test
	public void keyIndexIsTheFirstKeyAtOrAboveOrNone() {
		PitchDef w = new PitchDef();
		// The first key at or above the value: 0.2 rounds up to key 1.0, at index 49. A value
		// below every key gives 0, one above C8 gives -1, and a system with no keys also gives -1.
		assertEquals(48, w.getKeyIndex(0.0));
		assertEquals(49, w.getKeyIndex(0.2));
		assertEquals(0, w.getKeyIndex(-100));
		assertEquals(-1, w.getKeyIndex(39.5));
		assertEquals(49, w.getStdKeyIndex(0.2));
		assertEquals(-1, new PitchDef("none", 100, 5, 2).getKeyIndex(0));
	}

	@Test
	public void nearestPitchIsTheCloserKeyWithItsSignedCents() {
		PitchDef w = new PitchDef();
		// 1200*log2(450/440) ≈ +38.9 cents. For 460 Hz, A#4 (≈466.16 Hz) is nearer, at -23.0. Past
		// the ends the name clamps: 26 Hz gives A0 at -97.1 and 5000 Hz gives C8 at +307.6.
		assertEquals("A4 +38.9", w.getNearestPitchOf(450));
		// diff holds the same offset in steps: 38.9 cents is 0.389 of a 100-cent step.
		assertEquals(0.389, w.diff, 1e-3);
		assertEquals("A#4 -23.0", w.getNearestPitchOf(460));
		assertEquals("A0 -97.1", w.getNearestPitchOf(26));
		assertEquals("C8 +307.6", w.getNearestPitchOf(5000));
		assertEquals(TuneUtil.NODATA, new PitchDef("none", 100, 5, 2).getNearestPitchOf(100));
	}

	@Test
	public void tonesAreNamedMovedAndRemovedAndTheTextReadsBackExactly() {
		PitchDef p = new PitchDef("My scale 2", 432.1, 19, 2.5);
		// With OUTSIDE as the third argument a new key is added. With a found key there, as
		// further down, the new key replaces it.
		p.addPitchName(0.123456789, "x y", MainActivity.OUTSIDE);
		p.addPitchName(-3.0000000001, "z", MainActivity.OUTSIDE);
		PitchDef q = PitchDef.create(p.getDefData());
		// The text keeps keys such as -3.0000000001 to full precision, so it reads back
		// identically.
		assertEquals(p.getDefData(), q.getDefData());
		assertEquals("x y", q.map.get(0.123456789));
		q.addPitchName(0.2, "x2", 0.123456789);	// in place of the found key
		assertEquals(List.of(-3.0000000001, 0.2), Arrays.asList(q.keys));
		assertEquals("z", q.removePitchKey(-3.0000000001));
		assertEquals(1, q.keys.length);
	}

	@Test
	public void createRefusesWhatItCantReadAndWhatSetSystemRefuses() {
		// The accepted layout is name, f0, steps and ratio lines, then one "key name" line per
		// tone.
		String ok = "name S\nf0 440.0\nsteps 12\nratio 2.0\n0.0 A\n";
		assertNotNull(PitchDef.create(ok));
		// Refused inputs: null, empty, unlabelled values, a missing ratio, a non-numeric f0, a
		// tone without a name, a non-numeric key, f0 of 0, ratio 1 and 0 steps.
		String[] bad = { null, "", "S\n440\n12\n2\n", ok.replace("ratio 2.0\n", ""), ok.replace("f0 440.0", "f0 x"),
			ok.replace("0.0 A", "0.0"), ok.replace("0.0 A", "zero A"), ok.replace("f0 440.0", "f0 0"),
			ok.replace("ratio 2.0", "ratio 1"), ok.replace("steps 12", "steps 0") };
		for (String text : bad) {
			// errMsg is static, so it is cleared first; each case must then set it afresh.
			PitchDef.errMsg = "";
			assertNull(text, PitchDef.create(text));
			assertFalse(text, PitchDef.errMsg.isEmpty());
		}
	}
}
