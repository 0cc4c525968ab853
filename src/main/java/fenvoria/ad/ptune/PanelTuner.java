package fenvoria.ad.ptune;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Toast;

import java.util.Locale;

public 	class	PanelTuner
extends Panel
implements Language
{

	/**
	 * MyTimer as a timer slave
	 */
	protected class MyTimer extends CountDownTimer {
		public MyTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onTick(long millisUntilFinished) {
			computeInputFrequency();
			invalidate();
		}
		@Override
		public void onFinish() {
		}
	}

	public static final int LOG_SIZE = 50;
	public static final short PEAK = Short.MAX_VALUE - 1; // Set 'Clipping' point.
	public static final double RMAX = 32768.0;
	
	/**
	 * For a full-scale sine wave, RMS is PEAK times sqrt(2)/2, about 23169.
	 */
	public static final double MAX_RMS = Math.sqrt(2.0)/2.0 * PEAK;	// RMS value = 0.7072 * PEAK
	
	public final int[] DEFA_COLORS = {
		Color.BLACK,	// BG colour
		Color.BLACK,	// Main panel Fill colour
		Color.WHITE,	// Line colour
		Color.WHITE,	// Text colour
		Color.GREEN,	// Hit point colour
		0xFF808080		// Other point colour
	};
	
	/**
	 * The timer runs for a day with a 150 ms tick, which re-runs detection and redraws; onFinish
	 * does nothing, so detection stops after that day unless setTuneON restarts it.
	 */
	MyTimer myTimer = new MyTimer(86400000L, 150);	// refresh/(ms)

	public	boolean	tuneON = false;
	
	protected final int dsize = 301;
	
	// Waveform: horizontal step, base line, height; frequency log: start below the lock box
	float waveStepX, waveBaseY, waveHeight, logOffsetY;
	
	float halfWidth2 = centerX/2;	// Quarter width of background
	

	// Lock tune
	int		qKey = 0;
	String	qName = "---";
	
	public boolean holdFlag = false;
	public boolean waveFlag = true;

	float touchDownX = 0;

	public	double	rms = 0, average = 0, ppeak = 0, npeak = 0;
	public	int		ppos = 0, npos = 0;
	public	double[]	normBuff = new double[TuneUtil.rec_buffSize];
	
	/**
	 * The default threshold is 7 percent of MAX_RMS; the on-screen TL value shows it as a percent
	 * of MAX_RMS.
	 */
	public	double	min_RMS = 0.07 * MAX_RMS;
	double	rms1;
	double	rms2;
	
	protected final RectF SIG_BOUND = new RectF();
	protected final RectF sig_level = new RectF();

	protected Paint paintSigB = new Paint();
	protected Paint paintSigV = new Paint();
	protected float psLeft = 0, psTop = 0;
	
	protected double		freqIn = 0;

	protected float[]	wave = null;
	protected float[]	dwave= new float[dsize*4];
	protected Yin	yin = new Yin(TuneUtil.rec_buffSize, TuneUtil.in_rate);
	public	String	signal = "";
	
	/** Frequency log and its size */
	protected final double[][]	fnLog = new double[LOG_SIZE][2];
	protected int	fnPntr = 0;
	protected int	fnCnt  = 0;
	protected final Path	logPath = new Path();
	public	int	hitCnt = 0;
	
	
	public PanelTuner(Context context) {
		super(context);
		init();
	}

	public PanelTuner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PanelTuner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/** Set default colours */
	@Override
	public void	setupDefaultColors() {
		copyIntArr(DEFA_COLORS, COLORS);
		setColors();
	}

	protected void init() {
		setupDefaultColors();
		paintSigB.setColor(Color.LTGRAY);
		paintSigB.setStyle(Paint.Style.FILL);
		paintSigV.setStyle(Paint.Style.FILL);

		yin = new Yin(TuneUtil.rec_buffSize, TuneUtil.in_rate);
		normBuff = new double[TuneUtil.rec_buffSize];

	}
	
	
	public	void	setTuneON(boolean b) {
		tuneON = b;
		if (b)
			myTimer.start();
		else
			myTimer.cancel();
	}
	
	/** Set Pitch definition */
	@Override
	public	void	setPitchDef(PitchDef sd) {
		this.sdef = sd;
		invalidate();
	}

	/** Resize panel */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w,  h, oldw, oldh);
		waveBaseY = waveTopY; logOffsetY = cScale * 4F;

		// Horizontal step of the waveform lines
		waveStepX = centerX/(float)dsize;

		halfWidth2 = centerX/2;

		float wsc = (waveBaseY + centerY)/10;
		waveHeight = 7*wsc;
		psLeft = -centerX/2;
		SIG_BOUND.set(psLeft, (psTop = waveBaseY + 7*wsc),
				 centerX/2, waveBaseY + 9*wsc);
		sig_level.set(psLeft, psTop,
				psLeft, waveBaseY + 9*wsc);
		// waveBaseY is moved up one tenth step after the signal box is placed below it, so the box
		// keeps its old position.
		waveBaseY = waveBaseY - wsc;
		// Clearing wave drops points computed for the old size until the next detection.
		wave = null;
	}
	
	
	/** Draw on canvas */
	@Override
	public void onDraw(Canvas canvas) {

		float xw = stepWidth * POFF;

		qNote = (freqIn > 0)? sdef.getN(freqIn) : 0;
		
		super.onDraw(canvas);
		
		canvas.save();
		
		if (lockFlag) {		// Lock tuning
			// Move the origin to the horizontal centre
			canvas.translate(centerX, 0);
	
	        canvas.drawText(qName, 0, lockCenterY + cSym, paintSym);
	    	
	    	paintScale.setTextAlign(Paint.Align.LEFT);
	    	canvas.drawText(signal, -xw+2, lockScaleY, paintScale);
	    	SIG_BOUND.offsetTo(-centerX/2, lockBottomY - 3 - SIG_BOUND.height());
	    	sig_level.offsetTo(SIG_BOUND.left, SIG_BOUND.top);
	    	// The level bar grows from the left edge in proportion to rms/MAX_RMS and can run past
	    	// the box when rms exceeds MAX_RMS.
	    	sig_level.right = -centerX/2 + (float) (rms / MAX_RMS) * (centerX);
	    	canvas.drawRoundRect(SIG_BOUND, 3, 3, paintSigB);
	    	canvas.drawRoundRect(sig_level, 3, 3, paintSigV);
	    	
	    	if (freqIn > 0) {

	        	String vals = String.format(Locale.US, " %.3f "+TuneUtil.LG_TBL[SCR_HZ][TuneUtil.selLang], freqIn);
		    	paintScale.setTextAlign(Paint.Align.RIGHT);
	        	canvas.drawText(vals, xw, lockScaleY, paintScale);
	        	
	    		if (sdef != null && sdef.keys != null && sdef.keys.length > 0) {	// Data exists?

		    		canvas.drawPath(getLogPath(), paintHair);
	    			
	    			vals = sdef.getNearestPitchOf(freqIn);
	        		// The note name is green when the current note is within 0.1 of the locked
	        		// key.
	        		paintValue.setColor(Math.abs(sdef.keys[qKey] - qNote) < 0.1?
	        			COLORS[C_HAIR]:	// Green
	        			COLORS[C_SYM]	// White
	        		);
	    		} else {
	    			vals = TuneUtil.NODATA;
	        		paintValue.setColor(COLORS[C_HAIR]);	// Green
	    		}
	    		paintValue.setTextAlign(Paint.Align.CENTER);
	        	paintValue.setTextSize(TuneUtil.scrW * FS_Value);
	        	canvas.drawText(vals, 0, 1.92f*centerY, paintValue);
	    	}
	    	// Number of well matched points
        	paintValue.setColor(COLORS[C_SYM]);	// White
	    	paintValue.setTextAlign(Paint.Align.RIGHT);
        	canvas.drawText(hitCnt+"/"+fnCnt, xw, 1.92f*centerY, paintValue);

		} else {			// Normal tuning panel

			canvas.translate(centerX, centerY);
			
			float ysn = -topLineY - 5;
	    	paintMisc.setTextAlign(Paint.Align.RIGHT);	// Sampling rate
	        canvas.drawText("SR "+TuneUtil.in_rate+" Hz", xw, ysn, paintMisc);
			
			if (freqIn > 0) {
				String vals = TuneUtil.toCents(qNote)+" / std "+stdDef.getNearestPitchOf(freqIn); // Cents
		        paintMisc.setTextAlign(Paint.Align.CENTER);
		        canvas.drawText(vals, 0, valueTextY, paintMisc);

				vals = sdef.getNearestPitchOf(freqIn);
		        paintValue.setColor(Math.abs(sdef.diff) < 0.1? COLORS[C_HAIR]: COLORS[C_SYM]);	// Green:White
		        paintValue.setTextAlign(Paint.Align.CENTER);
		        paintValue.setTextSize(TuneUtil.scrW * FS_Value);	// 20/230
		        canvas.drawText(vals, 0, pitchTextY, paintValue);

	        	vals = String.format(Locale.US, "%.3f "+TuneUtil.LG_TBL[SCR_HZ][TuneUtil.selLang], freqIn);
		        paintValue.setTextAlign(Paint.Align.LEFT);
		        paintValue.setTextSize(TuneUtil.scrW * FS_Freq);	// 20/220
		        canvas.drawText(vals, -xw, waveBaseY * 0.95f, paintValue);
			} else {	// No input
		        paintValue.setTextAlign(Paint.Align.CENTER);
		        paintValue.setColor(COLORS[C_SCL]);		// Text colour
		        canvas.drawText(TuneUtil.LG_TBL[SCR_WAKE][TuneUtil.selLang], 0, pitchTextY, paintValue);
			}

			// Horizontal line of waveform
			canvas.drawLine(centerX - 2*halfWidth2, waveBaseY, xw, waveBaseY, paintHair);
			if (waveFlag) {	// Display waveform
		    	SIG_BOUND.offsetTo(psLeft, psTop);
		    	sig_level.offsetTo(psLeft, psTop);
		    	sig_level.right = psLeft + (float) (rms / MAX_RMS) * centerX;
		    	canvas.drawRoundRect(SIG_BOUND, 3, 3, paintSigB);
		    	canvas.drawRoundRect(sig_level, 3, 3, paintSigV);

		    	if (wave != null) canvas.drawLines(wave, paintHair);
			} else {		// no waveform
				paintMisc.setTextAlign(Paint.Align.CENTER);
	            canvas.drawText(TuneUtil.LG_TBL[SCR_MON][TuneUtil.selLang], centerX/2, waveBaseY, paintMisc);
			}
			
			// Display HOLD mark 
			if (holdFlag) canvas.drawText(TuneUtil.LG_TBL[SCR_HOLD][TuneUtil.selLang], 0, ysn, paintScale);
			
	        paintScale.setTextAlign(Paint.Align.LEFT);	// Signal level
	        canvas.drawText(signal, -xw, waveBaseY * 0.95f + cScale*3, paintScale);
	        
	    	paintMisc.setTextAlign(Paint.Align.LEFT);	// Threshold level
	    	canvas.drawText(String.format("TL=%.1f", min_RMS * 100 / MAX_RMS), -xw, ysn, paintMisc);
	    }
		canvas.restore();
	}
	

	/*
	 * Change to LockTune mode
	 * @param k	Key index
	 */
	public	void	setLockTune(int k) {
		if (sdef != null && sdef.keys != null && sdef.keys.length > 0) {
			qKey = mod(k, sdef.keys.length);
			qName = sdef.map.get(sdef.keys[qKey]); 
		} else {
			qName = "---";
			lockFlag = false;
			TuneUtil.soundError();
			Toast.makeText(getContext(), "No Pitch Data!\nPlease set or edit it first.", Toast.LENGTH_LONG).show();
		}
	}
	
	
	/** Screen touch event */
	@Override
	public	boolean	onTouchEvent(MotionEvent e) {
	
		final int act = e.getActionMasked();
		final float x = e.getX();
		final float y = e.getY();
		double dx;
	
		if (lockFlag) switch(act) {
		
		default: return true;
		
		case MotionEvent.ACTION_DOWN:		// Initial touch
			touchDownX = x;
			// Touches in the top part of the lock panel only record touchDownX for a later swipe.
			if (y < 2*(centerY - halfHeight)) break;
			
			if (Math.abs(x-centerX) < centerX/2) {	// Lock cancel
				lockFlag = false;
				break;
			} else {		// Reset frequency log
				// Only the right quarter clears the log; the left quarter does nothing.
				if (x-centerX > centerX/2) {
					hitCnt = fnCnt = fnPntr = 0;
					
					logPath.reset();
				}
				break;
			}
	
		case MotionEvent.ACTION_MOVE:
			if (y <= lockTopY || y >= lockBottomY) return true;
			
			dx = touchDownX - x;
			if (Math.abs(dx) < TuneUtil.scrW/6) return true;
	
			touchDownX = x;
			// Each swipe of at least a sixth of the screen width moves qKey by exactly one,
			// whichever way the swipe goes, and touchDownX is reset so a long swipe can step
			// several keys.
			qKey += (int)(dx/Math.abs(dx));
			if (qKey < 0) qKey = 0;
			else
			if (qKey >= sdef.keys.length) qKey = sdef.keys.length - 1;
			setLockTune(qKey);
			break;
		}
		else switch (act) {
	
		default: break;
		
		case MotionEvent.ACTION_DOWN:		// Initial touch
			touchDownX = x;
			if (y >= 2*(centerY - halfHeight)) {
				if (Math.abs(x-centerX) < centerX/2) {
					lockFlag = true;
					setLockTune(qKey);
				}
				break;
			} else if (y > centerY + halfHeight) {
				return true;
			} else if (y > centerY - halfHeight) {
				holdFlag = !holdFlag;
			} else if (y > (centerY - halfHeight)/2){
				// Threshold level setting			
				if (x < centerX/2) dx = -0.1;
				else if (x < centerX)   dx = -1.0;
				else if (x < 3*centerX/2) dx = 1.0;
				else dx = 0.1;
				// A tap changes the threshold by 0.1 or 1 percent of MAX_RMS, down on the left
				// half and up on the right, kept within 0..MAX_RMS/2.
				dx = dx * MAX_RMS/100;
				min_RMS += dx;
				if (min_RMS <= 0) min_RMS = 0;
				else if (min_RMS >= MAX_RMS/2) min_RMS = MAX_RMS/2;
			} else {	// Show/Hide Waveform
				waveFlag = ! waveFlag;
			}
			break;
		}
		invalidate();
		return	true;
	}

	// Modular arithmetic. Java's default (%) in not compatible.
	public	static	int	mod(int i, int d){ return ((i%d)+d)%d; }

	// Logging frequency
	public	void	putLog(double f, double rms) {
		// The log is filled backwards, so fnPntr always holds the newest entry and fnPntr+i walks
		// from newest to oldest; mod keeps fnPntr-1 in 0..LOG_SIZE-1 (e.g. 0 becomes 49).
		fnPntr = mod(fnPntr-1, LOG_SIZE);
		fnLog[fnPntr][0] = f;
		fnLog[fnPntr][1] = rms;
		if (fnCnt < LOG_SIZE) fnCnt += 1; else fnCnt = LOG_SIZE;

	}
	public	Path	getLogPath() {
		int i;
		float x, xb, xmax, y,  dy;
		
		logPath.reset();
		hitCnt = 0;
		
		if (fnCnt > 0 && sdef != null && sdef.keys != null && sdef.keys.length > 0) {	// Data exists ?
			final double key = sdef.keys[qKey];

			xmax = stepWidth * POFF;
			y = logOffsetY + lockBottomY;
			// The log is spread evenly in LOG_SIZE rows between lockBottomY+logOffsetY and 2*centerY,
			// one row per entry from newest to oldest.
			dy = (2*centerY - y)/LOG_SIZE;
			
			i = 0;
			// The horizontal offset is twice the note distance from the locked key in stepWidth*POFF
			// units; offsets beyond xmax are clamped for the first point and left out of the path
			// and hitCnt afterwards.
			xb = (float) (sdef.getN(fnLog[mod(fnPntr+i,LOG_SIZE)][0]) - key) * stepWidth * POFF * 2;
			if (xb < -xmax) {
				xb = -xmax;
				logPath.moveTo(-xmax, lockCenterY);
			} else if (xb > xmax) {
				xb = xmax;
				logPath.moveTo(xmax, lockCenterY);
			} else {
				logPath.moveTo(xb, lockCenterY);
				hitCnt += 1;
			}
			logPath.lineTo(xb, lockBottomY + logOffsetY);
			// Older entries are skipped until the first one inside the range, so the path does not
			// draw a line from the clamped edge.
			for (y += dy, i = 1; i < fnCnt; i++, y += dy)
				if (Math.abs((float) (sdef.getN(fnLog[mod(fnPntr+i,LOG_SIZE)][0]) - key) * stepWidth * POFF * 2) < xmax)
					break;
			for (; i < fnCnt; i++, y += dy) {
				x = (float) (sdef.getN(fnLog[mod(fnPntr+i,LOG_SIZE)][0]) - key) * stepWidth * POFF * 2;
				if (Math.abs(x) < xmax) {
					logPath.lineTo(x, y);
					hitCnt += 1;
				}
			}
			// Ending with a moveTo leaves the pen at the newest point without adding a segment.
			logPath.moveTo(xb, lockCenterY);
		}
		
		return logPath;
	}
	
	
	
	/**
	 * Calculate an input frequency using YIN algorithm.
	 * This stuff is called from MyTimer.onTick(long).
	 */
	public	void	computeInputFrequency() {
		double f;
		
		// While HOLD is on in normal mode nothing is recomputed, so freqIn, the log and the
		// waveform stay frozen; in lock mode HOLD is ignored.
		if (!lockFlag && holdFlag)
		
			return;
		
		if(!TuneUtil.inBufFlag) {
			signal = TuneUtil.LG_TBL[SCR_WAIT][TuneUtil.selLang] ;
			return;
		}
		
		rms = norm(TuneUtil.rawbuff);
		// The flag is cleared once the buffer is read, so each filled buffer is analysed at most
		// once per timer tick.
		TuneUtil.inBufFlag = false;

		if (isSignalWeak()) return;

		yin.yin(normBuff);
		f = yin.getFrequency();
		// A non-positive result keeps the previous freqIn on screen and adds nothing to the log.
		if (f <= 0)
			return;
		freqIn = f;
		
		putLog(f, rms);	// Logging frequency stuff
		
		// ppos is the index of the positive peak; the waveform starts there and reads dsize
		// samples, so it is skipped when fewer than dsize samples follow the peak.
		if (lockFlag || !waveFlag || ppos < 0 || ppos >= yin.norm.length - dsize)	// Display waveform?
			return;
        final float x = centerX - 2*halfWidth2;	// Top left corner of waveform rectangle
		// Only every fourth sample is drawn, each as a vertical segment from the base line, so
		// dwave holds four floats per segment.
		for(int i = 0; i < dsize; i+=4) {
			dwave[i]   = waveStepX * i + x;
			dwave[i+1] = waveBaseY;
			dwave[i+2] = waveStepX * i + x;
			dwave[i+3] = (float) (waveBaseY - yin.norm[ppos+i] * waveHeight);
		}
		wave = dwave;
	}

	/** Is signal weak ? */
	public	boolean	isSignalWeak() {

		String rmsStr = String.format(Locale.US, "%.3f", rms * 100 / MAX_RMS); 
		signal = TuneUtil.LG_TBL[SCR_SIG][TuneUtil.selLang] + " ";
		
		// The edge levels are tested before the overall rms, so a quiet head or tail reports that
		// edge's level instead of the whole-buffer value.
		if (rms1 < min_RMS) {
			rmsStr = String.format(Locale.US, "%.3f", rms1 * 100 / MAX_RMS); 
			signal += rmsStr + TuneUtil.LG_TBL[SCR_LOW][TuneUtil.selLang];
			paintSigV.setColor(Color.GRAY);
		} else if (rms2 < min_RMS) {
			rmsStr = String.format(Locale.US, "%.3f", rms2 * 100 / MAX_RMS); 
			signal += rmsStr + TuneUtil.LG_TBL[SCR_LOW][TuneUtil.selLang];
			paintSigV.setColor(Color.GRAY);
		} else if (rms < min_RMS) {
			signal += rmsStr + TuneUtil.LG_TBL[SCR_LOW][TuneUtil.selLang];
			paintSigV.setColor(Color.GRAY);
		} else if (rms > MAX_RMS) {
			signal += rmsStr + TuneUtil.LG_TBL[SCR_HIGH][TuneUtil.selLang];
			paintSigV.setColor(Color.RED);
		// A level above MAX_RMS still counts as usable; only the three levels below min_RMS return
		// true and stop frequency detection.
		return	false;
		} else {
			signal += rmsStr + TuneUtil.LG_TBL[SCR_OK][TuneUtil.selLang];
			paintSigV.setColor(Color.GREEN);
		return	false;
		}
		
		return	true;
	}

	/**
	 * Prenormalise input data (note that offset must be removed)
	 * and get rms values.
	 */
	public	double	norm(short[] raw) {
	
		if (raw.length != TuneUtil.rec_buffSize) {
			System.err.println("Invalid data size");
			return 0;
		}
	
		int i;
		rms2 = rms1 = rms = 0;
		// npeak starts at 32768, above any short, and ppeak at Short.MIN_VALUE, so the first
		// sample always replaces ppeak; npeak is only checked when ppeak is not replaced.
		for(average = 0, ppeak = Short.MIN_VALUE, npeak = 32768, i = 0; i < TuneUtil.rec_buffSize; i++) {
			average += raw[i];
			if (ppeak < raw[i]) {ppeak = raw[i]; ppos = i;}
			else if (npeak > raw[i]) {npeak = raw[i]; npos = i;}
		}
		average /= TuneUtil.rec_buffSize;
		double pp = Math.abs(ppeak - average), np = Math.abs(npeak - average);
		if (pp < np) pp = np;
		
		// normalise and get rms
		for(i = 0; i < TuneUtil.rec_buffSize; i++) {
			normBuff[i] = raw[i] - average;
	        final double sqr = normBuff[i] * normBuff[i];
			rms += sqr;
			// rms1 and rms2 sum only the first and last TuneUtil.edge_Size samples, so a buffer whose
			// start or end is quiet can be treated as weak even when the overall rms passes.
			if (i < TuneUtil.edge_Size)
				rms1 += sqr;
			else if (i >= TuneUtil.rec_buffSize - TuneUtil.edge_Size)
				rms2 += sqr;
			// Each sample is scaled by the larger of the positive and negative excursions from the
			// mean, so normBuff lies within -1..1 before YIN sees it.
			normBuff[i] = normBuff[i]/pp;
		}
		rms = Math.sqrt(rms / TuneUtil.rec_buffSize);
		rms1= Math.sqrt(rms1/ TuneUtil.edge_Size);
		rms2= Math.sqrt(rms2/ TuneUtil.edge_Size);
		
		return	rms;
	}
	
}
