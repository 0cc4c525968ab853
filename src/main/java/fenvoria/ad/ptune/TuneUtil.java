/*
 * Holds the tuner's shared static state and helpers: audio rates and buffer sizes, references tied
 * to the current activity (preferences, display metrics, toast, tone generator, open dialog) and
 * the language tables. setActivity must run before pref, mainAct or dispM are read, and it fills
 * in the language tables and unpacks the bundled documents. releaseAll clears the same references
 * when the activity goes away. Tone, toast and dialog helpers reuse the shared tone generator and
 * store what they create in static fields so that later calls can stop or dismiss it.
 */
package fenvoria.ad.ptune;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class TuneUtil implements Language
{
	public static final int H_EN=0;
	public static final int H_TH=1;

	public static int	in_rate=44100;
	public static int out_rate=44100;
	public static int in_buffSize=-1;
	public static int out_buffSize=-1;
	
	/**
	 * Computed once when the class loads: 44100/10 gives 4410 samples (a tenth of a second), and
	 * edge_Size gives 1102. Changing in_rate later does not update either value.
	 */
	public static int	rec_buffSize=in_rate/10;
	public static int	edge_Size=rec_buffSize/4;

	public static String appName="";

	public static SharedPreferences pref=null;
	public static TuneActivity mainAct=null;
	public static DisplayMetrics dispM=null;
	public static int scrW=320,scrH=480;

	public static final String[] DOC={"edoc.html","tdoc.html"};

	public static final String PREF_FILE="MainActivity";
	public static final String PREF_E_DEF="e_def";
	public static final String PREF_M_DEF="m_def";
	public static final String PREF_LAN="selLang";
	public static final String SEL_T_DEF="t_def";
	public static final String LG_FILE="langf";
	
	public static final String NODATA="No Pitch Data!";

	public static File defDir=null;
	public static Toast toast=null;
	public static ToneGenerator tg=null;

	public static Dialog shownDialog=null;

	public static boolean inBufFlag=false;

	public static double freqOut=440;

	/**
	 * Sized from rec_buffSize when the class loads.
	 */
	public static short[] rawbuff=new short[rec_buffSize];

	public static int selLang=H_EN;

	/**
	 * The tables are working copies, so that text loaded in setActivity overwrites the copies
	 * rather than the RES_ arrays.
	 */
	public static String[] LG_OPT=copyOf(RES_LG_OPT);
	public static String[][]  LG_TBL=copyOf(RES_LG_TBL,0,RES_LG_TBL.length);

	// Ads are only created above API level 8
	public static AdView createAdView(Context c)
	{
		AdView adView=null;
		if(Build.VERSION.SDK_INT>8) {
			adView=new AdView(c);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId(c.getResources().getString(R.string.ad_id));
			adView.pause();
			AdRequest.Builder adRequestBuilder=new AdRequest.Builder();
			adView.loadAd(adRequestBuilder.build());
		}
		// Returns null when the API level check fails, so callers must handle a missing view.
		return adView;
	}

	/**
	 * Dismisses any dialog still shown, frees the tone generator's native resources and drops the
	 * references that would keep the activity alive.
	 */
	public static void releaseAll()
	{
		if(shownDialog!=null) {
			shownDialog.dismiss();
			shownDialog=null;
		}

		pref=null;
		mainAct=null;
		dispM=null;
		defDir=null;
		toast=null;
		if(tg!=null) tg.release();
		tg=null;
	}

	public static void setActivity(TuneActivity act)
	{
		// Metrics are read again only when the activity changes. The size is stored as if in
		// portrait, so an 800x480 screen gives scrW=480 and scrH=800.
		if(mainAct!=act) {
			dispM=act.getResources().getDisplayMetrics();
			scrW=dispM.widthPixels;
			scrH=dispM.heightPixels;
			if(scrW>scrH) {
				scrH=scrW;
				scrW=dispM.heightPixels;
			}
		}
		mainAct=act;
		appName=act.getResources().getString(R.string.app_name);
		pref=act.getPreferences(Context.MODE_PRIVATE);
		if(tg!=null) tg.release();
		tg=null;
		toast=null;
		defDir=null;
		// The tables are reset to the resource defaults first, so a missing or unreadable language
		// file leaves the defaults in place.
		LG_OPT=copyOf(RES_LG_OPT);
		LG_TBL=copyOf(RES_LG_TBL,0,RES_LG_TBL.length);
		{
			String[] opt=null;
			String[][] tbl=null;
			try {
				// The file holds two serialized objects in order: the option array, then the
				// table. Only column 1 is taken from each, and only when the lengths match. Any
				// exception stops the read silently and keeps what was copied so far.
				ObjectInputStream ios=new ObjectInputStream(act.openFileInput(LG_FILE));
				opt=(String[])ios.readObject();
				if(opt!=null && opt.length==LG_OPT.length) {
					LG_OPT[1]=opt[1];
				}
				tbl=(String[][])ios.readObject();
				if(tbl!=null && tbl.length==LG_TBL.length) {
					for(int n=0;n<tbl.length;n++) {
						LG_TBL[n][1]=tbl[n][1];
					}
				}
				ios.close();
			} catch(Exception e) {
			}
		}
		// A stored language choice overrides the current one, which is also the default when none
		// is stored.
		selLang=pref.getInt(PREF_LAN, selLang);
		
		extractJarFile(act, R.raw.doc);
	}

	/**
	 * n is x rounded half up and the remainder lies in [-0.5, 0.5). For x=3.6, n=4 and m=-0.4,
	 * which gives "n=4 -40.0".
	 */
	public static String toCents(double x)
	{
		int n=(int)Math.floor(0.5+x);
		double m=x-n;

		return "n="+n+" "+fmtCents(m,true);
	}

	public static String fmtCents(double x,boolean sign)
	{
		String s=sign?"%+.1f":"%.1f";
		double d=x*100.0f;
		// Locale.US keeps '.' as the decimal separator whatever the device locale.
		return String.format(Locale.US,s,d);
	}

	public static float getFontCenterY(Paint p)
	{                     
		Paint.FontMetrics metr=p.getFontMetrics();
		// Gives the offset from a centre line to the text baseline. With top=-20 and bottom=6 it
		// returns 7, so drawing at cy+7 centres the glyphs on cy.
		return -(metr.top+metr.bottom)/2f;
	}

	@SuppressLint("NewApi")
	public static AlertDialog.Builder getDialogBuilder(Context c)
	{
		AlertDialog.Builder b;
		// The constructor that takes a theme exists only from Honeycomb on, which is why NewApi is
		// suppressed.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			b=new AlertDialog.Builder(c);
		else
			b=new AlertDialog.Builder(c,AlertDialog.THEME_TRADITIONAL);

		return b;
	}

	public static boolean toastShow(Context c,String msg)
	{
		return toastShow(c,msg,Toast.LENGTH_SHORT);
	}

	public static boolean toastShow(Context c,String msg,int dur)
	{
		boolean res=false;
		// With a null context nothing is shown and false is returned. The previous toast stays in
		// the static field.
		if(c!=null) {
			toast=Toast.makeText(c,msg,dur);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			res=true;
		}
		return res;
	}

	public static void toneOut(int tone,int tm)
	{
		// The generator is created on first use, and stopTone cuts off any tone already playing so
		// that sounds never overlap.
		if(tg==null) {
			tg=new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
		}
		tg.stopTone();
		tg.startTone(tone, tm);
	}

	public static void toneOut(int tone)
	{
		if(tg==null) {
			tg=new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
		}
		tg.stopTone();
		tg.startTone(tone);
	}

	public static void soundError()
	{
		toneOut(ToneGenerator.TONE_PROP_BEEP2);
	}

	public static void soundAlert()
	{
		toneOut(ToneGenerator.TONE_CDMA_ANSWER, 45);
	}

	/**
	 * Fills dst from the consecutive table rows starting at from, in the selected language's
	 * column. from+dst.length must not exceed the table length.
	 */
	public static void copyList(int from,String[] dst)
	{
		for(int n=0;n<dst.length;n++) {
			dst[n]=LG_TBL[from+n][selLang];
		}
	}

	public static String[] copyOf(String[] src)
	{
		String[] dst=new String[src.length];
		for(int k=0;k<src.length;k++) {
			dst[k]=src[k];
		}
		return dst;
	}

	/**
	 * Copies the first len rows one by one, so each row array is new and only the strings are
	 * shared.
	 */
	public static String[][] copyOf(String[][] src,int offset,int len)
	{
		String[][] dst=new String[len][];
		for(int n=0;n<len;n++) {
			dst[n]=copyOf(src[n]);
		}
		return dst;
	}
	
	/**
	 * The raw resource is first written to a temporary jar so that JarFile can read it, then each
	 * file entry is written under the app-private directory, keeping its relative path.
	 */
	public static boolean extractJarFile(Activity act,int resId)
	{
        byte[] bbuf=new byte[1024];
        boolean ok=true;
        try {
            File dir=act.getDir("",Context.MODE_PRIVATE);
            File tmpfile=new File(dir, "temp.jar");
            BufferedInputStream bis=new BufferedInputStream(act.getResources().openRawResource(resId),1024);
            BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(tmpfile),1024);
            while(true) {
                int blen=bis.read(bbuf);
                // read returns -1 at the end of the stream, which ends the copy.
                if(blen<=0) break;
                bos.write(bbuf,0,blen);
            }
            bis.close();
            bos.flush();
            bos.close();

            JarFile jar=new JarFile(tmpfile);
            Enumeration<?> e=jar.entries();
            while (e.hasMoreElements()) {
                JarEntry je=(JarEntry)e.nextElement();
                if (je.isDirectory()) continue;
                String sub=je.toString();
                int n=sub.lastIndexOf('/');
                // Creates the parent directories of nested entries before the file is written.
                if(n>=0) {
                    sub=sub.substring(0,sub.lastIndexOf('/'));
                    new File(dir, sub).mkdirs();
                }
                File mfile=new File(dir, je.toString());
                
                // If one entry fails, ok is set to false and the loop goes on to the remaining
                // entries.
                try {
	                bis=new BufferedInputStream(jar.getInputStream(je),1024);
	                try {
		                bos=new BufferedOutputStream(new FileOutputStream(mfile),1024);
		                try {
		                    while(true) {
		                        int blen=bis.read(bbuf);
		                        if(blen<=0) break;
		                        bos.write(bbuf,0,blen);
		                    }
		                    bis.close();
		                    bos.flush();
		                    bos.close();
		                } catch(Exception e3) {
		                    ok=false;
		                }
	                } catch(Exception e2) {
	                    ok=false;
	                }
                } catch(Exception e1) {
                    ok=false;
                }
            }
            jar.close();
            tmpfile.delete();
            // Returns true only if every entry was written. An exception outside the per-entry
            // handling returns false.
            return ok;
        } catch (Exception e) {
        }
        return false;
    }

	public static void alertLimitedShow(Context c)
	{
		soundError();
		// The dialog is kept in shownDialog so that releaseAll can dismiss it.
		shownDialog=new AlertDialog.Builder(c)
		.setTitle("Alert!")
		.setMessage("This app is the \"pTune\" limited version.\n " +
				"You can't import or export data.\n " +
				"The edited data was saved internally.")
		.show();
	}
}
