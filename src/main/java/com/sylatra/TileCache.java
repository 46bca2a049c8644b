package com.sylatra;

import android.location.Location;

import com.sylatra.MapInfo.MapPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * TileCache stores geolocated points, providing methods to geolocate and
 * navigate between latitude/longitude and x/y coordinates.
 */
public class TileCache extends ArrayList<AnchorPoint>
{
	// Static constants for managing geolocation.
	public static final ExponentPair defaultExponents = new ExponentPair(4,2);
	public static final ExponentPair alternateExponents = new ExponentPair(2,4);
	public static final ExponentPair zeroExponents = new ExponentPair(0,0);
	
	private ExponentPair exponents = defaultExponents;
	private Boolean validCache = null;
	private double cachedError = -1.0;
	
	protected double minLatitude;				// Lower-left-most latitude
	protected double minLongitude;				// Lower-left-most longitude
	protected double maxLatitude;				// Upper-right-most latitude
	protected double maxLongitude;				// Upper-right-most longitude
	protected double totalLatitude;				// Mean latitude of all points
	protected double totalLongitude;			// Mean longitude of all points
	
	protected double minX;						// Lower-left-most pixel value
	protected double minY;						// Lower-left-most pixel value
	protected double maxX;						// Upper-right-most pixel value
	protected double maxY;						// Upper-right-most pixel value
	protected double totalPlanarX;				// Mean 'planar' x value
	protected double totalPlanarY;				// Mean 'planar' y value

	protected boolean boundsValid;				// True if various computed bounds are initialized

	public synchronized boolean addPoint(AnchorPoint point)
	{
		// Every mutator clears the three cached results so the next query recomputes them: null
		// exponents forces chooseExponents to run again, -1 marks the mean error as stale, and a
		// null validCache marks validity as unknown.
		exponents=null;
		cachedError=-1.0;
		validCache=null;
		return super.add(point);
	}

	@Override
	public boolean add(AnchorPoint point)
	{
		// Routes plain add through addPoint so points added this way also clear the cached
		// results.
		return addPoint(point);
	}

	@Override
	public boolean remove(Object point)
	{
		// Routes plain remove through removePoint, as add goes through addPoint, so an anchor
		// deleted in the editor also clears the cached results.
		return removePoint((AnchorPoint)point);
	}
	

	public synchronized void addAllPoints(TileCache o)
	{
		exponents=null;
		cachedError=-1.0;
		validCache=null;
		super.addAll(o);
	}

	public synchronized boolean removePoint(AnchorPoint point)
	{
		exponents=null;
		cachedError=-1.0;
		validCache=null;
		return super.remove(point);
	}

	/**
	 * Reads until END_DOCUMENT and adds each "point" element through addPoint, so caches are
	 * cleared per point. An "error" element aborts the read with a ServerException built from that
	 * element. Other tags are ignored.
	 */
	protected synchronized void readPoints(XmlPullParser input) throws ServerException, IOException, XmlPullParserException
	{
		int event = input.getEventType();
		
		while (event != XmlPullParser.END_DOCUMENT)
		{
			if (event == XmlPullParser.START_TAG)
			{
				String tag = input.getName();
				if ("error".equals(tag))
				{
					throw ServerException.fromXml(input);
				}
				else if ("point".equals(tag))
				{
					AnchorPoint point = new AnchorPoint();
					point.readAttributes(input);
					addPoint(point);
				}
			}
			
			event = input.next();
		}
	}

	/**
	 * Writes one "point" element per entry in list order, with an empty namespace, matching the
	 * tags readPoints accepts.
	 */
	protected synchronized void writePoints(XmlSerializer output) throws IOException
	{
		Iterator<AnchorPoint> itr = this.iterator();
		while (itr.hasNext())
		{
			AnchorPoint point = itr.next();
			output.startTag("", "point");
			point.writeAttributes(output);
			output.endTag("", "point");
		}
	}
	
