/*
 * Holds one friend's profile, location and picture caches, and moves them between server XML, a
 * per-user XML file on disk and Android drawables. Attributes from the server or a file enter
 * through parseAttributes, which also deletes the picture file of a superseded revision.
 * updateFromXml and updateLocation build on parseAttributes and may call downloadPicture or
 * refreshFromServer. Pictures live in the thumbs folder as userId.revision.j and profiles in the
 * users folder as userId.frnd, both checked by requireInDir. cachedIcon, cachedDrawable and
 * cachedBitmap are built lazily and set back to null whenever the color, revision or downloaded
 * picture changes.
 */
package com.sylatra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.TextUtils;
import android.util.Xml;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Receives decoded pictures through onBitmapLoaded; FriendList reads the name, location, status
 * and active fields directly for sorting and counting.
 */
public class Friend implements ImageLoader.BitmapCallback
{
	/**
	 * Shared 1x1 placeholder stored in cachedBitmap when a load yields null, so the cache counts
	 * as filled and later load results are ignored.
	 */
	protected static final Bitmap blankBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

	/**
	 * Set by load to the file it read; otherwise getCacheFile builds it once from userId, and a
	 * later userId change does not move it.
	 */
	private File cacheFile;
	/**
	 * Guards the three cache fields in onBitmapLoaded, downloadPicture, parseAttributes and
	 * updateFromXml; getIcon, getDrawable, setColor and updateLocation touch them without it.
	 */
	private final Object lock = new Object();

	protected boolean active;
	protected boolean pinned;
	protected String firstName;
	protected String lastName;
	protected String contact;
	protected String revision;
	protected String userId;
	protected Location location;
	protected boolean selectedFlag;
	/**
	 * A value of 0 means no chosen color: getIcon then tries the downloaded picture, and
	 * createIcon uses grey.
	 */
	protected int color;
	/**
	 * parseAttributes copies this from the server, FriendList turns 2 into 1, and getLocationText
	 * shows a place only for 1; writeAttributes writes it only when it is non-zero.
	 */
	protected int status = 0;
	protected boolean shareLocation = true;
	protected long lastSeenTime;
	protected String messageId;
	/**
	 * Cached "at map" text for getLocationText; updateLocation resets it to null so the map lookup
	 * runs again.
	 */
	private String locationLabel;
	/**
	 * Indicates whether last location is valid or not: 0 = unknown, 1 = stale, 2 = valid.
	 */
	protected int locationState = 0;
	/**
	 * Results of getIcon, onBitmapLoaded and getDrawable; null means the value is rebuilt on next
	 * use.
	 */
	protected UserPhoto cachedIcon;
	protected Bitmap cachedBitmap;
	protected Drawable cachedDrawable;

	public Friend()
	{
	}

	/**
	 * Copies only the names, revision and sender id; the other fields keep their defaults until
	 * parseAttributes or load runs.
	 */
	public Friend(XmlMessage message)
	{
		this.firstName = message.firstName;
		this.lastName = message.lastName;
		this.revision = message.revision;
		this.userId = message.fromUserId;
	}

	/**
	 * Builds thumbsDir/userId.rev.j, so user "42" at revision "3" gives 42.3.j, and a null rev
	 * appears as the text "null" in the name. requireInDir throws if userId or rev leads outside
	 * that folder.
	 */
	public static File cacheFileFor(String userId, String rev)
	{
		if (userId == null) return null;
		File dir = AppDirectories.INSTANCE.getUserThumbsDir();
		return requireInDir(dir, new File(dir.getAbsolutePath() + File.separator + userId + "." + rev + ".j"));
	}

	/**
	 * Returns the given file if it lies directly inside the given folder.
	 * @throws IllegalArgumentException If the file resolves to another folder.
	 */
	private static File requireInDir(File dir, File file)
	{
		// Canonical forms resolve ".." and links, so a name such as "../x" yields a parent other
		// than dir and is rejected; an IO failure while resolving is rejected the same way.
		try
		{
			File parent = file.getCanonicalFile().getParentFile();
			if ((parent == null) || (!parent.equals(dir.getCanonicalFile())))
			{
				throw new IllegalArgumentException("invalid file name: " + file.getName());
			}
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("invalid file name: " + file.getName(), e);
		}
		return file;
	}

