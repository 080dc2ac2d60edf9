/*
 * Static helpers over java.io that check, create, copy, move, delete and read files given by path
 * string. Each one reports failure through its return value (false, "error" or an empty array) and
 * prints the exception to standard output instead of throwing.
 */
package com.mirovex.directlinkgenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

class FileManager
{
	
	public FileManager()
	{}
	
	static boolean exist(String path)
	{
		File file = new File(path);
		return file.exists();
	}
	
	/**
	 * A null path gives "", for example "/a/b.txt" gives "/a", and a path with no parent part
	 * gives null from File.getParent.
	 */
	static String parentPath(String path)
	{
		String parent = "";
		if(path != null)
		{
			File file = new File(path);
			parent = file.getParent();
		}
		else
			System.out.println("parent path error : path null");
		
		return parent;
	}
	
	/**
	 * Replaces any existing content at path; the result is false only if opening or writing
	 * throws.
	 */
	static boolean createFile(String path, String text)
	{
		boolean result = true;
		
		try (FileWriter writer = new FileWriter(path)) {
			writer.write(text);
			
			writer.close();
		} catch(Exception e) {
			result = false;
			System.out.println(new StringBuffer().append("creating file error : ").append(e.toString()).toString());
		}
		
		return result;
	}
	
	/**
	 * The result is false only when an exception is thrown, so a folder that already exists also
	 * yields true.
	 */
	static boolean createFolder(String path)
	{
		boolean result = true;
		
		try {
			File file = new File(path);
			file.mkdirs();
		} catch(Exception e) {
			result = false;
			System.out.println(new StringBuffer().append("creating folder error : ").append(e.toString()).toString());
		}
		
		return result;
	}
	
	/**
	 * False both when delete refuses and when it throws.
	 */
	static boolean deleteFile(String path)
	{
		boolean result = false;
		
		try {
			File file = new File(path);
			if(file.delete())
				result = true;
		} catch(Exception e) {}
		
		return result;
	}
	
	/**
	 * Streams in 1024-byte chunks; the target is created or truncated before copying.
	 */
	static boolean copyFile(String from, String to)
	{
		try (FileInputStream reader = new FileInputStream(from); FileOutputStream writer = new FileOutputStream(to)) {
			int len;
			byte buffer[] = new byte[1024];
			while((len = reader.read(buffer)) > 0)
				writer.write(buffer, 0, len);
			
			reader.close();
			writer.close();
			
			return true;
		} catch(Exception e) {
			System.out.println(new StringBuffer().append("copy file error : ").append(e.toString()).toString());
			return false;
		}
	}
	
	/**
	 * Returns renameTo's own result, so a rename the platform refuses comes back false without any
	 * message.
	 */
	static boolean moveFile(String from, String to)
	{
		boolean result = true;
		
		try {
			File file = new File(from);
			result = file.renameTo(new File(to));
		} catch(Exception e) {
			result = false;
			System.out.println(new StringBuffer().append("move file error : ").append(e.toString()).toString());
		}
		
		return result;
	}
	
	/**
	 * Reads one character at a time into a growing string; any exception returns the literal text
	 * "error".
	 */
	static String readText(String path)
	{
		try {
			String result = "";
			FileReader txtreader = new FileReader(path);
			int y;
			while((y=txtreader.read()) != -1)
				result += (char) y;
			
			txtreader.close();
			return result;
		} catch(Exception e) {
			System.out.println(new StringBuffer().append("read text error : ").append(e.toString()).toString());
			return "error";
		}
	}
	
	/**
	 * Collects every byte into a boxed list and then unboxes it; a read failure midway returns the
	 * bytes read so far, and a missing file returns an empty array.
	 */
	static byte[] readBytes(String path)
	{
		ArrayList<Byte> bytesList = new ArrayList<Byte>();
		Byte[] bytesObj;
		byte[] bytes;
		
		try {
			FileInputStream bytereader = new FileInputStream(path);
			int y;
			while((y=bytereader.read()) != -1)
				bytesList.add(new Byte((byte) y));
			
			bytereader.close();
		} catch(Exception e) {
			System.out.println(new StringBuffer().append("reading bytes error : ").append(e.toString()).toString());
		}
		
		int size = bytesList.size();
		bytesObj = bytesList.toArray(new Byte[size]);
		bytes = new byte[size];
		
		for(int i=0; i < size; i++)
			bytes[i] = bytesObj[i].byteValue(); 
		
		return bytes;
	}
}