	/**
	 * Returns the ratio of the summed spherical distances to the summed planar distances, measured
	 * from each included point to the mean of the included points. The value is cached while it is
	 * 0 or more. With no included points, the result is 0 and is cached.
	 */
	public synchronized double getMeanError()
	{
		
		// IF already computed
		if (cachedError>=0)
			return cachedError;
		
		// IF necessary, recompute to determine available mathematical procedures
		chooseExponents();
		
		Iterator<AnchorPoint> itr;
		AnchorPoint point;
        double meanLatitude=0;
        double meanLongitude=0;
        int	activeCount = 0;
        
		// Find average latitude and longitude
        itr=this.iterator();
        while (itr.hasNext())
        {
            point = itr.next();
            if (!point.included) continue;
			meanLatitude+=point.lat;
			meanLongitude+=point.lon;
			activeCount++;
        }

		double alat, alon;
	
		if (activeCount==0)
		{
			cachedError=0;
			return cachedError;
		}
		else
		{
            meanLatitude/=activeCount;
            meanLongitude/=activeCount;
        }
		
		
		// Compute global mean planar position
		MapPoint mean = new MapPoint(0,0);
		// The return value is ignored; if project cannot place the mean, it stays at (0,0).
		project(meanLatitude, meanLongitude, mean);

		// Initialize accumulators for planar and spherical distances
		double dp; // planar
		double dg; // geospherical
		double totalplanar=0.0, totalgeospherical=0.0;
		double x,y;
        
        alat = Math.toRadians(meanLatitude);
        alon = Math.toRadians(meanLongitude);

        // The cosine is squared because it multiplies dlon squared. At 60 degrees, cos² is 0.25,
        // so a longitude offset counts half as much as the same latitude offset.
        double refcoslat=Math.cos(alat)*Math.cos(alat);

		// For each point...
        itr=this.iterator();
        while (itr.hasNext())
        {
            point = itr.next();
            if (!point.included) continue;

			// Measure length between new point and 'mean' point
			// using geospherical distance calculations
			
			double blat = Math.toRadians(point.lat);
			double blon = Math.toRadians(point.lon);
			
	        // Find difference in latitude and longitude, in meters (earth radius 6371 km)
	        double dlon = (alon-blon)*6.371E06;
	        // Radian offsets times the earth radius give metres: 0.001 rad is about 6371 m.
	        double dlat = (alat-blat)*6.371E06;

	        // Compute the poor-man's vincenty
	        dg = Math.sqrt(dlat*dlat+dlon*dlon*refcoslat);

			x=mean.x-point.planarX;
			y=mean.y-point.planarY;

			// Use pythagorean theorem to calculate length
			dp = Math.sqrt(x*x+y*y);
				
			totalgeospherical += dg;
			totalplanar += dp;
		}
		
		// Calculate an error for the entire set as the aggregate error
		// This equals the total distance measured using precise spherical math
		// divided by the total distance measured using our approximate 'planar' math
		if (totalplanar==0)
			cachedError=0;
		else
			cachedError = totalgeospherical / totalplanar;
		
		return cachedError;
	}

	
	/**
	 * Filters on active, not on included. The new cache holds the same point objects, not copies.
	 */
	public synchronized TileCache getActivePoints()
	{
		TileCache newcache = new TileCache();
		Iterator<AnchorPoint> itr = this.iterator();
		while (itr.hasNext())
		{
			AnchorPoint point = itr.next();
			if (point.local)
				newcache.addPoint(point);
		}
		return newcache;
	}
	
	public synchronized int countActive()
	{
		int count=0;
		Iterator<AnchorPoint> itr = this.iterator();
		while (itr.hasNext())
		{
			AnchorPoint point = itr.next();
			if (point.local)
				count++;
		}
		return count;
	}
	
	/**
	 * Uses the bounds from the last computeBounds call and computes them only if none exist yet.
	 */
	public double getArea()
	{
		if (!boundsValid)
			computeBounds();
		
		return Math.abs( (maxX-minX)*(maxY-minY) );
	}
	
