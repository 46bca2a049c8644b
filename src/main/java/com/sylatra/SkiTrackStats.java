/*
 * Holds a ski day's totals plus per-run, per-lift and per-segment lists, and moves them between
 * XML and a block of JavaScript variable declarations. load walks a pull parser over a file,
 * filling the totals from a stats tag and appending one entry per run, lift or segment tag.
 * writeXml emits the same attributes, nested under runs, lifts and log wrapper tags, and save
 * wraps that output in a document. Times are kept in milliseconds in memory but stored as whole
 * seconds, so a round trip drops sub-second parts. toJavaScript reads the same fields to build
 * display tables.
 */
package com.sylatra;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SkiTrackStats {
	/**
	 * Milliseconds: load multiplies the stored seconds by 1000 and writeXml divides back.
	 */
	public long downhillTime;
	public int downhillDrop;
	public int downhillDistance;
	public double downhillAvgSpeed;
	public ArrayList<RunEntry> runs = new ArrayList<RunEntry>();
	public ArrayList<LiftEntry> lifts = new ArrayList<LiftEntry>();
	/**
	 * Declared with a raw type, so each loop over it casts to ArrayList<SegmentEntry>.
	 */
	public ArrayList segments = new ArrayList<SegmentEntry>();

	public static class RunEntry {
		String name;
		int type;
		int count;
		long movingTime;
		double maxSpeed;
		double length;
	}

	public static class LiftEntry {
		String name;
		int type;
		int count;
		long totalWaitTime;
		long totalUseTime;
	}

	public static class SegmentEntry {
		String name;
		int type = 0;
		long startTime;
		long waitTime;
		long movingTime;
		double avgSpeed;
		double maxSpeed;
		int indexBegin;
		int indexEnd;
		/**
		 * Types 1, 7, 8, 9 and 10 are the ones liftTypeName names lift, gondola, cable-car,
		 * drag-lift and magic-carpet; toJavaScript shows a segment's wait time only when this
		 * holds.
		 */
		boolean isLiftType() {
			return type == 1 || type == 7 || type == 8 || type == 9 || type == 10;
		}
	}

	/**
	 * Takes milliseconds and truncates to whole seconds before formatting, so 65999 is formatted
	 * as 65 seconds; the result is wrapped in single quotes to form a JavaScript string literal.
	 */
	private String formatDuration(long x) {
		return "'" + DateUtils.formatElapsedTime(x / 1000) + "'";
	}

	/**
	 * Backslashes are escaped first, so the backslashes added by the later replacements are not
	 * doubled again. For example, "It's" becomes 'It\x27s'. A null name yields the literal '???'.
	 */
	private String quote(String s) {
		if (s == null) return "'???'";
		return "'" + s.replace("\\", "\\\\").replace("'", "\\x27").replace("\n", "\\n").replace("\r", "\\r")
				.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + "'";
	}

	/**
	 * Sums each entry's count, not the number of entries: two entries with counts 3 and 2 give 5,
	 * and an empty list gives 0.
	 */
	private int countLifts() {
		int counter = 0;
		for (LiftEntry lift : (ArrayList<LiftEntry>) lifts) {
			counter += lift.count;
		}
		return counter;
	}

	/**
	 * Returns strings already in single quotes; any type not listed, including 0 and 2, falls back
	 * to 'run'.
	 */
	private String liftTypeName(int type) {
		switch (type) {
		case 1:
			return "'lift'";
		case 3:
			return "'run-green'";
		case 4:
			return "'run-blue'";
		case 5:
			return "'run-black'";
		case 6:
			return "'lunch'";
		case 7:
			return "'gondola'";
		case 8:
			return "'cable-car'";
		case 9:
			return "'drag-lift'";
		case 10:
			return "'magic-carpet'";
		}
		return "'run'";
	}

	private int countRuns() {
		int counter = 0;
		for (RunEntry run : (ArrayList<RunEntry>) runs) {
			counter += run.count;
		}
		return counter;
	}

	public SkiTrackStats() {
	}

	/**
	 * Every start tag is checked by name alone, whatever its nesting, so the runs, lifts and log
	 * wrappers are skipped. Entries are appended to the existing lists, which are not cleared
	 * first. A missing required attribute reaches a parse call as null and throws
	 * NumberFormatException.
	 */
	public void load(File file, String namespace) throws IOException, XmlPullParserException {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		FileReader reader = new FileReader(file);
		try {
		parser.setInput(reader);
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("stats".equals(name)) {
					downhillTime = Long.parseLong(parser.getAttributeValue(null, "downhillMovingTime")) * 1000;
					downhillDrop = Integer.parseInt(parser.getAttributeValue(null, "downhillDrop"));
					downhillDistance = Integer.parseInt(parser.getAttributeValue(null, "downhillDistance"));
					downhillAvgSpeed = Double.parseDouble(parser.getAttributeValue(null, "downhillAvgSpeed"));
				} else if ("run".equals(name)) {
					RunEntry run = new RunEntry();
					run.name = parser.getAttributeValue(null, "name");
					run.type = Integer.parseInt(parser.getAttributeValue(null, "type"));
					run.count = Integer.parseInt(parser.getAttributeValue(null, "count"));
					run.movingTime = Long.parseLong(parser.getAttributeValue(null, "movingTime")) * 1000;
					run.maxSpeed = Double.parseDouble(parser.getAttributeValue(null, "maxSpeed"));
					run.length = Double.parseDouble(parser.getAttributeValue(null, "length"));
					runs.add(run);
				} else if ("lift".equals(name)) {
					LiftEntry lift = new LiftEntry();
					lift.name = parser.getAttributeValue(null, "name");
					final String liftType = parser.getAttributeValue(null, "type");
					// A lift without a type attribute defaults to 1, which liftTypeName shows as
					// 'lift'.
					if (liftType != null)
						lift.type = Integer.parseInt(liftType);
					else
						lift.type = 1;
					lift.count = Integer.parseInt(parser.getAttributeValue(null, "count"));
					// When the attribute is absent the field stays 0, matching writeXml, which
					// omits a zero wait time.
					if (parser.getAttributeValue(null, "totalWaitTime") != null)
						lift.totalWaitTime = Long.parseLong(parser.getAttributeValue(null, "totalWaitTime")) * 1000;
					lift.totalUseTime = Long.parseLong(parser.getAttributeValue(null, "totalUseTime")) * 1000;
					lifts.add(lift);
				} else if ("segment".equals(name)) {
					SegmentEntry segment = new SegmentEntry();
					segment.name = parser.getAttributeValue(null, "name");
					segment.type = Integer.parseInt(parser.getAttributeValue(null, "type"));
					segment.startTime = Long.parseLong(parser.getAttributeValue(null, "startTime")) * 1000;
					final String waitTime = parser.getAttributeValue(null, "waitTime");
					if (waitTime != null)
						segment.waitTime = Long.parseLong(waitTime) * 1000;
					segment.movingTime = Long.parseLong(parser.getAttributeValue(null, "movingTime")) * 1000;
					segment.avgSpeed = Double.parseDouble(parser.getAttributeValue(null, "avgSpeed"));
					segment.maxSpeed = Double.parseDouble(parser.getAttributeValue(null, "maxSpeed"));
					segment.indexBegin = Integer.parseInt(parser.getAttributeValue(null, "indexBegin"));
					segment.indexEnd = Integer.parseInt(parser.getAttributeValue(null, "indexEnd"));
					segments.add(segment);
				}
			}
			eventType = parser.next();
		}
		} finally {
			// Closed in finally, so the file is released even when parsing throws.
			reader.close();
		}
	}

	/**
	 * Try-with-resources closes the writer even if serialization throws partway through.
	 */
	public void save(File path, String namespace) throws IOException {
		XmlSerializer s = Xml.newSerializer();
		try (FileWriter writer = new FileWriter(path.getAbsolutePath())) {
			s.setOutput(writer);
			s.startDocument("UTF-8", true);

			writeXml(s, namespace);

			s.endDocument();
		}
	}
	
	/**
	 * Expects the serializer to already have its output and document started, as save does.
	 * Decimals are written with Locale.US, so the separator is always a dot whatever the device
	 * locale, which is what Double.parseDouble in load accepts.
	 */
	public void writeXml(XmlSerializer s, String namespace) throws IOException {
		s.startTag(namespace, "stats");

		s.attribute("", "downhillMovingTime", Long.toString(downhillTime / 1000));
		s.attribute("", "downhillDrop", Integer.toString(downhillDrop));
		s.attribute("", "downhillDistance", Integer.toString(downhillDistance));
		s.attribute("", "downhillAvgSpeed", String.format(Locale.US, "%.1f", downhillAvgSpeed));

		s.startTag(namespace, "runs");
		for (RunEntry run : (ArrayList<RunEntry>) runs) {
			s.startTag(namespace, "run");
			if (run.name != null)
				s.attribute("", "name", run.name);
			s.attribute("", "type", Integer.toString(run.type));
			s.attribute("", "count", Integer.toString(run.count));
			s.attribute("", "movingTime", Long.toString(run.movingTime / 1000));
			s.attribute("", "maxSpeed", String.format(Locale.US, "%.1f", run.maxSpeed));
			// The length is truncated to an integer, so 1234.9 is stored as "1234" and loads back
			// as 1234.0.
			s.attribute("", "length", Integer.toString((int) run.length));
			s.endTag(namespace, "run");
		}
		s.endTag(namespace, "runs");

		s.startTag(namespace, "lifts");
		for (LiftEntry lift : (ArrayList<LiftEntry>) lifts) {
			s.startTag(namespace, "lift");
			if (lift.name != null)
				s.attribute("", "name", lift.name);
			s.attribute("", "type", Integer.toString(lift.type));
			s.attribute("", "count", Integer.toString(lift.count));
			if (lift.totalWaitTime != 0)
				s.attribute("", "totalWaitTime", Long.toString(lift.totalWaitTime / 1000));
			s.attribute("", "totalUseTime", Long.toString(lift.totalUseTime / 1000));
			s.endTag(namespace, "lift");
		}
		s.endTag(namespace, "lifts");

		s.startTag(namespace, "log");
		for (SegmentEntry segment : (ArrayList<SegmentEntry>) segments) {
			s.startTag(namespace, "segment");
			if (segment.name != null)
				s.attribute("", "name", segment.name);
			s.attribute("", "type", Integer.toString(segment.type));
			s.attribute("", "startTime", Long.toString(segment.startTime / 1000));
			if (segment.waitTime != 0)
				s.attribute("", "waitTime", Long.toString(segment.waitTime / 1000));
			s.attribute("", "movingTime", Long.toString(segment.movingTime / 1000));
			s.attribute("", "avgSpeed", String.format(Locale.US, "%.1f", segment.avgSpeed));
			s.attribute("", "maxSpeed", String.format(Locale.US, "%.1f", segment.maxSpeed));
			s.attribute("", "indexBegin", Integer.toString(segment.indexBegin));
			s.attribute("", "indexEnd", Integer.toString(segment.indexEnd));
			s.endTag(namespace, "segment");
		}
		s.endTag(namespace, "log");

		s.endTag(namespace, "stats");
	}

	/**
	 * Builds one string of var declarations: the unit flag, downhill totals, lift and run counts,
	 * and lifts, runs and log tables whose rows are arrays. Each row ends with "],\n", so each
	 * table keeps a trailing comma.
	 */
	public String toJavaScript(Context context, boolean metric) {
		StringBuilder buf = new StringBuilder();

		buf.append("var metric_units = ");
		buf.append(metric ? "true;" : "false;");
		buf.append('\n');
		buf.append("var downhill_vertical = ");
		buf.append(downhillDrop);
		buf.append(";\n");
		buf.append("var downhill_distance = ");
		buf.append(downhillDistance);
		buf.append(";\n");
		buf.append("var downhill_speed = ");
		// Multiplied by 3.6, the same factor applied to the run and segment speeds below.
		buf.append(String.format(Locale.US, "%.1f", downhillAvgSpeed * 3.6));
		buf.append(";\n");
		buf.append("var lifts_count = ");
		buf.append(countLifts());
		buf.append(";\n");
		buf.append("var lifts_table = [\n");
		for (LiftEntry lift : (ArrayList<LiftEntry>) lifts) {
			buf.append("[");
			buf.append(liftTypeName(lift.type));
			buf.append(",");
			buf.append(quote(lift.name));
			buf.append(",");
			buf.append(lift.count);
			buf.append(",");
			// Both times are divided by count to give a per-ride average; a count of 0 throws
			// ArithmeticException on this long division.
			buf.append(formatDuration(lift.totalWaitTime / lift.count));
			buf.append(",");
			buf.append(formatDuration(lift.totalUseTime / lift.count));
			buf.append("");
			buf.append("],\n");
		}
		buf.append("];\n");

		buf.append("var runs_count = ");
		buf.append(countRuns());
		buf.append(";\n");
		buf.append("var runs_table = [\n");
		for (RunEntry run : (ArrayList<RunEntry>) runs) {
			// With movingTime in milliseconds, a length of 1000 over 120000 ms gives
			// 1000*3600/120000 = 30. A zero movingTime gives Infinity, which the cap below
			// replaces with 0.99 of the maximum.
			final double avgSpeed = run.length * 3600 / run.movingTime;
			final double maxSpeed = run.maxSpeed * 3.6;
			buf.append("[");
			buf.append(liftTypeName(run.type));
			buf.append(",");
			buf.append(quote(run.name));
			buf.append(",");
			buf.append(run.count);
			buf.append(",");
			buf.append(formatDuration(run.movingTime / run.count));
			buf.append(",");
			// This run's share of the total downhill time as a percentage: 60000 of 240000 gives
			// "25.0".
			buf.append(String.format(Locale.US, "%.1f", run.movingTime * 100d / downhillTime));
			buf.append(",");
			// Keeps the shown average below the shown maximum: an average of 40 against a maximum
			// of 36 prints 36*0.99 = 35.64, shown as "35.6".
			buf.append(String.format(Locale.US, "%.1f", avgSpeed > maxSpeed ? maxSpeed * 0.99 : avgSpeed));
			buf.append(",");
			buf.append(String.format(Locale.US, "%.1f", maxSpeed));
			buf.append("");
			buf.append("],\n");
		}
		buf.append("];\n");

		buf.append("var log_table = [\n");
		for (SegmentEntry segment : (ArrayList<SegmentEntry>) segments) {
			final double avgSpeed = segment.avgSpeed * 3.6;
			final double maxSpeed = segment.maxSpeed * 3.6;
			buf.append("[");
			buf.append(liftTypeName(segment.type));
			buf.append(",");
			buf.append("'");
			buf.append(DateUtils.formatDateTime(context, segment.startTime, 524417));
			buf.append("',");
			buf.append(quote(segment.name));
			buf.append(",");
			// Only lift-type segments with a positive wait show a duration; every other segment
			// gets an empty string, so each row keeps the same column count.
			if (segment.waitTime > 0 && segment.isLiftType())
				buf.append(formatDuration(segment.waitTime));
			else
				buf.append("''");
			buf.append(",");
			buf.append(formatDuration(segment.movingTime));
			buf.append(",");
			buf.append(String.format(Locale.US, "%.1f", avgSpeed > maxSpeed ? maxSpeed * 0.99 : avgSpeed));
			buf.append(",");
			buf.append(String.format(Locale.US, "%.1f", maxSpeed));
			buf.append(",");
			buf.append("],\n");
		}
		buf.append("];\n");

		return buf.toString();
	}
}
