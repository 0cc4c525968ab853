/*
 * Drives the Test Chord and Test Beat screens from the main menu, under Robolectric, through the
 * helpers of AppTest. tapCell turns a cell number of the portrait grid into the centre of that
 * cell, scroll checks that a one-tone drag moves step 0 by one cell, fingers builds touch events
 * with several pointers, and hears sorts the measured frequencies and compares them within 0.5 Hz.
 * The tests read the pitches back from the MIDI file, check the eight-note limit, scroll a short
 * user-made system near its ends, listen to each finger's tone and set volumes through the dialog.
 */
package fenvoria.ad.ptune;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Test Chord and Test Beat screens, from the main screen's menu. */
public class ChordBeatTest extends AppTest {

	/** Taps cell p of ChordView's portrait grid, 5 columns by 6 rows. */
	private static void tapCell(ChordView v, int p) {
		// Cell p sits in column p % 5 and row p / 5; for a view 300 wide and 600 tall, p = 21
		// lands at column 1, row 4, so the tap goes to (90, 450).
		float w = v.getWidth() / 5f, h = v.getHeight() / 6f;
		tap(v, (p % 5 + 0.5f) * w, (p / 5 + 0.5f) * h);
	}

	private ChordActivity openChord() {
		menu(R.id.cm_chord);
		return next(ChordActivity.class);
	}

	@Test
	public void testChordPlaysTheSelectedNotesAsMidiInTheSystemsPitches() throws Exception {
		menu(R.id.cm_sys);
		// Item 1 is the second built-in system, whose 24 steps split each octave into quarter
		// tones.
		choose(1);	// Arabic: quarter tones
		ChordActivity chord = openChord();
		assertEquals("Test Chord", chord.getTitle().toString());
		ChordView v = (ChordView) chord.findViewById(R.id.chord_view);
		for (int p : new int[] { 15, 16, 21 }) tapCell(v, p);	// A4, A+4, C5
		String path = chord.getFileStreamPath(ChordActivity.MIDI_FILE).getPath();
		// Robolectric's MediaPlayer prepares only a data source it has info for, so the file's
		// path is registered first, as 5000 ms long with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
		chord.findViewById(R.id.chord_test).performClick();
		assertTrue(v.mp.isPlaying());

		// each note's track: a bend (14 bits, 8192 none, 4096 a semitone), then its key
		byte[] midi = Files.readAllBytes(chord.getFileStreamPath(ChordActivity.MIDI_FILE).toPath());
		List<Double> pitches = new ArrayList<>();
		double bend = 0;
		// Each event checked follows a zero byte, its zero delta time, and i + 2 < length keeps
		// both data bytes of a bend inside the array.
		for (int i = 1; i + 2 < midi.length; i++) {
			if (midi[i - 1] != 0) continue;
			// A bend event (status 0xE0 plus channel) carries 7 low bits and then 7 high bits; for
			// example 0 and 80 give 80 << 7 = 10240, and (10240 - 8192) / 4096 = 0.5 semitone. The
			// value holds for every key read after it until the next bend.
			if ((midi[i] & 0xF0) == 0xE0) bend = ((midi[i + 1] | midi[i + 2] << 7) - 8192) / 4096.0;
			// A note-on (0x90 plus channel) adds its key plus the last bend: A4 is key 69, A+4 is
			// 69 bent half a semitone, C5 is 72.
			if ((midi[i] & 0xF0) == 0x90) pitches.add(midi[i + 1] + bend);
		}
		assertEquals(List.of(69.0, 69.5, 72.0), pitches);

		touch(v, MotionEvent.ACTION_DOWN, 10, 10);	// a new touch stops it
		assertFalse(v.mp.isPlaying());
	}