	/**
	 * Return true if geolocation methods should deliver
	 * sensible results.
	 */
	public boolean isValid()
	{
		synchronized(this)
		{
			if ( validCache!=null )
				return validCache;
			
			if ( isEmpty() )
				return true;
			
			if (!boundsValid)
				computeBounds();
			
			Distance edgeA,edgeB;
			edgeA = new Distance();
			edgeB = new Distance();

			// Fail if the planar lengths of the two diagonals of the
			// bounding box differ by more than 15%.
			
			
			if ( !measureSegment(minLatitude, minLongitude, maxLatitude, maxLongitude, edgeA) )
			{
				validCache=Boolean.FALSE;
				return false;
			}
			
			if ( !measureSegment(minLatitude, maxLongitude, maxLatitude, minLongitude, edgeB) )
			{
				validCache=Boolean.FALSE;
				return false;
			}
			// Ratio of the planar lengths of the two diagonals. For example, 100 over 110 gives
			// 0.91 and passes, while 100 over 120 gives 0.83 and fails.
			double cornervariance = edgeA.distance/edgeB.distance;
			if ( cornervariance<0.85 || cornervariance>1.15 )
			{
				validCache=Boolean.FALSE;
				return false;
			}
			
			// Fail if the planar ratio of the two mid-lines of the bounding box
			// differs by more than 15% from their geographic ratio.
			
			if ( !measureSegment((minLatitude+maxLatitude)/2, minLongitude, (minLatitude+maxLatitude)/2, maxLongitude, edgeA) )
			{
				validCache=Boolean.FALSE;
				return false;
			}
			if ( !measureSegment(minLatitude, (minLongitude+maxLongitude)/2, maxLatitude, (minLongitude+maxLongitude)/2, edgeB) )
			{
				validCache=Boolean.FALSE;
				return false;
			}
			double midvariance = edgeA.distance/edgeB.distance;
			// Divides the planar ratio of the midlines by their ground ratio, so a result near 1
			// means the aspect is kept. For example, a planar 2.0 over a ground ratio of 2000 m to
			// 1000 m gives 1.0.
			midvariance/= GeoUtils.distanceMeters(
					(minLatitude+maxLatitude)/2, minLongitude, (minLatitude+maxLatitude)/2, maxLongitude)
								/GeoUtils.distanceMeters(
					minLatitude, (minLongitude+maxLongitude)/2, maxLatitude, (minLongitude+maxLongitude)/2);
			if ( midvariance<0.85 || midvariance>1.15 )
			{
				validCache=Boolean.FALSE;
				return false;
			}
			
			validCache=Boolean.TRUE;
			return true;
		}
	}

	
	/**
	 * The a and b arguments are latitude then longitude, as passed to project. The planar length
	 * is stored in distance before the linearity check, so it is set even when false is returned.
	 * The diameter comes from the current bounds.
	 */
	public synchronized boolean measureSegment(double ax, double ay, double bx, double by, Distance distance)
	{
		MapPoint apt = new MapPoint(0,0);
		project(ax,ay, apt);

		MapPoint bpt = new MapPoint(0,0);
		project(bx,by, bpt);

		if (distance!=null)
			distance.distance=Math.sqrt(apt.squaredDistance(bpt));

		// Check that the projection is close to linear along the segment:
		// points interpolated geographically must land near the planar
		// interpolation. Fail if the deviation is more than 4% of the
		// planar diameter of the whole dataset.
		double totalX = maxX-minX;
		double totalY = maxY-minY;
		double diameter = Math.sqrt(totalX*totalX + totalY*totalY);
		MapPoint avg = new MapPoint(0,0);
		MapPoint sub = new MapPoint(0,0);
		// Dividing the offset by sample gives positions at the full, half, third, down to the
		// ninth of the way from a toward b.
		for (int sample=1; sample<10; sample++)
		{
			avg.x=apt.x + (bpt.x - apt.x) / sample;
			avg.y=apt.y + (bpt.y - apt.y) / sample;
			project(ax + (bx-ax) / sample, ay + (by-ay) / sample, sub);
			double deviation = Math.sqrt(sub.squaredDistance(avg));
			// For example, with a diameter of 1000 planar units, any sample more than 40 units off
			// fails.
			if ( deviation / diameter > 0.04 )
			{
				return false;
			}
		}
		return true;
	}
	
	public static final class Distance
	{
		public double distance;
	}
	
	
	/**
	 * Projects a latitude and longitude onto planar map coordinates,
	 * interpolating from the included points. Returns false if fewer
	 * than two points are included.
	 */
	public synchronized boolean project(double lat, double lon, MapPoint location)
	{
		chooseExponents();

		// Find distances from each included point to the given latitude and longitude

		int activeCount=0;
        double alat = Math.toRadians(lat);
        double refcoslat = Math.cos(alat)*Math.cos(alat);

		Iterator<AnchorPoint> itr = this.iterator();
		while (itr.hasNext())
		{
			AnchorPoint point = itr.next();
			
			if (!point.included) continue;

			double blat = point.lat;
			double blon = point.lon;
				
			// Find difference in latitude and longitude
	        double dlat = lat-blat;
	        double dlon = lon-blon;
	        
	        // Calculate planar distance, approximately in degrees
	        point.distance = Math.sqrt(dlat*dlat + dlon*dlon*refcoslat);

	        // Avoid divide-by-zero
	        if (point.distance<.0000000001)
	        {
	        	location.x=point.planarX;
	        	location.y=point.planarY;
	        	return true;
	        }
	        else
	        	point.distance+=.0001;
	        
	        activeCount++;
        }
	        
        if (activeCount>1)
        {
			// Identity comparison works because chooseExponents assigns the shared constant; a
			// separately built ExponentPair(0,0) would take the weighted branch.
			if (exponents == zeroExponents)
				return fitAffine(lat, lon, location);
			else
				return fitWeighted(lat, lon, location);
        }
        else
        		return false;
	}


