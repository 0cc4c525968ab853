/*
 * Main tuner screen. onCreate checks which sample rates the device can play and record, wires up
 * the sound and tuner panels, and restores panel colors from a private file; onDestroy writes
 * those colors back. onResume and onPause load and save the pitch definition, the locked key and
 * the RMS threshold in shared preferences. Menus and dialogs replace or edit the inherited sdef,
 * then refresh edit_buff from it. getInRangePitchName sets foundKey, and the delete and insert
 * callbacks later read that field, so it must run before either dialog is shown.
 */
package fenvoria.ad.ptune;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

public class MainActivity extends TuneActivity {
	/**
	 * Positions in DEFAULTS and in the preset list dialog; showGetDefaultDialog turns each one
	 * into a PitchDef built from the same index.
	 */
	public static final int S_W440 = 0;
	public static final int S_A440 = 1;
	public static final int S_I240 = 2;
	public static final int S_T425 = 3;

	/**
	 * Private file holding two serialized int arrays: sound panel colors first, then tuner panel
	 * colors. onCreate must read them in that order.
	 */
	protected static final String CFILE = "ccolors";
	/**
	 * Labels for the preset dialog, listed in the same order as the S_ constants.
	 */
	public static final String[] DEFAULTS = { 
	"Western A440EQ12", 
	"Arabic A440EQ24",
	"Indian S240AG12", 
	"Thai C425SK7" };

	/**
	 * Largest gap, in note steps, between the current note and a defined key that still counts as
	 * a match. One step is 100 cents, so 0.3 is the ±30 cents shown in the delete toast.
	 */
	protected static final double INSIDE = 0.3;
	/**
	 * Sentinel stored in foundKey when no defined key is near enough to the current note.
	 */
	public static final Double OUTSIDE = -20000.0;

	protected Menu menu = null;

	public String edit_buff = null;

	/**
	 * Written only by getInRangePitchName. The delete confirmation removes this key, and the
	 * insert dialog passes it to addPitchName.
	 */
	protected Double foundKey = OUTSIDE;

	/**
	 * The arrays are written in the order onCreate reads them. Any exception is swallowed so
	 * TuneUtil cleanup and superclass teardown still run.
	 */
	public void onDestroy() {
		try (FileOutputStream fos = openFileOutput(CFILE, Context.MODE_PRIVATE)) {
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(panelSound.COLORS);
			oos.writeObject(panelTuner.COLORS);
			oos.flush();
			oos.close();
		} catch (Exception ex) {
		
		}
		// TuneUtil releases its resources before the superclass teardown.
		TuneUtil.releaseAll();
		super.onDestroy();
	}

