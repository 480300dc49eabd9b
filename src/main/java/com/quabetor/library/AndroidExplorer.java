/*
 * Lists a directory as FileItem entries, each with a thumbnail URI string, and chooses that icon
 * by file name. Bundled drawables cover folders, archives, disk images, APKs and tar files. Any
 * other file goes through getIconInfo, which maps its extension to a MIME type and asks
 * resolveIcon for the icon of the last activity that can view it. That result is kept per
 * extension in a static cache shared by every instance. Parceling keeps only the icon strings and
 * paths, so setActivity must be called again before icon lookups after unparceling.
 */
package com.quabetor.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.quabetor.library.icons.ImageUtils;
import com.quabetor.library.model.FileItem;
import com.quabetor.library.model.TextHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The trick here is how Android finds an icon for the file.
 * Use {@link #queryViewers(File, String)} to lookup the
 * file's MIME type (MIME type of the action, not the file itself),
 * then see which app is registered as an action handler to the MIME type.
 * Then that app is the app that draws the file's icon.
 */
@SuppressWarnings("deprecation")
public class AndroidExplorer implements Parcelable {

	/**
	 * Keyed by lower-case extension and shared across instances; it also stores holders whose text
	 * is null, so an extension with no viewer is not looked up again, while an empty extension is
	 * never stored.
	 */
	private static final HashMap<String,TextHolder> iconCache = new HashMap<String,TextHolder>();
	/**
	 * Rebuilds an instance through the private Parcel constructor.
	 */
	public static final Creator<AndroidExplorer> CREATOR = new Creator<AndroidExplorer>() {
		@Override
		public AndroidExplorer createFromParcel(final Parcel source) {
			return new AndroidExplorer(source);
		}

		@Override
		public AndroidExplorer[] newArray(final int size) {
			return new AndroidExplorer[size];
		}
	};

	private String folderIcon;
	private String databaseIcon;
	private String emptyIcon;
	private String executableIcon;
	private String textIcon;
	private String tarIcon;
	private String sevenZipIcon;
	private String zipIcon;
	private String rarIcon;
	private String apkIcon;
	private String isoIcon;
	/**
	 * Not written to the Parcel, so it is null after createFromParcel until setActivity is called;
	 * queryViewers and resolveIcon dereference it.
	 */
	private Activity activity;
	private String rootPath;
	private String currentPath;
	private String homePath;
	/**
	 * Flag to cancel loading operation
	 */
	private boolean cancelled = false;

	/**
	 * Every path starts at the external storage root, and icons are kept as URI strings so that
	 * writeToParcel can write them as plain strings.
	 */
	public AndroidExplorer(final Activity activity) {
		rootPath = Environment.getExternalStorageDirectory().getPath();
		currentPath = rootPath;
		homePath = rootPath;
		this.activity = activity;
		executableIcon = ImageUtils.drawableUri(DrawableIds.application_x_executable_script);
		emptyIcon = ImageUtils.drawableUri(DrawableIds.empty);
		folderIcon = ImageUtils.drawableUri(DrawableIds.folder);
		zipIcon = ImageUtils.drawableUri(DrawableIds.zip);
		rarIcon = ImageUtils.drawableUri(DrawableIds.rar_icon);
		databaseIcon = ImageUtils.drawableUri(DrawableIds.database_icon);
		tarIcon = ImageUtils.drawableUri(DrawableIds.tar);
		textIcon = ImageUtils.drawableUri(DrawableIds.text_enriched);
		sevenZipIcon = ImageUtils.drawableUri(DrawableIds.ic_7zip);
		isoIcon = ImageUtils.drawableUri(DrawableIds.ic_iso);
		apkIcon = ImageUtils.drawableUri(DrawableIds.ic_apk);
	}

	private AndroidExplorer(final Parcel source) {
		rootPath = Environment.getExternalStorageDirectory().getPath();
		currentPath = rootPath;
		homePath = rootPath;
		// Reads must follow writeToParcel's order exactly: executable, empty, folder, zip, rar,
		// 7z, tar, database, text, iso, apk, then root, current and home paths.
		executableIcon = source.readString();
		emptyIcon = source.readString();
		folderIcon = source.readString();
		zipIcon = source.readString();
		rarIcon = source.readString();
		sevenZipIcon = source.readString();
		tarIcon = source.readString();
		databaseIcon = source.readString();
		textIcon = source.readString();
		isoIcon = source.readString();
		apkIcon = source.readString();
		rootPath = source.readString();
		currentPath = source.readString();
		homePath = source.readString();
	}


	/**
	 * Tries to find extension of file name knowing that its length is not
	 * greater than 4 or 5.
	 *
	 * @param name
	 *            This name is not full path but just the file name.
	 * @return the lower-case extension, or an empty string
	 */
	public static String getFileExtension(final String name) {
		final int len = name.length();
		// Only the last five characters are scanned, so extensions are at most four characters;
		// "archive.tar.gz" has length 14 and max 9, the '.' at index 11 is found and "gz" is
		// returned, and "my file" returns "file" because a space also counts as a separator.
		final int max = Math.max(0, len - 5);
		int n = len - 1;
		for (; n >= max; --n)
			if (name.charAt(n) == '.' || name.charAt(n) == ' ')
				break;
		// A separator at index 0, as in ".abc", gives an empty string, and so does a name with none
		// in its last five characters.
		if (n >= max && n > 0) {
			return name.substring(n + 1, name.length()).toLowerCase();
		}
		return "";
	}

	public List<FileItem> loadItems(File file) {
		// Reset on every call and checked once per child; a list stopped early still gets sorted
		// and returned.
		cancelled = false;
		currentPath = file.getPath();
		// Null when the path is not a readable directory; the result then holds only the ".."
		// entry, if any.
		File[] listFiles = file.listFiles();
		List<FileItem> lsFiles = new ArrayList<FileItem>();
		List<FileItem> lsDirectories = new ArrayList<FileItem>();
		if (listFiles != null && listFiles.length > 0) {
			for (File child : listFiles) {
				if (cancelled) {
					break;
				}
				FileItem item = new FileItem();
				item.setFile(child);
				// 0 marks an ordinary entry; the archive, image, APK and tar branches below change
				// it to 1.
				item.setItemType(0);
				final String lowerCase = item.getFileName() !=null ? item.getFileName().toLowerCase() : null;
				if (child.isDirectory()) {
					item.setThumbnailPath(folderIcon);
					lsDirectories.add(item);
				} else {
					String iconInfo = null;
					if (lowerCase != null && lowerCase.endsWith(".zip")) {
						iconInfo = zipIcon;
						item.setThumbnailPath(iconInfo);
						item.setItemType(1);
					} else if (lowerCase != null && lowerCase.endsWith(".7z")) {
						iconInfo = sevenZipIcon;
						item.setThumbnailPath(iconInfo);
						item.setItemType(1);
					} else if (lowerCase != null && lowerCase.endsWith(".iso") ||
							lowerCase != null && lowerCase.endsWith(".bin") ||
							lowerCase != null && lowerCase.endsWith(".img") ||
							lowerCase != null && lowerCase.endsWith(".mbn")) {
						iconInfo = isoIcon;
						item.setThumbnailPath(iconInfo);
						item.setItemType(1);
					}else if (lowerCase != null && lowerCase.endsWith(".rar")) {
						iconInfo = rarIcon;
						item.setThumbnailPath(iconInfo);
						item.setItemType(1);
					}else if (lowerCase != null && lowerCase.endsWith(".apk")) {
						iconInfo = apkIcon;
						item.setThumbnailPath(iconInfo);
						item.setItemType(1);
					}else if (lowerCase != null && (lowerCase.endsWith(".tar.gz") || lowerCase.endsWith(".tar") || lowerCase.endsWith(".tar.bz2"))) {
						iconInfo = tarIcon;
						item.setThumbnailPath(iconInfo);
						item.setItemType(1);
					} else {
						// icon.text is null when no activity views this MIME type or its icon is
						// not a BitmapDrawable, which sends the file to the name-based fallbacks
						// below.
						TextHolder icon = getIconInfo(child);
						item.setThumbnailPath(icon.text);
						iconInfo = icon.text;
						if (iconInfo == null) {
							if (lowerCase != null
									&& (lowerCase.endsWith(".rc") || lowerCase
											.endsWith(".sh"))) {
								iconInfo = executableIcon;
							} else if (lowerCase != null
									&& lowerCase.endsWith(".db")) {
								iconInfo = databaseIcon;
							} else if (lowerCase.endsWith(".txt")) {
								iconInfo = textIcon;
							} else {
								iconInfo = emptyIcon;
							}
						}
						// Replaces the value set from the lookup with the fallback icon when that
						// lookup gave null.
						item.setThumbnailPath(iconInfo);
					}
					lsFiles.add(item);
				}
			}
		}
		// Each group is sorted by FileItem's natural ordering, then directories are appended after
		// all files.
		Collections.sort(lsFiles);
		Collections.sort(lsDirectories);
		lsFiles.addAll(lsDirectories);

		// At the root, or when there is no parent, no ".." entry is added; otherwise the anonymous
		// subclass shows ".." and is inserted at index 0 after sorting, so it always stays first.
		if (!(file.getName().equalsIgnoreCase("/")) && file.getParentFile()!=null) {
			// add back button to parent directory.
			FileItem parent = new FileItem() {
				@Override
				public String getFileName() {
					return "..";
				}
			};
			parent.setFile(file.getParentFile());
			parent.setThumbnailPath(ImageUtils
					.drawableUri(DrawableIds.ic_back));
			lsFiles.add(0, parent);
		}
		return lsFiles;
	}

	/**
	 * mimeTypeDefault may be null when MimeTypeMap does not know the extension; the file URI comes
	 * from ImageUtils and the flags are 0.
	 */
	public List<ResolveInfo> queryViewers(File file, String mimeTypeDefault) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(ImageUtils.getFileUri(activity, file), mimeTypeDefault);
		List<ResolveInfo> list = activity.getPackageManager()
				.queryIntentActivities(intent, 0);
		return list;
	}

	public Activity getActivity() {
		return activity;
	}

	public String getCurrentPath() {
		return currentPath;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * A cache hit returns before anything else: a second ".mp3" file reuses the first one's holder
	 * without querying the package manager.
	 */
	public TextHolder getIconInfo(final File file) {
		String extension = getFileExtension(file.getName());
		TextHolder holder = iconCache.get(extension);
		if (holder != null) {
			return holder;
		}

		// An empty extension yields a fresh empty holder, which is not cached.
		if (extension == null || extension.length() < 1) {
			return new TextHolder();
		}

		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		String mimeTypeDefault = mimeTypeMap.getMimeTypeFromExtension(extension);
		holder = resolveIcon(file, mimeTypeDefault);
		iconCache.put(extension, holder);
		return holder;
	}

	public TextHolder resolveIcon(final File file, String mimeTypeDefault) {
		String extension = getFileExtension(file.getName());
		List<ResolveInfo> list = queryViewers(file, mimeTypeDefault);

		TextHolder textHolder = new TextHolder();
		if (list != null && list.size() > 0) {
			// Uses the last resolved activity; only a BitmapDrawable icon with a bitmap is saved,
			// and any other drawable leaves text null.
			ResolveInfo info = list.get(list.size() - 1);

			String appName = info.loadLabel(
					activity.getPackageManager()).toString();
			Drawable loadIcon = info
					.loadIcon(activity.getPackageManager());
			if (loadIcon != null && loadIcon instanceof BitmapDrawable) {
				BitmapDrawable drawable = (BitmapDrawable) loadIcon;
				if (drawable.getBitmap() != null) {
					Bitmap bitmap = drawable.getBitmap();
					textHolder.text = ImageUtils.saveBitmap(activity,
							bitmap, extension);
				}
			}
		}
		return textHolder;
	}

	public String getRootPath() {
		return rootPath;
	}

	public void setActivity(final Activity activity) {
		this.activity = activity;
	}

	/**
	 * Write order must match the Parcel constructor's reads; activity and cancelled are not
	 * written.
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(executableIcon);
		dest.writeString(emptyIcon);
		dest.writeString(folderIcon);
		dest.writeString(zipIcon);
		dest.writeString(rarIcon);
		dest.writeString(sevenZipIcon);
		dest.writeString(tarIcon);
		dest.writeString(databaseIcon);
		dest.writeString(textIcon);
		dest.writeString(isoIcon);
		dest.writeString(apkIcon);
		dest.writeString(rootPath);
		dest.writeString(currentPath);
		dest.writeString(homePath);
	}

}
