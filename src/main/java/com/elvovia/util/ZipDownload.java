/*
 * Extends Download so that, once the file is fetched, postProcess unpacks it as a zip archive and
 * writes each entry to the file that nameMap assigns to its name. It returns true only when every
 * entry maps to a destination and copies without error.
 */
package com.elvovia.util;

import com.androidquery.util.AQUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipDownload extends Download {

	/**
	 * Maps each entry name inside the archive to its destination file; names must match
	 * ZipEntry.getName exactly, paths included.
	 */
	private Map<String, File> nameMap;
	
	public ZipDownload(File target, Map<String, File> nameMap, long length, String url, String proxyHost, int proxyPort) {
		super(target, length, url, proxyHost, proxyPort);
		this.nameMap = nameMap;
	}
	
	
	/**
	 * Entries are written in archive order, and each output stream is closed in the inner finally.
	 * On an unknown entry or any exception it returns false, and entries written before that point
	 * stay on disk.
	 */
	protected boolean postProcess(File file){
		
		
		AQUtility.debug("post process", file);
		ZipInputStream zipIn = null;
		OutputStream os = null;
		try {

			zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));

			ZipEntry ze;
			while ((ze = zipIn.getNextEntry()) != null) {
				try {

					String filename = ze.getName();
					
					File dest = nameMap.get(filename);
					if(dest == null){
						// an entry not in the name map aborts the extraction
						return false;
					}else{
						
						os = new BufferedOutputStream(new FileOutputStream(dest));

						AQUtility.copy(zipIn, os);
						os.flush();
						
						AQUtility.debug("zip decompressed", dest.getAbsolutePath() + ":" + dest.length());
					}
					
				} finally {
					AQUtility.close(os);
				}

			}

		} catch (Exception e) {
			AQUtility.report(e);
			return false;
		}finally {
			AQUtility.close(zipIn);
		}
		
		return true;
		
	}
}
