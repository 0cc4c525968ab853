/*
 * Edits the pitch definition text kept in shared preferences. The edit box keeps a draft saved
 * under PREF_E_DEF on each pause and restored on resume. The get button copies the stored
 * definition under PREF_M_DEF into the box, and the put button stores the box text there only when
 * PitchDef.create accepts it, then closes the activity.
 */
package fenvoria.ad.ptune;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class EditDataActivity extends Activity implements Language
{
	TextView edit = null;
		
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.e_edit_data_layout);
        
        setTitle(TuneUtil.LG_TBL[CM_DATA][TuneUtil.selLang]);
        edit = (TextView)findViewById(R.id.edit_data);
        
        Button btn = (Button)findViewById(R.id.edit_get);
        btn.setText(TuneUtil.LG_TBL[BTN_GET][TuneUtil.selLang]);
        btn = (Button)findViewById(R.id.edit_put);
        btn.setText(TuneUtil.LG_TBL[BTN_PUT][TuneUtil.selLang]);
    }
	
	@Override	// For life cycle of this activity
	public void onResume() 
    {
        super.onResume();
        TuneUtil.pref =  getSharedPreferences(TuneUtil.PREF_FILE,MODE_PRIVATE);
    	edit.setText(TuneUtil.pref.getString(TuneUtil.PREF_E_DEF,""));
    }

	@Override
	public void onPause()
	{
		TuneUtil.pref =  getSharedPreferences(TuneUtil.PREF_FILE,MODE_PRIVATE);
		TuneUtil.pref.edit().putString(TuneUtil.PREF_E_DEF,edit.getText().toString()).commit();
		super.onPause();
	}
	
	public void editOnClick(View v)
    {
		TuneUtil.pref = getSharedPreferences(TuneUtil.PREF_FILE,MODE_PRIVATE);
		switch(v.getId())
    	{
    	case R.id.edit_get:
    		String mdef;
    		// If no definition is stored, the box keeps its current text.
    		if((mdef = TuneUtil.pref.getString(TuneUtil.PREF_M_DEF,null)) != null) edit.setText(mdef);
    	   	break;
    	case R.id.edit_put:
            // Validate information
    		PitchDef p = PitchDef.create(edit.getText().toString());
    		// Invalid text keeps the activity open with an error toast, so the user can correct
    		// it.
    		if(p == null) 
    		{	
    			TuneUtil.soundError();
    			Toast.makeText(this,TuneUtil.LG_TBL[EDIT_ERR][TuneUtil.selLang]+"\nInvalid data!!!",Toast.LENGTH_LONG).show(); 
    		    break;
    		}
    		else TuneUtil.pref.edit().putString(TuneUtil.PREF_M_DEF,edit.getText().toString()).commit();
    		// finish leads to onPause, which also saves the accepted text as the draft.
    		finish(); break;    	
    	default: break;
    	}
    }
}
