package com.torberel.utils;

import com.torberel.core.ui.common.ProgressView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JProgressBar;
import javax.swing.filechooser.FileSystemView;

/**
 * File, folder, zip and file-name helpers.
 */
public class FileUtils {

	/** Characters a file name may not hold on any of the supported systems. */
	private static final String ILLEGAL_CHARS = "\\/:*?\"<>|";

	public static void copyFile(File src, File dest) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dest);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Copies a file, or a folder with everything below it.
	 */
	public static void copyTree(File src, File dest) throws IOException {
		if (!src.isDirectory()) {
			copyFile(src, dest);
			return;
		}
		dest.mkdirs();
		File[] children = src.listFiles();
		for (int i = 0; i < children.length; i++)
			copyTree(children[i], new File(dest, children[i].getName()));
	}

	/**
	 * Deletes a file, or a folder with everything below it.
	 *
	 * @return true if it is gone
	 */
	public static boolean deleteRecursively(File file) {
		if (file == null)
			return false;
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			deleteRecursively(children[i]);
		return file.delete() || !file.exists();
	}

	public static boolean deleteFile(File file) {
		return deleteRecursively(file);
	}

	public static boolean deleteTree(File file) {
		return deleteRecursively(file);
	}

	public static boolean deleteDirectory(File dir) {
		return deleteRecursively(dir);
	}

	public static File ensureDirectory(File dir) {
		dir.mkdirs();
		return dir;
	}

	/**
	 * The canonical form of a path (links and "..", "." resolved); the path itself when that fails.
	 */
	public static File resolveDirectory(File dir) {
		try {
			return dir.getCanonicalFile();
		} catch (IOException e) {
			return dir.getAbsoluteFile();
		}
	}

	/**
	 * Makes a file writable again, so it can be replaced.
	 */
	public static void clearAttributes(File file) {
		file.setWritable(true);
	}

	/**
	 * The given file, or the first of "name(1).ext", "name(2).ext", ... that does not exist yet.
	 */
	public static File getUniqueFile(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		for (int i = 1; file.exists(); i++)
			file = new File(file.getParentFile(), base + "(" + i + ")" + ext);
		return file;
	}

	/**
	 * The user's default folder for file choosers.
	 */
	public static File getDefaultDirectory() {
		return FileSystemView.getFileSystemView().getDefaultDirectory();
	}

	public static boolean containsIllegalCharacters(String name) {
		for (int i = 0; i < name.length(); i++) {
			if (ILLEGAL_CHARS.indexOf(name.charAt(i)) >= 0)
				return true;
		}
		return false;
	}

	/**
	 * The name with every character that a file name may not hold replaced by c.
	 */
	public static String replaceInvalidChars(String name, char c) {
		if (name == null)
			return null;
		StringBuffer sb = new StringBuffer(name);
		for (int i = 0; i < sb.length(); i++) {
			if (ILLEGAL_CHARS.indexOf(sb.charAt(i)) >= 0)
				sb.setCharAt(i, c);
		}
		return sb.toString();
	}

	public static String sanitizeName(String name) {
		return replaceInvalidChars(name, '_');
	}

	public static String emptyIfNull(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Accepts files whose name ends with the extension, in any case (e.g. ".XML").
	 */
	public static FileFilter extensionFilter(final String extension) {
		return new FileFilter() {
			public boolean accept(File f) {
				return f.isFile() && f.getName().toLowerCase().endsWith(extension.toLowerCase());
			}
		};
	}

	/**
	 * All files below the folder, at any depth, that the filter accepts (all when it is null).
	 */
	public static File[] listFilesRecursive(File dir, FileFilter filter) {
		List result = new ArrayList();
		collectFiles(dir, filter, result);
		return (File[]) result.toArray(new File[result.size()]);
	}

	private static void collectFiles(File dir, FileFilter filter, List result) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory())
				collectFiles(files[i], filter, result);
			else if (filter == null || filter.accept(files[i]))
				result.add(files[i]);
		}
	}

	public static void addFileToZip(File file, String entryName, ZipOutputStream zip) throws IOException {
		zip.putNextEntry(new ZipEntry(entryName));
		InputStream in = new FileInputStream(file);
		try {
			copy(in, zip);
		} finally {
			in.close();
		}
		zip.closeEntry();
	}

	public static void zipFolder(File dir, File zipFile) throws IOException {
		zipFolder(dir, zipFile, null);
	}

	/**
	 * Zips every file below dir, with paths relative to dir; the bar, when given, advances one
	 * step a file.
	 */
	public static void zipFolder(File dir, File zipFile, JProgressBar progress) throws IOException {
		File[] files = listFilesRecursive(dir, null);
		int prefix = dir.getAbsolutePath().length() + 1;
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			for (int i = 0; i < files.length; i++) {
				addFileToZip(files[i], files[i].getAbsolutePath().substring(prefix).replace(File.separatorChar, '/'), zip);
				if (progress != null)
					progress.setValue(i + 1);
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * Unpacks every entry of the zip file below destDir; the view, when given, advances one step
	 * an entry.
	 */
	public void unzip(File zipFile, File destDir, ProgressView progress) throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
			if (progress != null)
				progress.startProgress(zip.size());
			int i = 0;
			for (Enumeration e = zip.entries(); e.hasMoreElements(); i++) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				File dest = new File(destDir, entry.getName());
				File base = destDir.getCanonicalFile();
				File f = dest.getCanonicalFile();
				while (f != null && !f.equals(base))
					f = f.getParentFile();
				if (f == null)
					throw new IOException("Zip entry lies outside the target folder: " + entry.getName());
				if (entry.isDirectory()) {
					dest.mkdirs();
				} else {
					dest.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					OutputStream out = new FileOutputStream(dest);
					try {
						copy(in, out);
					} finally {
						in.close();
						out.close();
					}
				}
				if (progress != null)
					progress.updateProgress(i);
			}
		} finally {
			zip.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
	}

	/**
	 * Orders files by folder, then by name, so the files of one folder stay together.
	 */
	public static class SubDirectoryFiles implements Comparator {
		public int compare(Object o1, Object o2) {
			File f1 = (File) o1;
			File f2 = (File) o2;
			int c = String.valueOf(f1.getParent()).compareTo(String.valueOf(f2.getParent()));
			return c != 0 ? c : f1.getName().compareTo(f2.getName());
		}
	}
}
