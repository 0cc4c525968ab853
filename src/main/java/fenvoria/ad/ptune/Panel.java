/*
 * Draws a tuner display as a horizontal scale that scrolls so that the position qNote lies under a
 * fixed centre hair line. qNote times POFF gives the position in tick steps, and the keys and
 * standard keys of the current PitchDef are placed along the scale as short lines with symbol
 * text. Every layout value comes from the view size in onSizeChanged, which must run before onDraw
 * can place anything correctly. Subclasses supply setupDefaultColors and setPitchDef, and
 * setColors copies the COLORS array into the paints. While lockFlag is set, onDraw draws only a
 * fixed top strip with its own scale and a centre line.
 */
package fenvoria.ad.ptune;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public abstract class Panel extends View {

	public final static int		C_BG 	= 0;	// color index
	public final static int		C_BAR	= 1;
	public final static int		C_SYM	= 2;	// bar symbol
	public final static int		C_SCL 	= 3;	// scale
	public final static int		C_HAIR 	= 4;
	public final static int		C_MISC 	= 5;

	public final static float		FS_Scale	= 1F/32;		// font scaler
	public final static float 		FS_Sym		= 1.4F;
	public final static float 		FS_Freq		= 1F/11;
	public final static float 		FS_Value	= 0.08695652F;

	/**
	 * Tick steps per unit of qNote: one unit spans POFF steps, which is half the bar width, so the
	 * bar shows qNote plus or minus one unit.
	 */
	protected static final int 		POFF		= 10;

	public final static float		XMG			= 4F;

	/**
	 * PP and VV are static and not final, so a change applies to every panel at its next
	 * onSizeChanged; with centerY 400 the pitch text baseline is 312 and the value text baseline
	 * is 392 below the centre.
	 */
	public static float 			PP = 0.78F;
	public static float 			VV = 0.98F;

	public final static PitchDef 	stdDef 	= new PitchDef(0);
	
	/** 0-BG, 1-bar, 2-symbol, 3-scale, 4-hair, 5-misc. */
	public final int []			COLORS = {Color.BLACK, Color.BLACK, Color.CYAN, Color.WHITE, Color.RED, Color.rgb(0, 128, 0)};	

	Paint							paintBar = new Paint();
	Paint 							paintSym = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint 							paintValue = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint 							paintScale = new Paint();
	Paint 							paintHair = new Paint();
	Paint 							paintMisc = new Paint(Paint.ANTI_ALIAS_FLAG);

	float 							cScale = TuneUtil.getFontCenterY(paintMisc); // scale font center y
	float 							cSym = TuneUtil.getFontCenterY(paintSym); // symbol center y

	// >>> drawing area
	float 							centerX = getWidth()/2;
	/**
	 * These initial values are computed before layout, when the view size is still zero;
	 * onSizeChanged overwrites every one of them.
	 */
	float 							centerY = getHeight()/2;
	float 							halfWidth = centerX - XMG;
	float 							stepWidth = halfWidth / POFF;
	float 							halfHeight = centerY/4;	// bar height parameter: bar, symbol, pitch text position
	float 							pitchTextY = centerY * PP;
	float							valueTextY = centerY * VV;
	float							tickLength	= halfHeight * 3 / 10;
	float							topLineY	= halfHeight;
	float							bottomLineY	= halfHeight + tickLength * 2;
	float							keyShortY	= halfHeight - tickLength;
	float							stdKeyY		= halfHeight + tickLength;
	// wave display
	float							waveTopY	= -(centerY + halfHeight) / 2;
	float							waveSpan	= waveTopY + centerY;
	float							waveAmp		= waveSpan * 0.9F;
	// <<< drawing area

	public double					qNote = 0;
	
	PitchDef						sdef = new PitchDef(0);

	// locked display values
	float 							lockTopY = XMG;
	float 							lockScaleY = lockTopY + cScale * 3.5F;
	float 							lockCenterY = lockTopY + halfHeight;
	float 							lockBottomY = lockCenterY + halfHeight;
	public boolean 					lockFlag = false;	// input data frozen

	public Panel(Context context) {
		super(context);
	}

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Panel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Remainder that is never negative for a positive m, unlike %: mod(-3, 10) gives ((-3 + 10) %
	 * 10) = 7.
	 */
	public static float mod(float n, float m) {	return ((n % m) + m) % m; }

	/**
	 * Copies element by element only when both arrays exist and have the same length; otherwise
	 * dest is left unchanged and nothing reports it.
	 */
	public static void copyIntArr(int[] src, int[] dest) {
		if((src == null) || (dest == null) || (src.length != dest.length)) return;
		for(int n = 0; n < src.length; n++) dest[n] = src[n];
	}

	public abstract void 			setupDefaultColors();

	/**
	 * Must run after COLORS changes, because the paints hold their own copies of the colours;
	 * invalidate makes the new colours appear.
	 */
	public void setColors() {	// set colors in memory
		setBackgroundColor(COLORS[C_BG]);

		paintBar.setColor(COLORS[C_BAR]);     	    // background bar
		paintBar.setStyle(Paint.Style.FILL);

		paintSym.setColor(COLORS[C_SYM]);    		// bar symbol
		paintSym.setTextAlign(Paint.Align.CENTER);

		paintValue.setColor(COLORS[C_SYM]);    		// bar symbol, value display
		paintValue.setTextAlign(Paint.Align.CENTER);

		paintScale.setColor(COLORS[C_SCL]); 		// scale, marker line
		paintScale.setStyle(Paint.Style.STROKE); 	// scale, marker line
		paintScale.setTextAlign(Paint.Align.CENTER);

		paintHair.setColor(COLORS[C_HAIR]);				// hair line
		paintHair.setStyle(Paint.Style.STROKE);

		paintHair.setTextAlign(Paint.Align.CENTER);

		paintMisc.setColor(COLORS[C_MISC]);		// names and small value text

		invalidate();
	}

	public abstract void			setPitchDef(PitchDef def);

	public PitchDef getPitchDef() {	return sdef; }
	
	/**
	 * Example for a view height of 800: centerY 400, halfHeight 100, tickLength 30, bottomLineY
	 * 160, keyShortY 70, stdKeyY 128, waveSpan 150, waveAmp 105, waveTopY -280.
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);

		// >>> drawing area
		centerX = getWidth()/2;
		centerY = getHeight()/2;
		halfWidth = centerX - XMG;
		stepWidth = halfWidth / POFF;
		halfHeight = centerY/4;	// bar height parameter: bar, symbol, pitch text position
		pitchTextY = centerY * PP;
		valueTextY = centerY * VV;
		tickLength 		= halfHeight * 3 / 10;
		topLineY		= halfHeight;
		bottomLineY		= halfHeight + tickLength * 2;
		keyShortY		= halfHeight - tickLength;
		stdKeyY			= halfHeight + tickLength - XMG/2;
		// <<< drawing area

		// calculate wave parameters
		waveSpan = (centerY - halfHeight)/2;
		waveAmp = waveSpan * 0.7f;
		waveTopY = -(centerY + halfHeight)/2 - waveSpan * 0.2f;

		// screen width dependent parameters: text font sizes
		float fs = TuneUtil.scrW * FS_Scale;
		// Font size is one 32nd of the screen width, but never below 12, so narrow screens keep
		// legible scale text.
		if (fs < 12F) fs = 12F;
		paintValue.setTextSize(TuneUtil.scrW * FS_Value);
		paintHair.setTextSize(fs);
		paintScale.setTextSize(fs);
		paintMisc.setTextSize(fs);
		// Label offsets below use cScale, so it has to be measured after the scale paint gets its
		// new text size.
		cScale = TuneUtil.getFontCenterY(paintScale);		// valid only for display
		paintSym.setTextSize(halfHeight * FS_Sym);
		cSym = TuneUtil.getFontCenterY(paintSym);	// valid only for display

		// >>> locked display values
		lockTopY = XMG;
		lockScaleY = lockTopY + cScale * 3F;	// soft b.g., fixed position
		lockCenterY = lockTopY + halfHeight;
		lockBottomY = lockCenterY + halfHeight;
		// <<< locked display values
	}

	@Override
	public void onDraw(Canvas c) {
		super.onDraw(c);

		paintScale.setTextAlign(Paint.Align.CENTER);
		float cpnt = (float)qNote * POFF;
		float off = (cpnt % 1) * stepWidth;
		int mrk = (int)cpnt - POFF;

		// In lock mode a fixed strip is drawn at the top with ticks every two steps and labels at
		// odd marks, and nothing of the moving scale is drawn.
		if(lockFlag) {	// soft background mode
			c.save();
			c.translate(centerX, 0);		// > centerX
			c.drawRect(-halfWidth, lockTopY, halfWidth, lockBottomY, paintBar);
			c.drawLine(0, lockBottomY, 0, centerY * 2, paintScale);	// center line

			for(int n = 0; n <= POFF; n++) {
				// n runs from 0 to 10 in steps of two tick widths, from -halfWidth to +halfWidth;
				// odd n other than 5 gives the labels -40, -20, +20 and +40.
				float x = n * stepWidth * 2 - halfWidth; 	// poff up/down: 10/20
				if(x > halfWidth) break;
				if(x < -halfWidth) continue;
				if(n - 5 != 0 && n % 2 == 1) 	// scale value at odd marks, skip center
					c.drawText(String.format("%+d", (n - 5) * 10), x, lockBottomY + cScale * 3.5F, paintScale);
				c.drawLine(x, lockBottomY, x, lockBottomY + tickLength, paintScale);
			}
			c.drawRect(-halfWidth, lockTopY, halfWidth, lockBottomY, paintScale);
			c.restore();
			return;
		}

		c.save();
		c.translate(centerX, centerY);		// > centerX,centerY

		// draw quantize bar
		c.drawRect(-halfWidth, -halfHeight, halfWidth, halfHeight, paintBar);
		float y = -halfHeight - XMG/2;
		// Three adjacent one-pixel lines make a centre marker three pixels wide.
		c.drawLine(-1, y, -1, bottomLineY + tickLength, paintHair);
		c.drawLine(0, y, 0, bottomLineY + tickLength, paintHair);
		c.drawLine(1, y, 1, bottomLineY + tickLength, paintHair);
		for(int n = 0; n <= POFF * 2; n++) {
			// Subtracting off shifts the ticks by the fractional step so they scroll smoothly; in
			// the qNote 2.37 example n = 7 gives mark 20 at -3.7 steps, the label "2".
			float x = n * stepWidth - halfWidth - off; 	// poff up/down: 10/20
			if(x > halfWidth) break;
			if(x < -halfWidth) continue;
			// Only marks at whole units, where mrk + n is a multiple of POFF, get a number label.
			if(((mrk + n) % POFF) == 0)	// scale value
				c.drawText("" + (mrk + n) / POFF, x, bottomLineY + cScale * 3.5F, paintScale);
			c.drawLine(x, topLineY, x, bottomLineY, paintScale);
		}
		c.drawLine(-halfWidth, topLineY, halfWidth, topLineY, paintScale);
		// Outlines the bar from its top edge down to the bottom of the tick band.
		c.drawRect(-halfWidth, -topLineY, halfWidth, bottomLineY, paintScale);

		// draw key symbols: V-search, H-short-line
		int k = sdef.getKeyIndex(qNote - 1);
		if(k >= 0) {
			for(int n = k; n < sdef.keys.length; n++) {
				double key = sdef.keys[n];
				float x = (float)((key * POFF - cpnt) * stepWidth);
				// The first key past the right edge ends the loop, so later keys are taken to lie
				// further right; the extra pixel keeps edge keys visible.
				if(x > halfWidth + 1) break;	// proper offset to adjust
				if(x < -halfWidth - 1) continue;
				c.drawLine(x, topLineY, x, keyShortY, paintScale);
				c.drawText(sdef.map.get(key), x, cSym, paintSym);
			}
		}

		// Standard keys use the hair paint and hang below the scale line with their names near the
		// bottom, so they do not overlap the key symbols.
		k = sdef.getStdKeyIndex(qNote - 1);
		if(k >= 0) {	// standard key symbol at side
			for(int n = k; n < sdef.std_keys.length; n++) {
				double key = sdef.std_keys[n];
				float x = (float)((key * POFF - cpnt) * stepWidth);
				if(x > halfWidth + 1) break;	// proper offset to adjust
				if(x < -halfWidth - 1) continue;
				c.drawLine(x, topLineY, x, stdKeyY, paintHair);
				c.drawText(sdef.std_map.get(key), x, bottomLineY - XMG/2, paintHair);
			}
		}

		c.restore();
	}

}
