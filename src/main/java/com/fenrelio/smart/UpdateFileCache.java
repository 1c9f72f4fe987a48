/*
 * Keeps downloaded updates for registered files in a staging area beside the live files, and
 * promotes them on request. A live path under cache/ maps to the same path under cache/updates/,
 * and an unfinished download there carries a .download suffix. requestUpdate looks up the file's
 * URL, skips it if a staged copy exists or the stored entry is still fresh, and otherwise queues a
 * download. applyUpdate later renames the staged file over the live one and moves the store entry
 * from the url.download key to the url key.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.Date;
import java.util.Map;

class UpdateFileCache implements FileStorage {

	/**
	 * Maps each live file to its source URL. applyUpdate, isLocked and requestUpdate reject files
	 * missing from it.
	 */
	private final Map<File, String> urlsByFile;
	private final Context context;
	private final CacheStorage downloader;
	private final CachedFileLoader requestQueue;

    UpdateFileCache(Context context,
	                CacheStorage downloader,
	                CachedFileLoader requestQueue,
	                Map<File, String> urlsByFile) {
		// Keeping the application context means the cache does not hold on to the caller's own
		// context.
		this.context = context.getApplicationContext();
		this.downloader = downloader;
		this.requestQueue = requestQueue;
		this.urlsByFile = urlsByFile;
	}

	/**
	 * Returns the staged path plus .download, creating the parent folders first so the download
	 * can be written there.
	 */
	private File toDownloadFile(File file) {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(resolveFile(file).getAbsolutePath());
		String finalPath = stringBuffer.toString();
		String folder = finalPath.substring(0, finalPath.lastIndexOf(File.separator));
		new File(folder).mkdirs();
		stringBuffer.append(".download");
		return new File(stringBuffer.toString());
	}
	
	/**
	 * Maps a staged or in-progress path back to the live path. Example:
	 * /x/cache/updates/maps/a.json.download becomes /x/cache/maps/a.json.
	 */
	private static File toFinalFile(File file){
		String filePathString;
		if (file.getAbsolutePath().endsWith(".download")){			
			filePathString = file.getAbsolutePath().substring(0, file.getAbsolutePath().indexOf(".download"));
		}else{
			filePathString = file.getAbsolutePath();
		}
		filePathString = filePathString.replace("updates"+File.separator, "");
		return new File(filePathString);
	}
	
	/**
	 * True when either the finished staged file or its .download file exists.
	 */
	private boolean hasCachedFile(File file) {
		String path = resolveFile(file).getAbsolutePath();
		if (new File(path).exists()) {
			return true;
		}
		path += ".download";
		return new File(path).exists();
	}

	/**
	 * Renames the file to drop the .download suffix, which marks the staged file as complete.
	 * Other paths are left alone, and the rename result is not checked.
	 */
	private static void finishDownload(File file) {
		if (file.getAbsolutePath().endsWith(".download")){			
			String finished = file.getAbsolutePath().substring(0, file.getAbsoluteFile().toString().indexOf(".download"));
			file.renameTo(new File(finished));
		}
	}

	@Override
	public void writeFile(File file, String url, String response, long expiration) {
		finishDownload(file);
		// The store entry stays under the url.download key until promotion moves it to url.
		downloader.storeEntry(url+".download", file, response, System.currentTimeMillis(), expiration);
	}
	
	@Override
	public void writeCopy(File file, String url, String response, long expiration) {
		// Records the same response under both keys: url.download for the staged file and url for
		// the live path.
		downloader.storeEntry(url+".download", file, response, System.currentTimeMillis(), expiration);
		File copyFile = toFinalFile(file);
		downloader.storeEntry(url, copyFile, response, System.currentTimeMillis(), expiration);
	}

	@Override
	public boolean hasUpdate(File file) {
		// True when a finished staged file exists. A .download file alone does not count.
		return resolveFile(file).exists();
	}

	@Override
	public boolean applyUpdate(File file) {
		String url = urlsByFile.get(file);
		if (url != null) {
			return promoteUpdate(url, file);
		}
		Logger.logError("unregistered file: " + SdkUtils.shortPath(file));
		return false;
	}

	@Override
	public boolean promoteUpdate(String url, File file) {
		// The staged file is deleted afterwards whatever the outcome, and the store entry moves
		// only if the rename succeeded.
		File resolved = resolveFile(file);
		boolean success = resolved.renameTo(file);
		if (true == success){			
			copyFile (url, resolved);
		}else{
			Logger.write("[ CACHE ]", "failed to update file: " + SdkUtils.shortPath(resolved) + ", " + SdkUtils.shortPath(file));
		}
		FileUtils.delete(resolved);
		return success;
	}
	
	@Override
	public File resolveFile(File file) {
		StringBuffer buffer = new StringBuffer();
		String filePathString = file.getAbsolutePath();		
		buffer.append(filePathString.substring(0, filePathString.indexOf("cache/")+6));
		buffer.append("updates").append(File.separator);
		buffer.append(filePathString.substring(filePathString.indexOf("cache/") + 6));		
		File resolved = new File(buffer.toString());
		return resolved;
	}
	
	@Override
	public void copyFile(String url, File file) {
		// Copies the response of the url.download entry to the url entry and uses its timestamp as
		// the new expiration, then marks the staged entry stale.
		String response = downloader.readText(url+".download");
		File copyFile = toFinalFile (file);
		Date date = downloader.getEntryTimestamp(url+".download");
		downloader.storeEntry(url, copyFile, response, System.currentTimeMillis(), date.getTime());
		downloader.markStale(url+".download") ;
	}

	@Override
	public boolean isLocked(File file) {
		String url = urlsByFile.get(file);
		if (url != null) {
			return contains(url);
		}
		Logger.logError("unregistered file: " + SdkUtils.shortPath(file));
		return false;
	}

	@Override
	public boolean contains(String url) {
		// True once the entry's timestamp lies in the past.
		Date date = downloader.getEntryTimestamp(url);
		return date.before(new Date());
	}

	@Override
	public void requestUpdate(File file) {
		String url = urlsByFile.get(file);
		if (url != null) {
			storeFile(url, file);
		} else {
			Logger.logError("unregistered file: " + SdkUtils.shortPath(file));
		}
	}
	
	/**
	 * A download is needed only when both arguments are present, no staged or in-progress file
	 * exists, and the stored entry is no longer fresh.
	 */
	private boolean shouldUpdate(String url, File file) {
		// Pre-conditions
		if (url == null || file == null) {
			return false;
		}
		if (hasCachedFile(file)) {
			return false;
		}
		return !isFresh(url); 
	}

	private boolean isFresh(String url) {
		// An entry is fresh while its normalized date still lies in the future.
		Date date = downloader.getEntryDate(url);
		date = downloader.normalizeDate(date);
		return date.after(new Date());
	}

	@Override
	public void storeFile(String url, File file) {
		if (shouldUpdate(url, file)) {
			enqueueDownload(context, url, file);
		}
	}

	/**
	 * The download goes to the update path and expires at the store's next sync time.
	 */
	private void enqueueDownload(Context context, String url, File file) {
		// Only the scheme, host and path of the parsed URL go into the request, and the target is
		// the .download file.
		Uri uri = Uri.parse(url);
		DownloadRequest request = new DownloadRequest.Builder(context)
		.setKey("update")
		.setScheme(uri.getScheme())
		.setHost(uri.getHost())
		.setPath(uri.getPath())
		.setFile(toDownloadFile(file))
		.withExpiryDate(downloader.getLastSync())
		.build();
		requestQueue.refresh(request, null);
	}
}