	@Test
	public void chordTakesEightNotesAtMostAndPlaysNothingWithNone() {
		ChordActivity chord = openChord();
		ChordView v = (ChordView) chord.findViewById(R.id.chord_view);
		// With no note selected the button starts no player, so mp stays null.
		chord.findViewById(R.id.chord_test).performClick();
		assertNull(v.mp);
		// Nine cells, 10 to 18, are tapped; the ninth is refused, so cell 18 stays unselected and
		// eight notes remain.
		for (int p = 10; p < 19; p++) tapCell(v, p);
		assertEquals(8, v.getNotes().size());
		assertFalse(v.btns[18]);
		tapCell(v, 10);	// a selected note can always go
		assertEquals(7, v.getNotes().size());

		assertEquals("A4", v.notes[15]);	// 88 tones, 30 cells: a drag scrolls
		touch(v, MotionEvent.ACTION_DOWN, 300, 10);
		// A 50 px leftward move shifts the notes by one cell, from A4 at cell 15 to cell 14.
		touch(v, MotionEvent.ACTION_MOVE, 250, 10);
		assertEquals("A4", v.notes[14]);
	}

	/** Drags across a screen at height y by one tone, rightwards to lower tones or leftwards. */
	private static void scroll(View v, String[] notes, float y, boolean right) {
		// Before the drag, step 0, named k0, lies in cell 15; one tone of drag moves it to cell 16
		// going right or cell 14 going left.
		assertEquals("k0", notes[15]);
		touch(v, MotionEvent.ACTION_DOWN, right ? 250 : 300, y);
		touch(v, MotionEvent.ACTION_MOVE, right ? 300 : 250, y);
		assertEquals("k0", notes[right ? 16 : 14]);
	}

	@Test
	public void chordAndBeatScrollWhereFewTonesLieAboveOrBelowStep0() {
		menu(R.id.cm_en_edit);
		// The first pass puts 35 tones below step 0 and 5 above; the second puts 4 below and 35
		// above.
		for (int below : new int[] { 35, 4 }) {	// of 40 tones
			StringBuilder s = new StringBuilder("name Few\nf0 440.0\nsteps 12\nratio 2.0\n");
			// Tones follow the text that PitchDef.create reads; with below = 4 the lines run from
			// "-4.0 k-4" to "35.0 k35".
			for (int n = -below; n < 40 - below; n++) s.append(n).append(".0 k").append(n).append('\n');
			menu(R.id.cm_data);
			EditDataActivity edit = next(EditDataActivity.class);
			((EditText) edit.findViewById(R.id.edit_data)).setText(s);
			edit.findViewById(R.id.edit_put).performClick();
			back();
			menu(R.id.cm_chord);
			ChordView chord = (ChordView) next(ChordActivity.class).findViewById(R.id.chord_view);
			// With most tones below step 0 the drag goes right, towards lower tones, and otherwise
			// left, so each pass scrolls towards the side that has the tones.
			scroll(chord, chord.notes, 10, below > 20);
			back();
			menu(R.id.cm_beat);
			TestView beat = (TestView) next(TestActivity.class).findViewById(R.id.test_view);
			// Beat's strip is the top seventh of the view, so height / 14 is the middle of the
			// strip, where a drag scrolls.
			scroll(beat, beat.notes, beat.getHeight() / 14f, below > 20);
			back();
		}
	}

	/** One finger on the TestView, or a second one beside it, at the given points. */
	private static void fingers(TestView v, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// Every pointer is listed in the event; the pointer index packed into the action picks
		// which one goes down or up, and the two 1 values are the x and y precision.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		idle();
	}

