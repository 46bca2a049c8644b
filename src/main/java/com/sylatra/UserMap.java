/*
 * Holds one map's metadata, taken from server or stored XML attributes, together with local
 * download and install state. readAttributes fills most fields. Missing or malformed numbers leave
 * the earlier value in place. Absent local image and thumbnail file names are derived from the map
 * URL, and an active map with no name is rejected. writeXml writes a matching set of attributes
 * and leaves out null strings and most zero numbers. The other methods derive identifiers, paths
 * kept inside the app's maps and thumbs directories, remote and S3 URLs, and an HTML status text.
 */
package com.sylatra;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class UserMap {

  public UserMap(){}

  /**
   * Formats the megabyte figure in getSizeText with exactly two decimals, for example 1.50.
   */
  private static final DecimalFormat SIZE_FORMAT = new DecimalFormat("0.00");

  protected String name;
  protected String description;
  protected String keywords;
  protected String rating;
  protected String price;
  protected String web;
  protected String phone;
  protected String twitter;
  protected String ski;
  protected String mapUrl;
  protected String thumbUrl;
  protected String hashCode;
  private String mapId;
  private String localId;
  /**
   * Defaults to "A", and readAttributes also turns a missing or empty state into "A". Only in
   * state "A" is a missing name an error.
   */
  protected String state = "A";
  protected String pointsRev;
  protected String rev;
  protected String userId;
  //
  protected String imageFile;    // name with extension
  protected String thumbFile;    // name with extension
  //
  protected int mapType;
  protected int source;
  protected int sizeX;
  protected int sizeY;
  protected int size;
  protected int tileZip;
  protected double lat;
  protected double lon;
  protected int loadPriority;
  protected int tile;
  protected long elevation;

  protected int geoZMin;
  protected int geoZMax;
  protected int tileOriginX;
  protected int tileOriginY;

  protected String uid;

  // /////////////////////////////////////////////////////////////
  // Application support attributes
  //
  protected int percentLoaded = -1;
  /**
   * Starts at 0, a value getDescriptionHtml treats like any value other than 1 to 3, so no status
   * line is added.
   */
  protected int status = 0;
  /**
   * Consulted only for installed maps that are not geo-referenced, where it takes precedence over
   * every other status line.
   */
  protected boolean uploading;

  /**
   * Date/time when map was installed
   */
  protected long installDateTime = 0;
  /**
   * Update available tag.
   */
  protected String pendingTag;

  protected double spareDoubleF;
  protected double spareDoubleG;
  protected double spareDoubleH;
  protected double spareDoubleI;
  protected double spareDoubleJ;

  /**
   * Bounds of the map and half its diagonal in metres, filled by refreshPoints.
   */
  protected double minLatitude;
  protected double minLongitude;
  protected double maxLatitude;
  protected double maxLongitude;
  protected double radius;

  /**
   * Cleared together with elevationFlag by copyFrom when the copied elevation is 0, and never set
   * to true by the code in this class.
   */
  protected boolean hasElevation;
  protected boolean elevationFlag;

  /**
   * Read from the sylatra.mapsite system property when the object is built, with a trailing slash
   * appended. readHeader builds URLs from it and getS3Url recognises URLs that start with it.
   */
  private final String BASE_URL = System.getProperty("sylatra.mapsite", "https://www.mapsite.example") + "/";

  /**
   * Clears map id.
   */
  public void clearId() {
    // Afterwards isAvailable and isLocalOnly return false, and getIdentifier falls back to localId
    // or hashCode.
    mapId = null;
  }

  /**
   * Sets rev and the id, then builds both URLs from the id through getRemoteMapUrl and
   * getRemoteThumbUrl. A missing id raises MAP_NOT_FOUND only after these fields have been
   * assigned.
   */
  public void readHeader(XmlPullParser p) throws ServerException {
    rev = p.getAttributeValue(null, "rev");
    mapId = p.getAttributeValue(null, "id");
    mapUrl = BASE_URL + "usermaps/" + getRemoteMapUrl();
    thumbUrl = BASE_URL + "usermaps/" + getRemoteThumbUrl();
    if (mapId == null) {
      throw new ServerException(ErrorCodes.MapError.MAP_NOT_FOUND);
    }
  }

  public void readPointsRev(XmlPullParser p) {
    pointsRev = p.getAttributeValue(null, "pointsrev");
  }

  public void readRev(XmlPullParser p) {
    rev = p.getAttributeValue(null, "rev");
  }

  /**
   * Reads map XML attributes
   */
  public void readAttributes(XmlPullParser p) throws ServerException {
    name = p.getAttributeValue(null, "name");
    description = p.getAttributeValue(null, "descr");
    keywords = p.getAttributeValue(null, "keywords");
    rating = p.getAttributeValue(null, "rating");
    price = p.getAttributeValue(null, "price");
    web = p.getAttributeValue(null, "web");
    phone = p.getAttributeValue(null, "mph");
    twitter = p.getAttributeValue(null, "tw");
    ski = p.getAttributeValue(null, "ski");
    // Both URLs pass through HttpDownloader.toHttps exactly as they were read.
    mapUrl = HttpDownloader.toHttps(p.getAttributeValue(null, "url"));
    thumbUrl = HttpDownloader.toHttps(p.getAttributeValue(null, "thumburl"));
    hashCode = p.getAttributeValue(null, "hashcode");
    mapId = p.getAttributeValue(null, "id");
    pointsRev = p.getAttributeValue(null, "pointsrev");
    rev = p.getAttributeValue(null, "rev");
    localId = p.getAttributeValue(null, "localid");
    uid = p.getAttributeValue(null, "uid");
    // A uid of "0" or one starting with '-' counts as absent, so "-12" becomes null. The isEmpty
    // test keeps charAt from running on a null or empty uid.
    if ("0".equals(uid)) {
      uid = null;
    }
    if (!TextUtils.isEmpty(uid) && uid.charAt(0) == '-') {
      uid = null;
    }
    // Empty twitter and ski values become null, which makes writeXml leave them out later.
    if ("".equals(twitter)) {
      twitter = null;
    }
    if ("".equals(ski)) {
      ski = null;
    }
    userId = p.getAttributeValue(null, "userid");
    state = p.getAttributeValue(null, "state");
    if (state == null || "".equals(state)) {
      state = "A";
    }
    // A name is required only in the active state "A", so maps in other states may arrive without
    // one.
    if (name == null && "A".equals(state)) {
      throw new ServerException(ErrorCodes.MapError.MAP_NOT_FOUND);
    }

    // Only mapType and elevation are reset to 0 before parsing. The other numeric fields keep
    // their previous values when the attribute is missing or not a number, because parsing null or
    // garbage throws and the exception is ignored.
    mapType = 0;
    try {
      mapType = Integer.parseInt(p.getAttributeValue(null, "mt"));
    } catch (Exception e) {
    }
    try {
      source = Integer.parseInt(p.getAttributeValue(null, "src"));
    } catch (Exception e) {
    }

    // The mapid and maprev names are consulted only when id and rev were absent. mapUrl and
    // thumbUrl were already read above and do not depend on this fallback.
    if (mapId == null) {
      // Check alias value
      mapId = p.getAttributeValue(null, "mapid");
    }
    if (rev == null) {
      // Check alias value
      rev = p.getAttributeValue(null, "maprev");
    }
    try {
      sizeX = Integer.parseInt(p.getAttributeValue(null, "sizex"));
    } catch (Exception e) {
    }
    try {
      sizeY = Integer.parseInt(p.getAttributeValue(null, "sizey"));
    } catch (Exception e) {
    }
    try {
      size = Integer.parseInt(p.getAttributeValue(null, "size"));
    } catch (Exception e) {
    }
    try {
      tileZip = Integer.parseInt(p.getAttributeValue(null, "tzip"));
    } catch (Exception e) {
    }
    try {
      lat = Double.parseDouble(p.getAttributeValue(null, "lat"));
    } catch (Exception e) {
    }
    try {
      lon = Double.parseDouble(p.getAttributeValue(null, "lon"));
    } catch (Exception e) {
    }
    try {
      loadPriority = Integer.parseInt(p.getAttributeValue(null, "lp"));
    } catch (Exception e) {
    }
    try {
      tile = Integer.parseInt(p.getAttributeValue(null, "tile"));
    } catch (Exception e) {
    }
    elevation = 0;
    try {
      elevation = Long.parseLong(p.getAttributeValue(null, "ele"));
    } catch (Exception e) {
    }

    imageFile = p.getAttributeValue(null, "image-file");
    if (imageFile == null || "".equals(imageFile)) {
      // Derive from map URL
      if (mapUrl != null) {
        // Without an image-file attribute, the name is mapId plus the URL's text from its last
        // dot, cut to two characters. For example, mapId "123" with a URL ending "m.jpg" gives
        // ".j" and so "123.j". A URL with no dot gives mapId + ".j", and with no mapUrl imageFile
        // stays null.
        int idx = mapUrl.lastIndexOf(".");
        if (idx != -1) {
          String e = mapUrl.substring(idx);
          if (e.length() > 2) {
            e = e.substring(0, 2);
          }
          imageFile = mapId + e;
        } else {
          // Default
          imageFile = mapId + ".j";
        }
      }
    }
    thumbFile = p.getAttributeValue(null, "thumb-file");
    // Derived only when the attribute is absent, so an empty value is kept. ".thumb" is inserted
    // before the last dot, turning "123.j" into "123.thumb.j".
    if (thumbFile == null) {
      // Derive from image file name
      if (imageFile != null && !imageFile.equals("")) {
        int idx = imageFile.lastIndexOf(".");
        if (idx != -1) {
          thumbFile = imageFile.substring(0, idx) + ".thumb" + imageFile.substring(idx);
        } else {
          // No extension
          thumbFile = imageFile + ".thumb.j";
        }
      }
    }

    String installDateTimeStr = p.getAttributeValue(null, "install_date_time");
    // Parsed only when present. A malformed value leaves the earlier time unchanged.
    if (installDateTimeStr != null) {
      try {
        installDateTime = Long.parseLong(installDateTimeStr);
      } catch (Exception e) {
      }
    }

    try {
      tileOriginX = Integer.parseInt(p.getAttributeValue(null, "tile-origin-x"));
    } catch (Exception e) {
    }
    try {
      tileOriginY = Integer.parseInt(p.getAttributeValue(null, "tile-origin-y"));
    } catch (Exception e) {
    }
    try {
      geoZMin = Integer.parseInt(p.getAttributeValue(null, "geo-z-min"));
    } catch (Exception e) {
    }
    try {
      geoZMax = Integer.parseInt(p.getAttributeValue(null, "geo-z-max"));
    } catch (Exception e) {
    }
    // percent-loaded is read only for geo-referenced maps, those with a non-zero geoZMax. A
    // missing or malformed value means 100, and for other maps percentLoaded is left unchanged.
    if (geoZMax != 0) {
      try {
        percentLoaded = Integer.parseInt(p.getAttributeValue(null, "percent-loaded"));
      } catch (Exception e) {
        percentLoaded = 100;
      }
    }
  }

  public String getSizeText() {
    // Uses tileZip when it is non-zero, otherwise size, divided by 1024*1024. For example, sizeX
    // 2000, sizeY 1500 and size 1572864 give "2000x1500, 1.50MB".
    float mb = (tileZip == 0 ? size : tileZip) / (1024f * 1024f);

    return String.valueOf(sizeX) + "x" + sizeY + ", " + SIZE_FORMAT.format(mb) + "MB";
  }

  public String getRemoteMapUrl() {
    // A path relative to the repository prefix, to which readHeader adds BASE_URL and "usermaps/".
    // mapId "7" gives prefix + "map7.jpg", and the thumb variant gives prefix + "map7.thumb.jpg".
    return MapRepository.INSTANCE.mapPathPrefix + "map" + mapId + ".jpg";
  }

  public String getRemoteThumbUrl() {
    return MapRepository.INSTANCE.mapPathPrefix + "map" + mapId + ".thumb.jpg";
  }

  public String getIdentifier() {
    // Returns the first non-empty value of localId and mapId, otherwise hashCode, which may itself
    // be null.
    if (!TextUtils.isEmpty(localId)) {
      return localId;
    }
    if (!TextUtils.isEmpty(mapId)) {
      return mapId;
    }
    return hashCode;
  }

  public String getLocalFilePath() {
    return pathInDir(AppDirectories.INSTANCE.getMapsDir(), imageFile);
  }

  /**
   * Returns dir joined with fileName only when the canonical result starts with dir's canonical
   * path plus a separator. Otherwise, or when canonicalisation fails, only the last name component
   * is kept. So "../x.jpg" becomes dir/x.jpg, while "sub/x.jpg" stays as given.
   */
  private static String pathInDir(File dir, String fileName) {
    String base = dir.getAbsolutePath();
    String path = base + File.separator + fileName;
    try {
      String dirPath = dir.getCanonicalPath() + File.separator;
      if (new File(path).getCanonicalPath().startsWith(dirPath)) {
        return path;
      }
    } catch (IOException e) {
    }
    return base + File.separator + new File(String.valueOf(fileName)).getName();
  }

  public String getUrl() {
    return mapUrl;
  }

  /**
   * Returns AWS S3 URL of this map.
   */
  public String getS3Url() {
    // URLs under BASE_URL are rewritten to the host from the sylatra.s3 property followed by
    // "/mapsite." and the rest of the path, so BASE_URL + "usermaps/a.jpg" becomes host +
    // "/mapsite.usermaps/a.jpg". Any other URL is returned unchanged. mapUrl must be non-null
    // here.
    if (mapUrl.startsWith(BASE_URL)) {
      return System.getProperty("sylatra.s3", "https://s3-us-west-2.amazonaws.com") + "/mapsite." + mapUrl.substring(BASE_URL.length());
    }
    return mapUrl;
  }

  /**
   * The field status selects the status line (1 downloading, 2 installing, 3 installed state),
   * while the parameter displayMode only tunes wording, and 4 adds the size line. description is
   * inserted as HTML markup.
   */
  public Spanned getDescriptionHtml(int displayMode) {
    StringBuilder sb = new StringBuilder();
    // A null or empty description adds nothing, so the result may start directly with a line
    // break.
    if (description != null && description.length() != 0) {
      sb.append(description);
    }
    if (displayMode == 4) {
      HtmlUtils.appendLineBreak(sb);
      sb.append(getSizeText());
    }
    // The object returned by OnlineMapSource.INSTANCE.getInfo() gets no status line. The
    // comparison is by identity, so an equal copy still gets one.
    if (this != OnlineMapSource.INSTANCE.getInfo()) {
      switch (this.status) {
        case 1:
          HtmlUtils.appendLineBreak(sb);
          // Progress is appended only when it is above 0, so the initial -1, or 0, shows just the
          // word.
          if (percentLoaded > 0) {
            sb.append("<font color=#2483FF>").append(UiStrings.downloading).append(' ').append(percentLoaded).append("%</font>");
          } else {
            sb.append("<font color=#2483FF>").append(UiStrings.downloading).append("</font>");
          }
          break;
        case 2:
          HtmlUtils.appendLineBreak(sb);
          if (percentLoaded > 0) {
            sb.append("<font color=#2483FF>").append(UiStrings.installing).append(' ').append(percentLoaded).append("%</font>");
          } else {
            sb.append("<font color=#2483FF>").append(UiStrings.installing).append("</font>");
          }
          break;
        case 3:
          // For installed maps that are not geo-referenced, the first matching condition decides
          // the line, in this order: uploading, isLocalOnly false, a pending tag, source missing
          // on the server, and finally the plain installed line, which is skipped when displayMode
          // is 1.
          if (!isGeoReferenced()) {
            if (uploading) {
              HtmlUtils.appendLineBreak(sb);
              sb.append("<font color=#009900>").append(UiStrings.uploadingToSylatra).append("</font>");
            } else if (!isLocalOnly()) {
              HtmlUtils.appendLineBreak(sb);
              sb.append("<font color=#009900>").append(UiStrings.customMap).append("</font>");
            } else if (pendingTag != null) {
              HtmlUtils.appendLineBreak(sb);
              // Every mode except 1 shows the same "installed, update available" text.
              switch (displayMode) {
                case 1:
                  sb.append("<font color=#2483FF>").append(UiStrings.updateAvailable).append("</font>");
                  break;
                case 3:
                  sb.append("<font color=#2483FF>").append(UiStrings.installedUpdateAvailable).append("</font>");
                  break;
                default:
                  sb.append("<font color=#2483FF>").append(UiStrings.installedUpdateAvailable).append("</font>");
                  break;
              }
            } else if (MapRepository.INSTANCE.isSourceMissingOnServer(this)) {
              HtmlUtils.appendLineBreak(sb);
              switch (displayMode) {
                // In mode 4 the link-like underline marks the new-version line; other modes show
                // it plain.
                case 4:
                  sb.append("<font color=#2483FF><u>").append(UiStrings.newVersionAvailable).append("</u></font>");
                  break;
                default:
                  sb.append("<font color=#2483FF>").append(UiStrings.newVersionAvailable).append("</font>");
                  break;
              }
            } else if (displayMode != 1) {
              HtmlUtils.appendLineBreak(sb);
              sb.append("<font color=#009900>").append(UiStrings.installed).append("</font>");
            }
          } else if (percentLoaded != 100) {
            HtmlUtils.appendLineBreak(sb);
            sb.append("<font color=#2483FF>Loaded ").append(percentLoaded).append("%").append("</font>");
          }
          break;
        default:
          break;
      }
    }
    return Html.fromHtml(sb.toString());
  }

  public String getLocalIdOrHash() {
    // Unlike getIdentifier, skips mapId and goes straight from localId to hashCode.
    if (TextUtils.isEmpty(this.localId)) {
      return this.hashCode;
    } else {
      return this.localId;
    }
  }

  public String getId() {
    return mapId;
  }

  /**
   * True once the map has an id on the server.
   */
  public boolean isAvailable() {
    return !TextUtils.isEmpty(mapId);
  }

  public String getThumbFilePath() {
    // Null when no thumbnail name is known. The path normally points into the thumbs directory.
    // When isLocalOnly is false and the thumbnail is not there, an existing copy in the maps
    // directory is returned instead.
    if (thumbFile == null) {
      return null;
    }
    File thumbsDirFile = new File(pathInDir(AppDirectories.INSTANCE.getThumbsDir(), thumbFile));
    if (!isLocalOnly() && !thumbsDirFile.exists()) {
      File mapsDirFile = new File(pathInDir(AppDirectories.INSTANCE.getMapsDir(), thumbFile));
      if (mapsDirFile.exists()) {
        return mapsDirFile.getAbsolutePath();
      }
    }
    return thumbsDirFile.getAbsolutePath();
  }

  public String getThumbUrl() {
    return thumbUrl;
  }

  public boolean isGeoReferenced() {
    // Any non-zero geo-z-max marks the map as geo-referenced, and readAttributes and writeXml use
    // the same test for percent-loaded.
    return geoZMax != 0;
  }

  public boolean isLocalOnly() {
    // Uses the same test as isAvailable: true exactly when mapId is non-empty.
    return mapId != null && mapId.length() != 0;
  }

  public void writeXml(XmlSerializer xml) throws IOException {
    // Writes attributes only, so the caller must open the element before this call and close it
    // afterwards. Strings are written only when non-null. mt, the sizes, lat, lon, lp and tile are
    // always written, and the remaining numbers only when non-zero. state is not written, so
    // reading the output back yields state "A".
    if (name != null) {
      xml.attribute("", "name", name);
    }
    if (description != null) {
      xml.attribute("", "descr", description);
    }
    if (userId != null) {
      xml.attribute("", "userid", userId);
    }
    if (keywords != null) {
      xml.attribute("", "keywords", keywords);
    }
    if (rating != null) {
      xml.attribute("", "rating", rating);
    }
    if (price != null) {
      xml.attribute("", "price", price);
    }
    if (web != null) {
      xml.attribute("", "web", web);
    }
    if (phone != null) {
      xml.attribute("", "mph", phone);
    }
    if (twitter != null) {
      xml.attribute("", "tw", twitter);
    }
    if (ski != null) {
      xml.attribute("", "ski", ski);
    }
    if (mapUrl != null) {
      xml.attribute("", "url", mapUrl);
    }
    if (thumbUrl != null) {
      xml.attribute("", "thumburl", thumbUrl);
    }
    if (hashCode != null) {
      xml.attribute("", "hashcode", hashCode);
    }
    if (mapId != null) {
      xml.attribute("", "id", mapId);
    }
    if (localId != null) {
      xml.attribute("", "localid", localId);
    }
    if (uid != null) {
      xml.attribute("", "uid", uid);
    }
    if (pointsRev != null) {
      xml.attribute("", "pointsrev", pointsRev);
    }
    if (rev != null) {
      xml.attribute("", "rev", rev);
    }
    xml.attribute("", "mt", Integer.toString(mapType));
    if (source != 0) {
      xml.attribute("", "src", Integer.toString(source));
    }
    xml.attribute("", "sizex", Integer.toString(sizeX));
    xml.attribute("", "sizey", Integer.toString(sizeY));
    xml.attribute("", "size", Integer.toString(size));
    xml.attribute("", "tzip", Integer.toString(tileZip));
    xml.attribute("", "lat", Double.toString(lat));
    xml.attribute("", "lon", Double.toString(lon));
    xml.attribute("", "lp", Integer.toString(loadPriority));
    xml.attribute("", "tile", Integer.toString(tile));
    if (elevation != 0) {
      xml.attribute("", "ele", Long.toString(elevation));
    }
    if (installDateTime != 0) {
      xml.attribute("", "install_date_time", Long.toString(installDateTime));
    }

    if (imageFile != null) {
      xml.attribute("", "image-file", imageFile);
    }
    if (thumbFile != null) {
      xml.attribute("", "thumb-file", thumbFile);
    }
    if (tileOriginX != 0) {
      xml.attribute("", "tile-origin-x", Integer.toString(tileOriginX));
    }
    if (tileOriginY != 0) {
      xml.attribute("", "tile-origin-y", Integer.toString(tileOriginY));
    }
    if (geoZMin != 0) {
      xml.attribute("", "geo-z-min", Integer.toString(geoZMin));
    }
    if (geoZMax != 0) {
      xml.attribute("", "geo-z-max", Integer.toString(geoZMax));
    }
    if (geoZMax != 0) {
      xml.attribute("", "percent-loaded", Integer.toString(percentLoaded));
    }
  }

  public void copyFrom(UserMap map) {
    // Copies the server-side fields only. localId, userId, state, imageFile, thumbFile,
    // loadPriority, install time, tile origin, geo zooms and progress keep this object's values. A
    // source without a name throws NullPointerException after its fields have already been copied.
    name = map.name;
    description = map.description;
    keywords = map.keywords;
    rating = map.rating;
    price = map.price;
    web = map.web;
    phone = map.phone;
    twitter = map.twitter;
    ski = map.ski;
    mapUrl = map.mapUrl;
    thumbUrl = map.thumbUrl;
    hashCode = map.hashCode;
    mapId = map.mapId;
    pointsRev = map.pointsRev;
    rev = map.rev;
    mapType = map.mapType;
    source = map.source;
    sizeX = map.sizeX;
    sizeY = map.sizeY;
    size = map.size;
    tileZip = map.tileZip;
    lat = map.lat;
    lon = map.lon;
    tile = map.tile;
    elevation = map.elevation;
    // The elevation flags are only ever cleared here. A non-zero elevation leaves them as they
    // were.
    if (elevation == 0) {
      hasElevation = false;
      elevationFlag = false;
    }
    uid = map.uid;
    if (name == null) {
      throw new NullPointerException();
    }
  }

  public UserMap(String id, String aName) {
    // Builds a local map whose file names come from the id, so id "abc" gives "abc.jpg" and
    // "abc.thumb.jpg". mapId stays null, so isAvailable is false until an id is read. A null name
    // throws NullPointerException.
    localId = id;
    imageFile = id + ".jpg";
    thumbFile = id + ".thumb.jpg";
    name = aName;
    if (name == null) {
      throw new NullPointerException();
    }
  }

  @Override
  public String toString() {
    // Can be null, for example after readAttributes accepts a nameless map whose state is not "A".
    return name;
  }

}
