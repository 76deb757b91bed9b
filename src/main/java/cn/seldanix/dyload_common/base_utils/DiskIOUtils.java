/*
 * Small file-system helpers over java.io.File, android.system.Os and java.nio.file. The boolean
 * methods report failure by their result, and the rename and symlink ones also log it; createDir
 * and chmod turn failure into an IOException instead.
 */
package cn.seldanix.dyload_common.base_utils;

import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DiskIOUtils {

	private final static String TAG = "DiskIOUtils";

	public static boolean isFileExist(String path) {
		// A null path gives false here, because new File(null) would throw.
		return path != null && new File(path).exists();
	}

	public static boolean deleteFileOrDir(String path) {
		File file = new File(path);
		// Children go first, depth-first, because File.delete fails on a non-empty directory; if
		// listFiles gives null, only the path itself is tried.
		File[] children = file.isDirectory() ? file.listFiles() : null;
		if (children != null) {
			for (File child : children) {
				deleteFileOrDir(child.getPath());
			}
		}
		// Only this last delete decides the result, so a child that stays behind leaves the
		// directory non-empty and makes it false.
		return file.delete();
	}

	public static void createDir(String path) throws IOException {
		File dir = new File(path);
		// An existing directory counts as success; a plain file at the path makes mkdirs fail and
		// ends in the exception.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("can't create dir: " + path);
		}
	}

	public static void chmod(String path, int mode) throws IOException {
		try {
			Os.chmod(path, mode);
		} catch (ErrnoException e) {
			// ErrnoException is wrapped so callers handle the single IOException type, with the
			// errno kept as the cause.
			throw new IOException("chmod " + path + " failed", e);
		}
	}

	public static boolean renameFile(String from, String to) {
		boolean ret = new File(from).renameTo(new File(to));
		if (!ret) {
			Log.w(TAG, "rename " + from + " to " + to + " failed");
		}
		return ret;
	}

	public static boolean createSymlink(String target, String link) {
		try {
			// Files.createSymbolicLink takes the link first and its target second, the reverse of
			// this method's parameters; it fails when link already exists.
			Files.createSymbolicLink(Paths.get(link), Paths.get(target));
			return true;
		} catch (Exception e) {
			Log.w(TAG, "symlink " + link + " -> " + target + " failed", e);
			return false;
		}
	}
}
