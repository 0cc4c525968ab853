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
        
        setTitle(U.LG_TBL[5][U.selLang]);
        edit = (TextView)findViewById(R.id.edit_data);
        
        Button btn = (Button)findViewById(R.id.edit_get);
        btn.setText(U.LG_TBL[26][U.selLang]);
        btn = (Button)findViewById(R.id.edit_put);
        btn.setText(U.LG_TBL[27][U.selLang]);
    }
	
	@Override	// For life cycle of this activity
	public void onResume() 
    {
        super.onResume();
        U.pref =  getSharedPreferences("MainActivity",MODE_PRIVATE);
    	edit.setText(U.pref.getString("e_def",""));
    }

	@Override
	public void onPause()
	{
		U.pref =  getSharedPreferences("MainActivity",MODE_PRIVATE);
		// The draft goes to "e_def" on every pause, separate from "m_def", and is reloaded in
		// onResume.
		U.pref.edit().putString("e_def",edit.getText().toString()).commit();
		super.onPause();
	}
	
	public void editOnClick(View v)
    {
		U.pref = getSharedPreferences("MainActivity",MODE_PRIVATE);
		switch(v.getId())
    	{
    	case R.id.edit_get:
    		String mdef;
    		// Copies the stored "m_def" text into the editor; nothing changes when it was never
    		// set.
    		if((mdef = U.pref.getString("m_def",null)) != null) edit.setText(mdef);
    	   	break;
    	case R.id.edit_put:
            // Validate information
    		PitchDef p = PitchDef.create(edit.getText().toString());
    		if(p == null) 
    		{	
    			U.soundError();
    			Toast.makeText(this,U.LG_TBL[63][U.selLang]+"\nInvalid data!!!",Toast.LENGTH_LONG).show(); 
    		    break;
    		}
    		else U.pref.edit().putString("m_def",edit.getText().toString()).commit();
    		finish(); break;    	
    	default: break;
    	}
    }
}
