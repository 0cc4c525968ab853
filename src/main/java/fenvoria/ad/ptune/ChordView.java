/*
 * Shows a grid of 30 note cells, filled from the pitch definition stored in shared preferences,
 * and lets the user tap up to eight of them to select notes. onSizeChanged picks 6 rows of 5 in
 * portrait or 5 rows of 6 in landscape, parses the definition and puts the key found by
 * getKeyIndex(0.) in the first cell of row mRows/2, filling higher keys after it and lower keys
 * before it. onDraw paints grid lines, selected buttons and note names from the notes and btns
 * arrays. onTouchEvent toggles btns on a short tap and shifts the window by one key on a wide
 * horizontal drag, and getNotes returns the values of the selected cells.
 */
package fenvoria.ad.ptune;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Vector;

public class ChordView extends View
{
	/**
	 * NSIZE equals MAX_ROW * MAX_COL (6 * 5 = 30), so the arrays cover every cell in either
	 * orientation.
	 */
	public static final int 	NSIZE		= 30;
	public static final int 	MAX_ROW		= 6;
	public static final int	MAX_COL		= 5;
	
	/**
	 * Parallel arrays indexed by cell n, which sits at row n/mCols and column n%mCols.
	 */
	public final String notes[]	=	new String[NSIZE];
	public final double nvals[]	=	new double[NSIZE];
	public final boolean btns[]	=	new boolean[NSIZE];
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public float	cnote = TuneUtil.getFontCenterY(paint);
	Paint paintBtn = new Paint();

	/**
	 * Defaults used until onSizeChanged supplies the real size and orientation.
	 */
	public int xs = 320;
	public int ys = 480;
	public int mRows = 5;
	public int mCols = 6;
	public int pn0 = mCols * (mRows/2);		
	float cellWidth = (float)xs/mCols;
	float cellHeight = (float)ys/mRows;
	float buttonRadius = 3f * Math.min(cellWidth, cellHeight) / 8f;
	
	PitchDef sdef = null;
	public int ndx0 = 0;
	float lastTouchX = 0f;
	float downX = 0f,downY = 0f;
	public MediaPlayer mp = null;
	
	// CONSTRUCTORS
	public ChordView(Context ctx) {
        super(ctx);        
        init();
    }
    public ChordView(Context ctx,AttributeSet attrs) {        
    	super(ctx,attrs);        
        init();
    }
    public ChordView(Context ctx,AttributeSet attrs,int defStyle) {        
    	super(ctx,attrs,defStyle);        
        init();
    }
    	
    // A method to init
    protected void init()
    {
    	paint.setColor(Color.WHITE);
    	paint.setTextAlign(Paint.Align.CENTER);
    	paint.setTextSize(TuneUtil.scrW / 12f);
    	cnote = TuneUtil.getFontCenterY(paint);
    
    	paintBtn.setColor(Color.GRAY);
		return;
    }
    
    @Override	// After orientation change set is rows,cols
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
    	super.onSizeChanged(w, h, oldw, oldh);
     // there are mRows * mCols string cells; 
    	xs  = w; ys = h;
    	// Example: w=720, h=1280 gives 6 rows of 5 cells, 144 x 213.3 px each, pn0 = 15 and a
    	// button radius of 0.45 * 144 = 64.8.
    	if( w < h )
    	{mRows = MAX_ROW; mCols = MAX_COL;}
    	else
    	{mRows = MAX_COL; mCols = MAX_ROW;}
    	pn0 = mCols * (mRows/2);		
    	cellWidth = (float) xs/mCols;
    	cellHeight = (float) ys/mRows;
    	buttonRadius = .45f * Math.min(cellWidth, cellHeight);
	    	
