/*
 * Holds the metadata for one message attachment: its ids, names, size, cached file path and
 * download state. It works out a type code from the file extension once and then reuses it. Static
 * helpers turn a list of attachments into tab- and newline-separated text and check whether a list
 * already holds a cached file with a given name. setAttachmentName cleans a raw header value
 * before storing it. getAttachmentPreview and copyToPath read the cached file, so cachedPath must
 * be set before either is called.
 */
package com.fennolix.data.appobjects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.ContactPhotoHelper;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.io.File;
import java.util.ArrayList;

/**
 * The Class AttachmentInfo.
 */
public class AttachmentInfo
{

	/**
	 *  Attachment types.
	 */
	public static final int ATTACHMENT_TYPE_UNKNOWN = 0;
	
	/** The Constant ATTACHMENT_TYPE_OTHER. */
	public static final int ATTACHMENT_TYPE_OTHER = 1;
	
	/** The Constant ATTACHMENT_TYPE_IMAGE. */
	public static final int ATTACHMENT_TYPE_IMAGE = 2;
	
	/** The Constant ATTACHMENT_TYPE_PDF. */
	public static final int ATTACHMENT_TYPE_PDF = 3;

	/** The Constant ATTACHMENT_TYPE_VIDEO. */
	public static final int ATTACHMENT_TYPE_VIDEO = 4;
	
	/** The Constant ATTACHMENT_TYPE_AUDIO. */
	public static final int ATTACHMENT_TYPE_AUDIO = 5;
	
	/** The Constant ATTACHMENT_TYPE_ZIP. */
	public static final int ATTACHMENT_TYPE_ZIP = 6;
	
	/** The Constant ATTACHMENT_TYPE_EMAIL. */
	public static final int ATTACHMENT_TYPE_EMAIL = 7;
	
	/** The Constant ATTACHMENT_TYPE_HTML. */
	public static final int ATTACHMENT_TYPE_HTML = 8;

	/**
	 * Download error codes. ATTACHMENT_DOWNLOAD_ERROR_NONE (-1) is the default held by
	 * AttachmentDownloadError, and setAttachmentDownloadError stores any int without checking it.
	 */
	public static final int ATTACHMENT_DOWNLOAD_ERROR_NOT_ALLOWED = 0;

	public static final int ATTACHMENT_DOWNLOAD_ERROR_SIZE_EXCEEDS_ALLOWED = 1;

	public static final int ATTACHMENT_DOWNLOAD_ERROR_NETWORK_ERROR = 2;

	public static final int ATTACHMENT_DOWNLOAD_ERROR_NONE = -1;

	/** The Attachment id. */
	public String AttachmentID = null;
	
	/** The Attachment name. */
	public String AttachmentName = null;

	/** The Attachment unique name. */
	public String AttachmentUniqueName = null;

	
	/** If the attachment is completely downloaded and ready to be viewed. */
	public boolean isDownloaded = false;
	
	public String statusString = null;
	
	
	/** The cached path. */
	public String cachedPath = null;
	
	/** The icon resource. */
	public int IconResource = -1;

	/**
	 * Written as the fourth tab-separated field by makeAttachmentString, and left empty there when
	 * null.
	 */
	public String ContentID = null;
	
	/**
	 * Stays at -1 until set, so an unset size is serialized as the text "-1".
	 */
	public int Size = -1;
	
	/**
	 * A value of 0 (ATTACHMENT_TYPE_UNKNOWN) means not yet computed. getAttachmentType fills it on
	 * the first call and never recomputes it, so renaming the attachment afterwards does not
	 * change the reported type.
	 */
	private int mAttachmentType = 0;
	
	public int AttachmentDownloadError = ATTACHMENT_DOWNLOAD_ERROR_NONE;

	public void setAttachmentDownloadError(int ae) {
		AttachmentDownloadError = ae;
		
	}
	

