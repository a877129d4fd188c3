/*
 * Downloads a URL into the app's private files directory under the given file name, then unpacks
 * an archive named PhoneUI.zip from that same directory into it and deletes the archive. The
 * download goes through a URLConnection with 30-second timeouts and is copied to disk in 1 KB
 * chunks. The unzip step always uses the fixed name PhoneUI.zip, whatever fileName is. Any
 * IOException is logged and rethrown to the caller.
 */
package com.welmevik.dialer;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class UrlServices {
	
	private String rootPath=null;
	private File root;
	
	public void DownloadFromUrl(Context context,String DownloadUrl, String fileName) throws IOException {
        try 
        {
        	 // The path is stored in the field and reused for both the output file and the archive
        	 // location.
        	 rootPath = context.getFilesDir().getAbsolutePath();
        	 
  
             URL url = new URL(DownloadUrl);
             File file =new File(rootPath,fileName);
  
                  long startTime = System.currentTimeMillis();
                  Log.d("DownloadManager", "download begining");
                  Log.d("DownloadManager", "download url:" + url);
                  Log.d("DownloadManager", "downloaded file name:" + fileName);

                  /* Open a connection to that URL. */
                  URLConnection ucon = url.openConnection();
                  
                  // Both timeouts are in milliseconds, so 30000 is 30 seconds. Without them, a
                  // stalled server could block the calling thread indefinitely.
                  ucon.setConnectTimeout(30000);
                  ucon.setReadTimeout(30000);
                  
                  ucon.connect();
      
                  /* Define InputStreams to read from the URLConnection. */
                  InputStream is = ucon.getInputStream();
                  FileOutputStream fos = new FileOutputStream(file);
      
                  /*
                   * Read bytes to the Buffer until there is nothing more to read(-1).
                   */
                  byte[] data = new byte[1024];
                  
                  int count;
          		// read returns -1 at end of stream. A read can fill fewer than 1024 bytes, so only
          		// the first count bytes are written.
          		while ((count = is.read(data)) != -1) {
          			fos.write(data, 0, count);
          		}
  
                  //close all
                  fos.flush();
                  fos.close();
                  is.close();
                  
                  final String ThemepackFile = rootPath + "/" + "PhoneUI.zip";
                  // The destination is the same directory, with a trailing slash appended.
                  Decompress d = new Decompress(ThemepackFile, rootPath+"/");
                  d.unzip();
                  
                  File f = new File(ThemepackFile);
                  // The archive is removed once extracted, so only the unpacked files stay on
                  // disk.
                  f.delete();
                  
                  // Integer division drops fractions, so 2500 ms is logged as 2 sec.
                  Log.d("DownloadManager", "download ready in"
                                  + ((System.currentTimeMillis() - startTime) / 1000)
                                  + " sec");
                  
        } catch (IOException e) {
                  Log.d("DownloadManager", "Error: " + e);
                  // The exception is rethrown after logging, so the caller still sees the failure.
                  throw e;
        }
 
  }
}
