package terrain.relief;

public class BilinearSampler {
	
	
	private AxisLocator xLocator;
	private AxisLocator yLocator;
	private short[] values;
	
	
	/**
	 * @param width number of columns of the grid
	 * @param height number of rows of the grid
	 * @param _values pixels to be interpolated
	 */
	public BilinearSampler(int width,int height, short[] _values) {
		values=_values;
		xLocator=new AxisLocator(width);
		yLocator=new AxisLocator(height);
	}

	public double sample(double x, double y) {
		
		int lx=xLocator.locate(x);
		int ly=yLocator.locate(y);
		
		final double xfrac=(x-lx)/(lx+1-lx);
		final double yfrac=(y-ly)/(ly+1-ly);
		
		int idx=ly*xLocator.size+lx;
		final double t11=(1.0-xfrac)*(1.0-yfrac)*values[idx                    ];
		final double t21=     xfrac *(1.0-yfrac)*values[idx                 +1];
		final double t12=(1.0-xfrac)*     yfrac *values[idx+xLocator.size    ];
		final double t22=     xfrac *     yfrac *values[idx+xLocator.size+1];
		return t11+t21+t12+t22;
	}
	
}
