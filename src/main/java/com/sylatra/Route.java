/*
 * Records an ordered path of GeoPoints and updates a bounding box and a cumulative length as each
 * point is added. It can also return a denser copy of the path with points about every 10 meters.
 * The minX/maxX fields track latitude and minY/maxY track longitude. isVehicleMode and isFootMode
 * sort the numeric mode into two fixed code sets.
 */
package com.sylatra;

import java.util.ArrayList;

@SuppressWarnings("UnusedDeclaration")
public class Route
{
	double minX;
	double minY;
	double maxX;
	double maxY;

	int mode = 0;

	final ArrayList points = new ArrayList();
	long startTime;
	double length;
	String title;

	public void addPoint( GeoPoint point )
	{
		// The first point seeds all four bounds. Each later point widens them and adds its
		// GeoUtils.distanceMeters distance from the previous point.
		if( !points.isEmpty() )
		{
			minX = Math.min( minX, point.latitude );
			minY = Math.min( minY, point.longitude );
			maxX = Math.max( maxX, point.latitude );
			maxY = Math.max( maxY, point.longitude );

			final GeoPoint lastPoint = (GeoPoint)points.get( points.size() - 1 );
			final double dist = GeoUtils.distanceMeters( lastPoint.latitude, lastPoint.longitude, point.latitude, point.longitude );
			length += dist;
		}
		else
		{
			minX = point.latitude;
			minY = point.longitude;
			maxX = point.latitude;
			maxY = point.longitude;
		}
		points.add( point );
	}

	/**
	 * Returns TRUE if route has no points, FALSE otherwise.
	 * @return TRUE if route has no points, FALSE otherwise
	 */
	public boolean isEmpty()
	{
		return points.isEmpty();
	}

	public boolean isVehicleMode()
	{
		return mode == 1 || mode == 6 || mode == 7 || mode == 8 || mode == 9;
	}

	public boolean isFootMode()
	{
		return mode == 2 || mode == 3 || mode == 4 || mode == 5;
	}

	// inserts intermediate points roughly every 10 meters between consecutive points
	public ArrayList interpolatePoints()
	{
		// An empty route returns its own internal list rather than a new one, so a caller that
		// changes the result changes the route.
		if( points.isEmpty() )
		{
			return points;
		}

		final ArrayList interpolatedPoints = new ArrayList( points.size() );
		GeoPoint previous = null;

		for( Object point1 : points )
		{
			final GeoPoint point = (GeoPoint)point1;
			if( point != null )
			{
				if( previous != null )
				{
					final double distMeters = GeoUtils.distanceMeters( previous.latitude, previous.longitude, point.latitude, point.longitude );
					// Example: a 35 m gap gives chunkNum 3, and points are added linearly at 1/3
					// and 2/3 of the way in latitude and longitude. A 15 m gap gives chunkNum 1,
					// and no point is added. Gaps under 20 m are never filled.
					final int chunkNum = (int)( distMeters / 10d );
					if( chunkNum > 1 )
					{
						for( int i = 1; i < chunkNum; i++ )
						{
							final GeoPoint chunkPoint = new GeoPoint();
							chunkPoint.latitude = previous.latitude + ( point.latitude - previous.latitude ) * i / chunkNum;
							chunkPoint.longitude = previous.longitude + ( point.longitude - previous.longitude ) * i / chunkNum;
							interpolatedPoints.add( chunkPoint );
						}
					}
				}

				interpolatedPoints.add( point );
			}
			// previous is set even when the entry is null, so the point after a null entry is not
			// interpolated from the one before it.
			previous = point;
		}

		return interpolatedPoints;
	}
}