	/**
	 * Weighted least-squares linear fit from lat/lon to planar x/y around the weighted means. Each
	 * weight is distance^-a times density^-b, normalised to sum to 1. This overwrites the weight,
	 * deviation and coefficient fields of every included point.
	 */
	public synchronized boolean fitWeighted(double lat, double lon, MapPoint location)
	{
		Iterator<AnchorPoint> itr;
		AnchorPoint point;

		// Calculate density-based weight modifier and sum of weights for each point
		double totalWeight=0;
		itr=this.iterator();
		while (itr.hasNext())
		{
			point = itr.next();
			if (!point.included) continue;

			// Calculate density-based weight modifier
			double weightMod = Math.pow(point.distance, -exponents.distanceExponent)
								* Math.pow(point.density, -exponents.densityExponent);

			// Incorporate derived weight modifier into final weight
			point.weight = weightMod;
			
			// Generate cumulative weight
			totalWeight+=point.weight;
		}
		
		// Normalize weights
		itr=this.iterator();
		while (itr.hasNext())
		{
			point = itr.next();
			if (!point.included) continue;
			point.weight/=totalWeight;
		}

		// Find weighted mean of all points' latitude and longitude
        double meanLatitude=0;
        double meanLongitude=0;
        double meanX=0;
        double meanY=0;
        itr=this.iterator();
        while (itr.hasNext())
        {
			point = itr.next();
            if (!point.included) continue;
			meanLatitude+=point.lat*point.weight;
			meanLongitude+=point.lon*point.weight;
			meanX+=point.planarX*point.weight;
			meanY+=point.planarY*point.weight;
        }

        // Precompute weighted coordinate deviations from weighted means
        itr=this.iterator();
        while (itr.hasNext())
        {
			point = itr.next();
            if (!point.included) continue;
			// Each deviation is scaled by the square root of the weight, so the product of two
			// deviations carries the weight exactly once.
			point.latDev=Math.sqrt(point.weight)*(point.lat-meanLatitude);
			point.lonDev=Math.sqrt(point.weight)*(point.lon-meanLongitude);
			point.xDev=Math.sqrt(point.weight)*(point.planarX-meanX);
			point.yDev=Math.sqrt(point.weight)*(point.planarY-meanY);
        }

        // Prepare intermediate matrix coefficients
		double M1=0, M2=0, M3=0, M4=0;
		itr=this.iterator();
		while (itr.hasNext())
		{
			point = itr.next();
			if (!point.included) continue;
			M1 += point.latDev*point.lonDev;
			M2 += point.latDev*point.latDev;
			M3 += point.latDev*point.lonDev;
			M4 += point.lonDev*point.lonDev;
		}

		// Calculate determinant
		double det = M2*M4 - M1*M3;
		// A zero determinant happens, for example, when every included point shares one latitude.
		// The fit is then skipped and the weighted mean position is returned.
		if (det==0)
		{
			// Don't try to calculate coefficients if the denominator is zero
			// in any of the following calculations
			location.x = meanX;
			location.y = meanY;
			return true;
		}
		else
		{
			// If determinant is a viable coefficient
			// calculate the matrix inverse
			double inverse = 1.0/det;
			// The old M1 is kept here because M1 is overwritten before M2 needs it.
			double m1 = M1;
			M1 = M4*inverse;
            M3 = -inverse*M3;
			M4 = inverse*M2;
			M2 = -inverse*m1;
			
			// Derive natural linear combination coefficients
			// for each point
			itr=this.iterator();
			while (itr.hasNext())
			{
				point = itr.next();
				if (!point.included) continue;
				point.coefX = point.latDev*M1+point.lonDev*M3;
				point.coefY = point.latDev*M2+point.lonDev*M4;
			}

			// Sum the contributions of all the points to
			// find internal cross-ratios
			double xPerLat=0.0;
			double yPerLat=0.0;
			double xPerLon=0.0;
			double yPerLon=0.0;
			itr=this.iterator();
			while (itr.hasNext())
			{
				point = itr.next();
				if (!point.included) continue;
				xPerLat+=point.coefX*point.xDev;
				yPerLat+=point.coefX*point.yDev;
				xPerLon+=point.coefY*point.xDev;
				yPerLon+=point.coefY*point.yDev;
			}

			// We now have the internal cross-ratios
			// so we can find the position, in x and y planar coordinates, of the
			// active point
			double lat1=lat-meanLatitude; // offset from weighted mean latitude
			double lon1=lon-meanLongitude; // offset from weighted mean longitude
	
			// Calculate the location of the point on the map.
			location.x = lat1*xPerLat + lon1*(xPerLon) + meanX;
			location.y = lat1*yPerLat + lon1*(yPerLon) + meanY;
			return true;
		}
	}
	
