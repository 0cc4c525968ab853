/*
 * Shows a grid of note names from the saved pitch definition and plays up to three of them as sine
 * tones while they are held. onSizeChanged chooses a portrait or landscape layout, loads the
 * definition, and fills notes and freqs so that the key found for 0.0 sits at cell pn0. onDraw
 * paints the top band, the grid and the pressed cells from that state. onTouchEvent either writes
 * the chosen frequency and cell into fouts and nbtns, or scrolls the keys when the user drags in
 * the top band. One thread per fouts slot starts when the window becomes visible, polls its slot
 * and streams samples, so fouts and nvols are the only state the audio side reads.
 */
package fenvoria.ad.ptune;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Locale;

public class TestView extends View implements AudioConstants {
	/**
	 * Peak sample value; because |sin| never exceeds 1, every sample stays within the 16-bit short
	 * range.
	 */
	public static final double AM = 32667.0; // Amplitude
	public static final double TWO_PI = 2*StrictMath.PI;

	public static final int MAX_ROW = 7;
	public static final int MAX_COL = 5;

	/**
	 * Note storage for either orientation. Only NSIZE - mCols cells, which is mCols*(mRows-1), fit
	 * below the top band: 30 in portrait and 28 in landscape.
	 */
	public static final int NSIZE = MAX_ROW*MAX_COL;
	public final String[] notes = new String[NSIZE];
	public final double[] freqs = new double[NSIZE];

  Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public float cnote = TuneUtil.getFontCenterY(paint);

  Paint paintbg = new Paint(Paint.ANTI_ALIAS_FLAG);
  Paint paintfq = new Paint(Paint.ANTI_ALIAS_FLAG);
  Paint paintBtn = new Paint(Paint.ANTI_ALIAS_FLAG);

  public float cfq = TuneUtil.getFontCenterY(paintfq);

  public int xs = 320; // width pixels
  public int ys = 480; // height pixels
  public int mRows = MAX_COL;
  public int mCols = MAX_ROW;
  /**
   * Cell that receives the key for 0.0, at the start of the middle row; for the initial 5 rows of
   * 7 it is 7*(5/2) = 14.
   */
  public int pn0 = mCols*(mRows/2);
  
  float dx = (float)xs/mCols;
  float dy = (float)ys/mRows;
  /**
   * Radius of the marker drawn on a pressed cell; onSizeChanged recomputes it with a factor of
   * 0.45.
   */
  float dr = ((dx<dy)?dx:dy)*3/8;
  
  PitchDef sdef =  null;
  /**
   * Key index shown in cell 0. It is negative when the cells before the lowest key are left empty.
   */
  public int ndx0 =  0;   
  
  /**
   * Frequency held by each of up to three touch pointers, 0 when silent. nbtns holds each slot's
   * cell and nvols its volume in percent.
   */
  public final double[] fouts = { 0, 0, 0 };
  public final int[] nvols = { 100, 100, 100 };
  public final int[] nbtns = new int[3];
  /**
   * Scratch labels that onDraw rebuilds on every pass.
   */
  String[] ss = new String[fouts.length];
  float lastTouchX = 0;
  
	public TestView(Context context) {
		super(context);
		init();
	}

