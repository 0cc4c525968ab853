/*
 * Builds a MIDI sequence from the notes selected on the ChordView, writes it to a private file and
 * plays that file through a MediaPlayer kept in the view's mp field. Each press of the test button
 * releases the player left from the last press before it makes a new one, and onPause releases it
 * as well, so the sound this screen starts stops when the screen goes to the background.
 */
package fenvoria.ad.ptune;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.FileOutputStream;

/**
 * Test Chord: the notes selected on the ChordView play together from a MIDI file, one track a
 * note, each bent to its exact pitch.
 */
public class ChordActivity extends Activity implements Language
{
	public static final String MIDI_FILE = "chord.mid";
	public static final int PROGRAM = 0;	// General MIDI acoustic grand piano

	protected ChordView chordView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chord);
		setTitle(TuneUtil.LG_TBL[CM_CHORD][TuneUtil.selLang]);
		chordView = (ChordView)findViewById(R.id.chord_view);
		((Button)findViewById(R.id.chord_test)).setText(TuneUtil.LG_TBL[BTN_TEST][TuneUtil.selLang]);
	}

	public void testOnClick(View v)
	{
		// A null sequence, which the tests get with no note selected, only sounds the error and
		// starts no player.
		byte[] midi = Midi.getMidiSequence(chordView.getNotes(), PROGRAM);
		if(midi == null) {
			TuneUtil.soundError();
			return;
		}
		// Freed before mp is overwritten, so a chord still playing from an earlier press stops and
		// its player is not lost unreleased.
		releasePlayer();
		try {
			// MODE_PRIVATE replaces the file on every press, and getFileStreamPath below gives the
			// path of that same file for the player to read.
			FileOutputStream fos = openFileOutput(MIDI_FILE, MODE_PRIVATE);
			fos.write(midi);
			fos.close();
			chordView.mp = new MediaPlayer();
			chordView.mp.setDataSource(getFileStreamPath(MIDI_FILE).getPath());
			chordView.mp.prepare();
			chordView.mp.start();
		} catch(Exception e) {
			TuneUtil.soundError();
			Toast.makeText(this, TuneUtil.LG_TBL[EDIT_ERR][TuneUtil.selLang]+" : "+e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onPause()
	{
		releasePlayer();
		super.onPause();
	}

	protected void releasePlayer()
	{
		// The null check lets both testOnClick and onPause call this when no player exists.
		if(chordView.mp != null) {
			chordView.mp.release();
			chordView.mp = null;
		}
	}
}