	/**
	 * Unweighted fit of rotation plus uniform scale: x = B*lat + A*lon and y = B*lon - A*lat, with
	 * longitude scaled by the cosine of the mean latitude. It is only reached from project with at
	 * least two included points, so the divisions by activeCount are nonzero there.
	 */
	synchronized boolean fitAffine(double lat, double lon, MapPoint location)
	{
		// Find mean of all points' latitude and longitude
        double meanLatitude=0;
        double meanLongitude=0;
        double meanX=0;
        double meanY=0;
        Iterator<AnchorPoint> itr;
        AnchorPoint point;
        int	activeCount = 0;
        itr=this.iterator();
        while (itr.hasNext())
        {
			point = itr.next();
			
			if (!point.included) continue;
			
			meanLatitude+=point.lat;
			meanLongitude+=point.lon;
			meanX+=point.planarX;
			meanY+=point.planarY;
			activeCount++;
        }
        meanLatitude/=activeCount;
        meanLongitude/=activeCount;
        meanX/=activeCount;
        meanY/=activeCount;

        // A plain cosine, not squared, because it scales the longitude offset itself.
        double refcoslat=Math.cos(Math.toRadians(meanLatitude));

        itr=this.iterator();
        while (itr.hasNext())
        {
			point = itr.next();
            if (!point.included) continue;
			point.latDev=point.lat-meanLatitude;
			point.lonDev=(point.lon-meanLongitude)*refcoslat;
			point.xDev=point.planarX-meanX;
			point.yDev=point.planarY-meanY;
        }

		// Prepare intermediate matrix coefficients
		double M=0;
		itr=this.iterator();
		while (itr.hasNext())
		{
				point = itr.next();
				if (!point.included) continue;
			M+=point.latDev*point.latDev + point.lonDev*point.lonDev;
		}

		double A=0;
		itr=this.iterator();
		while (itr.hasNext())
		{
			point = itr.next();
			if (!point.included) continue;
		    A+=point.lonDev*point.xDev-point.latDev*point.yDev;
		}
		A/=M;

		double B=0;
		itr=this.iterator();
		while (itr.hasNext())
		{
			point = itr.next();
			if (!point.included) continue;
			B+=point.latDev*point.xDev+point.lonDev*point.yDev;
		}
		B/=M;

		lat-=meanLatitude;
		lon=(lon-meanLongitude)*refcoslat;
		double xcoord = lat*B+lon*A + meanX;
		double ycoord = lon*B-lat*A + meanY;
		location.x=xcoord;
		location.y=ycoord;
		return true;
	}

	
	/**
	 * Gets a first estimate from the inverse fit, then hill-climbs in lat/lon using project until
	 * no neighbour one hundredth of the bounding box away lands closer to (x, y). It stops after
	 * 100 steps. The guess is updated in place, and true is returned once the first estimate
	 * succeeds.
	 */
	boolean refineLocation(double x, double y, Location guess)
	{
		// Determine which procedures are appropriate
		chooseExponents();
		
		// IF points are collinear, apply affine (zero-exponent) procedure...
		if (exponents==zeroExponents)
		{
			if (!locateAffine(x, y, guess))
				return false;
		}
		else // otherwise, compute as weighted procedure... 
		{
			if (!locateWeighted(x, y, guess))
				return false;
		}
		
		// Find bounds of given point cloud, if not already known
		if ( !boundsValid )
			computeBounds();
		
		// Step sizes: one hundredth of the bounding box in each direction
		double hstep, vstep;
		hstep = (maxLongitude-minLongitude)/100.0;
		vstep = (maxLatitude-minLatitude)/100.0;

		Location[] candidates = new Location[4];
		for (int cidx=0; cidx<candidates.length; cidx++)
			candidates[cidx]=new Location("");
		
		double distance;
		int direction;
		
		MapPoint trial = new MapPoint(0,0);
		MapPoint best = new MapPoint(x,y);
		
		for (int refinement=0; refinement<100; refinement++)
		{
			// Move the candidate locations
			// to surround the current guess by the step sizes
			candidates[0].setLongitude(guess.getLongitude()+hstep);
			candidates[0].setLatitude(guess.getLatitude());
			candidates[1].setLongitude(guess.getLongitude()-hstep);
			candidates[1].setLatitude(guess.getLatitude());
			candidates[2].setLongitude(guess.getLongitude());
			candidates[2].setLatitude(guess.getLatitude()+vstep);
			candidates[3].setLongitude(guess.getLongitude());
			candidates[3].setLatitude(guess.getLatitude()-vstep);
			
			// Get the current guess's planar distance from target
			project(guess.getLatitude(), guess.getLongitude(), trial);
			distance = trial.squaredDistance(best);
			// A direction of -1 means no candidate is closer yet. The strict comparison keeps the
			// current guess on ties, so the climb cannot cycle between equal positions.
			direction = -1;
			
			// Compare the four candidate locations
			for ( int j=0; j<candidates.length; j++ )
			{
				// Get candidate's planar distance from target
				project(candidates[j].getLatitude(), candidates[j].getLongitude(), trial);
				if ( trial.squaredDistance(best) < distance )
				{
					// If candidate is closer to the target than the current location,
					// select candidate
					distance=trial.squaredDistance(best);
					direction=j;
				}
			}
			
			if (direction==-1)
			{
				// If no neighboring guess is more accurate,
				// stop refining
				break;
			}
			else
			{
				// Otherwise, set the new best guess to the selected candidate location
				guess.set(candidates[direction]);
			}
		}
		
		return true;
	}

	
	/**
	 * Inverse of fitAffine: maps planar offsets back to lat/lon with a rotation and uniform scale.
	 * Returns false with one or no included points.
	 */
	synchronized boolean locateAffine(double x, double y, Location guess)
	{
		Iterator<AnchorPoint> itr;
		AnchorPoint point;

		// Find unweighted means of all active points' latitude, longitude and planar coordinates
        double meanLatitude=0;
        double meanLongitude=0;
        double meanX=0;
        double meanY=0;
        int	activeCount = 0;
        itr=this.iterator();
        while (itr.hasNext())
        {
			point = itr.next();
			
			if (!point.included) continue;
			
			meanLatitude+=point.lat;
			meanLongitude+=point.lon;
			meanX+=point.planarX;
			meanY+=point.planarY;
			activeCount++;
        }
		
		if (activeCount<=1)
			return false;
		
        meanLatitude/=activeCount;
        meanLongitude/=activeCount;
        meanX/=activeCount;
        meanY/=activeCount;

        // Planar y deviations are scaled by the cosine of the mean latitude
        double refcoslat=Math.cos(Math.toRadians(meanLatitude));
        
        for (AnchorPoint point2 : this)
        {
            if (!point2.included) continue;
			point2.latDev=point2.lat-meanLatitude;
			point2.lonDev=point2.lon-meanLongitude;
			point2.xDev=point2.planarX-meanX;
			point2.yDev=(point2.planarY-meanY)*refcoslat;
        }

        // Prepare intermediate matrix coefficients
		double M=0;
		double A=0;
		double B=0;
		for (AnchorPoint point2 : this)
		{
			if (!point2.included) continue;
			M+=point2.xDev*point2.xDev + point2.yDev*point2.yDev;
			A+=point2.lonDev*point2.xDev-point2.latDev*point2.yDev;
			B+=point2.latDev*point2.xDev+point2.lonDev*point2.yDev;
		}
		A/=M;
	    B/=M;

		// Offsets of the given planar position from the planar means
		double deltax = x-meanX;
		double deltay = y-meanY;
				
		// Translate from pixel units back into lat and lon
		guess.setLatitude(deltax*B - deltay*A*refcoslat + meanLatitude);
		guess.setLongitude(deltax*A + deltay*B*refcoslat + meanLongitude);
		return true;
	}
	
