/*
 * Runs buffers through the tuner panel's level check and steps the sound panel's note, both on the
 * activity AppTest provides as main. The level tests build one record buffer each. They call norm,
 * then read isSignalWeak and the signal text that norm leaves behind.
 */
package fenvoria.ad.ptune;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of the sound and tuner panels. */
public class PanelRulesTest extends AppTest {

	/**
	 * One record buffer of a sine at the given peak, advancing 0.06 radians per sample.
	 */
	private static short[] sine(double amplitude) {
		short[] b = new short[TuneUtil.rec_buffSize];
		for (int i = 0; i < b.length; i++) b[i] = (short) (amplitude * Math.sin(i * 0.06));
		return b;
	}

	private boolean weak(short[] b) {
		// norm must run first, because isSignalWeak and signal report on the last buffer normed.
		main.panelTuner.norm(b);
		return main.panelTuner.isSignalWeak();
	}

	@Test
	public void aBufferIsWeakWhenItsHeadTailOrWholeIsQuietAndLoudIsStillHeard() {
		PanelTuner t = main.panelTuner;
		assertFalse(weak(sine(20000)));
		assertTrue(t.signal, t.signal.endsWith(", OK"));
		// After norm, every sample lies within -1..1.
		for (int n = 0; n < t.normBuff.length; n++) assertTrue(Math.abs(t.normBuff[n]) <= 1);

		short[] head = sine(20000), tail = sine(20000);
		// Silences edge_Size samples at the head, and on the next line at the tail. Each of these
		// buffers is judged too low, as is a sine peaking at only 1000.
		Arrays.fill(head, 0, TuneUtil.edge_Size, (short) 0);
		Arrays.fill(tail, TuneUtil.rec_buffSize - TuneUtil.edge_Size, TuneUtil.rec_buffSize, (short) 0);
		for (short[] b : new short[][] { head, tail, sine(1000) }) {
			assertTrue(weak(b));
			assertTrue(t.signal, t.signal.endsWith(", too low"));
		}

		short[] clipped = new short[TuneUtil.rec_buffSize];
		// A full-scale square wave, 20 samples high then 20 low, is judged too high but is not
		// weak.
		for (int i = 0; i < clipped.length; i++) clipped[i] = (short) (i % 40 < 20 ? 32767 : -32767);
		assertFalse(weak(clipped));
		assertTrue(t.signal, t.signal.endsWith(", too high"));
	}

	@Test
	public void aKeyStepSnapsToTheNeighbouringToneAndStopsAtTheEnds() {
		PanelSound s = main.panelSound;
		s.translateN(0.5f);
		s.translateN(1);	// between tones: the one above
		assertEquals(1.0, s.qNote, 0);
		s.translateN(1);	// on a tone: the next
		assertEquals(2.0, s.qNote, 0);
		s.translateN(-1);
		assertEquals(1.0, s.qNote, 0);
		// A step also sets the output frequency to the system's frequency at the new key.
		assertEquals(main.sdef.getFrequency(1.0), TuneUtil.freqOut, 1e-9);
		// At key 39.0 (the last key) and at 39.5 (past it), a step up leaves qNote unchanged.
		for (double end : new double[] { 39.0, 39.5 }) {	// C8, and above all tones
			s.qNote = end;
			s.translateN(1);
			assertEquals(end, s.qNote, 0);
		}
	}
}
