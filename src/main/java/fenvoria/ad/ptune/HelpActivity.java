/*
 * Shows a local HTML help page in a WebView with an optional ad banner. onResume picks the English
 * or Thai document in TuneUtil.DOC from the first character of the help title, then loads it as a
 * file URL in the app's private directory. A load error plays the error sound, shows a toast and
 * closes the activity. The ad view, if created, is paused, resumed and destroyed with the
 * activity.
 */
package fenvoria.ad.ptune;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.io.File;

public class HelpActivity extends Activity implements Language
{
	protected AdView adView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_help);
        setTitle(TuneUtil.LG_TBL[CM_HELP][TuneUtil.selLang]);
        adView = TuneUtil.createAdView(this);
    	if(adView != null) 
    		((FrameLayout)findViewById(R.id.web_ad_area)).addView(adView);
	}

	@Override
	public void onDestroy()
	{
		if( adView != null )
   	    {
   		   adView.destroy();
		   adView = null;
   	   	}
   		super.onDestroy();
		return;
	}
	
	@Override
   	public void onResume()
   	{
   		int n;
   		super.onResume();
   		n = TuneUtil.H_EN;
   		try {
   			// A title whose first character is in the Thai block selects TuneUtil.DOC[H_TH]; an
   			// empty title or any error keeps H_EN.
   			char ch = TuneUtil.LG_TBL[CM_HELP][TuneUtil.selLang].trim().charAt(0);
   			// The range U+0E01 to U+0E59 lies inside the Unicode Thai block.
   			if(ch >= '\u0E01' && ch <= '\u0E59') n = TuneUtil.H_TH; 
   		}catch(Exception e){/*totally ignore it*/}
   		try {
   			// The file is looked up by name in the private directory from getDir.
   			File html = new File(getDir("",Context.MODE_PRIVATE),TuneUtil.DOC[n]);
   			((WebView)findViewById(R.id.web_help)).loadUrl(html.toURI().toURL().toString());
	   	} catch (Exception e) 
	   	{
	   		TuneUtil.soundError();
	   		Toast.makeText(this, n+" load help error.",Toast.LENGTH_SHORT).show();
	   		finish();
		}
   		// The ad resumes only after the page load has been tried.
   		if( adView != null ) adView.resume();
   	}

	   @Override
	   public void onPause()
	   {
		   if( adView != null ) adView.pause();
		   super.onPause();
	   		return;	
	   }
	
}
