/*
 * Hashes a file in 64 KB chunks, so a large library is never read whole into memory.
 */
package org.chromium.service_server;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MathProxy {

  /*
   * The file's md5 in lowercase hex; "" (which no md5 equals) when the file
   * can't be read.
   */
  public static String getFileMd5(String path) {
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      InputStream in = new FileInputStream(path);
      try {
        byte[] buffer = new byte[64 * 1024];
        int count;
        while ((count = in.read(buffer)) > 0) {
          digest.update(buffer, 0, count);
        }
      } finally {
        in.close();
      }
      StringBuilder hex = new StringBuilder();
      for (byte b : digest.digest()) {
        // %02x pads each byte to two digits, so the result is always 32 characters: byte 0x0a
        // gives "0a", not "a".
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (Exception e) {
      return "";
    }
  }
}