	/**
	 * For each direction, takes the first rate in SRATES whose minimum buffer size is positive and
	 * stores it in TuneUtil. Returns null when both directions work, otherwise a message naming
	 * what failed.
	 */
	private String checkSupports() {
		int n;
		String ss = null;
		// check for output (play) sound supports
		for (n = 0; n < SRATES.length; n++) {
			if ((TuneUtil.out_buffSize = AudioTrack.getMinBufferSize(SRATES[n],
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT)) > 0) { // get minimum of
															// buffer size
				TuneUtil.out_rate = SRATES[n];
				break;
			}
		}
		// If no rate was accepted, out_buffSize still holds the last probe result. A negative
		// result means no rate worked and adds the play part of the message.
		if (TuneUtil.out_buffSize < 0) {
			ss = "rate : " + Arrays.toString(SRATES) + " Hz to\n";
			ss += "play sound : PCM16, Mono";
		}

		// check for input (record) sound supports
		for (n = 0; n < SRATES.length; n++) {
			if ((TuneUtil.in_buffSize = AudioRecord.getMinBufferSize(SRATES[n],
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT)) > 0) { // get minimum of
															// buffer size

				if (TuneUtil.in_buffSize < 4096) {
					// Integer division scales the buffer up to roughly 4096 samples. For example,
					// 1024 × 4 = 4096, but 1500 × (4096 / 1500 = 2) = 3000, so the result can stay
					// below 4096.
					TuneUtil.in_buffSize *= (4096 / TuneUtil.in_buffSize);// mutliple
																			// times
				}
				TuneUtil.in_rate = SRATES[n];
				// One tenth of a second of samples, rounded up to an even count. At 44100 Hz this
				// gives 4410; at 22050 Hz, 2205 becomes 2206. edge_Size is a quarter of that.
				TuneUtil.rec_buffSize = (TuneUtil.in_rate / 10);
				if (TuneUtil.rec_buffSize % 2 != 0) {
					TuneUtil.rec_buffSize++;
				}
				TuneUtil.edge_Size = TuneUtil.rec_buffSize / 4;
				TuneUtil.rawbuff = new short[TuneUtil.rec_buffSize];
				break;
			}

		}
		if (TuneUtil.in_buffSize < 0) {
			// Adds the record failure after any play failure already in the message, or starts a
			// new message.
			ss = (ss == null ? "" : ss) + "\nrecord sound : PCM16, Mono";
		}
		return ss;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// check if in/out streams are not supported
		String err = checkSupports();
		if (err != null) {
			TuneUtil.soundError();
			AlertDialog.Builder bd = TuneUtil.getDialogBuilder(this)
					.setTitle("Unsupported")
					.setMessage("Sorry! Your device can't use:-\n" + err);
			bd.show();
		}

		setContentView(R.layout.activity_main);

		if (adView != null) {
			((FrameLayout) findViewById(R.id.m_ad_area)).addView(adView);
		}
		TuneUtil.setActivity(this);

		panelSound = (PanelSound) findViewById(R.id.e_panel_sound);
		panelTuner = (PanelTuner) findViewById(R.id.e_panel_tuner);
		btn_onoff = (ToggleButton) findViewById(R.id.e_btn_onoff);
		btn_sound = (ToggleButton) findViewById(R.id.e_btn_sound);

		setButtonLanguage();

		c_label = (TextView) findViewById(R.id.e_c);

		v_buttons = findViewById(R.id.e_buttons);
		v_colors = findViewById(R.id.e_colors);
		v_colors.setVisibility(View.GONE);
		seekRGB = new SeekBar[] { (SeekBar) findViewById(R.id.e_color_r),
				(SeekBar) findViewById(R.id.e_color_g),
				(SeekBar) findViewById(R.id.e_color_b), };
		for (int n = 0; n < seekRGB.length; n++) {
			seekRGB[n].setOnSeekBarChangeListener(colorAct);
		}

		// The arrays are copied element by element into the panels' existing COLORS arrays. A
		// missing file on first launch, or a stored array longer than COLORS, lands in the empty
		// catch and leaves the default colors. If only the second read fails, the sound colors
		// have already been applied.
		try (FileInputStream fis = openFileInput(CFILE)) {
			ObjectInputStream ios = new ObjectInputStream(fis);
			int[] data = (int[]) ios.readObject();
			for (int n = 0; n < data.length; n++) {
				panelSound.COLORS[n] = data[n];
			}
			panelSound.setColors();

			data = (int[]) ios.readObject();
			for (int n = 0; n < data.length; n++) {
				panelTuner.COLORS[n] = data[n];
			}
			panelTuner.setColors();
			ios.close();
		} catch (Exception ex) {

		}

	}

