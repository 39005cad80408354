/*
 * Maps a file extension to a MIME type and a list icon, and formats byte counts for display. TYPES
 * is a flat array of extension and MIME pairs. getFileType scans it two entries at a time, and the
 * first matching extension wins. Each hit builds a new FileType, which holds an image icon for
 * image types and 0 otherwise.
 */
package com.fennolix.nitroid.helpers;

import com.fennolix.honey.nitroid.R;

import java.util.Locale;

/** MIME type and list icon of a file, by its extension. */
public class FileType
{
	// extension, MIME type
	private static final String[] TYPES = {
		"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
		"bmp", "image/bmp", "webp", "image/webp", "tif", "image/tiff", "tiff", "image/tiff",
		"txt", "text/plain", "log", "text/plain", "csv", "text/csv", "htm", "text/html", "html", "text/html",
		"xml", "text/xml", "vcf", "text/x-vcard", "ics", "text/calendar", "vcs", "text/x-vcalendar",
		"rtf", "application/rtf", "pdf", "application/pdf", "zip", "application/zip",
		"doc", "application/msword", "dot", "application/msword",
		"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
		"xls", "application/vnd.ms-excel",
		"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
		"ppt", "application/vnd.ms-powerpoint", "pps", "application/vnd.ms-powerpoint",
		"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
		"eml", "message/rfc822", "msg", "application/vnd.ms-outlook",
		"p7m", "application/pkcs7-mime", "p7s", "application/pkcs7-signature",
		"cer", "application/x-x509-ca-cert", "crt", "application/x-x509-ca-cert", "pfx", "application/x-pkcs12",
		"p12", "application/x-pkcs12", "apk", "application/vnd.android.package-archive",
		"mp3", "audio/mpeg", "wav", "audio/x-wav", "amr", "audio/amr", "m4a", "audio/mp4", "ogg", "audio/ogg",
		"mp4", "video/mp4", "3gp", "video/3gpp", "avi", "video/x-msvideo", "wmv", "video/x-ms-wmv",
	};

	public int Icon;
	public String Mime;

	private FileType(String mime)
	{
		Mime = mime;
		// Only image types get an icon resource. For every other type Icon is 0, and callers must
		// handle that case.
		Icon = mime.startsWith("image/") ? R.drawable.file_image : 0;
	}

	/** By the extension of a path or name; null when the extension is unknown. */
	public static FileType getFileType(String pathOrName)
	{
		if (pathOrName == null)
			return null;
		int dot = pathOrName.lastIndexOf('.');
		// A dot in a folder name does not count. For example, dir.v2/readme has its last dot
		// before the last '/', so the result is null.
		if (dot < 0 || dot < pathOrName.lastIndexOf('/'))
			return null;
		// The extension is compared in lower case, so PHOTO.JPG matches "jpg". A name ending in
		// '.' gives an empty extension, which no pair matches.
		String ext = pathOrName.substring(dot + 1).toLowerCase(Locale.US);
		// Even indexes hold extensions and odd indexes hold their MIME types, so the array length
		// must stay even.
		for (int i = 0; i < TYPES.length; i += 2)
			if (TYPES[i].equals(ext))
				return new FileType(TYPES[i + 1]);
		return null;
	}

	/** "512 bytes", "12 KB", "3.4 MB". */
	public static String formatFileSize(long size)
	{
		if (size < 1024)
			return size + " bytes";
		// Kilobytes are truncated by integer division: 1536 gives "1 KB".
		if (size < 1024 * 1024)
			return (size / 1024) + " KB";
		// Megabytes are rounded to one decimal: 3565158 bytes is 3.4 MB.
		return String.format(Locale.US, "%.1f MB", size / (1024.0 * 1024.0));
	}
}
