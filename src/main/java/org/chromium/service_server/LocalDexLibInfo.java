/*
 * Builds the library's path under the app's data folder from the type number and reports it as
 * JSON with existence, size in bytes and md5; for a missing file File.length gives size 0 and
 * exists is false.
 */
package org.chromium.service_server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/*
 * The local core library file of a given library type.
 */
public class LocalDexLibInfo {

  private String mLibPath;

  public LocalDexLibInfo(Context ctx, int lib_type) {
    // An absolute path built by hand from the package name; type 3 gives
    // dex_lib/castlinker_core_3.jar under it.
    mLibPath = "/data/data/" + ctx.getPackageName() + "/dex_lib/castlinker_core_"
        + lib_type + ".jar";
  }

  public String getLibPath() {
    return mLibPath;
  }

  public String getLibInfoJson() {
    File lib_file = new File(mLibPath);
    JSONObject info = new JSONObject();
    try {
      info.put("path", mLibPath);
      info.put("exists", lib_file.exists());
      info.put("size", lib_file.length());
      info.put("md5", MathProxy.getFileMd5(mLibPath));
    } catch (JSONException e) {
    }
    return info.toString();
  }
}
