/*
 * Drives the main screen like a user, with AppTest's helpers for menus, choosers, clicks, drags,
 * dialogs, the next activity and a restart. After each action it checks main.sdef, the system in
 * use, or the latest toast. It covers choosing built-in systems, inserting and deleting tones,
 * getting and putting raw data, changing scale, shifting, creating a system, and keeping the
 * system and locked note across a restart.
 */
package fenvoria.ad.ptune;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing and editing tuning systems from the main screen. */
public class SystemEditTest extends AppTest {

	/**
	 * Reads the current text of an EditText inside the dialog.
	 */
	private static String text(AlertDialog d, int id) {
		return ((EditText) d.findViewById(id)).getText().toString();
	}

	/**
	 * Reverse lookup from a tone name to its key. It fails the test when no key carries that name.
	 */
	private static double keyOf(PitchDef p, String name) {
		for (Double k : p.keys) if (p.map.get(k).equals(name)) return k;
		throw new AssertionError(name + " not in " + p.nameOfScale);
	}

	@Test
	public void setSystemShowsEachBuiltInSystemsTones() {
		// Rows follow the chooser's order, so choose(i) picks row i. Each row gives the system
		// name, its shown f0 and two tone names the sound panel must display.
		String[][] systems = {
			{ "Western A440EQ12", " 440.000 Hz", "A4", "A#4" },
			{ "Arabic A440EQ24", " 440.000 Hz", "A4", "A+4" },
			{ "Indian S240AG12", " 240.000 Hz", "Sa4", "re4" },
			{ "Thai C425SK7", " 425.000 Hz", "\u0e144", "\u0e234" } };
		for (int i = 0; i < systems.length; i++) {
			menu(R.id.cm_sys);
			choose(i);
			assertEquals(systems[i][0], main.sdef.nameOfScale);
			// The sound panel holds this same PitchDef instance.
			assertSame(main.sdef, main.panelSound.getPitchDef());
			List<String> shown = texts(main.panelSound);
			for (String s : systems[i]) assertTrue(s + " in " + shown, shown.contains(s));
		}
	}

	@Test
	public void insertNamesATuneAtTheCurrentNoteAndRefusesAnEmptyName() {
		menu(R.id.cm_en_edit);
		// Leaves the note at key 0.5, so the insert dialog proposes key 1 at -50 cents: half of a
		// 100-cent step below it.
		drag(main.panelSound, 180, 5);	// on the bar: five tenths of a step up
		click(R.id.e_btn_insert);
		assertEquals("1", text(dialog(), R.id.ins_tone_n));
		assertEquals("-50.0", text(dialog(), R.id.ins_tone_cents));
		assertEquals("", text(dialog(), R.id.ins_tone_name));
		fillAndOk(R.id.ins_tone_name, "A+");
		assertEquals("A+", main.sdef.map.get(0.5));

		click(R.id.e_btn_insert);
		// A blank name is refused, and the count stays at 89: the 88 keys plus A+.
		fillAndOk(R.id.ins_tone_name, " ");
		assertEquals("Error : \nInvalid tone name", ShadowToast.getTextOfLatestToast());
		assertEquals(89, main.sdef.keys.length);
	}

	@Test
	public void deleteRemovesTheToneNearTheNoteOrSaysNothingIsInRange() {
		menu(R.id.cm_en_edit);
		click(R.id.e_btn_delete);
		// The note sits on key 0.0, so the confirmation names A4.
		assertTrue(shadowOf(dialog()).getMessage().toString().contains(": A4\n"));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the deletion work posted by the button before the map is checked.
		idle();
		assertNull(main.sdef.map.get(0.0));
		assertEquals("A4 was deleted.", ShadowToast.getTextOfLatestToast());

		drag(main.panelSound, 180, 5);
		click(R.id.e_btn_delete);
		// At 0.5 the nearest tones are 50 cents away, beyond ±30, so nothing goes. The 87 keys are
		// the 88 less A4.
		assertEquals("Nothing in range +/-30.0 cents", ShadowToast.getTextOfLatestToast());
		assertEquals(87, main.sdef.keys.length);
	}

