/*
 * Estimates the pitch of one fixed-size frame with a YIN-style method. yin copies the frame,
 * computes the squared-difference function for lags up to half the frame, normalises it by its
 * running mean and records the local dips that fall below a tolerance in ym1. getFrequency must
 * follow yin: it reads ybuff, ym1, hopCnt, minHSize and maxHSize and turns the dip lags into a
 * frequency using parabolic interpolation.
 */
package fenvoria.ad.ptune;

/**
 * YIN algorithm
 *
 */
public class Yin {
    /**
     * YN and YV index the two columns of ymin and of each ym1 row: the lag and its normalised
     * value.
     */
    public static final int YN=0;
    public static final int YV=1;
    public static final int YM_N=44100;
    public static final int YM_V=1;
    public static final double DEV_YM_N=0.2;
    public static final double DEV_YM_V=0.085;
    public static final double DLOSS=0.15;
	public static final int MAX_HOP=150;
	public int dataSize=4410;
	public int ySize=dataSize/2;
	public double srate=44100.0;
	public double speriod=1.0/srate;
	public double[] norm;
	public double[] ybuff;
	public final double[] ymin={YM_N,YM_V};
	public double maxTolerance=0.5;
	public double minHSize,maxHSize;
	public double hopDev=0.0;
	/**
	 * Holds at most MAX_HOP dips per frame, and any further dips are ignored.
	 */
	public final double[][] ym1=new double[MAX_HOP][2];
	public int hopCnt=0;

	/**
	 * size is the frame length. Lags run below size/2, so 4410 samples give 2205 lags.
	 */
	public Yin(int size,double rate)
	{
		srate=rate;
		speriod=1.0/srate;
		dataSize=size;
		ySize=size/2;
		norm=new double[size];
		ybuff=new double[ySize];
	}

	public void yin(double[] data)
	{
		if(data.length!=dataSize) {
			System.err.println("Invalid data size");
			return;
		}
		System.arraycopy(data, 0, norm, 0, dataSize);
		computeDiff(ybuff, norm);
		computeCum(ybuff);
		getMinPoints1(ybuff,ym1);
	}

	/**
	 * ybuff[tau] becomes the sum over n < half of (data[n]-data[n+tau])^2. data must hold at least
	 * 2*ybuff.length-1 values.
	 */
	public static void computeDiff(double[] ybuff,double[] data)
	{
	    java.util.Arrays.fill(ybuff, 0.0);
	    for (int tau=1; tau<ybuff.length; tau++) {
	        for (int n=0; n<ybuff.length; n++) {
	        	double tmp=data[n]-data[n+tau];
	            ybuff[tau]+=tmp*tmp;
	        }
	    }
	}

	public void computeCum(double[] ybuff)
	{
	    double tmp=0.0;
	    ybuff[0]=0.0; //dummy
	    ymin[0]=YM_N;
	    ymin[1]=YM_V;
	    maxTolerance=0.5;
	    for(int tau=1;tau<ybuff.length;tau++) {
	        tmp+=ybuff[tau];
	        // Each value is scaled by tau over the running sum up to tau. The lowest result sets
	        // the tolerance to that minimum plus 0.085, so a minimum of 0.1 gives 0.185. The
	        // tolerance stays 0.5 when no value drops below 1.
	        ybuff[tau]=ybuff[tau]*tau/tmp;
	        if(ymin[1]>ybuff[tau]) {
	        	ymin[0]=tau;
	        	ymin[1]=ybuff[tau];
	        	maxTolerance=ybuff[tau]+DEV_YM_V;
	        }
	    }
	}

