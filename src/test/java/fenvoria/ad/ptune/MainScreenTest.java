/*
 * Exercises the main screen from a fresh start under Robolectric: the sound panel, the tuner fed
 * by AppTest's microphone source, the tuner's tap zones and lock mode, colours, edit mode, help
 * pages, the import and export alert, and a device that cannot play. Sound is checked with
 * AppTest's Speaker, which measures what each AudioTrack writes, and tuner readings with tuneIn
 * and tuneUntil, which run the main looper's timers while the microphone thread fills its buffer.
 * Tests that change statics that Robolectric keeps across tests put them back in a finally block.
 */
package fenvoria.ad.ptune;

import android.graphics.Color;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs, from the app's start. */
public class MainScreenTest extends AppTest {

	@Test
	public void startShowsTheSoundPanelTogglesAndMenu() {
		// The tuner panel is only INVISIBLE, not GONE, while the sound panel shows.
		assertEquals(View.VISIBLE, main.panelSound.getVisibility());
		assertEquals(View.INVISIBLE, main.panelTuner.getVisibility());
		assertEquals("off", main.btn_onoff.getText().toString());
		assertEquals("sound", main.btn_sound.getText().toString());
		assertEquals("Help", main.menu.findItem(R.id.cm_help).getTitle().toString());
		assertEquals(View.GONE, main.findViewById(R.id.e_btn_insert).getVisibility());
		// The sound panel draws the name of the first built-in system, the one in use at start.
		assertTrue(texts(main.panelSound).contains("Western A440EQ12"));
	}

	@Test
	public void onPlaysTheNoteADragChangesItAndOffStops() throws Exception {
		Speaker speaker = new Speaker();
		click(R.id.e_btn_onoff);
		// 440 Hz is step 0 of the default system.
		assertEquals(440, speaker.listen(1, 8192).get(0), 0.5);

		// 466.16 Hz is one equal semitone up: 440 * 2^(1/12).
		drag(main.panelSound, 50, 1);	// above the bar: the next tone up
		assertEquals(466.16, speaker.listen(1, 8192).get(0), 0.5);

		click(R.id.e_btn_onoff);
		// The pause lets the last block play out before the silence check.
		Thread.sleep(200);
		assertTrue(speaker.silent());
	}

