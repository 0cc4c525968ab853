/*
 * Checks the MIDI encoder: how a length becomes a variable-length run of 7-bit bytes, and how a
 * whole sequence is laid out. The sequence test walks the header chunk and then each track chunk
 * by its length field, so a wrong length or a missing end-of-track shows up as a failure.
 */
package fenvoria.ad.ptune;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The MIDI file that Test Chord plays. */
public class MidiTest {

	@Test
	public void lengthsTakeSevenBitsAByteTheLastWithoutTheHighBit() {
		assertEquals(List.of((byte) 0), Midi.get7bit_BytesOf(0));
		assertEquals(List.of((byte) 0x7F), Midi.get7bit_BytesOf(127));
		// 128 splits into the groups 1 and 0. The first group carries the high bit, giving 0x81,
		// and the last does not, giving 0x00.
		assertEquals(List.of((byte) 0x81, (byte) 0x00), Midi.get7bit_BytesOf(128));
		// 0x83 0x60 reads back as 3*128 + 96 = 480 ticks.
		assertEquals(List.of((byte) 0x83, (byte) 0x60), Midi.get7bit_BytesOf(Midi.RESOL * Midi.DUR));
		assertEquals(List.of((byte) 0), Midi.get7bit_BytesOf(-5));
	}

	@Test
	public void aSequenceIsATempoTrackThenATrackANote() {
		Vector<Double> two = new Vector<>(List.of(0.0, 3.25));
		assertNull(Midi.getMidiSequence(null, 0));
		assertNull(Midi.getMidiSequence(new Vector<Double>(), 0));
		assertNull(Midi.getMidiSequence(two, 128));
		byte[] b = Midi.getMidiSequence(two, 0);
		// The standard MIDI header: "MThd", a 6-byte body, format 1, three tracks and 96 ticks per
		// quarter note.
		assertArrayEquals(new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, 3, 0, 96 }, Arrays.copyOf(b, 14));
		int at = 14, tracks = 0;
		for (; at < b.length; tracks++) {
			assertEquals("MTrk", new String(b, at, 4));
			// Each chunk is a 4-byte tag, then a 4-byte big-endian length (ByteBuffer's default
			// order), then its body, so the next chunk starts 8 + length bytes on.
			at += 8 + ByteBuffer.wrap(b, at + 4, 4).getInt();
			// Every track must close with the end-of-track meta event: delta 0, then FF 2F 00.
			assertArrayEquals(new byte[] { 0, -1, 0x2F, 0 }, Arrays.copyOfRange(b, at - 4, at));
		}
		assertEquals(b.length, at);
		assertEquals(3, tracks);
	}
}
