package com.sylatra;

/**
 * The app's identity that MapApp hands to AppContext and AppDirectories: the preferences name
 * (title), the server base address (checksum), the home folder name (path), and the maps message.
 */
public class UploadItem {
    public String title;
    public String path;
    public String checksum;
    public String message = "";

    public UploadItem(String title, String path, String checksum) {
        this.title = title;
        this.path = path;
        this.checksum = checksum;
    }
}
