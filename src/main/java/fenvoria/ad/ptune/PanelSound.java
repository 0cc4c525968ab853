/*
 * Extends the scrolling tuner display so that it sets an output frequency and can be moved by
 * dragging. Each change of qNote, from construction, a new PitchDef, a resize or a drag, writes
 * sdef.getFrequency(qNote) to TuneUtil.freqOut and redraws. onDraw adds the scale name, sample
 * rate, pitch names, cents and frequency over the base display, and a sine wave icon while soundON
 * is set. The wave's line segments come from a sine table filled in init and are placed in
 * onSizeChanged once the wave size is known.
 */
package fenvoria.ad.ptune;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.Locale;

public class PanelSound extends Panel {
	
	static final int				DEG	= 15;
	static final int				SINE_STEPS	= 25;

	/**
	 * Holds sin(n * 15 degrees) for n from 0 to 24, which is one full cycle from 0 to 360 degrees.
	 */
	static final float []			sine = new float[SINE_STEPS];

	public final int []				DEFA_COLORS = {Color.BLACK, Color.BLACK, Color.CYAN, Color.WHITE, Color.RED, Color.rgb(0, 128, 0)};
	final float[] 					wave = new float[SINE_STEPS * 4];	// draw wave lines
	public boolean 					soundON = false;
	float 							lastTouchX = 0;

	public PanelSound(Context context) {
		super(context);

		init();
	}

	public PanelSound(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public PanelSound(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	@Override
	public void setupDefaultColors() {
		copyIntArr(DEFA_COLORS, COLORS);
		setColors();
	}
	
	/**
	 * Runs from every constructor; the colours are set before any drawing, and qNote starts at 0
	 * with freqOut matching it.
	 */
	protected void init() {
		setupDefaultColors();

		for(int n = 0; n < sine.length; n++) sine[n] = (float)Math.sin(Math.toRadians(n * DEG));	// calc sine table

		qNote = 0;
		TuneUtil.freqOut = sdef.getFrequency(qNote);
	}
	
	public void setSoundON(boolean on) {
		soundON = on;
		invalidate();
	}

	@Override
	public void setPitchDef(PitchDef sd) {
		sdef = sd;
		qNote = 0;									// reset to default
		TuneUtil.freqOut = sdef.getFrequency(qNote);
		invalidate();
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);
		
		// calc sine wave
		for(int n = 0; n < SINE_STEPS; n++) {
			int k = n * 4;
			// Each of the 25 vertical segments takes four floats, x0, y0, x1, y1. x steps by
			// waveSpan / 12 from centerX - 2 * waveSpan, so segment 24 lands exactly on centerX,
			// the right edge in the translated frame.
			wave[k + 2] = wave[k] = centerX - waveSpan * 2 + waveSpan / 6 * n / 2;
			wave[k + 1] = waveTopY;
			// Negative y is up, so positive sine values rise above the baseline at waveTopY.
			wave[k + 3] = waveTopY - sine[n] * waveAmp;
		}

		TuneUtil.freqOut = sdef.getFrequency(qNote);
	}

	@Override
	public void onDraw(Canvas c) {
		super.onDraw(c);

		c.save();
		c.translate(centerX, centerY);		// > centerX,centerY

		// draw names
		paintMisc.setTextAlign(Paint.Align.LEFT);
		// The scale name and sample rate sit just above the bar, left- and right-aligned to the
		// view edges.
		c.drawText(sdef.nameOfScale, -centerX, -topLineY - 5, paintMisc);
		paintMisc.setTextAlign(Paint.Align.RIGHT);
		c.drawText("SR " + TuneUtil.out_rate + " Hz", centerX, -topLineY - 5, paintMisc);

		// draw sound wave
		c.drawLine(centerX - waveSpan * 2, waveTopY, centerX, waveTopY, paintHair);
		// The baseline is always drawn; the wave lines appear only while sound is on.
		if(soundON) c.drawLines(wave, paintHair);

		// draw pitch value (small)
		double fn = sdef.getFrequency(qNote);
		String vals = TuneUtil.toCents(qNote) + " / std " + stdDef.getNearestPitchOf(fn);
		paintMisc.setTextAlign(Paint.Align.CENTER);
		c.drawText(vals, 0, valueTextY, paintMisc);

		// draw pitch value (bigger)
		vals = sdef.getNearestPitchOf(fn);
		paintValue.setTextAlign(Paint.Align.CENTER);
		// paintValue is shared with the frequency text, which uses a different size, so both sizes
		// are set anew on every draw.
		paintValue.setTextSize(TuneUtil.scrW * FS_Value);
		c.drawText(vals, 0, pitchTextY, paintValue);

		// draw freq value
		vals = String.format(Locale.US, " %.3f " + TuneUtil.LG_TBL[Language.SCR_HZ][TuneUtil.selLang], fn);
		paintValue.setTextAlign(Paint.Align.LEFT);
		paintValue.setTextSize(TuneUtil.scrW * FS_Freq);
		// Locale.US keeps the decimal point a period whatever the device locale is.
		c.drawText(vals, -centerX, waveTopY, paintValue);

		c.restore();
	}

	/**
	 * A step of magnitude 1 or more snaps to a neighbouring key; a smaller step moves qNote by
	 * that fraction.
	 */
	public void translateN(float qx) {
		if (Math.abs(qx) >= 1) {
			int k = sdef.getKeyIndex(qNote);
			// An index out of range leaves qNote and freqOut unchanged.
			if (k < 0 || k >= sdef.keys.length) return;
			if(sdef.keys.length > 1)	// 1 note only: no move
				if(qx > 0) {
					if(k < sdef.keys.length - 1) {
						// Moving up from a position that is exactly on a key goes to the next key;
						// otherwise qNote snaps to keys[k].
						if(qNote == sdef.keys[k]) k++;	// if exact key, right side key
					}
				}
				else if(k > 0) k--;
			qNote = sdef.keys[k];
		} else {
			qNote += qx;
		}
		
		TuneUtil.freqOut = sdef.getFrequency(qNote);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {

		float x = e.getX();
		float y = e.getY();
		int act = e.getActionMasked();
		switch (act) {
			case MotionEvent.ACTION_DOWN:
				lastTouchX = x;
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = lastTouchX - x;
				// A step is taken only after the finger travels more than a sixth of the screen
				// width since the last step.
				if(Math.abs(dx) < TuneUtil.scrW / 6) break;
				lastTouchX = x;
				// dx becomes +1 or -1, so dragging left raises qNote and dragging right lowers it.
				dx /= Math.abs(dx);
				// The touch row sets the step size: above the bar a key jump, inside it 0.1, which
				// is one tick, below it 0.01, and lowest 0.001.
				if (y < centerY - halfHeight) dx /= 1;	// key step
				else if (y < centerY + halfHeight) dx /= 10;	// coarse
				else if (y < centerY + pitchTextY) dx /= 100; // fine
				else dx /= 1000;
				translateN(dx);
				break;
			default: break;
		}

		return true;
	}

}
