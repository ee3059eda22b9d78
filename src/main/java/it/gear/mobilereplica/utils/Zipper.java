/*
 * Builds a zip at one path from a list of file paths, streaming each file through
 * Common.copyStream into its own entry.
 */
package it.gear.mobilereplica.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes files into one zip archive, each as an entry named by its file name.
 */
public class Zipper {

	private final String[] mFiles;
	private final String mZipFilePath;

	public Zipper(String[] files, String zipFilePath) {
		mFiles = files;
		mZipFilePath = zipFilePath;
	}

	public void zip() throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(mZipFilePath))) {
			for (String file : mFiles) {
				// Only the bare name is kept, so two inputs with the same name in different
				// folders give a duplicate entry name, which ZipOutputStream rejects with a
				// ZipException.
				out.putNextEntry(new ZipEntry(new File(file).getName()));
				try (InputStream in = new FileInputStream(file)) {
					Common.copyStream(in, out);
				}
				out.closeEntry();
			}
		}
	}
}