	/**
	 * Gets the attachment type.
	 *
	 * @return the attachment type
	 */
	public int getAttachmentType() {
		// On the first call AttachmentName must be non-null, because toLowerCase is called on it.
		// Lower-casing makes the match case-insensitive, so "Photo.JPG" gives
		// ATTACHMENT_TYPE_IMAGE (2).
		if (mAttachmentType == 0) {
			String name = AttachmentName.toLowerCase();

			// The branches are tested from top to bottom and the first match wins. ".3gp" and
			// ".webm" appear in both the audio and the video lists, so "clip.3gp" resolves to
			// ATTACHMENT_TYPE_AUDIO (5).
			if (name.endsWith(".doc") || name.endsWith(".docx")
			|| name.endsWith(".xls") || name.endsWith(".xlsx")
			|| name.endsWith(".p12") || name.endsWith(".pfx")
			|| name.endsWith(".txt")
			|| name.endsWith(".rtf")
			) {
				// Document and certificate extensions map to ATTACHMENT_TYPE_OTHER, the same value
				// as the final fallback.
				mAttachmentType = ATTACHMENT_TYPE_OTHER;
			} else if (	name.endsWith(".jpg") || name.endsWith(".jpeg")
					|| name.endsWith(".png") || name.endsWith(".tiff")) {
				mAttachmentType = ATTACHMENT_TYPE_IMAGE;
			} else if (name.endsWith(".pdf")) {
				mAttachmentType = ATTACHMENT_TYPE_PDF;
			} else if (name.endsWith(".zip")) {
				mAttachmentType = ATTACHMENT_TYPE_ZIP;
			} else if (name.endsWith(".eml")) {
				mAttachmentType = ATTACHMENT_TYPE_EMAIL;
			} else if ((name.endsWith(".htm") || name.endsWith(".html")
					|| name.endsWith(".webarchive"))) {
				mAttachmentType = ATTACHMENT_TYPE_HTML;
			} else if (name.endsWith(".mp3") || name.endsWith(".aiff")
					|| name.endsWith(".3gp") || name.endsWith(".aac")
					|| name.endsWith(".amr") || name.endsWith(".m4a")
					|| name.endsWith(".mmf") || name.endsWith(".mpc")
					|| name.endsWith(".msv") || name.endsWith(".wav")
					|| name.endsWith(".wma") || name.endsWith(".wv")
					|| name.endsWith(".webm") || name.endsWith(".act")
					|| name.endsWith(".ape") || name.endsWith(".au")
					|| name.endsWith(".dvf") || name.endsWith(".gsm")
					|| name.endsWith(".ra") || name.endsWith(".rm")
					|| name.endsWith(".3ga")) {
				mAttachmentType = ATTACHMENT_TYPE_AUDIO;
			} else if (name.endsWith(".mov") || name.endsWith(".avi")
					|| name.endsWith(".flv") || name.endsWith(".mp4")
					|| name.endsWith(".m4p") || name.endsWith(".m4v")
					|| name.endsWith(".mpg") || name.endsWith(".mpeg")
					|| name.endsWith(".mpe") || name.endsWith(".mp2")
					|| name.endsWith(".mpv") || name.endsWith(".m2v")
					|| name.endsWith(".asf") || name.endsWith(".rmvb")
					|| name.endsWith(".wmv") || name.endsWith(".qt")
					|| name.endsWith(".3gp") || name.endsWith(".gifv")
					|| name.endsWith(".gif") || name.endsWith(".mkv")
					|| name.endsWith(".webm")) {
				mAttachmentType = ATTACHMENT_TYPE_VIDEO;
			} else {
				mAttachmentType = ATTACHMENT_TYPE_OTHER;
			}
		}

		return mAttachmentType;
	}

	/**
	 * Returns null for a null or empty list. Otherwise each attachment becomes one line of the
	 * form ID, tab, name, tab, size, tab, content id. For example, id "a1", name "x.pdf", size
	 * 2048 and no content id give "a1\tx.pdf\t2048\t".
	 */
	public static String makeAttachmentString(ArrayList<AttachmentInfo> atts) {
		StringBuilder sb = new StringBuilder();

		if (atts == null || atts.size() == 0)
			return null;

		for (int i = 0; i < atts.size(); i++) {
			AttachmentInfo ai = atts.get(i);

			// The newline is added only between records, so the result has no trailing newline.
			if (sb.length() > 0)
				sb.append("\n");

			sb.append(ai.AttachmentID);
			sb.append("\t");
			sb.append(ai.AttachmentName);

			sb.append("\t");
			sb.append(ai.Size + "");
			sb.append("\t");
			if (ai.ContentID != null)
				sb.append(ai.ContentID);
		}

		return sb.toString();

	}

