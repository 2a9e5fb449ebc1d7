/*
 * Minimal HTTP POST helper for the crash agent. postJson sends a JSON body with an Upload-Json
 * header built from the request mode. It returns the response body only for status 200. Any other
 * status, and any malformed URL or I/O error, is logged and yields an empty string, which callers
 * check with TextUtils.isEmpty. readBytes drains the response stream into memory for readString.
 */
package com.testin.agent.crash;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import com.testin.agent.base.Logger;
import com.testin.agent.util.CrashStorage;

public class HttpUtils {
  private static String readString(InputStream inputStream) throws IOException {
    byte[] buffer = readBytes(inputStream);
    // Decodes with the platform default charset, which is UTF-8 on Android.
    return new String(buffer);
  }

  public static String postJson(String uri, String uploadData, String requestMode, int timeOut) {
    String response = "";
    Logger.info("HttpHandler", "HTTP post : " + uri + " and post data is :" + uploadData);

    // Content-Length must match this byte count, not the number of characters. For example, a
    // non-ASCII character takes more than one byte.
    byte[] body = uploadData.getBytes();
    try {
      URL url = new URL(uri);
      HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();

      httpURLConnection.setDoOutput(true);

      httpURLConnection.setUseCaches(false);
      // The same value bounds both connecting and each read, so one call can wait up to about
      // twice timeOut.
      httpURLConnection.setConnectTimeout(timeOut);
      
      httpURLConnection.setReadTimeout(timeOut);
      httpURLConnection.setRequestMethod("POST");
   
      httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
   
      httpURLConnection.setRequestProperty("Charset", "UTF-8");

      httpURLConnection.setRequestProperty("Content-Length", String.valueOf(body.length));

      httpURLConnection.setRequestProperty("Content-Type", "application/json");
      // The header value depends on the mode, such as "register", "submore" or "sdkcatch", and is
      // built by CrashStorage.
      httpURLConnection.addRequestProperty("Upload-Json", CrashStorage.buildUploadHeader(requestMode));
    
      OutputStream outputStream = httpURLConnection.getOutputStream();
    
      outputStream.write(body);
      // The body must be fully written before getResponseCode, which completes the request and
      // reads the status.
      outputStream.close();
    
      int resCode = httpURLConnection.getResponseCode();
      // Only 200 counts as success. Any other 2xx code also returns "".
      if (resCode == HttpURLConnection.HTTP_OK) {
        InputStream inputStream = httpURLConnection.getInputStream();
        response = readString(inputStream);
        Logger.info("HttpHandler", "HTTP result : " + response);

      } else {
        Logger.info("HttpHandler", "HTTP resCode : " + resCode);

      } 
    } catch (MalformedURLException malformedURLException) {      
      Logger.error("HttpHandler", "an error occured, because " + malformedURLException.toString());
      
    } catch (IOException iOException) {    
      Logger.error("HttpHandler", "an error occured, because " + iOException.toString());
    } 
    // Still "" unless a 200 body was read.
    return response;
  }

  private static byte[] readBytes(InputStream inputStream)
    throws IOException
  {
    // Reads in 1024-byte chunks until read returns -1. For example, a 2500-byte body arrives as
    // 1024, 1024 and 452 bytes.
    byte[] buffer = new byte[1024];
    int len = -1;
    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    while ((len = inputStream.read(buffer)) != -1) {
      outStream.write(buffer, 0, len);
    }
    outStream.close();
    return outStream.toByteArray();
  }
}