	/**
	 * The menu opens in run mode: edit is unchecked, the editing items are hidden and the insert
	 * and delete buttons are gone. The stored menu is what setMenuLanguage and setMenuItemsVisible
	 * use.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		this.menu = menu;
		setMenuLanguage();
		menu.findItem(R.id.cm_en_edit).setChecked(false);
		setMenuItemsVisible(false);
		findViewById(R.id.e_btn_delete).setVisibility(View.GONE);
		findViewById(R.id.e_btn_insert).setVisibility(View.GONE);
		return true;
	}

	protected void setMenuLanguage() {
		// menu stays null until onCreateOptionsMenu runs, so a language change before then only
		// relabels the buttons.
		if (menu != null) {
			menu.findItem(R.id.cm_help).setTitle(
					TuneUtil.LG_TBL[CM_HELP][TuneUtil.selLang]);
			menu.findItem(R.id.cm_set).setTitle(
					TuneUtil.LG_TBL[CM_SET][TuneUtil.selLang]);
			menu.findItem(R.id.cm_en_edit).setTitle(
					TuneUtil.LG_TBL[CM_EN_EDIT][TuneUtil.selLang]);
			menu.findItem(R.id.cm_sys).setTitle(
					TuneUtil.LG_TBL[CM_SYS][TuneUtil.selLang]);
			menu.findItem(R.id.cm_new).setTitle(
					TuneUtil.LG_TBL[CM_NEW][TuneUtil.selLang]);
			menu.findItem(R.id.cm_data).setTitle(
					TuneUtil.LG_TBL[CM_DATA][TuneUtil.selLang]);
			menu.findItem(R.id.cm_chng).setTitle(
					TuneUtil.LG_TBL[CM_CHNG][TuneUtil.selLang]);
			menu.findItem(R.id.cm_shift).setTitle(
					TuneUtil.LG_TBL[CM_SHIFT][TuneUtil.selLang]);
			menu.findItem(R.id.cm_import)
					.setTitle(
							TuneUtil.LG_TBL[CM_IMPORT][TuneUtil.selLang]);
			menu.findItem(R.id.cm_export)
					.setTitle(
							TuneUtil.LG_TBL[CM_EXPORT][TuneUtil.selLang]);
			menu.findItem(R.id.cm_chord).setTitle(
					TuneUtil.LG_TBL[CM_CHORD][TuneUtil.selLang]);
			menu.findItem(R.id.cm_beat).setTitle(
					TuneUtil.LG_TBL[CM_BEAT][TuneUtil.selLang]);
			menu.findItem(R.id.cm_pref).setTitle(
					TuneUtil.LG_TBL[CM_PREF][TuneUtil.selLang]);
			menu.findItem(R.id.cm_look).setTitle(
					TuneUtil.LG_TBL[CM_LOOK][TuneUtil.selLang]);
			menu.findItem(R.id.cm_lang).setTitle(
					TuneUtil.LG_TBL[CM_LANG][TuneUtil.selLang]);
			menu.findItem(R.id.cm_elang).setTitle(
					TuneUtil.LG_TBL[CM_ELANG][TuneUtil.selLang]);
		}

	}

	/**
	 * Labels come from LG_TBL[text id][selLang]. The visible text is set from the current checked
	 * state so it changes at once, not on the next toggle.
	 */
	protected void setButtonLanguage() {
		btn_onoff.setTextOff(TuneUtil.LG_TBL[BTN_OFF][TuneUtil.selLang]);
		btn_onoff.setTextOn(TuneUtil.LG_TBL[BTN_ON][TuneUtil.selLang]);
		btn_onoff
				.setText(btn_onoff.isChecked() ? TuneUtil.LG_TBL[BTN_ON][TuneUtil.selLang]
						: TuneUtil.LG_TBL[BTN_OFF][TuneUtil.selLang]);
		btn_sound
				.setTextOff(TuneUtil.LG_TBL[BTN_SOUND][TuneUtil.selLang]);
		btn_sound
				.setTextOn(TuneUtil.LG_TBL[BTN_TUNE][TuneUtil.selLang]);
		btn_sound
				.setText(btn_sound.isChecked() ? TuneUtil.LG_TBL[BTN_TUNE][TuneUtil.selLang]
						: TuneUtil.LG_TBL[BTN_SOUND][TuneUtil.selLang]);

		((Button) findViewById(R.id.e_btn_insert))
				.setText(TuneUtil.LG_TBL[BTN_INS][TuneUtil.selLang]);
		((Button) findViewById(R.id.e_btn_delete))
				.setText(TuneUtil.LG_TBL[BTN_DEL][TuneUtil.selLang]);

	}

	protected void setButtonAndMenuLanguage() {
		setMenuLanguage();
		setButtonLanguage();
	}

