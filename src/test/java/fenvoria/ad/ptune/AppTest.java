package fenvoria.ad.ptune;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app from MainActivity as a person would, and hears and feeds its audio. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ActivityController<MainActivity> ctl;
	protected MainActivity main;
	protected final List<ActivityController<?>> others = new ArrayList<>();

	@Before
	public void startApp() {
		TuneUtil.selLang = TuneUtil.H_EN;	// the app's statics outlive a test in Robolectric
		startMain();
	}

	@After
	public void closeApp() {
		for (ActivityController<?> c : others) close(c);
		close(ctl);
	}

	private static void close(ActivityController<?> c) {
		// An activity that back() already destroyed is skipped.
		if (c.get().isDestroyed()) return;
		c.pause();
		// The window is hidden between pause and stop, in the order the window server uses.
		window(c.get(), false);
		c.stop().destroy();
	}

	/**
	 * Robolectric leaves every window hidden: as the window server does, a screen's window is
	 * shown when it starts and hidden when it stops.
	 */
	private static void window(Activity a, boolean shown) {
		a.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(shown);
		idle();
	}

	protected void startMain() {
		ctl = Robolectric.buildActivity(MainActivity.class).setup();
		main = ctl.get();
		window(main, true);
	}

	protected void restartMain() {
		close(ctl);
		startMain();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's timers run for the given time. */
	protected static void wait(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected void menu(int id) {
		// Main.menu must already be inflated by the options menu.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, main.menu.findItem(id));
		idle();
	}

	protected void click(int id) {
		main.findViewById(id).performClick();
		idle();
	}

	protected static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void choose(int item) {
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	/** Fills the latest dialog's fields, id then text, and presses OK. */
	protected static void fillAndOk(Object... fields) {
		AlertDialog d = dialog();
		// Fields alternate between a view id and its text, so the count must be even.
		for (int n = 0; n < fields.length; n += 2)
			((EditText) d.findViewById((Integer) fields[n])).setText((String) fields[n + 1]);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The next screen that the app starts, run from its intent while MainActivity waits. */
	protected <T extends Activity> T next(Class<T> cls) {
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// The order follows Android: the old screen pauses, the new one starts and shows, then the
		// old one hides and stops.
		ctl.pause();
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		window(c.get(), true);
		window(main, false);
		ctl.stop();
		others.add(c);
		return c.get();
	}

	/** Closes the screen on top, as the back key does, and MainActivity returns. */
	protected void back() {
		ActivityController<?> c = others.remove(others.size() - 1);
		c.pause();
		// MainActivity restarts and resumes before the closing screen is hidden and destroyed.
		ctl.restart().resume();
		window(main, true);
		window(c.get(), false);
		c.stop().destroy();
	}

	protected static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		idle();
	}

	protected static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	/** Drags leftwards across a view at height y, in steps a sixth of the screen wide. */
	protected static void drag(View v, float y, int steps) {
		touch(v, MotionEvent.ACTION_DOWN, 310, y);
		// Each step moves 60 px left of x = 310, so 3 steps end at x = 130.
		for (int n = 1; n <= steps; n++) touch(v, MotionEvent.ACTION_MOVE, 310 - 60 * n, y);
	}

	/** The texts that a view draws. */
	protected static List<String> texts(View v) {
		final List<String> t = new ArrayList<>();
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String s, float x, float y, Paint p) {
				t.add(s);
			}
		});
		return t;
	}

	/** Feeds the microphone a steady sine of the given frequency, or silence for 0. */
	protected static void mic(final double freq) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			long n = 0;

			@Override
			public int readInShortArray(short[] a, int off, int size, boolean blocking) {
				for (int i = 0; i < size; i++, n++)
					a[off + i] = (short) (12000 * Math.sin(2 * Math.PI * freq * n / TuneUtil.in_rate));
				return size;
			}
		});
	}

	/** Runs the tuner's timer, while the microphone fills its buffer, until done holds. */
	protected static void tuneUntil(BooleanSupplier done) throws InterruptedException {
		for (int n = 0; n < 100 && !done.getAsBoolean(); n++) {
			// The sleep gives the recording thread real time to fill its buffer, and wait advances
			// the looper clock for the timer. There are at most 100 rounds.
			Thread.sleep(20);
			wait(150);
		}
	}

	/** Runs the tuner's timer until it shows a frequency. */
	protected double tuneIn() throws InterruptedException {
		tuneUntil(() -> main.panelTuner.freqIn > 0);
		return main.panelTuner.freqIn;
	}

	/** Hears the speaker: what each AudioTrack plays next, samples per track. */
	protected static class Speaker implements ShadowAudioTrack.OnAudioDataWrittenListener {
		private final Map<AudioTrack, short[]> heard = new LinkedHashMap<>();
		private final Map<AudioTrack, Integer> count = new LinkedHashMap<>();
		private int want = 0;

		Speaker() {
			ShadowAudioTrack.addAudioDataListener(this);
		}

		@Override
		public synchronized void onAudioDataWritten(AudioTrack t, byte[] b, AudioFormat f) {
			// Outside listen, want is 0 and written audio is ignored.
			if (want == 0) return;
			short[] s = heard.computeIfAbsent(t, k -> new short[want]);
			int n = count.getOrDefault(t, 0);
			ByteBuffer in = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
			while (n < want && in.remaining() >= 2) s[n++] = in.getShort();
			count.put(t, n);
			notifyAll();
		}

		/** The frequencies that the given number of tracks play next, over samples each. */
		List<Double> listen(int tracks, int samples) throws InterruptedException {
			return listen(tracks, samples, 20000);
		}

		synchronized List<Double> listen(int tracks, int samples, long ms) throws InterruptedException {
			heard.clear();
			count.clear();
			want = samples;
			long end = System.currentTimeMillis() + ms;
			while (full() < tracks && System.currentTimeMillis() < end) wait(50);
			want = 0;
			List<Double> f = new ArrayList<>();
			for (AudioTrack t : heard.keySet())
				if (count.get(t) == samples) f.add(frequency(heard.get(t)));
			return f;
		}

		/** Whether nothing is played for a while, past a last block that may fade out. */
		synchronized boolean silent() throws InterruptedException {
			// There are up to three 500 ms tries. The result is true as soon as one try gets no
			// full 64-sample block.
			for (int n = 0; n < 3; n++) if (listen(1, 64, 500).isEmpty()) return true;
			return false;
		}

		private int full() {
			int n = 0;
			for (int c : count.values()) if (c == want) n++;
			return n;
		}

		/** From rising zero crossings, skipping the first half, where a change may still sound. */
		static double frequency(short[] s) {
			int first = -1, last = -1, cycles = 0;
			// Starting at the half keeps s[i - 1] in range for arrays of length 2 or more.
			for (int i = s.length / 2; i < s.length; i++) {
				if (s[i - 1] < 0 && s[i] >= 0) {
					if (first < 0) first = i;
					else cycles++;
					last = i;
				}
			}
			// The result is full cycles over the samples between the first and last rising
			// crossings. At 44100 Hz a 440 Hz sine crosses about every 100 samples. Fewer than two
			// crossings give 0.
			return cycles == 0 ? 0 : cycles * (double) TuneUtil.out_rate / (last - first);
		}
	}
}
