/*
 * File helpers for Download and for paths under the external storage root, where each path is
 * appended to the root after a "/". Failures are logged through AQUtility and reported as null or
 * as no action, never thrown, except by checkCreateFile, which throws IOException to its caller.
 */
package com.elvovia.util;

import android.os.Environment;

import com.androidquery.util.AQUtility;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtility {
	
	/**
	 * Creates missing parent directories, then an empty file, only when target is absent; an
	 * existing file is left as it is.
	 */
	public static void checkCreateFile(File target) throws IOException{
		
		if(!target.exists()){
			
			File parent = target.getParentFile();
			
			if(!parent.exists()){		
				parent.mkdirs();
			}
			
			target.createNewFile();
		}
		
	}
	
	/**
	 * Writes only when the file is missing or override is true; the FileWriter opens without
	 * append, so the old content is replaced.
	 */
	public static void save(String path, String data, boolean override) {
		
		File file = new File(Environment.getExternalStorageDirectory() + "/" + path);
		
		if(!file.exists() || override) {
			
			try{
				checkCreateFile(file);
			}catch(IOException e){
				AQUtility.debug(e);
				return;
			}
			
			FileWriter fw = null;
			
			try{
				
				fw = new FileWriter(Environment.getExternalStorageDirectory() + "/" + path, false);
				fw.write(data);
				
			}catch (IOException e) {
				AQUtility.debug(e);
			} finally {
				try {
					if (fw != null) {
						fw.flush();
						fw.close();
					}
				} catch (IOException e) {
					AQUtility.debug(e);
				}
			}
			
		}
	}
	
	
	/**
	 * True only if every named file exists; the loop stops at the first missing file, and an empty
	 * array returns false.
	 */
	public static boolean isExists(String path, String[] filenames)
	{
		boolean isExist = false;
		
		for(String filename : filenames)
		{
			String existPath = Environment.getExternalStorageDirectory() + "/" + path +  "/" + filename;
			File file = new File(existPath);
			isExist = file.exists();
			if(!isExist)
				break;
		}
		
		return isExist;
	}
	
	public static void deleteFiles(String path, String[] filenames)
	{
		for(String filename : filenames)
			deleteFile(path, filename);
	}
	
	/**
	 * A missing file is skipped silently.
	 */
	public static void deleteFile(String path,  String filename)
	{
		String deletePath = Environment.getExternalStorageDirectory() + "/" + path +  "/" + filename;
		File file = new File(deletePath);
		if (file.exists())
			file.delete();
	}
	
	/**
	 * Reads the whole file into an array sized from its length; a missing file or any read error
	 * returns null.
	 */
	public static byte[] toByteArray(String path) {
		
		String cp = Environment.getExternalStorageDirectory() + "/" + path;
		
		byte[] byteArray = null;
		DataInputStream dis = null;
		
		try{
			File f = new File(cp);
			if(f.exists())
			{
				byteArray = new byte[(int) f.length()];
				dis = new DataInputStream(new FileInputStream(f));
				dis.readFully(byteArray);
			}
		}catch(Exception e){
			AQUtility.debug(e);
			byteArray = null;
		}finally{
			AQUtility.close(dis);
		}
		
		return byteArray;
	}
	
	public static JSONObject readJSON(String path)
	{
		JSONObject jo = null;
		Scanner scanner = null;
		try
		{
			String cp = Environment.getExternalStorageDirectory() + "/" + path;
			
			File file = new File(cp);
			// The file length only presizes the builder; lines are rejoined with the platform line
			// separator before parsing.
			StringBuilder fileContents = new StringBuilder((int)file.length());
			scanner = new Scanner(file);
			String lineSeparator = System.getProperty("line.separator");
			
		    try 
			{
		        while(scanner.hasNextLine()) 
		        {        
		          fileContents.append(scanner.nextLine() + lineSeparator);
		        }
		        
		        String JSONText = fileContents.toString();
		        jo = new JSONObject(JSONText);
		        
		        AQUtility.debug("jo", jo.toString());
		        
		        
		    } 
			finally
			{
		      scanner.close();
		    }
		}
		catch(FileNotFoundException fe)
		{
			AQUtility.debug(fe);
		}
		catch(JSONException je)
		{
			AQUtility.debug(je);
		}
		
		return jo;
	}
	
	/**
	 * Returns null when the file cannot be read or parsed, when key is absent, or when its value
	 * is not an array (getJSONArray throws, and the exception is caught).
	 */
	public static JSONArray readJSON(String path, String key)
	{
		JSONArray ja = null;
		JSONObject jo = null;
		try
		{
			jo = readJSON(path);
			
			if(jo != null)
			{
				if(jo.has(key))
				{
					ja = jo.getJSONArray(key);
				}
			}
		}
		catch(JSONException je)
		{
			AQUtility.debug(je);
		}
		
		return ja;
	}

	
}
