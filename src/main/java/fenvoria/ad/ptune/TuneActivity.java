/*
 * Base activity that switches between a tone generator panel and a tuner panel and runs the
 * matching audio loop on a two-thread pool. Two toggle buttons set btnOnFlag and btnTuneFlag. From
 * them come soundFlag (on, not tuning) and tuneFlag (on, tuning). setFlagsAndShow shows the right
 * panel, and startShow starts a loop that runs until its flag is cleared. The tuner loop records
 * into a local buffer and hands copies to TuneUtil.rawbuff through inBufFlag; the generator loop
 * plays a sine at TuneUtil.freqOut. A colour editor with three RGB seek bars edits the visible
 * panel's COLORS entry at prefColor.
 */
package fenvoria.ad.ptune;

import android.app.Activity;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TuneActivity extends Activity implements 
AudioConstants, Language {
	public static final double AM = 32667.0; // Amplitude
	public static final double TWO_PI = 2*StrictMath.PI;

	/**
	 * Two threads, so at most two submitted audio loops run at once.
	 */
	protected ExecutorService tpes = Executors.newFixedThreadPool(2);

	/**
	 * Labels for the COLORS entries, indexed by prefColor.
	 */
	protected static final String[] PREF_SET = { 	
		"background", 
		"tone bar",
		"tone name & freq. value", 
		"scale, HOLD, signal value", 
		"hair line & waveform",
		"misc. display values" };

	protected AdView adView = null;
	protected PanelSound panelSound = null;  
	protected PanelTuner panelTuner = null;  
	protected ToggleButton btn_onoff = null;
	protected ToggleButton btn_sound = null;
	protected View v_buttons = null;
	protected View v_colors = null;
	protected TextView c_label = null;
	protected int prefColor = 0;
	protected SeekBar[] seekRGB = null;
	protected int[] rgb = new int[3];
	
	/**
	 * Writes the slider values into the visible panel's colour at prefColor.
	 */
	public SeekBar.OnSeekBarChangeListener colorAct = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar sb) { }

		@Override
		public void onStartTrackingTouch(SeekBar sb) { }

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// setProgress calls from showLookAndFeelPanel report fromUser as false, so loading the
			// sliders does not write back.
			if(!fromUser) return;
			try {
				for(int i = 0; i < seekRGB.length; i++) {
					rgb[i] = seekRGB[i].getProgress();
				}
				// Uses the sound panel if it is visible, otherwise the tuner; onRClick and
				// showLookAndFeelPanel choose the same way.
				Panel panel = (panelSound.getVisibility() == View.VISIBLE)? panelSound : panelTuner;
				panel.COLORS[prefColor] = Color.rgb(rgb[0],rgb[1],rgb[2]);
				panel.setColors();
			} catch(Exception e) {}
		}
	 };


	/**
	 * Result is non-negative for positive m, e.g. mod(-1, 6) = (-1 + 6) % 6 = 5, so prefColor
	 * wraps from 0 to the last entry.
	 */
	public static int mod(int n, int m) { 
    	return (n%m + m)%m; 
    }

	public void onUpClick(View v) {
		prefColor = mod(prefColor+1,PREF_SET.length);
		showLookAndFeelPanel();
	}

	public void onDnClick(View v) {
		prefColor = mod(prefColor-1,PREF_SET.length);
		showLookAndFeelPanel();
	}

	public void onXClick(View v) {
		try { // panel 消え失せろ～！
			v_buttons.setVisibility(View.VISIBLE);
			v_colors.setVisibility(View.GONE);
		} catch(Exception e) {}
	}
	
	public void onRClick(View v) {
		try {
			Panel panel = (panelSound.getVisibility() == View.VISIBLE)? panelSound : panelTuner;

			// panel 消え失せろ～！
			v_buttons.setVisibility(View.VISIBLE);
			v_colors.setVisibility(View.GONE);
			
			// reset and restore
			panel.setupDefaultColors();
		} catch(Exception e) {}
	}

	public void showLookAndFeelPanel() {
		try {
			Panel panel = (panelSound.getVisibility() == View.VISIBLE)? panelSound : panelTuner;

			// Splits the colour int into bytes; e.g. 0xFF336699 gives red 0x33, green 0x66 and
			// blue 0x99.
			int cval = panel.COLORS[prefColor];
			seekRGB[0].setProgress((cval>>16) & 0xff); // red
			seekRGB[1].setProgress((cval>>8) & 0xff); // green
			seekRGB[2].setProgress(cval & 0xff);  // blue

			v_colors.setVisibility(View.VISIBLE);
			v_buttons.setVisibility(View.GONE);
			c_label.setText(PREF_SET[prefColor]);
    	} catch(Exception e) {}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adView = TuneUtil.createAdView(this);
	}
	
	@Override
	public void onDestroy() {
		tpes.shutdown();
		if(adView != null) {
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}
	
    @Override
    public void onResume() {
      super.onResume();
      // Resets before showing, so the panels come back in the off state.
      resetButtonsAndFlags();
      setFlagsAndShow();
    }

    @Override
    public void onPause() {
      // Clearing soundFlag and tuneFlag ends any running audio loop.
      resetButtonsAndFlags();
      if(TuneUtil.shownDialog != null) {
        TuneUtil.shownDialog.dismiss();
        TuneUtil.shownDialog = null;
      }
      super.onPause();
    }

    public String pitch_data = null;
    
    public boolean btnOnFlag = false, btnTuneFlag = false;
    /**
     * Volatile because the pool threads poll these flags. They start false and are recomputed
     * whenever the buttons change.
     */
    public volatile boolean soundFlag = btnOnFlag && !btnTuneFlag;
    public volatile boolean tuneFlag = btnOnFlag && btnTuneFlag;
    
    protected PitchDef sdef = new PitchDef(0);

    public static String fmt(String f, double freq){
    	return String.format(Locale.US,f,freq);	
    }

    public static String fmt(String f, int i){
    	return String.format(Locale.US,f,i);	
    }

    public void resetButtonsAndFlags() {
      try {
        btn_onoff.setChecked(btnOnFlag = false); // sound
        btn_sound.setChecked(btnTuneFlag = false); // function
        // The tuner button is clickable only when input has a positive buffer size.
        btn_sound.setClickable(TuneUtil.in_buffSize > 0);// enable/force
        
        soundFlag = btnOnFlag && !btnTuneFlag;
        tuneFlag = btnOnFlag && btnTuneFlag;

        panelSound.setSoundON(soundFlag); 
        panelTuner.setTuneON(tuneFlag); 
        // Drops any recorded buffer that was never consumed.
        TuneUtil.inBufFlag = false;
      } catch(Exception e) {}
    }

    public void setFlagsAndShow() {
    	try {
          soundFlag = btnOnFlag && !btnTuneFlag;
          tuneFlag = btnOnFlag && btnTuneFlag;

          panelSound.setSoundON(soundFlag); 
          // The tuner panel covers the sound panel while tuning; otherwise only the sound panel
          // shows.
          if(btnTuneFlag) { // cover
        	panelSound.setVisibility(View.INVISIBLE);
          } else {
        	panelSound.setVisibility(View.VISIBLE);
          }
          
          panelTuner.setTuneON(tuneFlag); 
          if(btnTuneFlag) { // cover
          	panelTuner.setVisibility(View.VISIBLE);
          } else {
          	panelTuner.setVisibility(View.INVISIBLE);
          }
    	} catch(Exception e) {}
    }
    
    public void setPitchDef(PitchDef sd) {
    	try {
    	  sdef = sd;
          panelSound.setPitchDef(sd);
          panelTuner.setPitchDef(sd);
    	} catch(Exception e) {}
    }
    
    public void startShow() {
    	// Nothing is scheduled when both flags are off; each call submits a new task.
    	if(soundFlag || tuneFlag) tpes.execute(new Runnable() {
  	      @Override
  	      public void run() {

    	    if(tuneFlag && TuneUtil.in_buffSize > 0) {
  	    	    // Get Raw Sound
  	    	    AudioRecord track = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 
                  TuneUtil.in_rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, TuneUtil.in_buffSize);
      	        short[] ibuff = new short[TuneUtil.rec_buffSize];
      	        TuneUtil.inBufFlag = false;   
      	        if(track.getState() == AudioRecord.STATE_INITIALIZED) {
    	          track.startRecording();
    	          int i = 0, num = 0;
      	      
    	          // The first full buffer is read and dropped before any is published. A read error
    	          // (below 0) ends the recording.
    	          while(i < ibuff.length && num >= 0) {
    	            num = track.read(ibuff,i,ibuff.length - i); 
    	            i += num;
    	          }
      	      
      	          while(tuneFlag && num >= 0) {
      	            i = 0;
      	            while(i < ibuff.length && num >= 0) {
      	              num = track.read(ibuff,i,ibuff.length - i); 
      	              i += num;
      	            }
      	            // Copies only when the previous buffer has been taken (flag false), then sets
      	            // the flag. Buffers read while the flag is set are dropped.
      	            if(!TuneUtil.inBufFlag && num >= 0) {
      	              System.arraycopy(ibuff,0,TuneUtil.rawbuff,0,TuneUtil.rec_buffSize);
                      TuneUtil.inBufFlag = true;
      	            }
      	          } 
    	          TuneUtil.inBufFlag = false;
      	          if(track.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) track.stop();
    	          track.release();
      	        } else {
      	          TuneUtil.soundError();
      	          runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                      Toast.makeText(TuneActivity.this,"Can't start to record sound.", Toast.LENGTH_LONG).show();
                    }
      	          });
      	          track.release();
      	        }
      	      
    	    } else if(soundFlag && TuneUtil.out_buffSize > 0) {

    	      // Raised priority keeps the writes ahead of playback.
    	      Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

              // generate sound 
              AudioTrack otrack = new AudioTrack(
                AudioManager.STREAM_MUSIC, TuneUtil.out_rate, 
                AudioFormat.CHANNEL_OUT_MONO, 
                AudioFormat.ENCODING_PCM_16BIT, TuneUtil.out_buffSize,AudioTrack.MODE_STREAM);
              if(otrack.getState() == AudioTrack.STATE_INITIALIZED) {

              	  otrack.setStereoVolume(1,1);
              	  otrack.play(); 

                int buffSize = TuneUtil.out_buffSize;
                short[] obuff = new short[buffSize];
                final double dt2PI = TWO_PI/TuneUtil.out_rate;
                double phase = 0;
                while(soundFlag) {
                  for(int i=0; i<buffSize; i++) {
              	    obuff[i] = (short)Math.rint(AM*Math.sin(phase));
      		        // Advances the phase by freqOut times the step and keeps it in [0, 2π).
      		        // freqOut is read on every sample, so a change takes effect mid-buffer without
      		        // a phase jump.
      		        phase = ( phase + dt2PI*TuneUtil.freqOut ) % TWO_PI;
                  }
                  otrack.write(obuff,0,obuff.length);
                }
                
                // After muting, a fading buffer with gain 1/(i+2) (1/2 at i=0, 1/3 at i=1) is
                // written before the stop.
                otrack.setStereoVolume(0,0);
	            for(int i=0; i<obuff.length; i++) {
	              obuff[i] = (short)Math.rint(AM*Math.sin(phase)/(i+2));
    	          phase  = (phase + dt2PI*TuneUtil.freqOut) % TWO_PI;
          	    }
                
                otrack.write(obuff,0,obuff.length);
                otrack.stop();
                otrack.release();       
              } else {
                TuneUtil.soundError();
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                      Toast.makeText(TuneActivity.this,"Can't start to play sound.", Toast.LENGTH_LONG).show();
                    }
      	        });
                otrack.release();
              } 
    	    }
  	  		
  	      } });
    }
}