	/**
	 * Returns a 100x100 thumbnail only when IconResource is the image-file drawable and the cached
	 * file is under 1 MiB (1,048,576 bytes). Any Throwable is logged and the method returns null.
	 */
	public Bitmap getAttachmentPreview() {
		try {
			if (IconResource != R.drawable.file_image)
				return null;

			File fl = new File(cachedPath);
			if (fl.length() < 1024*1024)
				return ContactPhotoHelper.resizePhoto(
					BitmapFactory.decodeFile(cachedPath), 100, 100);
			else
				return null;
		} catch (Throwable e) {
			CallLogger.Log("Exception resizing bitmap:" + e.getMessage());
		}

		return null;
	}

	public void setAttachmentName(String sstring) {
		// For a quoted value, keeps the text between the first pair of quotes. For example,
		// `attachment; filename="report.pdf"` splits into two blocks, and block 1 is "report.pdf".
		// If nothing follows the only quote, as in `abc"`, split yields a single block and the
		// value is kept unchanged.
		if (sstring != null && sstring.contains("\"")) {
			String blocks[] = sstring.split("\"");

			if (blocks.length >= 2)
				sstring = blocks[1];

		}

		AttachmentName = sstring;

		// Decoding works on the value already stripped of its quotes. For the x-aol- form, the
		// text after the last '=' is kept, so "x-aol-name=foo.jpg" becomes "foo.jpg". If there is
		// no '=' past index 0, the whole string is kept.
		if (!StoopidHelpers.isNullOrEmpty(sstring)) {

			// some servers send MIME-encoded attachment names;
			// the =? prefix marks such an encoded name
			if (sstring.startsWith("=?"))
				AttachmentName = StoopidHelpers.decodeMIMEHeader(sstring);
			else if (sstring.toLowerCase().startsWith("x-aol-")) {
				int lastdot = sstring.lastIndexOf('=');
				if (lastdot > 0)
					AttachmentName = sstring.substring(lastdot + 1);
			}

		}

	}

	/**
	 * Checks the extension of cachedPath, not of AttachmentName, and accepts only jpg, jpeg and
	 * png. This set is narrower than the one getAttachmentType uses for ATTACHMENT_TYPE_IMAGE,
	 * which also includes tiff.
	 */
	public boolean isImage() {
		if (cachedPath != null
				&& (cachedPath.toLowerCase().endsWith(".jpg")
						|| cachedPath.toLowerCase().endsWith(".png") || cachedPath
						.toLowerCase().endsWith(".jpeg")))
			return true;

		return false;
	}

	/**
	 * Returns true only when some entry has the same name, ignoring case, and a non-null
	 * cachedPath. Every entry needs a non-null AttachmentName, or the comparison throws.
	 */
	public static boolean AttachmentArrayContainsFile(
			ArrayList<AttachmentInfo> existingAttachments, String fname) {
		if (existingAttachments != null) {
			for (AttachmentInfo ai : existingAttachments) {
				if (ai.AttachmentName.equalsIgnoreCase(fname)) {
					if (ai.cachedPath != null)
						return true;
				}

			}
		}

		return false;
	}

	/**
	 * The copy is named after AttachmentUniqueName, not the display name. Any Exception from the
	 * copy is swallowed and reported only as false.
	 */
	public boolean copyToPath(String selFolder) {
		String src = this.cachedPath;
		String dst = selFolder + File.separator + this.AttachmentUniqueName;

		try {
			DBHelpers.copyFile(src, dst);
			return true;
		} catch (Exception e) {

		}

		return false;
	}
	

}
