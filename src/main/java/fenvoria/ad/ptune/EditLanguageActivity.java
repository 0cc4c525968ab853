/*
 * Lets the user edit the translated text column, index 1, of TuneUtil.LG_TBL and the language name
 * TuneUtil.LG_OPT[1]. onCreate builds one table row per LG_TBL row: an editable row, or a section
 * header when the entry is null. Drafts live in shared preferences, one key per row, across pause
 * and resume. Save checks that no field is empty, copies the texts into the static tables and
 * serializes both to TuneUtil.LG_FILE. A text watcher removes a leading character found in
 * THAI_UL.
 */
package fenvoria.ad.ptune;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ObjectOutputStream;
import java.util.TreeSet;

public class EditLanguageActivity extends Activity implements Language
{
	protected static final String PREF_OPT	= "lg_opt";
	/**
	 * Row keys are PREF_ROW followed by the row index, e.g. lg_row7 for row 7.
	 */
	protected static final String PREF_ROW	= "lg_row";
	// Some UI options ======================================================================================START
	protected static final char THAI_UL[] =
	{
		'\u0e31','\u0e34','\u0e35','\u0e36','\u0e37',
		'\u0e38','\u0e39','\u0e48','\u0e49','\u0e4a',
		'\u0e4b','\u0e47','\u0e4c','\u0e3a','\u0e4d',
		'\u0e4e'
	};
	/**
	 * Filled in onCreate from THAI_UL; being a set, refilling on each onCreate adds no duplicates.
	 */
	protected static final TreeSet<Character> THAI_V	= new TreeSet<Character>();
	/**
	 * The position of the chosen item selects the column of RES_LG_OPT and RES_LG_TBL used by the
	 * reset dialog.
	 */
	protected static final String MSG[]				= {"English","Thai"}; 
	
	// For user interface =============================================
	protected final TextView lg_opt[]		= new TextView[2];
	/**
	 * One view and one pair of text fields per row of TuneUtil.LG_TBL, so the row index equals the
	 * table index.
	 */
	protected final View views[]			= new View[TuneUtil.LG_TBL.length];
	/**
	 * edit[n][0] is the reference label and edit[n][1] the editable field, null for section rows.
	 */
	protected final TextView edit[][]		= new TextView[views.length][2];
	// ================================================================================================== END
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		// Preview to discard some chars
		for(int n=0;n < THAI_UL.length;n++) THAI_V.add(THAI_UL[n]);
		
	    super.onCreate(savedInstanceState);            
        setContentView(R.layout.edit_lang_layout);
                
        setTitle(TuneUtil.LG_TBL[CM_ELANG][TuneUtil.selLang]);
        LayoutInflater inflater = getLayoutInflater();
        
		lg_opt[0] = (TextView)findViewById(R.id.lan_eng);
		// The first reference name followed by " to" labels the editable language name.
		lg_opt[0].setText(RES_LG_OPT[0]+" to");
		lg_opt[1] = (EditText)findViewById(R.id.lan_my);
		lg_opt[1].addTextChangedListener(tw);
			
        // Now construct from sequence of rows
        TableLayout tbl = (TableLayout)findViewById(R.id.lan_table);