	/**
	 * @return Full URL for the user's friend picture.
	 */
	public static String friendPictureUrl(String userId)
	{
		if (userId == null) return null;
		return AppContext.instance.getServerUrl() + "/?action=GETFRIENDPIC&userid=" + userId;
	}

	/**
	 * Load data from disk.
	 */
	public synchronized void load(File file) throws IOException, XmlPullParserException
	{
		// Remembered so that a later save writes back to this same file instead of the path
		// derived from userId.
		this.cacheFile = file;
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		try (Reader reader = new FileReader(file))
		{
			parser.setInput(reader);
			int e = parser.getEventType();
			// Each friend start tag is applied in turn, so if there are several, the last one's
			// attributes win; all other tags are skipped.
			while (e != XmlPullParser.END_DOCUMENT)
			{
				if ((e == XmlPullParser.START_TAG) && ("friend".equals(parser.getName())))
				{
					parseAttributes(parser);
				}
				e = parser.next();
			}
		}
	}

	/**
	 * Writes data to disk.
	 */
	public synchronized void save()
	{
		// Writes one friend element carrying writeAttributes' output to getCacheFile. Any
		// exception is caught below, so save returns normally either way.
		XmlSerializer serializer = Xml.newSerializer();
		try (Writer writer = new FileWriter(this.getCacheFile().getAbsolutePath()))
		{
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", Boolean.TRUE);
			serializer.startTag("", "friend");
			writeAttributes(serializer);
			serializer.endTag("", "friend");
			serializer.endDocument();
			writer.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * After calling this method you must call save() to persist the change.
	 */
	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	/**
	 * Drops the coordinates but marks them stale, so getLocationText shows the offline text
	 * instead of the updating one.
	 */
	public void markLocationStale()
	{
		this.location = null;
		this.locationState = 1;
	}

	/**
	 * Erase the user's location.
	 */
	public void clearLocation()
	{
		// State 0 makes getLocationText show the updating text until updateLocation supplies
		// coordinates.
		this.location = null;
		this.locationState = 0;
	}

	public void setColor(int color)
	{
		// The same color returns early, with no rebuild and no disk write. Otherwise the icon and
		// wrapper are dropped so getIcon builds a letter icon in the new color, and the change is
		// saved at once.
		if (this.color == color) return;
		this.color = color;
		this.cachedIcon = null;
		this.cachedDrawable = null;
		this.save();
	}

	/**
	 * Writes this friend's attributes to an XML serializer, inside the currently open tag.
	 */
	public void writeAttributes(XmlSerializer serializer) throws IOException
	{
		// Only color and share are always written. Status appears only when non-zero, pinned only
		// when true, and the others only when non-null; parseAttributes reads the same names back.
		if (this.userId != null) serializer.attribute("", "userid", this.userId);
		if (this.firstName != null) serializer.attribute("", "firstname", this.firstName);
		if (this.lastName != null) serializer.attribute("", "lastname", this.lastName);
		if (this.revision != null) serializer.attribute("", "rev", this.revision);
		if (this.status != 0)
			serializer.attribute("", "status", Integer.toString(this.status));
		if (this.messageId != null) serializer.attribute("", "msgid", this.messageId);
		serializer.attribute("", "color", Integer.toString(this.color));
		serializer.attribute("", "share", Boolean.toString(this.shareLocation));
		if (this.contact != null) serializer.attribute("", "contact", contact);
		if (this.pinned) serializer.attribute("", "pinned", Boolean.toString(this.pinned));

	}

	/**
	 * Requests user info from server.
	 * Precondition: this.userId must be set in advance.
	 */
	public void refreshFromServer() throws ServerException
	{
		try
		{
			// Sends the GETFRIENDINFO action with this friend's id. In the reply, an error element
			// aborts with its ServerException, and each user element is applied through
			// updateFromXml.
			RequestBuilder requestBuilder = new RequestBuilder()
					.setAction("GETFRIENDINFO")
					.putParam("friendid", this.getUserId());

			try (InputStream stream = AppState.INSTANCE.makeAuthenticatedRequest(requestBuilder))
			{
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = pullParserFactory.newPullParser();
			parser.setInput(stream, null);

			int tag = parser.getEventType();
			while (tag != XmlPullParser.END_DOCUMENT)
			{
				if (tag == XmlPullParser.START_TAG)
				{
					String name = parser.getName();
					if ("error".equals(name))
					{
						throw ServerException.fromXml(parser);
					}
					else if ("user".equals(name))
					{
						updateFromXml(parser);
					}
				}
				tag = parser.next();
			}
			}
		}
		catch (XmlPullParserException | IOException e)
		{
			// Parser and stream failures are logged and rethrown as a ServerException with the
			// UNKNOWN code, so callers handle a single exception type.
			SylatraLog.logWarningWithThrowable("UserInfo", "failed to update friend info", e);
			throw new ServerException(ResourceIds.ErrorCode.UNKNOWN, e);
		}
	}

	/**
	 * Updates this object from an xml input stream pointed at a user element.
	 * @return True if the picture was changed.
	 */
	public boolean updateFromXml(XmlPullParser parser)
	{
		// Taken before parseAttributes overwrites it; by the time that call returns, it has
		// already deleted the old revision's picture file.
		String oldRevision = this.revision;
		this.parseAttributes(parser);
		boolean updated = false;
		// parseAttributes always leaves revision non-null (a missing one becomes "0"), so this
		// branch runs when there was no previous revision or it changed, for example from 3 to 4.
		// getFilePath now names the new revision's file.
		if ((oldRevision == null) || (this.revision == null) || (!this.revision.equals(oldRevision)))
		{
			File cachedPic = new File(this.getFilePath());
			if (cachedPic.exists())
			{
				cachedPic.delete();
				synchronized (lock)
				{
					this.cachedIcon = null;
					this.cachedDrawable = null;
					this.cachedBitmap = null;
				}
			}
			updated = true;
			if (this.revision != null)
			{
				try
				{
					// Download errors are dropped here, and the profile is saved whether or not
					// the picture arrived.
					this.downloadPicture();
				}
				catch (Exception e)
				{
				}
			}
			this.save();
		}
		SylatraLog.logDebug("UserInfo", this.toString());

		return updated;
	}

	/**
	 * Updates the location of this object from an xml input stream pointed at a user element.
	 */
	public void updateLocation(XmlPullParser parser)
	{
		// Cleared so that getLocationText looks up the map name again for the new position.
		this.locationLabel = null;

		// update location
		String latStr = parser.getAttributeValue(null, "lat");
		String lngStr = parser.getAttributeValue(null, "lon");
		if ((latStr != null) && (lngStr != null))
		{
			// A Location is created only when both coordinates arrive; time, speed and accuracy
			// are applied only if one already exists.
			if (location == null)
			{
				location = new Location("");
			}
			location.setLatitude(Double.parseDouble(latStr));
			location.setLongitude(Double.parseDouble(lngStr));
			locationState = 2;
		}

		// time
		String ts = parser.getAttributeValue(null, "time");
		if ((ts != null) && (location != null))
		{
			location.setTime(Long.parseLong(ts));
		}

		// speed
		String speed = parser.getAttributeValue(null, "v");
		// A missing, empty, zero or negative speed removes any earlier speed, so getSpeedText then
		// returns "".
		if (location == null)
		{
			// no location to update
		}
		else if (!TextUtils.isEmpty(speed))
		{
			float value = Float.parseFloat(speed);
			if (value > 0)
			{
				location.setSpeed(value);
			}
			else
			{
				location.removeSpeed();
			}
		}
		else
		{
			location.removeSpeed();
		}

		// location accuracy
		String acc = parser.getAttributeValue(null, "acc");
		if ((location != null) && (!TextUtils.isEmpty(acc)))
		{
			location.setAccuracy(Float.parseFloat(acc));
		}


		String rev = parser.getAttributeValue(null, "rev");
		// Null, "null" and "" all count as revision "0" here, while parseAttributes keeps "" as a
		// real revision.
		if ((rev != null) && (!"null".equals(rev)) && (!"".equals(rev)))
		{
			// keep the given revision
		}
		else
		{
			rev = "0"; // default revision
		}

		// Only a known revision that differs triggers work; the first revision seen is just
		// stored. getFilePath still names the old revision here, so that file is deleted before
		// refreshFromServer fetches the new profile.
		if ((this.revision != null) && (!(this.revision.equals(rev))))
		{
			File cachedPic = new File(this.getFilePath());
			if (cachedPic.exists())
			{
				cachedPic.delete();
				cachedIcon = null;
				cachedDrawable = null;
				cachedBitmap = null;
			}
			try
			{
				this.refreshFromServer();
			}
			catch (ServerException e)
			{
				SylatraLog.logErrorWithThrowable("UserInfo", "failed to update from server", e);
			}
		}
		// Assigned after refreshFromServer, so this value replaces whatever revision that call
		// parsed.
		this.revision = rev;

	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap)
	{
		// Only the first result is kept, until downloadPicture or a revision change clears
		// cachedBitmap. The icon and wrapper are dropped so they are rebuilt.
		synchronized (lock)
		{
			if (cachedBitmap != null) return;
			if (bitmap != null)
				this.cachedBitmap = bitmap;
			else
				this.cachedBitmap = blankBitmap;

			this.cachedIcon = null;
			this.cachedDrawable = null;
		}
	}

	/**
	 * Build a default picture for this friend based on users name.
	 */
	public UserPhoto createDefaultIcon(Context context)
	{
		return this.createIcon(context, this.color);
	}

	public UserPhoto createIcon(Context context, int color)
	{
		// Color 0 becomes grey 0x757575, and the OR with 0xff000000 forces full alpha, so 0x1976d2
		// becomes 0xff1976d2; the icon draws getInitials.
		if (color == 0) color = 0x757575;
		LetterIcons.LetterDrawable textDrawable = LetterIcons.LetterDrawable.builder()
				.build(this.getInitials(), 0xff000000 | color);
		return new UserPhoto(context, textDrawable);
	}

	/**
	 * Loads a picture from the file system, returns null if it fails.
	 */
	public UserPhoto loadIconFromFile(Context context)
	{
		File cachedPic = new File(getFilePath());
		if (!cachedPic.exists()) return null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions; a file that is not an image leaves them
		// negative and is rejected below.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(cachedPic.getAbsolutePath(), options);

		if ((options.outWidth < 0) || (options.outHeight < 0)) // decoding failed, file is not a bitmap
		{
			return null;
		}

		float neededSize = DisplayUtil.getDensity(context) * 32; // 32 dp
		int w = options.outWidth;
		int h = options.outHeight;
		int sampleSize = 1;
		// Halves the size while the half is still at least 32 dp, adding one per halving. At
		// density 2 (64 px), a 512x512 image passes at 256, 128 and 64 and stops at 32, giving
		// sampleSize 4.
		while (true)
		{
			if ((w / 2.0f) < neededSize) break;
			if ((h / 2.0f) < neededSize) break;
			w /= 2;
			h /= 2;
			sampleSize++;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(cachedPic.getAbsolutePath(), options);

		RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
		// Clips the decoded picture to a circle.
		drawable.setCircular(true);

		return new UserPhoto(context, drawable);
	}

	/**
	 * Delete the local cache for this user.
	 */
	public synchronized boolean deleteCache()
	{
		// Removes the picture file as well, but the result reflects only the deletion of the .frnd
		// profile file.
		getCurrentFile().delete();
		return getCacheFile().delete();
	}

	/**
	 * Downloads the users picture from the server.
	 */
	public void downloadPicture() throws ServerException
	{
		// Saves to the current revision's file. The caches are cleared afterwards so they are
		// rebuilt from the new picture on next use.
		HttpDownloader.download(this.getPictureUrl(), this.getFilePath());
		// build cached resources lazily
		synchronized (lock)
		{
			this.cachedIcon = null;
			this.cachedDrawable = null;
			this.cachedBitmap = null;
		}
	}

	/**
	 * Updates user info from attributes in given xml parser.
	 */
	public void parseAttributes(XmlPullParser parser)
	{
		// A missing attribute overwrites the id and names with null; the names are turned into
		// empty strings below.
		this.userId = parser.getAttributeValue(null, "userid");
		this.firstName = parser.getAttributeValue(null, "firstname");
		this.lastName = parser.getAttributeValue(null, "lastname");
		String rev = parser.getAttributeValue(null, "rev");
		// A missing rev or the text "null" counts as revision "0".
		if ((rev != null) && (!"null".equals(rev)))
		{
			// keep the given revision
		}
		else
		{
			rev = "0"; // default revision
		}
		// Runs before the assignment below, so getFilePath names the old revision's file, which is
		// the one deleted.
		if ((this.revision == null) || (!this.revision.equals(rev)))
		{
			// check if the picture has changed
			File cachedPic = new File(this.getFilePath());
			if (cachedPic.exists())
			{
				// if it has, erase it
				cachedPic.delete();
				synchronized (lock)
				{
					this.cachedIcon = null;
					this.cachedDrawable = null;
					this.cachedBitmap = null;
				}
			}
		}
		this.revision = rev;

		if (this.firstName == null) this.firstName = "";
		if (this.lastName == null) this.lastName = "";

		String status = parser.getAttributeValue(null, "status");
		if (status != null)
		{
			// A non-numeric status or color throws NumberFormatException out of this method.
			this.status = Integer.parseInt(status);
		}

		String id = parser.getAttributeValue(null, "msgid");
		if (id != null)
		{
			this.messageId = id;
		}

		String color = parser.getAttributeValue(null, "color");
		if (color != null)
		{
			this.color = Integer.parseInt(color);
			// Maps three legacy colors without alpha to opaque ones; any other value is kept as
			// parsed.
			switch (this.color)
			{
				// map old default colors to new ones
				case 0x00ff00:
					this.color = 0xff2e7d32;
					break;
				case 0x6666ff:
					this.color = 0xff1976d2;
					break;
				case 0xff3333:
					this.color = 0xffd32f2f;
					break;
			}
		}

		String share = parser.getAttributeValue(null, "share");
		if (share != null)
		{
			this.shareLocation = Boolean.parseBoolean(share);
		}

		String contact = parser.getAttributeValue(null, "contact");
		if (contact != null)
		{
			this.contact = contact;
		}

		String pinned = parser.getAttributeValue(null, "pinned");
		if (pinned != null)
		{
			try
			{
				this.pinned = Boolean.parseBoolean(pinned);
			}
			catch (Exception e)
			{
			}
		}
	}

	public synchronized File getCacheFile()
	{
		// Built once from userId; with userId null the name becomes null.frnd.
		if (cacheFile == null)
		{
			File dir = AppDirectories.INSTANCE.getUsersDir();
			cacheFile = requireInDir(dir, new File(dir, this.userId + ".frnd"));
		}
		return cacheFile;
	}

	public String getDisplayName()
	{
		// After parseAttributes both names are non-null, so an empty last name leaves a trailing
		// space: "Ann" and "" give "Ann ".
		String str = "";
		if (this.firstName != null) str += this.firstName;
		if ((this.firstName != null) && (this.lastName != null)) str += " ";
		if (this.lastName != null) str += this.lastName;
		return str;
	}

	/**
	 * Returns a drawable that shows the icon with the given intrinsic size.
	 */
	public Drawable getDrawable(Context context, final int size)
	{
		// The size is used only when the wrapper is first built. Later calls return the same
		// wrapper whatever size they pass, until a color or picture change clears it.
		if (this.cachedDrawable == null)
		{
			Drawable content = this.getIcon(context).getContent();
			this.cachedDrawable = new Drawable()
			{
				@Override
				public void draw(Canvas canvas)
				{
					// The wrapped icon follows this drawable's bounds, so it scales to whatever
					// size the caller sets.
					content.setBounds(this.getBounds());
					content.draw(canvas);
				}

				@Override
				public void setAlpha(int alpha)
				{
					content.setAlpha(alpha);
				}

				@Override
				public void setColorFilter(ColorFilter colorFilter)
				{
					content.setColorFilter(colorFilter);
				}

				@Override
				public int getOpacity()
				{
					return content.getOpacity();
				}

				@Override
				public int getIntrinsicWidth()
				{
					return size;
				}

				@Override
				public int getIntrinsicHeight()
				{
					return size;
				}

				@Override
				protected void onBoundsChange(Rect bounds)
				{
					content.setBounds(bounds);
				}

			};
		}
		return this.cachedDrawable;
	}

	public String getUserId()
	{
		return userId;
	}

	/**
	 * Get users initials for drawing the default icon.
	 */
	public String getInitials()
	{
		String str = "";
		// Takes the first letter of each non-empty name: "Ann" and "Lee" give "AL", and two empty
		// names give "".
		if (!TextUtils.isEmpty(firstName)) str += this.firstName.charAt(0);
		if (!TextUtils.isEmpty(lastName)) str += this.lastName.charAt(0);
		return str;
	}

	public Location getLocation()
	{
		return location;
	}

	public String getAccuracyText(CoordinateFormat.ExportOptions options)
	{
		if ((location == null) || (!location.hasAccuracy())) return "";

		// Units code 4 converts meters to feet, then rounds as the metric branch does. Below 1
		// shows 1, above 150 rounds down to a multiple of 50, and above 50 to a multiple of 10. So
		// 20 m becomes 65 ft, shown as 60.
		if (options.units == 4) // imperial units
		{
			int value = (int) (location.getAccuracy() * 3.2808399);
			if (value < 1)
			{
				return AppContext.instance.plurals.format(ResourceIds.AccuracyUnit.FEET, 1, 1);
			}
			else if (value > 150)
				value = (value / 50) * 50;
			else if (value > 50) value = (value / 10) * 10;
			return AppContext.instance.plurals.format(ResourceIds.AccuracyUnit.FEET, value, value);
		}

		// Metric example: 173 m shows as 150 and 73 m as 70.
		int value = (int) location.getAccuracy();
		if (value < 1)
		{
			return AppContext.instance.plurals.format(ResourceIds.AccuracyUnit.METERS, 1, 1);
		}
		else if (value > 150)
			value = (value / 50) * 50;
		else if (value > 50) value = (value / 10) * 10;
		return AppContext.instance.plurals.format(ResourceIds.AccuracyUnit.METERS, value, value);
	}

	public String getLocationText()
	{
		// Needs status 1, this friend sharing and the own user sharing; any other combination
		// yields "".
		if ((this.status != 1) || (!shareLocation) || (!AppState.INSTANCE.getUserInfo().isShared()))
		{
			// do not share location of hidden user
			return "";
		}
		if (locationState == 0) return UiStrings.updatingLocation;
		if (locationState == 1) return UiStrings.offline;
		// see if any maps match
		if (locationState == 2)
		{
			// Looks up the containing map once per location update; with no match, "" is cached so
			// the lookup is not repeated.
			if (locationLabel == null)
			{
				MapInfo mapInfo = MapRepository.INSTANCE.getMyMaps().findAt(this.location.getLatitude(), this.location.getLongitude());
				if (mapInfo != null)
					locationLabel = String.format(UiStrings.atPreposition, mapInfo.getName());
			}
			if (locationLabel == null) locationLabel = "";
			return locationLabel;
		}
		return "";
	}

	public UserPhoto getIcon(Context context)
	{
		// A non-zero color always wins over a downloaded picture. With color 0 the picture file is
		// tried first, and the letter icon is the fallback.
		if (this.cachedIcon != null) return this.cachedIcon;
		if (this.color != 0)
		{
			this.cachedIcon = this.createDefaultIcon(context);
		}
		else
		{
			this.cachedIcon = this.loadIconFromFile(context);
			if (this.cachedIcon == null)
			{
				this.cachedIcon = this.createDefaultIcon(context);
			}
		}
		return this.cachedIcon;
	}

	public String getRevision()
	{
		// A null or empty revision reads as "0", matching the default in parseAttributes.
		if (TextUtils.isEmpty(revision))
		{
			return "0";
		}
		else
		{
			return revision;
		}
	}

	public boolean isShared()
	{
		return shareLocation;
	}

	/**
	 * Returns a human readable speed string for use on screen.
	 */
	public String getSpeedText(CoordinateFormat.ExportOptions options)
	{
		if ((this.location == null) || (!location.hasSpeed())) return "";
		double speed = this.location.getSpeed(); // meters per second
		if (speed < 0.044704) return ""; // no speed, below 0.1 mph
		return CoordinateFormat.formatSpeed(speed, options);
	}

	public Bitmap getBitmap()
	{
		return this.cachedBitmap;
	}

	@Override
	public String toString()
	{
		return "{id=" + userId + ", firstName=" + this.firstName + ", lastName=" + this.lastName + ", revision=" + this.revision + "}";
	}

	/**
	 * @return The file for the current version of the users' picture, or null if the user id is not set.
	 */
	public File getCurrentFile()
	{
		return cacheFileFor(this.userId, this.revision);
	}

	public String getFilePath()
	{
		// Requires userId, because getCurrentFile returns null without it.
		return getCurrentFile().getAbsolutePath();
	}

	public String getPictureUrl()
	{
		return friendPictureUrl(this.userId);
	}

}