	@Test
	public void testBeatSoundsEachFingersNoteATapOnTheStripSilencesAndADragScrolls() throws Exception {
		Speaker speaker = new Speaker();
		menu(R.id.cm_beat);
		TestActivity beat = next(TestActivity.class);
		assertEquals("Test Beat", beat.getTitle().toString());
		TestView v = (TestView) beat.findViewById(R.id.test_view);
		float w = v.getWidth() / 5f, h = v.getHeight() / 7f;	// portrait: 5 columns, the strip on top
		// Row 4 of 7 is grid row 3 since the strip takes row 0, so the left column gives cell 15
		// and the right one cell 19.
		float ax = w / 2, ay = 4.5f * h, cx = 4.5f * w;	// cells 15 (A4) and 19 (C#5)
		fingers(v, MotionEvent.ACTION_DOWN, ax, ay);
		// 8192 samples from one track are enough for the zero-crossing count of Speaker.frequency.
		hears(speaker.listen(1, 8192), 440.0);
		// Pointer index 1 in the action bits makes the second pointer the one going down while the
		// first stays.
		fingers(v, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, ax, ay, cx, ay);
		// 554.37 Hz is four equal semitones above 440: 440 * 2^(4/12).
		hears(speaker.listen(2, 8192), 440.0, 554.37);

		// An ACTION_UP alone on the strip counts as a tap there.
		touch(v, MotionEvent.ACTION_UP, 100, h / 2);	// a tap on the strip
		// The pause lets the audio threads write their last blocks before the silence check.
		Thread.sleep(200);
		assertTrue(speaker.silent());

		assertEquals("A4", v.notes[15]);
		touch(v, MotionEvent.ACTION_DOWN, 300, h / 2);
		touch(v, MotionEvent.ACTION_MOVE, 250, h / 2);	// leftwards: one tone up
		assertEquals("A4", v.notes[14]);
	}

	private static void hears(List<Double> heard, double... expected) {
		Collections.sort(heard);
		// On a size mismatch the message lists every frequency heard.
		assertEquals(heard.toString(), expected.length, heard.size());
		for (int n = 0; n < expected.length; n++) assertEquals(expected[n], heard.get(n), 0.5);
	}

	@Test
	public void fingersLiftInAnyOrder() {
		menu(R.id.cm_beat);
		TestView v = (TestView) next(TestActivity.class).findViewById(R.id.test_view);
		float w = v.getWidth() / 5f, y = 4.5f * v.getHeight() / 7f, ax = w / 2, cx = 4.5f * w;
		fingers(v, MotionEvent.ACTION_DOWN, ax, y);
		fingers(v, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, ax, y, cx, y);
		// With no index bits the lifted pointer is index 0, the first finger.
		fingers(v, MotionEvent.ACTION_POINTER_UP, ax, y, cx, y);	// the first one
		// Each finger keeps its own fouts slot: the second finger's tone stays in slot 1 after the
		// first lifts, and 0 means silent.
		assertEquals(0, v.fouts[0], 0);
		assertEquals(554.37, v.fouts[1], 0.01);
		fingers(v, MotionEvent.ACTION_UP, cx, y);
		assertEquals(0, v.fouts[1], 0);
	}

	@Test
	public void setVolumesSetsWhatTestViewPlaysAtAndCancelKeepsThem() {
		menu(R.id.cm_beat);
		TestActivity beat = next(TestActivity.class);
		TestView v = (TestView) beat.findViewById(R.id.test_view);
		int[] seeks = { R.id.vol_seek1, R.id.vol_seek2, R.id.vol_seek3 };
		// The first pass sets the bars to 40, 60, 80 and presses OK; the second finds those
		// values, moves every bar to 10 and presses Cancel, so nvols must read 40, 60, 80 after
		// both.
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			shadowOf(beat).clickMenuItem(R.id.t_vols);
			AlertDialog d = dialog();
			assertEquals("Set Volumes", shadowOf(d).getTitle());
			for (int n = 0; n < 3; n++) {
				SeekBar s = (SeekBar) d.findViewById(seeks[n]);
				// On the first pass every bar starts at 100, the volume the view begins with.
				assertEquals(which == AlertDialog.BUTTON_POSITIVE ? 100 : 40 + 20 * n, s.getProgress());
				s.setProgress(which == AlertDialog.BUTTON_POSITIVE ? 40 + 20 * n : 10);
			}
			d.getButton(which).performClick();
			idle();
			assertEquals(List.of(40, 60, 80), List.of(v.nvols[0], v.nvols[1], v.nvols[2]));
		}
		// A tenth of the width is the centre of column 0 and 4.5 sevenths of the height is cell
		// 15, A4, played at the first volume, 40.
		fingers(v, MotionEvent.ACTION_DOWN, v.getWidth() / 10f, 4.5f * v.getHeight() / 7f);
		assertTrue(texts(v).contains("40 A4 440.0 Hz"));
	}
}