	@Test
	public void tunerShowsTheFrequencyAndNoteOfAFedTone() throws Exception {
		// 523.25 Hz is C5, three equal semitones above A4: 440 * 2^(3/12).
		mic(523.25);
		click(R.id.e_btn_sound);
		click(R.id.e_btn_onoff);
		assertEquals(View.VISIBLE, main.panelTuner.getVisibility());
		assertEquals(523.25, tuneIn(), 0.5);
		List<String> shown = texts(main.panelTuner);
		assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.startsWith("523.") && s.endsWith(" Hz")));
		assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.startsWith("C5 ")));
	}

	@Test
	public void tunerWithNoSignalWaitsForIt() throws Exception {
		// Each read blocks on this latch, so no sample arrives while the tuner runs; countDown
		// after the drawing frees the blocked reading thread.
		final CountDownLatch never = new CountDownLatch(1);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] a, int off, int size, boolean blocking) {
				try {
					never.await();
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		click(R.id.e_btn_sound);
		click(R.id.e_btn_onoff);
		wait(300);
		List<String> shown = texts(main.panelTuner);
		never.countDown();
		assertTrue(shown.toString(), shown.contains("Wait for signal"));
		assertEquals(0, main.panelTuner.freqIn, 0);

		click(R.id.e_btn_onoff);
		// Switched off before the source is swapped, so the next on starts a new recording that
		// meets only the error code.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] a, int off, int size, boolean blocking) {
				return AudioRecord.ERROR_INVALID_OPERATION;	// the device can't read
			}
		});
		click(R.id.e_btn_onoff);
		click(R.id.e_btn_onoff);
		// The executor is cast to count its running tasks, which must reach zero once the failing
		// recording stops.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) main.tpes;
		// A second at most: a loop that adds the error codes up ends only when its offset wraps
		// round, after some seconds, so a longer wait such as tuneUntil's would hide the hang.
		for (int n = 0; n < 50 && pool.getActiveCount() > 0; n++) Thread.sleep(20);
		assertEquals(0, pool.getActiveCount());	// the recording ends and is released
	}

	@Test
	public void tunerTapsToggleWaveformThresholdAndHold() {
		click(R.id.e_btn_sound);
		PanelTuner t = main.panelTuner;
		// step is 1 % of the threshold range; the far right of the strip adds a tenth of it.
		double tl = t.min_RMS, step = PanelTuner.MAX_RMS / 100;
		tap(t, 160, 30);	// top: waveform
		assertFalse(t.waveFlag);
		assertTrue(texts(t).contains("monitor off"));
		tap(t, 300, 100);	// threshold strip, far right: up 0.1 %
		assertEquals(tl + step / 10, t.min_RMS, 1e-9);
		tap(t, 100, 100);	// left of centre: down 1 %
		// Up 0.1 % and then down 1 % leaves tl - 0.9 step.
		assertEquals(tl - step * 0.9, t.min_RMS, 1e-9);
		for (int n = 0; n < 10; n++) tap(t, 100, 100);
		assertEquals(0, t.min_RMS, 0);	// never below 0
		tap(t, 160, 180);	// the bar: HOLD
		assertTrue(t.holdFlag);
		assertTrue(texts(t).contains("HOLD"));
	}

	@Test
	public void lockModeLogsHitsOnTheLockedKey() throws Exception {
		mic(440);
		click(R.id.e_btn_sound);
		click(R.id.e_btn_onoff);
		PanelTuner t = main.panelTuner;
		// The key locked here is A4, the note of the 440 Hz tone fed in.
		tap(t, 160, 330);	// bottom centre: lock
		assertTrue(t.lockFlag);
		assertEquals("A4", t.qName);
		tuneUntil(() -> t.fnCnt >= 3);
		// Hits and readings show as hits/readings, and with a steady 440 Hz every reading is a
		// hit.
		assertTrue(texts(t).contains(t.fnCnt + "/" + t.fnCnt));	// every reading a hit

		touch(t, ACTION_DOWN, 300, 30);	// a swipe across the lock box: the next key
		touch(t, ACTION_MOVE, 200, 30);
		assertEquals("A#4", t.qName);
		texts(t);
		assertEquals(0, t.hitCnt);

		tap(t, 300, 330);	// right quarter: the log is cleared
		assertEquals(0, t.fnCnt);
		tap(t, 160, 330);	// centre: unlock
		assertFalse(t.lockFlag);

		menu(R.id.cm_en_edit);
		menu(R.id.cm_new);
		// A system from this dialog has a name, f0, steps and ratio but no named tones.
		fillAndOk(R.id.set_name, "Mine", R.id.set_freq, "100", R.id.set_scale, "5", R.id.set_ratio, "3");
		tap(t, 160, 330);	// a system with no tones can't lock
		assertFalse(t.lockFlag);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No Pitch Data!"));
	}

	@Test
	public void lookAndFeelColoursThePanelResetsAndComesBack() {
		menu(R.id.cm_look);
		assertEquals(View.VISIBLE, main.findViewById(R.id.e_colors).getVisibility());
		SeekBar red = (SeekBar) main.findViewById(R.id.e_color_r);
		// The background starts black, so a full red bar makes it exactly Color.RED.
		tap(red, red.getWidth() - 1, red.getHeight() / 2);
		assertEquals(Color.RED, main.panelSound.COLORS[Panel.C_BG]);

		restartMain();	// saved on close
		assertEquals(Color.RED, main.panelSound.COLORS[Panel.C_BG]);
		menu(R.id.cm_look);
		// Called directly with no view: it resets the colours and hides the colour bars.
		main.onRClick(null);
		assertEquals(Color.BLACK, main.panelSound.COLORS[Panel.C_BG]);
		assertEquals(View.GONE, main.findViewById(R.id.e_colors).getVisibility());
	}

	@Test
	public void editShowsAndHidesTheEditingButtonsAndItems() {
		int[] items = { R.id.cm_new, R.id.cm_data, R.id.cm_chng, R.id.cm_shift };
		// The first pass turns editing on and the second turns it off again.
		for (boolean on : new boolean[] { true, false }) {
			menu(R.id.cm_en_edit);
			assertEquals(on, main.menu.findItem(R.id.cm_en_edit).isChecked());
			for (int id : items) assertEquals(on, main.menu.findItem(id).isVisible());
			int shown = on ? View.VISIBLE : View.GONE;
			assertEquals(shown, main.findViewById(R.id.e_btn_insert).getVisibility());
			assertEquals(shown, main.findViewById(R.id.e_btn_delete).getVisibility());
		}
	}

	@Test
	public void helpOpensThePageOfTheChosenLanguage() {
		// The first page is the English one; choosing language 1 at the end of the pass makes the
		// second pass expect the other page.
		for (String page : new String[] { "edoc.html", "tdoc.html" }) {
			menu(R.id.cm_help);
			HelpActivity help = next(HelpActivity.class);
			String url = shadowOf((WebView) help.findViewById(R.id.web_help)).getLastLoadedUrl();
			assertTrue(url, url.endsWith("/" + page));
			// The URL must name a real file with content, not only end in the right name.
			assertTrue(new File(URI.create(url)).length() > 0);
			back();
			menu(R.id.cm_lang);
			choose(1);
		}
	}

	@Test
	public void importAndExportShowTheLimitedVersionAlert() {
		for (int id : new int[] { R.id.cm_import, R.id.cm_export }) {
			menu(id);
			assertEquals("Alert!", shadowOf(dialog()).getTitle());
			assertTrue(shadowOf(dialog()).getMessage().toString().contains("can't import or export"));
			dialog().dismiss();
		}
	}

	@Test
	public void aDeviceThatCantPlayIsToldSoAndStaysSilent() throws Exception {
		// The real minimum is saved so the finally block can put it back.
		int min = AudioTrack.getMinBufferSize(44100, AudioConstants.OUT_MONO, AudioConstants.PCM16);
		ShadowAudioTrack.setMinBufferSize(AudioTrack.ERROR_BAD_VALUE);	// Robolectric keeps it
		try {
			restartMain();
			// At start the app tells which output format it failed to open.
			assertTrue(shadowOf(dialog()).getMessage().toString().contains("play sound : PCM16, Mono"));
			Speaker speaker = new Speaker();
			click(R.id.e_btn_onoff);
			assertTrue(speaker.silent());
		} finally {
			ShadowAudioTrack.setMinBufferSize(min);
		}
	}
}
