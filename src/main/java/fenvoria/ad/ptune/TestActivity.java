/*
 * Shows the TestView, which sounds a tone for each finger, and adds a menu whose one item opens a
 * dialog of three seek bars, one volume per finger. The dialog copies the view's nvols array into
 * the bars when it opens, and only its OK button copies the bars back, so Cancel leaves nvols as
 * it was. The titles and labels are looked up in TuneUtil.LG_TBL for the language in
 * TuneUtil.selLang.
 */
package fenvoria.ad.ptune;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Test Beat: the TestView plays a tone a finger; its menu sets each finger's volume.
 */
public class TestActivity extends Activity implements Language
{
	/**
	 * Labels and seek bars are paired by index, and their length sets how many volumes the dialog
	 * handles, so both arrays must stay the same length and testView.nvols must hold at least that
	 * many entries.
	 */
	protected static final int[] VOL_LABELS = {R.id.vol_label1, R.id.vol_label2, R.id.vol_label3};
	protected static final int[] VOL_SEEKS = {R.id.vol_seek1, R.id.vol_seek2, R.id.vol_seek3};

	protected TestView testView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		setTitle(TuneUtil.LG_TBL[CM_BEAT][TuneUtil.selLang]);
		testView = (TestView)findViewById(R.id.test_view);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_test, menu);
		menu.findItem(R.id.t_vols).setTitle(TuneUtil.LG_TBL[BEAT_VOL][TuneUtil.selLang]);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// True is returned for any item, including ones this method does not handle.
		if(item.getItemId() == R.id.t_vols) showVolsDialog();
		return true;
	}

	protected void showVolsDialog()
	{
		View view = getLayoutInflater().inflate(R.layout.test_vols_layout, null);
		// Final so the OK listener below can read the bars after the dialog is shown.
		final SeekBar[] seek = new SeekBar[VOL_SEEKS.length];
		for(int n=0;n < seek.length;n++) {
			((TextView)view.findViewById(VOL_LABELS[n])).setText(TuneUtil.LG_TBL[BEAT_T1+n][TuneUtil.selLang]);
			seek[n] = (SeekBar)view.findViewById(VOL_SEEKS[n]);
			seek[n].setProgress(testView.nvols[n]);
		}
		DialogInterface.OnClickListener act = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				for(int n=0;n < seek.length;n++) testView.nvols[n] = seek[n].getProgress();
			}
		};
		// The negative button has no listener: Cancel only dismisses the dialog and leaves nvols
		// untouched.
		TuneUtil.shownDialog = TuneUtil.getDialogBuilder(this)
				.setTitle(TuneUtil.LG_TBL[BEAT_SET][TuneUtil.selLang])
				.setView(view)
				.setPositiveButton(TuneUtil.LG_TBL[BTN_OK][TuneUtil.selLang], act)
				.setNegativeButton(TuneUtil.LG_TBL[BTN_CANCEL][TuneUtil.selLang], null)
				.show();
	}
}