	/**
	 * Planar counterpart of fitWeighted. Weights come from the planar distance to (x, y), and
	 * exponents must already be chosen.
	 */
	boolean locateWeighted(double x, double y, Location guess)
	{
		synchronized(this)
		{
			Iterator<AnchorPoint> itr;
			AnchorPoint point2;

			int activeCount=0;
			itr=this.iterator();
			while (itr.hasNext())
			{
				point2 = itr.next();
	
				if (!point2.included) continue;
					
				// Planar position of the point
		        double x0 = point2.planarX;
		        double y0 = point2.planarY;
		        
		        // Calculate planar distance, offset to avoid division by zero
		        point2.distance = Math.sqrt((x-x0)*(x-x0) + (y-y0)*(y-y0)) + .0001;
	
		        if (point2.distance<.0000000001)
		        {
		        	guess.setLatitude(point2.lat);
		        	guess.setLongitude(point2.lon);
		        	return true;
		        }
		        
		        activeCount++;
	        }
		        
	        if (activeCount<=1)
	        	return false;

			
			// Find density-based weight modifiers for each point		
			double totalWeight=0;
			itr=this.iterator();
			while (itr.hasNext())
			{
				point2 = itr.next();
				if (!point2.included) continue;
				
				// Calculate density-based weight modifier
				double weightMod = Math.pow(point2.distance, -exponents.distanceExponent)
									* Math.pow(point2.density, -exponents.densityExponent);
		
				// Incorporate derived weight modifier into final weight
				point2.weight = weightMod;
				
				// Generate cumulative weight
				totalWeight+=point2.weight;
			}
			
			// Normalize weights
			itr=this.iterator();
			while (itr.hasNext())
			{
				point2 = itr.next();
				if (!point2.included) continue;
				point2.weight/=totalWeight;
			}
			
			// determine the weighted averages
			double averageLatitude=0;
			double averageLongitude=0;
			double averageX=0;
			double averageY=0;
	        itr=this.iterator();
	        while (itr.hasNext())
	        {
				point2 = itr.next();
	            if (!point2.included) continue;
	        	averageLatitude+=point2.lat*point2.weight;
	        	averageLongitude+=point2.lon*point2.weight;
				averageX+=point2.planarX*point2.weight;
				averageY+=point2.planarY*point2.weight;
	        }
	        

			// For all active points
		    // store weighted deviations from the weighted averages
			itr=this.iterator();				    
			while (itr.hasNext())
			{
			    	point2 = itr.next();
					if (!point2.included) continue;
					point2.latDev=(point2.lat - averageLatitude) * Math.sqrt(point2.weight);
					point2.lonDev=(point2.lon - averageLongitude) * Math.sqrt(point2.weight);
			        point2.xDev=(point2.planarX - averageX) * Math.sqrt(point2.weight);
			        point2.yDev=(point2.planarY - averageY) * Math.sqrt(point2.weight);
			    }
			
			// Calculate dot products of the weighted planar deviations
			double dotX=0, dotY=0;
		    double dotXY=0;
		    double dotYX=0;
			for (AnchorPoint point:this)
			{
				if (!point.included) continue;
				dotXY+=point.yDev*point.xDev;
				dotYX+=point.yDev*point.xDev;
				dotX+=point.xDev*point.xDev;
				dotY+=point.yDev*point.yDev;
			}

			// Invert the matrix of dot products to form the
			// matrix of coefficients
			double determinant = dotY * dotX - dotXY * dotYX;

			// A zero determinant, for example when every included point shares one planar y, falls
			// back to the weighted mean lat/lon.
			if (determinant==0)
			{
				guess.setLatitude(averageLatitude);
				guess.setLongitude(averageLongitude);
				return true;
			}
			
			double inverse = 1.0/determinant;
			double inv11 = dotX*inverse;
			double inv12 = -inverse*dotXY;
			double inv21 = -inverse*dotYX;
		    double inv22 = inverse*dotY;
			
		
			// Calculate natural linear combination coefficients
			for (AnchorPoint point:this)
			{
				if (!point.included) continue;
				point.coefX = point.yDev*inv11+point.xDev*inv21;
			    point.coefY = point.yDev*inv12+point.xDev*inv22;
			}
			
			// Generate the 4 unique cross-ratios
			double latPerY=0;
			double lonPerX=0; 
			double latPerX=0;
			double lonPerY=0;
			for (AnchorPoint point:this)
			{
				if (!point.included) continue;
				latPerY+=point.coefX*point.latDev;
			    lonPerX+=point.lonDev*point.coefY;
				latPerX+=point.coefY*point.latDev;
		        lonPerY+=point.coefX*point.lonDev;
			}
			
			// Offsets of the given planar position from the weighted averages
			double deltay = y-averageY;
			double deltax = x-averageX;

			guess.setLatitude(deltay*latPerY + deltax*latPerX + averageLatitude);
			guess.setLongitude(lonPerY*deltay + lonPerX*deltax + averageLongitude);

			return true;
		}
	}
	
	
	


