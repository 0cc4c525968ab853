/*
 * Tests the interface language: choosing it from the main menu and editing its texts in
 * EditLanguageActivity. Each test begins in English because AppTest resets TuneUtil.selLang, and
 * restartMain closes and rebuilds the main screen to show which choices and saved texts survive.
 * The edit screen's fields are reached through its lg_opt and edit arrays, indexed by row and then
 * language.
 */
package fenvoria.ad.ptune;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The interface language, chosen and edited from the main screen. */
public class LanguageTest extends AppTest {

	private String helpTitle() {
		return main.menu.findItem(R.id.cm_help).getTitle().toString();
	}

	private EditLanguageActivity editLanguage() {
		menu(R.id.cm_elang);
		return next(EditLanguageActivity.class);
	}

	private static String text(TextView v) {
		return v.getText().toString();
	}

	@Test
	public void languageSwitchesMenuAndButtonsAndHoldsAfterARestart() {
		menu(R.id.cm_lang);
		// The dialog lists the option names of the two languages, and item 1 is the second.
		assertArrayEquals(new CharSequence[] { "English", "\u0e44\u0e17\u0e22" }, shadowOf(dialog()).getItems());
		choose(1);
		// The titles are checked right after the choice and again after a restart, so the choice
		// must outlast the screen.
		for (int n = 0; n < 2; n++) {
			assertEquals("\u0e27\u0e34\u0e18\u0e35\u0e43\u0e0a\u0e49", helpTitle());
			assertEquals("\u0e1b\u0e34\u0e14", text(main.btn_onoff));
			restartMain();
		}
	}

	@Test
	public void aSavedTranslationShowsAndHoldsAfterARestartAndABlankFieldIsRefused() {
		menu(R.id.cm_lang);
		choose(1);
		EditLanguageActivity edit = editLanguage();
		// lg_opt holds each language's option name, and edit[1][1] is row 1, the help title, in
		// language 1.
		edit.lg_opt[1].setText("Fran\u00e7ais");
		edit.edit[1][1].setText("Aide");
		edit.findViewById(R.id.lan_btn_save).performClick();
		back();
		menu(R.id.cm_lang);
		// Choosing language 1 again after the save shows the saved help title at once.
		choose(1);
		assertEquals("Aide", helpTitle());
		restartMain();
		assertEquals("Aide", helpTitle());
		// After the restart, the saved option name is also the one TuneUtil.LG_OPT lists.
		assertEquals("Fran\u00e7ais", TuneUtil.LG_OPT[1]);

		edit = editLanguage();
		// A field holding only a space counts as empty.
		edit.edit[2][1].setText(" ");
		edit.findViewById(R.id.lan_btn_save).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Some fields are empty!!!"));
		// The save is refused with focus moved to the empty field, and LG_TBL still holds the
		// value it had before.
		assertSame(edit.edit[2][1], edit.getCurrentFocus());
		assertEquals("\u0e23\u0e30\u0e1a\u0e1a", TuneUtil.LG_TBL[2][1]);
	}

	@Test
	public void resetLoadAndClearFillTheFieldsAndUnsavedEditsComeBack() {
		EditLanguageActivity edit = editLanguage();
		TextView name = edit.lg_opt[1], help = edit.edit[1][1], set = edit.edit[2][1];
		assertEquals("\u0e27\u0e34\u0e18\u0e35\u0e43\u0e0a\u0e49", text(help));
		edit.findViewById(R.id.lan_btn_reset).performClick();
		// Reset asks for a language and fills every field with that language's texts, here
		// English.
		choose(0);	// English
		assertEquals("English", text(name));
		assertEquals("Help", text(help));

		edit.findViewById(R.id.lan_btn_clear_all).performClick();
		assertEquals("", text(name) + text(help) + text(set));
		edit.findViewById(R.id.lan_btn_load).performClick();	// nothing saved yet: the table
		assertEquals("\u0e27\u0e34\u0e18\u0e35\u0e43\u0e0a\u0e49", text(help));
		// Clear empties only the focused field: the help field clears and the next row keeps its
		// text.
		help.requestFocus();
		edit.findViewById(R.id.lan_btn_clear).performClick();
		assertEquals("", text(help));
		assertEquals("\u0e23\u0e30\u0e1a\u0e1a", text(set));

		help.setText("\u0e31Hilfe");	// a Thai mark can't begin a text
		assertEquals("Hilfe", text(help));
		// Leaving without saving and reopening the screen brings the unsaved "Hilfe" back.
		back();
		edit = editLanguage();
		assertEquals("Hilfe", text(edit.edit[1][1]));
	}
}
