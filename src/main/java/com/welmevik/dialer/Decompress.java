/*
 * Reads the archive entry by entry with ZipInputStream. A folder entry is created as a folder, and
 * each file entry is copied in 1 KB chunks to the same relative path under location. An
 * IOException from any entry stops the unzip and propagates to the caller.
 */
package com.welmevik.dialer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip file into a folder, keeping the folders inside the archive.
 */
public class Decompress {
	private final String zipFile;
	private final String location;

	public Decompress(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
	}

	public void unzip() throws IOException {
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
		byte[] buffer = new byte[1024];
		ZipEntry entry;
		while ((entry = zin.getNextEntry()) != null) {
			File target = new File(location, entry.getName());
			if (entry.isDirectory()) {
				target.mkdirs();
				continue;
			}
			// Parent folders are made for each file, since an archive need not list a folder entry
			// before its files.
			target.getParentFile().mkdirs();
			FileOutputStream fout = new FileOutputStream(target);
			int count;
			while ((count = zin.read(buffer)) != -1) {
				fout.write(buffer, 0, count);
			}
			fout.close();
			zin.closeEntry();
		}
		zin.close();
	}
}