	/**
	 * Tests only sets of at most five included points; larger sets are never treated as collinear.
	 * The score is det/trace² of the 2x2 spread matrix, which is at most 0.25. For example,
	 * spreads of 100 and 1 along the two axes give 100/10201 = 0.0098, which counts as collinear.
	 * Exactly two points always count as collinear, because the determinant is 0. With no included
	 * points, every value is NaN and the test is false.
	 */
	public synchronized boolean isCollinear()
	{
		Iterator<AnchorPoint> itr;
		AnchorPoint point;

		// Find unweighted means of all active points' latitude and longitude
        double meanLatitude=0;
        double meanLongitude=0;
        int	activeCount = 0;
        itr=this.iterator();
        while (itr.hasNext())
        {
			point = itr.next();
			if (!point.included) continue;
			meanLatitude+=point.lat;
			meanLongitude+=point.lon;
			activeCount++;
        }
		
		// only small point sets are tested
		if (activeCount>5)
			return false;

		meanLatitude/=activeCount;
        meanLongitude/=activeCount;

        itr=this.iterator();
        while (itr.hasNext())
        {
			point = itr.next();
            if (!point.included) continue;
			point.latDev=point.lat-meanLatitude;
			point.lonDev=point.lon-meanLongitude;
        }

        // Prepare intermediate matrix coefficients
		double M1=0, M2=0, M3=0, M4=0;
		itr=this.iterator();
		while (itr.hasNext())
		{
			point = itr.next();
			if (!point.included) continue;
			M1+=point.latDev*point.latDev;
			M2+=point.latDev*point.lonDev;
			M3+=point.latDev*point.lonDev;
			M4+=point.lonDev*point.lonDev;
		}

	    return Math.abs(M1*M4-M2*M3) / ((M1+M4) * (M1+M4)) < .01;
	}