	public void onResume() {
		super.onResume();

		// If no definition is stored, the current sdef is kept. If a stored one fails to parse, a
		// default PitchDef replaces it.
		TuneUtil.pref = getSharedPreferences(TuneUtil.PREF_FILE, MODE_PRIVATE);
		edit_buff = TuneUtil.pref.getString(TuneUtil.PREF_M_DEF, null);
		if (edit_buff != null) {
			PitchDef p = PitchDef.create(edit_buff);
			if (p == null) {
				p = new PitchDef();
			}
			setPitchDef(p);
		}
		edit_buff = sdef.getDefData();
		// Without a saved lock key, the tuner locks to the key index of note 0.0. Without a saved
		// threshold, min_RMS keeps its current value.
		panelTuner.setLockTune(TuneUtil.pref.getInt("qkey",
				sdef.getKeyIndex(0.0)));
		panelTuner.min_RMS = TuneUtil.pref.getLong("threshold",
				(long) panelTuner.min_RMS);
		
		if (adView != null) {
			adView.resume();
		}
	}

	public void onPause() {

		if (adView != null) {
			adView.pause();
		}
		// Saves the same three values that onResume reads back, each with its own commit.
		TuneUtil.pref = getSharedPreferences(TuneUtil.PREF_FILE, MODE_PRIVATE);
		TuneUtil.pref.edit().putString(TuneUtil.PREF_M_DEF, sdef.getDefData()).commit();
		TuneUtil.pref.edit().putInt("qkey", panelTuner.qKey).commit();
		TuneUtil.pref.edit().putLong("threshold", (long) panelTuner.min_RMS)
				.commit();

		super.onPause();
	}

	public void onClick(View v) {
		// Any button press clears the tuner hold. Insert and delete are refused with an error
		// sound while the tuner is locked.
		panelTuner.holdFlag = false;
		switch (v.getId()) {
		case R.id.e_btn_insert:
			if (panelTuner.lockFlag) {
				TuneUtil.soundError();
			} else {
				showInsertDialog();
			}
			break;
		case R.id.e_btn_delete:
			if (panelTuner.lockFlag) {
				TuneUtil.soundError();
			} else {
				confirmDelete();
			}
			break;
		case R.id.e_btn_onoff:
			btnOnFlag = btn_onoff.isChecked();
			setFlagsAndShow();
			startShow();
			break;
		case R.id.e_btn_sound:
			// Switching between sound and tune mode also unlocks the tuner and turns the on/off
			// button off before the flags are applied.
			panelTuner.lockFlag = false;
			btnOnFlag = false;
			btn_onoff.setChecked(false);
			btnTuneFlag = btn_sound.isChecked();
			setFlagsAndShow();
			startShow();

			break;

		default:
			break;
		}
	}