	    if(TuneUtil.pref != null)
	    {
		    String data = TuneUtil.pref.getString(TuneUtil.SEL_T_DEF,null);
		    sdef = PitchDef.create(data);
		    if(sdef == null) 
		    {
		    	TuneUtil.soundError();
		    	Toast.makeText(getContext(),"Error : "+PitchDef.errMsg,Toast.LENGTH_LONG).show();
		    }
		    else
		    {
		    	int k = sdef.getKeyIndex(0.);
		    	// With no index for the key, sdef becomes null, so onDraw shows NODATA and touches
		    	// are ignored.
		    	if(k >= 0)
		    	{
			    	Arrays.fill(notes,"");Arrays.fill(nvals,0.);Arrays.fill(btns,false);
		    		int q = pn0-1;
			    	// ndx0 is the key index for cell 0, below 0 where cells before the lowest key
			    	// stay empty; the drag scrolling takes it as the window start.
			    	ndx0 = k - pn0;
		    		// Stops at the last key or at cell 29, whichever comes first.
		    		for(int n=k;n < sdef.keys.length && ++q < NSIZE;n++)
		    		{
		    			notes[q]=sdef.map.get(sdef.keys[n]);
		    			double fn = sdef.getFrequency(sdef.keys[n]);
		    			nvals[q]=PitchDef.getN(12,440.,fn,2);
		    		}
		    		q = pn0;
			    	for(int n=k-1;n >= 0 && --q >= 0;n--)
		    		{
		    			notes[q]=sdef.map.get(sdef.keys[n]);
		    			double fn = sdef.getFrequency(sdef.keys[n]);
		    			nvals[q]=PitchDef.getN(12,440.,fn,2);
		    		}
		    	}
			    else sdef = null;
		    }
	    }
	    return;
	}
    
    @Override	// When it needs to look like
    public void onDraw(Canvas c)
    {
    	super.onDraw(c);
    	// Using <= draws mCols + 1 lines, so the right edge is drawn as well.
    	for (int n=0;n <= mCols;n++)	// One more
    		c.drawLine(n*cellWidth,0,n*cellWidth,ys,paint);
    	for (int n=0;n <= mRows;n++)	// One more
    		c.drawLine(0,n*cellHeight,xs,n*cellHeight,paint);
    	
    	if( sdef == null || sdef.keys == null || sdef.keys.length <= 0 )
    	   c.drawText(TuneUtil.NODATA,xs/2,ys/2,paint);	
    	else
    	{
    	    for (int n=0;n < NSIZE;n++)
    	    {
    	    	float x = cellWidth*(n%mCols) + cellWidth/2f;
    	    	float y = cellHeight*(n/mCols) + cellHeight/2f;
    	    	if(btns[n]) c.drawCircle(x,y,buttonRadius,paintBtn);
    	    	c.drawText(notes[n],x,cnote+y,paint);
    	    }
    	}
    	return;
    }
    
    @Override	// To handle a touch interaction
    public boolean onTouchEvent(MotionEvent event)
    {
    	int action;
    	boolean stat;
    	if( sdef == null || sdef.keys == null || sdef.keys.length <= 0 )
    		stat = false;
    	else
    	{
    		action = event.getActionMasked();
	        float curX = event.getX();
	        // The down position is kept for the tap test on ACTION_UP and the drag test on
	        // ACTION_MOVE; returning true keeps the later events of the gesture coming here.
	        if (action == MotionEvent.ACTION_DOWN)
	        {
	        	if(mp != null && mp.isPlaying()) mp.stop();	
	        	lastTouchX = curX; downX = curX; downY = event.getY();
	        	return stat = true;
	        }
    		if (action == MotionEvent.ACTION_UP)
    		{
    			// It counts as a tap only if the finger moved less than scrW/8 on both axes, e.g.
    			// under 90 px when scrW is 720.
    			if(Math.abs(downX-curX) < TuneUtil.scrW/8 && 
    				Math.abs(downY-event.getY()) < TuneUtil.scrW/8)
    			{
    				// The cell comes from the down position: with 144 x 213.3 px cells in 5
    				// columns, a touch at (300, 500) gives row 2, column 2, so p = 12.
    				int p = ((int)(downY/cellHeight) * mCols) + (int)(downX/cellWidth);   				
    				if (!btns[p])
    				{
        				int k,q;
        				// Selecting is refused with an error sound once 8 cells are on;
        				// deselecting is always allowed.
        				for(k=q=0;k < NSIZE;k++) if(btns[k]) q++;
    				    if(q >= 8)
    				    {
    					    TuneUtil.soundError();
    					    return true;
    				    }
    				    else btns[p] = !btns[p];
    				}
        			else btns[p] = !btns[p];
        			invalidate();
    			}
    			stat = true;
    		}
    		else if(action == MotionEvent.ACTION_MOVE)
        	{
        		// Dragging scrolls only when there are more keys than cells.
        		if(sdef.keys.length > NSIZE)
        	    {
        		    float distX = lastTouchX - curX;
        		    // Each move of at least scrW/8 from the last position shifts one key: moving
        		    // right lowers ndx0, moving left raises it, stopping at 0 or when the last key
        		    // is in cell 29.
        		    if(!(Math.abs(distX) < TuneUtil.scrW/8))
        		    {
        		    	lastTouchX = curX;
        		    	if (distX < 0) {
        		    		if(ndx0 <= 0) return true;
        		    		ndx0--;
        		    	}
        		        else {
        		        	if(ndx0 + NSIZE >= sdef.keys.length) return true;
        		        	ndx0++;
        		        }
        		    	// btns is not cleared, so selections stay on their cells while the notes
        		    	// under them change.
        		    	Arrays.fill(notes,"");Arrays.fill(nvals,0.);
        		    	for(int n=0;n < NSIZE;n++)
        		    	{
        		    		// Cells outside the key range, including those before key 0 when ndx0
        		    		// is negative, stay empty.
        		    		if(ndx0+n < 0 || ndx0+n >= sdef.keys.length) continue;
        		    		notes[n]=sdef.map.get(sdef.keys[ndx0+n]);
        		    		double fn = sdef.getFrequency(sdef.keys[ndx0+n]);
        		    		nvals[n]=PitchDef.getN(12,440.,fn,2);
        		    	}
        		    	invalidate();
        		    	return true;
        		    }
        	    }
        		stat = true;
        	}
    		else 	stat = super.onTouchEvent(event);
    	}
    	return stat;
    }
    
    // Get selected notes
    public Vector<Double> getNotes()
    {
    	Vector<Double> nseq = new Vector<Double>();
        // Values come in cell order, not in the order the cells were tapped.
        for(int n=0;n < NSIZE;n++) if(btns[n]) nseq.add(nvals[n]);
    	return nseq;
    }
}