	public TestView (Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TestView (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	protected void init(){
		setSoundEffectsEnabled(false);
        paintbg.setColor(Color.BLACK);

        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TuneUtil.scrW/12.0f);
        cnote = TuneUtil.getFontCenterY(paint);
        
        paintfq.setColor(Color.BLUE);
        paintfq.setTextAlign(Paint.Align.CENTER);
        paintfq.setTextSize(TuneUtil.scrW/22.0f);
        cfq = TuneUtil.getFontCenterY(paintfq);
        
        paintBtn.setColor(Color.GRAY);
	}

	@Override
	public void onSizeChanged (int w, int h, int oldw, int oldh){
	    super.onSizeChanged(w,h,oldw,oldh);
	    xs = w;
	    ys = h;
	    
	    // Portrait gets 7 rows of 5 columns and landscape 5 rows of 7, so the cell count stays
	    // NSIZE in both.
	    if(xs < ys) {
	    	mRows = MAX_ROW;
	  	  	mCols = MAX_COL;
	  	} else {
	    	mRows = MAX_COL;
	  	  	mCols = MAX_ROW;
	  	}
	    
	    pn0 = mCols*(mRows/2);
	    
	    dx = (float)xs/mCols;
	    dy = (float)ys/mRows;
	    dr = ((dx<dy)?dx:dy)*.45f;
	    
	    TuneUtil.pref = getContext().getSharedPreferences(TuneUtil.PREF_FILE,Context.MODE_PRIVATE);
		if(TuneUtil.pref != null) {
			String data = TuneUtil.pref.getString(TuneUtil.SEL_T_DEF, null);
			// On failure sdef stays null, so onDraw shows NODATA and onTouchEvent ignores touches.
			sdef =  PitchDef.create(data);
			if(sdef == null) {
				TuneUtil.soundError();
				Toast.makeText(getContext(), "Error : "+PitchDef.errMsg, Toast.LENGTH_LONG).show();
			} else {
				// A negative index for 0.0 drops the definition in the same way as a parse
				// failure.
				int i0 = sdef.getKeyIndex(0.0);
				if(i0 >= 0) {
					Arrays.fill(notes,"");
					Arrays.fill(freqs,0);
					// Keys from i0 onward go into cells pn0, pn0+1 and so on, stopping before
					// NSIZE - mCols, the first cell past the visible rows. In portrait that is
					// cells 15 to 29.
					int pn = pn0 - 1;
					ndx0 =  i0; 
					for(int i=ndx0; i<sdef.keys.length; i++) {
						if(++pn >= NSIZE - mCols) break;
						notes[pn] = sdef.map.get(sdef.keys[i]);
	            	  	freqs[pn] = sdef.getFrequency(sdef.keys[i]);
	            	}
	            	// Fills backward from the cell before pn0, then leaves ndx0 at the key index for
	            	// cell 0, below 0 where cells before the lowest key stay empty, so scrolling can
	            	// continue from it.
	            	pn = pn0;
	            	for(int i=ndx0-1; i>=0; i--) {
	            	  if(--pn < 0) break;
	            	  notes[pn] = sdef.map.get(sdef.keys[i]);
	            	  freqs[pn] = sdef.getFrequency(sdef.keys[i]);
	            	}
	            	// Example: i0 = 3 and pn0 = 15 give ndx0 = -12, so cells 0 to 11 stay empty
	            	// and cells 12 to 14 hold keys 0 to 2.
	            	ndx0 = i0 - pn0;
                } else sdef =  null;
			}
		}
	}

    @Override
    public void onDraw(Canvas canvas) {
      super.onDraw(canvas);

      canvas.drawRect(0,0,xs,dy, paintBtn); // button frame!!!
      canvas.drawRect(0,dy,xs,ys, paintbg); // button panel!!!

      // Grid lines start at dy, below the top band.
      for(int i=0;i<=mCols;i++) canvas.drawLine(i*dx,dy,i*dx,ys, paint);
      for(int i=0;i<=mRows;i++) canvas.drawLine(0,(i+1)*dy,xs,(i+1)*dy, paint);

      if(sdef == null || sdef.keys == null || sdef.keys.length <= 0) {
      	  canvas.drawText(TuneUtil.NODATA,xs/2,ys/2, paint);
        	return;
      }
      
      Arrays.fill(ss,"");
      for(int i=0; i<fouts.length; i++) {
    	if(fouts[i] > 0) {
    	  ss[i] = String.format(Locale.US,"%d %s %.1f Hz",nvols[i],notes[nbtns[i]],fouts[i]);	
    	  float x = dx*(nbtns[i]%mCols) + dx/2;
    	  float y = dy*(nbtns[i]/mCols) + dy*3/2;
      	  canvas.drawCircle(x,y,dr,paintBtn);
		}
    	
      }
      // Empty strings sort first, so a non-empty ss[0] means three slots sound, ss[1] two, and
      // ss[2] one.
      Arrays.sort(ss);
      if(!"".equals(ss[0])) {
    	  canvas.drawText(ss[0],xs/2,dy/3 + cfq,paintfq);
          canvas.drawText(ss[1]+", "+ss[2],xs/2,dy*2/3 + cfq,paintfq);
      } else if(!"".equals(ss[1])) {
    	  canvas.drawText(ss[1],xs/2,dy/3 + cfq, paintfq);
          canvas.drawText(ss[2],xs/2,dy*2/3 + cfq, paintfq);
      } else if(!"".equals(ss[2])) {
    	  canvas.drawText(ss[2],xs/2,dy/3 + cfq,paintfq);
      }
      
      for(int i=0; i<NSIZE; i++) {
  	  	float x = dx*(i%mCols) + dx/2;
        // Adds one row for the band, and cnote to centre the text vertically in the cell.
        float y = dy*(i/mCols) + dy*3/2 + cnote;
  	  	canvas.drawText(notes[i],x,y, paint);
      }
    }
	
    @Override
	public boolean onTouchEvent(MotionEvent event) {
      if(sdef == null || sdef.keys == null || sdef.keys.length <= 0) return false;

 	  int action = event.getActionMasked();

      // Pointer that changed. For ACTION_MOVE this index is 0, so drags follow the first pointer.
      int pid = event.getActionIndex();
      float x = event.getX(pid);
      float y =  event.getY(pid);

      if(y <= dy) {
		// Lifting a finger in the top band silences every slot.
		if(action == MotionEvent.ACTION_UP){
			Arrays.fill(fouts,0);
			Arrays.fill(nbtns,0); // 消え失せろ～！
			invalidate();
		} else if(sdef.keys.length > NSIZE - mCols) {
			if(action == MotionEvent.ACTION_DOWN){
				lastTouchX = x;
			} else if(action == MotionEvent.ACTION_MOVE) {
				float dx = lastTouchX - x;
				
				// Moves shorter than an eighth of the screen width are ignored. lastTouchX is
				// kept, so small moves add up across events.
				if( Math.abs(dx) < TuneUtil.scrW/8) return true;
				
				lastTouchX = x;
				// A rightward drag (dx < 0) shows earlier keys. Scrolling stops at ndx0 0, or once
				// the last key sits in the last visible cell.
				if(dx < 0) {
					if(ndx0 <= 0) return true;
					ndx0--;
				} else {
					if(ndx0 + (NSIZE - mCols) >= sdef.keys.length) return true;
					ndx0++;
				}
				Arrays.fill(notes,"");
	  	  		Arrays.fill(freqs,0);
	  	  		// Cell i gets key ndx0+i; indices outside keys are skipped, so cells at the ends
	  	  		// stay empty.
	  	  		for(int i=0; i<NSIZE-mCols; i++) {
	  	  			if(ndx0+i < 0 || ndx0+i >= sdef.keys.length) continue;
		  	  	  	notes[i] = sdef.map.get(sdef.keys[ndx0+i]);
		  	  	  	freqs[i] = sdef.getFrequency(sdef.keys[ndx0+i]);
	  	  		}
	  	  		invalidate();
	  	  	}
		}
      } else {
    	// Row below the band times mCols, plus the column. Example: with dx = dy = 100, a touch at
    	// (250, 320) gives row (int)(220/100) = 2 and column 2, so btn is 12.
    	int btn = (int)((y - dy)/dy)*mCols + (int)(x/dx);

    	switch(action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// Only pointer indices 0 to 2 map to slots, and extra fingers count only while slot 0
			// sounds.
			if(pid < 0 || pid > 2 || (pid > 0 && fouts[0] <= 0 )) return true;
			fouts[pid] = freqs[btn];
			nbtns[pid] = btn;
			invalidate();
	        break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			if(pid < 0 || pid > 2) return true;
			// Moves the lifted index past silent lower slots. Example: pid 0 with fouts[0] and
			// fouts[1] both 0 becomes 1 and then 2, so slot 2 is cleared.
			if(fouts[0] == 0) pid++;
			if(pid > 0 && fouts[1] == 0) pid++;
			if(pid > 2) pid = 2;
			fouts[pid] = 0;
			invalidate();
			break;
	    default:
	        break;
		}
      }
      return true;
	}
	
    /**
     * BSIZE is the sample count for the start of a new tone; ESIZE is the steady buffer size.
     */
    protected final int BSIZE = 16;
    protected final int ESIZE = 64;
    protected volatile boolean runFlag = false;
    /**
     * Current thread per slot. A tone loop keeps running only while it is the thread stored here.
     */
    protected Thread[] toneOut = new Thread[fouts.length];

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
      super.onWindowVisibilityChanged(visibility);
      // The tone threads run only while the window is visible; clearing runFlag, or starting a new
      // thread in its place, lets each loop end and free its AudioTrack.
      runFlag = ( visibility == VISIBLE );
      if(runFlag) {
        // A negative output buffer size means output is unusable, so no threads start.
        if(TuneUtil.out_buffSize < 0) {
          TuneUtil.soundError();
        } else {
          for(int idx = 0; idx < fouts.length; idx++) {
        	  // Storing the new thread in toneOut ends any earlier one for the slot at its next
        	  // loop check.
        	  createToneThread("tone"+idx,idx).start();
        	}
        }
      }
    }	
    