    public void getMinPoints1(double[] ybuff,double[][] ym1)
    {
    	hopCnt=0;
    	hopDev=0;
        for(int tau=1;tau<ybuff.length-1 && hopCnt<ym1.length;tau++) {
            // A dip is a strict fall followed by a rise or a flat step, below the tolerance.
            if(ybuff[tau]<maxTolerance && ybuff[tau-1]>ybuff[tau] && ybuff[tau]<=ybuff[tau+1]) {
                if(hopCnt>0) {
                	if((tau-ym1[hopCnt-1][0])>hopDev) {
                        ym1[hopCnt][0]=tau;
                        ym1[hopCnt][1]=ybuff[tau];
                        hopCnt++;
                	}
                	else {
                		if(ym1[hopCnt-1][1]>ybuff[tau]) {
                			ym1[hopCnt-1][0]=tau;
                			ym1[hopCnt-1][1]=ybuff[tau];
                		}
                	}
                }
                else {
                	// The first dip sets the merge window, so tau=100 gives 11. Later dips within
                	// that distance of the last kept dip replace it only if they are lower.
                	hopDev=DEV_YM_N*tau/2+1;
                    ym1[hopCnt][0]=tau;
                    ym1[hopCnt][1]=ybuff[tau];
                    hopCnt++;
                }
            }
        }
        if(hopCnt>0) {
            // minHSize and maxHSize become the smallest and largest spacings between kept dips.
            // With one dip they stay at ySize and 0.
            minHSize=ySize;
            maxHSize=0;
        	for(int n=1;n<hopCnt;n++) {
        		double hsize=ym1[n][0]-ym1[n-1][0];
        		if(minHSize>hsize) {
        			minHSize=hsize;
        		}
        		if(maxHSize<hsize) {
        			maxHSize=hsize;
        		}
        	}
        }
    }

    public double getFrequency()
    {
    	double res=0.0;
    	// Rejects a first dip below lag 3, that is, frequencies above srate/3. With a single dip,
    	// a lag interpolated to 100.4 at 44100 Hz gives about 439.2 Hz.
    	if(hopCnt>0 && ym1[0][0]>=2.85) {
    		if(hopCnt<=1) {
    			res=srate/quad(ybuff,(int)(ym1[0][0]+DLOSS));
    		}
    		else {
    			double q1,q2,hsize=0.0;
    			int cnt=0;
            	double tmp;
    			hopDev=DEV_YM_N*minHSize/2+1;
    			// The first dip counts as one period only when its lag is within hopDev of the
    			// smallest spacing.
    			if(ym1[0][0]<(minHSize+hopDev) && ym1[0][0]>(minHSize-hopDev)) {
    				q1=quad(ybuff,(int)(ym1[0][0]+DLOSS));
        			hsize=q1;
        			cnt++; 
    			}
    			else {
    				q1=quad(ybuff,(int)(ym1[0][0]+DLOSS));
    			}
            	// When all spacings agree, the interpolated differences are averaged. Dips at 100,
            	// 200 and 300 give (100+100+100)/3=100, that is, 441 Hz.
            	if(maxHSize<(minHSize+hopDev) && maxHSize>(minHSize-hopDev)) {
                    for (int n=1; n<hopCnt; n++) {
                    	q2=quad(ybuff,(int)(ym1[n][0]+DLOSS));
                    	tmp=q2-q1;
        				hsize+=tmp;
        				cnt++; 
                    	q1=q2;
                    }
                    hsize/=cnt;
            	}
            	else {
                    for (int n=1; n<hopCnt; n++) {
                    	tmp=ym1[n][0]-q1;
                    	// Otherwise only spacings close to minHSize are counted, and any other dip
                    	// restarts the chain from its own lag.
                    	if(tmp<(minHSize+hopDev) && tmp>(minHSize-hopDev)) {
                        	q2=quad(ybuff,(int)(ym1[n][0]+DLOSS));
    	                	tmp=q2-q1;
    	    				hsize+=tmp;
    	    				cnt++; 
                        	q1=q2;
                    	}
                    	else {
                        	q1=quad(ybuff,(int)(ym1[n][0]+DLOSS));
                    	}
                    }
                    hsize/=cnt;
            	}
            	res=srate/hsize;
    		}
    	}
    	return res;
    }

    /**
     * Fits a parabola through tau and its two neighbours and returns the vertex lag. For values
     * 0.3, 0.1 and 0.2 the offset is 0.5*0.1/0.3, about 0.167. A tau at either end is returned
     * unchanged.
     */
    public static double quad(double[] data,int tau)
    {
        double xN;
        if(tau>0 && (tau+1)<data.length) {
        	int x0=tau>=1?tau-1:tau;
        	int x2=((tau+1)<data.length)?tau+1:tau;
        	if(x0==tau) {
        		xN=data[tau]<=data[x2]?tau:x2;
        	}
        	else if(x2==tau) {
        		xN=data[tau]<=data[x0]?tau:x0;
        	}
        	else {
                xN=tau+0.5*(data[x0]-data[x2])/(data[x0]-2*data[tau]+data[x2]);
        	}
        }
        else {
        	xN=tau;
        }
        return xN;
    }
}