        for(int n=0;n < edit.length;n++)
	    {
        	FrameLayout fm = (FrameLayout)inflater.inflate(R.layout.row_layout, null);
        	// A null translation marks a section header, which gets a label but no edit field.
        	if (TuneUtil.LG_TBL[n][1] != null) {
				views[n] = fm.findViewById(R.id.row_row);
				// Must hide from parent
				TableLayout t1 = (TableLayout) fm.findViewById(R.id.row_table);
				// addView throws if the view still has a parent, so the row is detached from the
				// template table first.
				t1.removeView(views[n]);
				// The row's id is its table index.
				views[n].setId(n);
				// Move to real parent
				tbl.addView(views[n]);
				// Access component of row
				edit[n][0] = (TextView) views[n].findViewById(R.id.row_eng);
				edit[n][0].setText(RES_LG_TBL[n][0]);
				edit[n][1] = (EditText) views[n].findViewById(R.id.row_edit);
				edit[n][1].addTextChangedListener(tw);
			} else {
				views[n] = fm.findViewById(R.id.sect_row);
				// Must hide from parent
				TableLayout t1 = (TableLayout) fm.findViewById(R.id.row_table);
				t1.removeView(views[n]);
				views[n].setId(n);
				// Move to real parent
				tbl.addView(views[n]);
				// Access component of row
				edit[n][0] = (TextView) views[n].findViewById(R.id.sect_eng);
				edit[n][0].setText(RES_LG_TBL[n][0]);
				edit[n][1] = null;
			}
        }
    }

	@Override	// For life cycle of this activity
	public void onResume() 
    {
    	int n;	 
        super.onResume();
        TuneUtil.pref = getSharedPreferences(TuneUtil.PREF_FILE,MODE_PRIVATE);
    	// Saved text per row wins; without it the current TuneUtil.LG_TBL value is shown.
    	lg_opt[1].setText(TuneUtil.pref.getString(PREF_OPT,TuneUtil.LG_OPT[1])); 
        for(n=0;n < edit.length;n++)
	    	if(edit[n][1] != null) edit[n][1].setText(TuneUtil.pref.getString(PREF_ROW+n,TuneUtil.LG_TBL[n][1]));
    	lg_opt[1].requestFocus();
    }
	
	@Override
	public void onPause()
	{
		TuneUtil.pref = getSharedPreferences(TuneUtil.PREF_FILE,MODE_PRIVATE);
		TuneUtil.pref.edit().putString(PREF_OPT,lg_opt[1].getText().toString()).commit();
		// Each field is committed separately, so one key is written per row.
		for(int n=0;n < edit.length;n++)
	    	if(edit[n][1] != null) TuneUtil.pref.edit().putString(PREF_ROW+n,edit[n][1].getText().toString()).commit();
		super.onPause();
	}
    
    // Event handler for language edit view
	public void lanBtnOnClick(View v)
    {
		TuneUtil.pref = getSharedPreferences(TuneUtil.PREF_FILE,MODE_PRIVATE);
		switch(v.getId())
    	{
    	case R.id.lan_btn_reset:
    		showResetDialog(); break;  
    	case R.id.lan_btn_load:
    		int n;
    		// Reloads the last drafts, dropping edits made since the last pause.
    		lg_opt[1].setText(TuneUtil.pref.getString(PREF_OPT,TuneUtil.LG_OPT[1]));
    		for(n=0;n < edit.length;n++)
    	    	if(edit[n][1] != null) edit[n][1].setText(TuneUtil.pref.getString(PREF_ROW+n,TuneUtil.LG_TBL[n][1]));
    		break;    
    	case R.id.lan_btn_save:
    		// Validate input from edittext
    		boolean empty = false;
    		try {
    			// Text is trimmed, so a field holding only spaces counts as empty; checking stops
    			// at the first empty field, which gets focus.
    			int k = lg_opt[1].getText().toString().trim().length();
    			if( k <= 0 ){showEmptyError(lg_opt[1]); break;}
    		    for(n=0;n < edit.length;n++)
    		       if(edit[n][1] != null && edit[n][1].getText().toString().trim().length() <= 0)
    	    	   {
    		    	   showEmptyError(edit[n][1]);
    		    	   empty = true;
    	    	       break;
    	    	   } 
    		} catch (Exception e) 	
    		{
    			TuneUtil.soundError();
    			Toast.makeText(this,TuneUtil.LG_TBL[EDIT_ERR][TuneUtil.selLang]+"\nBug on click save button!!!",Toast.LENGTH_LONG).show();
    			break;
    		}
    		if(empty) break;
    		// Update from texview
    		TuneUtil.LG_OPT[1]= lg_opt[1].getText().toString();
    		for(n=0;n < edit.length;n++)
    	    	if(edit[n][1] != null) TuneUtil.LG_TBL[n][1] = edit[n][1].getText().toString();
    		setTitle(TuneUtil.LG_TBL[CM_ELANG][TuneUtil.selLang]);
    		// Now to write object to file
    	    try {
    	    	ObjectOutputStream oos = 
    	    		new ObjectOutputStream(openFileOutput(TuneUtil.LG_FILE,MODE_PRIVATE));
    	    	// LG_OPT is written before LG_TBL; anything reading LG_FILE must read them in that
    	    	// order.
    	    	oos.writeObject(TuneUtil.LG_OPT);
    	    	oos.writeObject(TuneUtil.LG_TBL);
    	    	oos.flush();
    	    	oos.close();
    		} catch (Exception e) 
    		{
    			TuneUtil.soundError();
    			Toast.makeText(this,TuneUtil.LG_TBL[EDIT_ERR][TuneUtil.selLang]+"\nCan't save language file.",Toast.LENGTH_LONG).show();
    		}
    	    break;
    	case R.id.lan_btn_clear_all:
    		lg_opt[1].setText("");
    		for(n=0;n < edit.length;n++)
    	    	if(edit[n][1] != null) edit[n][1].setText("");
    		break;
    	case R.id.lan_btn_clear:    		
    		// Clears only the field that has focus, and only if it is an EditText.
    		if(getCurrentFocus() instanceof EditText)
    		   ((TextView)getCurrentFocus()).setText("");
    		break;
    	default: break;
    	}
    }
    
	// A Method to create a Reset dialog
    protected void showResetDialog()
    {
	    DialogInterface.OnClickListener selAct = 
	    	new DialogInterface.OnClickListener()
	    	{
	    		@Override
	    		public void onClick(DialogInterface dialog, int which)
	    		{
	    			int n;
	    			// which is 0 for English and 1 for Thai, following MSG; the fields change but
	    			// nothing is stored until save or pause.
	    			EditLanguageActivity.this.
	    				lg_opt[1].setText(RES_LG_OPT[which]);
	    			for(n=0;n < edit.length;n++)
	    		    	if(edit[n][1] != null) edit[n][1].setText(RES_LG_TBL[n][which]);
	    		}
	    	};
		AlertDialog.Builder bd = 
	    			TuneUtil.getDialogBuilder(this).setTitle("Reset to :-").
	    			setItems(MSG, selAct);
		// The dialog is kept in TuneUtil.shownDialog.
		TuneUtil.shownDialog = bd.show();
    }
           
    // An internal class for edittext watcher
    protected TextWatcher tw =
    	new TextWatcher()
	    {
		    @Override
		    public void beforeTextChanged(
		    		CharSequence s, int start, int count, int after){}
		    @Override
		    public void onTextChanged(
		    		CharSequence s, int start, int before, int count){}
		    @Override
		    public void afterTextChanged(Editable s)
		    {
		    	// Do not begin with these characters
		    	String str = s.toString();
		    	// Deleting changes the text again and re-enters afterTextChanged, so several
		    	// leading marks are removed one by one.
		    	if(str != null && str.length() > 0 && EditLanguageActivity.THAI_V.contains(str.charAt(0)))
			       s.delete(0,1);
		    }
	    };
	    
	 // A Method to display error
	    private void showEmptyError(TextView v)
	    {
	    	EditLanguageActivity.this.lg_opt[1].requestFocus();
	    	v.requestFocus();
	    	TuneUtil.soundError();
	    	Toast.makeText(this,TuneUtil.LG_TBL[EDIT_ERR][TuneUtil.selLang]+"\nSome fields are empty!!!",Toast.LENGTH_LONG).show();
	    	return;
	    }
}