    protected Thread createToneThread(String name, final int toneIndex){
      toneOut[toneIndex] = new Thread(name) {
        @Override
        public void run() {
          AudioTrack otrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
            TuneUtil.out_rate, AudioFormat.CHANNEL_OUT_MONO, 
            AudioFormat.ENCODING_PCM_16BIT, TuneUtil.out_buffSize, AudioTrack.MODE_STREAM);
          if(otrack.getState() == AudioTrack.STATE_INITIALIZED) {
        	short[] obuff = new short[ESIZE];
            // Phase step per sample. t2pi is 2π times the elapsed seconds and is multiplied by the
            // frequency inside sin.
            final double dt2PI = TWO_PI/TuneUtil.out_rate;
            double t2pi = 0;
            // Frequency last played. Comparing it with fouts detects a press or a release.
            double fq = fouts[toneIndex];
            otrack.setStereoVolume(1,1);
            otrack.play();
            while(runFlag && toneOut[toneIndex] == this) {
                int size = obuff.length;
                if(fq == fouts[toneIndex]) {
                		// While silent, the track is paused, flushed and the phase is reset; the
                		// loop then polls until the slot changes.
                		if(fq < 1) {
                			otrack.setStereoVolume(0,0);
        		            otrack.pause();
        		            otrack.flush(); // Removes all buffers from hardware
        		            t2pi = 0;
        		            continue;
                		} else for(int i=0; i<obuff.length; i++) {
	                	  obuff[i] = (short)Math.rint(AM*Math.sin(fouts[toneIndex]*t2pi));
	        	          t2pi += dt2PI;
	                	} 
                } else if(fouts[toneIndex] > 1) { // new tone: short buffer starting with silence
                	t2pi = 0;
                	// The first 4 samples are zero and the other 12 carry the sine from phase 0.
                	for(int i=0; i<BSIZE/4; i++) obuff[i] = 0;
            		for(int i=BSIZE/4; i<BSIZE; i++) {
	      	          	obuff[i] = (short)Math.rint(AM*Math.sin(fouts[toneIndex]*t2pi));
	        	        t2pi += dt2PI;
	        	    }
            		size = BSIZE;
            		fq = fouts[toneIndex];
            	} else {
            		// The slot changed to silence, so the old fq fades out with gain 1/(i/2+1): 1
            		// at i=0, 1/2 at i=2, 1/32 at i=62. Updating fq makes the next pass pause.
            		for(int i=0; i<obuff.length; i++) {
              	  		obuff[i] = (short)Math.rint(AM*Math.sin(t2pi*fq)/(i/2+1));
      	          		t2pi  += dt2PI;
            		}
            		fq = fouts[toneIndex];
            	}
                otrack.write(obuff,0,size);
		        // Volume percent becomes the track gain; 100 gives 1.0.
		        otrack.setStereoVolume(nvols[toneIndex]/100.f,nvols[toneIndex]/100.f);
        		otrack.play();
            }	            
            // Muted and stopped before release so the track ends without a click.
            otrack.setStereoVolume(0,0);
            otrack.stop();
            otrack.release();
          } else {
            TuneUtil.soundError();
            otrack.release();
          }
          toneOut[toneIndex] = null; // 消え失せろ～！
        } 
      };
      return toneOut[toneIndex];
    }
}