	protected void confirmDelete() {
		double qNote;

		// In tune mode the edit uses the tuner's note, otherwise the sound panel's note.
		// getInRangePitchName also sets foundKey, which the OK callback removes.
		if (btnTuneFlag) {
			qNote = panelTuner.qNote;
		} else {
			qNote = panelSound.qNote;
		}
		CharSequence note = getInRangePitchName(qNote);
		if (note.length() > 0) {
			String msg = TuneUtil.LG_TBL[EDIT_DEL][TuneUtil.selLang]
					+ " : " + note + "\n"
					+ TuneUtil.LG_TBL[EDIT_SURE][TuneUtil.selLang];
			AlertDialog.Builder bd = TuneUtil.getDialogBuilder(this)
					.setMessage(msg)
					.setNegativeButton(
							TuneUtil.LG_TBL[BTN_CANCEL][TuneUtil.selLang],
							null)
					.setPositiveButton(
							TuneUtil.LG_TBL[BTN_OK][TuneUtil.selLang],
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Context context = ((AlertDialog) dialog)
											.getContext();
									String val = sdef.removePitchKey(foundKey);
									Toast.makeText(
											context,
											val
													+ " "
													+ TuneUtil.LG_TBL[EDIT_DONE][TuneUtil.selLang],
											Toast.LENGTH_SHORT).show();
									// After removal, both panels move to the removed key's note
									// position.
									setQnote(foundKey);
								}
							});
			TuneUtil.shownDialog = bd.show();

		} else {
			// No key lies within ±0.3 steps of the note, so the toast reports ±30 cents and
			// nothing is deleted.
			TuneUtil.soundError();
			Toast.makeText(
					this,
					TuneUtil.LG_TBL[EDIT_NOTH][TuneUtil.selLang]
							+ " +/-" + 30.0 + " "
							+ TuneUtil.LG_TBL[EDIT_CENT][TuneUtil.selLang],
					Toast.LENGTH_SHORT).show();
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		TuneUtil.pref = getSharedPreferences(TuneUtil.PREF_FILE, MODE_PRIVATE);
		switch (item.getItemId()) {
		case R.id.cm_help:

			startActivity(new Intent(this, HelpActivity.class));
			break;
		case R.id.cm_sys:
			showGetDefaultDialog();
			break;
		case R.id.cm_en_edit:
			// Edit mode is toggled by hand. The checked state decides whether the editing menu
			// items and the insert and delete buttons are shown.
			boolean chk = !item.isChecked();
			item.setChecked(chk);
			setMenuItemsVisible(chk);
			if (chk) { // edit mode
				findViewById(R.id.e_btn_delete).setVisibility(View.VISIBLE);
				findViewById(R.id.e_btn_insert).setVisibility(View.VISIBLE);
			} else { // run mode
				findViewById(R.id.e_btn_delete).setVisibility(View.GONE);
				findViewById(R.id.e_btn_insert).setVisibility(View.GONE);
			}
			
			break;
		case R.id.cm_data:
			startActivity(new Intent(this, EditDataActivity.class));
			break;
		case R.id.cm_chng:
			showSetSystemDialog(true);
			break;
		case R.id.cm_shift:
			showShiftDialog();
			break;

		case R.id.cm_new:
			showSetSystemDialog(false);
			break;
		case R.id.cm_chord:
			TuneUtil.pref.edit().putString(TuneUtil.SEL_T_DEF, sdef.getDefData()).commit();
			startActivity(new Intent(this, ChordActivity.class));
			break;
		case R.id.cm_beat:
			TuneUtil.pref.edit().putString(TuneUtil.SEL_T_DEF, sdef.getDefData()).commit();
			startActivity(new Intent(this, TestActivity.class));
			break;
		case R.id.cm_look:
			showLookAndFeelPanel();
			break;
		case R.id.cm_lang:
			showSelLanguageDialog();
			break;
		case R.id.cm_elang:
			startActivity(new Intent(this, EditLanguageActivity.class));
			break;
		case R.id.cm_import:
			// Import and export only show the limited-feature alert.
			TuneUtil.alertLimitedShow(this);
			break;
		case R.id.cm_export:
			TuneUtil.alertLimitedShow(this);
			break;
		}

		return true;
	}

	private void showSelLanguageDialog() {
		DialogInterface.OnClickListener selLangAct = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the position in LG_OPT. It becomes selLang directly, is saved under
				// PREF_LAN, and every label is refreshed.
				TuneUtil.selLang = which;
				TuneUtil.pref.edit().putInt(TuneUtil.PREF_LAN, TuneUtil.selLang)
						.commit();
				setButtonAndMenuLanguage();
			}
		};
		AlertDialog.Builder bd = TuneUtil
				.getDialogBuilder(this)
				.setTitle(
						TuneUtil.LG_TBL[CM_LANG][TuneUtil.selLang])
				.setItems(TuneUtil.LG_OPT, selLangAct);
		TuneUtil.shownDialog = bd.show();
	}

	/**
	 * Only reached after onCreateOptionsMenu has stored menu, which this method depends on.
	 */
	public void setMenuItemsVisible(boolean flag) {
		menu.findItem(R.id.cm_new).setVisible(flag);
		menu.findItem(R.id.cm_data).setVisible(flag);
		menu.findItem(R.id.cm_chng).setVisible(flag);
		menu.findItem(R.id.cm_shift).setVisible(flag);
	}

	private void showGetDefaultDialog() {
		TuneUtil.copyList(SYS_WE, DEFAULTS);
		DialogInterface.OnClickListener setAct = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				// Starts from preset 0, so an unmatched which gives the first preset. After
				// loading a preset, the tuner locks to the key index of note 0.0.
				PitchDef sd = new PitchDef(0);
				switch (which) {
				case S_W440:
					break;
				case S_A440:
					sd = new PitchDef(1);
					break;
				case S_I240:
					sd = new PitchDef(2);
					break;
				case S_T425:
					sd = new PitchDef(3);
					break;
				}
				setPitchDef(sd);
				edit_buff = sdef.getDefData();
				panelTuner.setLockTune(sdef.getKeyIndex(0.0));
			}
		};
		// Buttons and mode flags are reset before the list appears, so choosing a preset starts
		// from a stopped display.
		resetButtonsAndFlags();
		setFlagsAndShow();
		AlertDialog.Builder bd = TuneUtil
				.getDialogBuilder(this)
				.setTitle(TuneUtil.LG_TBL[CM_SYS][TuneUtil.selLang])
				.setItems(DEFAULTS, setAct);
		TuneUtil.shownDialog = bd.show();
	}

	private void showShiftDialog() {
		View view = getLayoutInflater().inflate(R.layout.e_shift_tones_layout,
				null);
		((TextView) view.findViewById(R.id.shift_newname_label))
				.setText(TuneUtil.LG_TBL[EDIT_SNAME][TuneUtil.selLang]);
		((TextView) view.findViewById(R.id.shift_cent_label)).setText("+/-"
				+ TuneUtil.LG_TBL[EDIT_CENT][TuneUtil.selLang]);
		final EditText name = (EditText) view
				.findViewById(R.id.shift_newname_in);
		final EditText cent = (EditText) view.findViewById(R.id.shift_cent_in);
		name.setText(sdef.nameOfScale);

		DialogInterface.OnClickListener act = new DialogInterface.OnClickListener() {

			// Cents are divided by 100 into steps: +50 becomes 0.5. The scale is rebuilt with the
			// same octave scale and base, using the frequency at note 0.5 as its new reference,
			// which moves every key by that offset.
			public void onClick(DialogInterface dialog, int which) {
				if (which == AlertDialog.BUTTON_POSITIVE) {
					try {
						String nm = name.getText().toString().trim();
						// An empty name or unparsable cents throws into the catch, which shows the
						// exception message and leaves sdef unchanged.
						if (nm.length() <= 0) {
							throw new Exception("Null name exception");
						}
						double nval = Double.parseDouble(cent.getText()
								.toString().trim()) / 100;

						sdef.nameOfScale = nm;
						sdef.setPitchScale(sdef.getOctaveScale(),
								sdef.getFrequency(nval), sdef.getBase());
						setPitchDef(sdef);
						edit_buff = sdef.getDefData();
					} catch (Exception e) {
						TuneUtil.soundError();
						Toast.makeText(
								MainActivity.this,
								TuneUtil.LG_TBL[EDIT_ERR][TuneUtil.selLang]
										+ " : \n" + e.getMessage(),
								Toast.LENGTH_LONG).show();
					}
				}
			}

		};
		AlertDialog.Builder db = TuneUtil
				.getDialogBuilder(this)
				.setTitle(
						TuneUtil.LG_TBL[CM_SHIFT][TuneUtil.selLang])
				.setView(view)
				.setPositiveButton(
						TuneUtil.LG_TBL[BTN_OK][TuneUtil.selLang], act)
				.setNegativeButton(
						TuneUtil.LG_TBL[BTN_CANCEL][TuneUtil.selLang],
						null);
		TuneUtil.shownDialog = db.show();
	}

	public void showSetSystemDialog(final boolean chng) {
		View view = getLayoutInflater().inflate(R.layout.e_set_system_layout,
				null);
		final EditText name = (EditText) view.findViewById(R.id.set_name);
		final EditText bfreq = (EditText) view.findViewById(R.id.set_freq);
		final EditText base = (EditText) view.findViewById(R.id.set_ratio);
		final EditText oscale = (EditText) view.findViewById(R.id.set_scale);

		((TextView) view.findViewById(R.id.set_name_label))
				.setText(TuneUtil.LG_TBL[EDIT_SNAME][TuneUtil.selLang]);
		((TextView) view.findViewById(R.id.set_freq_label))
				.setText(TuneUtil.LG_TBL[EDIT_FREQ][TuneUtil.selLang]);
		((TextView) view.findViewById(R.id.set_scale_label))
				.setText(TuneUtil.LG_TBL[EDIT_SCALE][TuneUtil.selLang]);
		((TextView) view.findViewById(R.id.set_ratio_label))
				.setText(TuneUtil.LG_TBL[EDIT_RATIO][TuneUtil.selLang]);

		// Fields start from the current system, so OK without edits rebuilds the same parameters.
		name.setText(sdef.nameOfScale);
		bfreq.setText(fmt("%.3f", sdef.getF0()));
		base.setText(fmt("%.3f", sdef.getBase()));
		oscale.setText(fmt("%d", sdef.getOctaveScale()));

		DialogInterface.OnClickListener act = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (which == AlertDialog.BUTTON_POSITIVE) {
					try {
						String nm = name.getText().toString().trim();
						if (nm.length() <= 0) {
							throw new Exception("Null name exception");
						}

						double f0 = Double.parseDouble(bfreq.getText()
								.toString());
						// Reference frequency must be positive, the ratio above 1 and the octave
						// scale a positive count; otherwise the exception message is shown and
						// sdef is kept.
						if (f0 <= 0) {
							throw new Exception("Invalid frequency exception");
						}
						double b = Double
								.parseDouble(base.getText().toString());
						if (b <= 1) {
							throw new Exception("Invalid ratio exception");
						}
						int sc = Integer.parseInt(oscale.getText().toString());
						if (sc <= 0) {
							throw new Exception("Invalid scale exception");
						}

						PitchDef p = new PitchDef(nm, f0, sc, b);
						// When changing the system, each existing name is moved by pitch, not by
						// index. Its frequency under the old system is looked up in the new one
						// with getN, and the key set is rebuilt from the filled map.
						if (chng) {
							for (int n = 0; n < sdef.keys.length; n++) {
								double fn = sdef
										.getFrequency(sdef.keys[n].doubleValue());
								p.map.put(p.getN(fn), sdef.map.get(sdef.keys[n]));
							}
							p.createKeySet();
						}
						setPitchDef(p);
						edit_buff = sdef.getDefData();
					} catch (Exception e) {
						TuneUtil.soundError();
						Toast.makeText(
								MainActivity.this,
								TuneUtil.LG_TBL[EDIT_ERR][TuneUtil.selLang]
										+ " : \n" + e.getMessage(),
								Toast.LENGTH_LONG).show();
					}
				}
			}

		};
		AlertDialog.Builder db = TuneUtil
				.getDialogBuilder(this)
				.setTitle(
						(chng) ? TuneUtil.LG_TBL[CM_CHNG][TuneUtil.selLang]
								: TuneUtil.LG_TBL[CM_NEW][TuneUtil.selLang])
				.setView(view)
				.setPositiveButton(
						TuneUtil.LG_TBL[BTN_OK][TuneUtil.selLang], act)
				.setNegativeButton(
						TuneUtil.LG_TBL[BTN_CANCEL][TuneUtil.selLang],
						null);
		TuneUtil.shownDialog = db.show();
	}

	/* add pitch name tone panel */
	public void showInsertDialog() {

		// Fields are pre-filled from the current note, split into a whole step and a cents
		// remainder. getInRangePitchName also sets the foundKey passed to addPitchName.
		View view = getLayoutInflater().inflate(R.layout.e_ins_name_layout,
				null);
		((TextView) view.findViewById(R.id.ins_tone_n_label)).setText(TuneUtil.LG_TBL[EDIT_ORDER][TuneUtil.selLang]);
		((TextView) view.findViewById(R.id.ins_tone_cents_label)).setText(TuneUtil.LG_TBL[EDIT_CENT][TuneUtil.selLang]);
		((TextView) view.findViewById(R.id.ins_tone_name_label)).setText(TuneUtil.LG_TBL[EDIT_TNAME][TuneUtil.selLang]);
		
		final EditText pname = (EditText) view
				.findViewById(R.id.ins_tone_name);
		final EditText pn = (EditText) view.findViewById(R.id.ins_tone_n);
		final EditText pmils = (EditText) view
				.findViewById(R.id.ins_tone_cents);
		double qNote;

		if (btnTuneFlag) {
			qNote = panelTuner.qNote;
		} else {
			qNote = panelSound.qNote;
		}
		// Rounds to the nearest step. For qNote 3.62, n = floor(4.12) = 4 and the remainder is
		// −0.38, shown as cents.
		int n = (int) Math.floor(0.5 + qNote);
		pname.setText(getInRangePitchName(qNote));
		pn.setText(fmt("%d", n));
		pmils.setText(TuneUtil.fmtCents(qNote - n, false));

		DialogInterface.OnClickListener act = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (which == AlertDialog.BUTTON_POSITIVE) {
					try {
						String pnm = pname.getText().toString();
						if (pnm != null) {
							pnm = pnm.trim();
							if (pnm.length() > 0) {
								// Rebuilds the note position from the fields. Step 4 and −38 cents
								// give 4 − 0.38 = 3.62.
								double qn = Integer.parseInt(pn.getText()
										.toString())
										+ Double.parseDouble(pmils.getText()
												.toString()) / 100.;

								sdef.addPitchName(qn, pnm, foundKey);
								setQnote(qn);
								edit_buff = sdef.getDefData();
								// Returning here skips the invalid-name toast below; a blank name
								// falls through to it.
								return;
							}
						}
						TuneUtil.soundError();
						Toast.makeText(
								MainActivity.this,
								TuneUtil.LG_TBL[EDIT_ERR][TuneUtil.selLang]
										+ " : \n" + "Invalid tone name",
								Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						TuneUtil.soundError();
						Toast.makeText(
								MainActivity.this,
								TuneUtil.LG_TBL[EDIT_ERR][TuneUtil.selLang]
										+ " : \n" + e.getMessage(),
								Toast.LENGTH_SHORT).show();
					}
				}
			}

		};
		AlertDialog.Builder db = TuneUtil
				.getDialogBuilder(this)
				.setTitle(
						TuneUtil.LG_TBL[EDIT_INS][TuneUtil.selLang])
				.setView(view)
				.setPositiveButton(
						TuneUtil.LG_TBL[BTN_OK][TuneUtil.selLang], act)
				.setNegativeButton(
						TuneUtil.LG_TBL[BTN_CANCEL][TuneUtil.selLang],
						null);
		TuneUtil.shownDialog = db.show();
	}

	/**
	 * Keeps both panels on the same note and sets the shared output and input frequency from sdef
	 * before redrawing.
	 */
	public void setQnote(double qn) {
		panelSound.qNote = panelTuner.qNote = qn;
		TuneUtil.freqOut = panelTuner.freqIn = sdef.getFrequency(qn);
		panelTuner.invalidate();
		panelSound.invalidate();
	}

	// find the key name lying within INSIDE of qNote
	private CharSequence getInRangePitchName(double qNote) {
		CharSequence sequence;
		// Cleared first so a failed search never leaves an older match behind.
		foundKey = OUTSIDE;
		int k = sdef.getKeyIndex(qNote);
		if (k < 0) {
			sequence = "";
		} else {
			// The key at index k is tried first, then the key before it, since the note can lie
			// just above the lower key. With keys 1 and 2 and index 2, note 1.8 matches 2 (gap
			// 0.2), note 1.2 matches 1, and note 1.5 matches neither (gap 0.5) and returns an
			// empty name.
			if (Math.abs(sdef.keys[k] - qNote) <= INSIDE) {
				sequence = sdef.map.get(foundKey = sdef.keys[k]);
			} else {
				if (k > 0) {
					--k;
				}
				if (Math.abs(sdef.keys[k] - qNote) <= INSIDE) {
					sequence = sdef.map.get(foundKey = sdef.keys[k]);
				} else {
					sequence = "";
				}
			}
		}

		return sequence;
	}

}