	/**
	 * A null value means the exponents are not yet chosen. The mutators reset it, so the choice
	 * follows the current points.
	 */
	private synchronized void chooseExponents()
	{
		if ( exponents==null )
		{
			if ( isCollinear() )
				exponents = zeroExponents;
			else
				exponents = defaultExponents;
		}
	}

	/**
	 * The first value is the distance exponent and the second the density exponent. Weights are
	 * distance^-first times density^-second.
	 */
	public static class ExponentPair
	{
		public ExponentPair(double a, double b)
		{
			distanceExponent=a;
			densityExponent=b;
		}
		double distanceExponent;
		double densityExponent;
	};

	public synchronized void computeBounds()
	{
		totalLatitude=0;
		totalLongitude=0;
		// The sentinels start outside the reverse range, so the first point replaces them. An
		// empty set keeps the sentinels and is still marked valid.
		maxLatitude=-180;	
		maxLongitude=-180;
		minLatitude=180;
		minLongitude=180;
		totalPlanarX=0;
		totalPlanarY=0;
		maxX=Double.NEGATIVE_INFINITY;
		maxY=Double.NEGATIVE_INFINITY;
		minX=Double.POSITIVE_INFINITY;
		minY=Double.POSITIVE_INFINITY;
		
		if ( !isEmpty() )
		{
			for (AnchorPoint o: this)
			{
	        	totalLatitude+=o.lat;
	        	totalLongitude+=o.lon;
	        	if (o.lat<minLatitude)
	        		minLatitude=o.lat;
	        	if (o.lon<minLongitude)
	        		minLongitude=o.lon;
	        	if (o.lat>maxLatitude)
	        		maxLatitude=o.lat;
	        	if (o.lon>maxLongitude)
	        		maxLongitude=o.lon;
	        	totalPlanarX+=o.planarX;
	        	totalPlanarY+=o.planarY;
				
				if (o.planarX<minX)
					minX=o.planarX;
				if (o.planarY<minY)
					minY=o.planarY;
				if (o.planarX>maxX)
					maxX=o.planarX;
				if (o.planarY>maxY)
					maxY=o.planarY;
			}
			
			// This turns the totals into means over all points, included or not.
			totalLatitude/=size();
			totalLongitude/=size();
			totalPlanarX/=size();
			totalPlanarY/=size();
		}
		
		boundsValid = true;
	}
	
	/**
	 * Always recomputes bounds. The radius is half the ground distance in metres between the
	 * lower-left and upper-right corners; for example, a 2000 m diagonal gives 1000.
	 */
	public synchronized void fillSummary(UserMap dest)
	{
		computeBounds();

		dest.lat=totalLatitude;
		dest.lon=totalLongitude;
		dest.minLatitude=minLatitude;
		dest.minLongitude=minLongitude;
		dest.maxLatitude=maxLatitude;
		dest.maxLongitude=maxLongitude;
		
		Location a = new Location("");
	    a.setLatitude(dest.minLatitude);
	    a.setLongitude(dest.minLongitude);

	    Location b = new Location("");
	    b.setLatitude(dest.maxLatitude);
	    b.setLongitude(dest.maxLongitude);
	    
	    dest.radius=b.distanceTo(a)/2;
	}

	/**
	 * Mean planar spacing of the points: the side of the square each point would cover if all of
	 * them shared the area of their bounding box evenly. For example, 12 points over 4000 by 3000
	 * pixels give 1000.
	 */
	public double getSpacing()
	{
		return Math.sqrt(getArea() / size());
	}
}