	@Test
	public void editDataGetsTheSystemAndPutsAnEditedOne() {
		menu(R.id.cm_en_edit);
		menu(R.id.cm_data);
		EditDataActivity edit = next(EditDataActivity.class);
		edit.findViewById(R.id.edit_get).performClick();
		EditText data = (EditText) edit.findViewById(R.id.edit_data);
		String text = data.getText().toString();
		assertEquals(main.sdef.getDefData(), text);

		data.setText("not a system");
		edit.findViewById(R.id.edit_put).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Invalid data!!!"));
		// Unreadable data keeps the editor open.
		assertFalse(edit.isFinishing());

		// Renames the system and A4's tone. A valid Put closes the editor, and back returns to the
		// main screen, which then holds the edited system.
		data.setText(text.replace("name Western A440EQ12", "name Mine").replace("\n0.0 A4\n", "\n0.0 La\n"));
		edit.findViewById(R.id.edit_put).performClick();
		assertTrue(edit.isFinishing());
		back();
		assertEquals("Mine", main.sdef.nameOfScale);
		assertEquals("La", main.sdef.map.get(0.0));
	}

	@Test
	public void changeScaleKeepsEachToneAtItsFrequencyAndRefusesARatioOfOne() {
		menu(R.id.cm_chng);
		// The dialog opens with the current f0 at three decimals.
		assertEquals("440.000", text(dialog(), R.id.set_freq));
		// The tones keep their frequencies under f0 432 and 24 steps: A4 stays at 440 Hz, A0 at
		// 27.5 Hz, and all 88 keys remain.
		fillAndOk(R.id.set_freq, "432", R.id.set_scale, "24");
		PitchDef p = main.sdef;
		assertEquals(432, p.getF0(), 0);
		assertEquals(24, p.getOctaveScale());
		assertEquals(88, p.keys.length);
		assertEquals(440, p.getFrequency(keyOf(p, "A4")), 1e-9);
		assertEquals(27.5, p.getFrequency(keyOf(p, "A0")), 1e-9);

		menu(R.id.cm_chng);
		// A ratio of 1 is refused and main.sdef stays the same object.
		fillAndOk(R.id.set_ratio, "1");
		assertEquals("Error : \nInvalid ratio exception", ShadowToast.getTextOfLatestToast());
		assertSame(p, main.sdef);
	}

	@Test
	public void shiftTonesMovesEveryToneByTheCentsAndRefusesAnEmptyName() {
		menu(R.id.cm_shift);
		// 50 cents is half a step, a factor of 2^(0.5/12) ≈ 1.0293, which moves A4 to about 452.89
		// Hz.
		fillAndOk(R.id.shift_newname_in, "Shifted", R.id.shift_cent_in, "50");
		PitchDef p = main.sdef;
		assertEquals("Shifted", p.nameOfScale);
		assertEquals(440 * Math.pow(2, 0.5 / 12), p.getFrequency(keyOf(p, "A4")), 1e-9);
		assertEquals(27.5 * Math.pow(2, 0.5 / 12), p.getFrequency(keyOf(p, "A0")), 1e-9);

		menu(R.id.cm_shift);
		fillAndOk(R.id.shift_newname_in, "", R.id.shift_cent_in, "50");
		assertEquals("Error : \nNull name exception", ShadowToast.getTextOfLatestToast());
		// f0 still holds the shifted value, so the refused shift changed nothing.
		assertEquals(440 * Math.pow(2, 0.5 / 12), p.getF0(), 1e-9);
	}

	@Test
	public void createNewMakesASystemWithNoTones() {
		menu(R.id.cm_new);
		// A new system starts with these parameters and no tones.
		fillAndOk(R.id.set_name, "Mine", R.id.set_freq, "100", R.id.set_scale, "5", R.id.set_ratio, "3");
		PitchDef p = main.sdef;
		assertEquals("Mine", p.nameOfScale);
		assertEquals(100, p.getF0(), 0);
		assertEquals(5, p.getOctaveScale());
		assertEquals(3, p.getBase(), 0);
		assertEquals(0, p.keys.length);
		// Key 5 is one full period of five steps: 100 Hz * ratio 3 = 300 Hz.
		assertEquals(300, p.getFrequency(5), 1e-9);
	}

	@Test
	public void theSystemInUseComesBackAfterARestart() {
		menu(R.id.cm_sys);
		// Index 3 is the Thai system, the last row of the list above.
		choose(3);
		click(R.id.e_btn_sound);
		tap(main.panelTuner, 160, 330);	// lock, then swipe to the next key
		touch(main.panelTuner, MotionEvent.ACTION_DOWN, 300, 30);
		// The drag from x 300 to 200 moves the locked note to the next key.
		touch(main.panelTuner, MotionEvent.ACTION_MOVE, 200, 30);
		String data = main.sdef.getDefData();
		assertEquals("\u0e234", main.panelTuner.qName);
		// After the restart, both the system text and the tuner's locked name must come back
		// unchanged.
		restartMain();
		assertEquals(data, main.sdef.getDefData());
		assertEquals("\u0e234", main.panelTuner.qName);
	}
}
