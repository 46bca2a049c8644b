package com.sylatra;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Point holding an x/y pair and a lat/lon pair plus weight, use flag, accuracy, user id and local
 * flag. The working fields of the fit are not touched by copyFrom or the XML methods.
 */
public class AnchorPoint {
	protected double planarX;
	protected double planarY;
	protected double lat; // coordinate
	protected double lon;
	protected double density = 1;
	protected boolean included = true;
	protected double accuracy;
	protected int userId;
	protected boolean local;

	protected double xDev;
	protected double yDev;
	protected double latDev;

	public AnchorPoint() {
	}

	protected double lonDev;
	protected double coefX;
	protected double coefY;

	protected double distance;
	protected double weight;

	/**
	 * Copies only the persisted fields; the working values keep whatever they held.
	 */
	public void copyFrom(AnchorPoint otherPoint) {
		this.planarX = otherPoint.planarX;
		this.planarY = otherPoint.planarY;
		this.lat = otherPoint.lat;
		this.lon = otherPoint.lon;
		this.density = otherPoint.density;
		this.included = otherPoint.included;
		this.accuracy = otherPoint.accuracy;
		this.userId = otherPoint.userId;
		this.local = otherPoint.local;
	}

	/**
	 * Every attribute is optional. A missing or unparsable value keeps the field's current value,
	 * so read into a fresh or freshly copied point.
	 */
	public void readAttributes(XmlPullParser parser) {
		try {
			planarX = Double.parseDouble(parser.getAttributeValue(null, "x"));
		} catch (Exception e) {
		} // ignore
		try {
			planarY = Double.parseDouble(parser.getAttributeValue(null, "y"));
		} catch (Exception e) {
		} // ignore
		try {
			lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
		} catch (Exception e) {
		} // ignore
		try {
			lon = Double.parseDouble(parser.getAttributeValue(null, "lon"));
		} catch (Exception e) {
		} // ignore
		try {
			density = Double.parseDouble(parser.getAttributeValue(null, "weight"));
		} catch (Exception e) {
		} // ignore
		// A weight of zero, whether read or left over, falls back to 1.
		if (density == 0) density = 1;

		try {
			accuracy = Double.parseDouble(parser.getAttributeValue(null, "acc"));
		} catch (Exception e) {
		} // ignore
		try {
			userId = Integer.parseInt(parser.getAttributeValue(null, "userid"));
		} catch (Exception e) {
		} // ignore

		String use = parser.getAttributeValue(null, "use");
		if (use != null) {
			// Any other value, such as "yes", means false. A missing attribute keeps the current
			// flag.
			this.included = "true".equals(use) || "1".equals(use);
		}

		// Reset on every read; only exactly "1" sets it.
		this.local = false;
		String local = parser.getAttributeValue(null, "local");
		if (local != null && "1".equals(local)) {
			this.local = true;
		}
	}

	/**
	 * The use flag and "local" are written only when they differ from a new point's.
	 */
	public void writeAttributes(XmlSerializer serializer) throws IOException {
		serializer.attribute("", "x", Double.toString(planarX));
		serializer.attribute("", "y", Double.toString(planarY));
		serializer.attribute("", "lat", Double.toString(lat));
		serializer.attribute("", "lon", Double.toString(lon));
		serializer.attribute("", "weight", Double.toString(density));
		serializer.attribute("", "acc", Double.toString(accuracy));
		serializer.attribute("", "userid", Integer.toString(userId));
		if (!included)
			serializer.attribute("", "use", "false");
		if (local)
			serializer.attribute("", "local", "1");
	}
}
