/*
 * Binder stub that loads a service implementation from a dex file at run time and forwards to it,
 * plus a token-based channel for reading and writing files under the app data directory. The dex
 * is loaded once: ten seconds after construction, on request through loadLibrary (posted to the
 * main thread), or synchronously in getICastLinkerService. A shared lock and the null check on the
 * loaded binder keep it to one instance. After loading, the reflected lifecycle methods are cached
 * and called from onStartCommand, killService and the bootup path. Remote files are looked up by
 * string tokens kept in a synchronized map until closed.
 */
package org.chromium.service_server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import com.seldanix.service_client.ICastLinkerServiceProxy;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ICastLinkerServiceProxyImpl extends ICastLinkerServiceProxy.Stub {

  private static final String TAG = "ICastLinkerServiceProxyImpl";

  private Context mContext = null;
  /**
   * Loads posted here run on the main thread, whereas getICastLinkerService loads on the calling
   * binder thread.
   */
  private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
  /**
   * Stays null until the dex class is constructed and all four methods are found, so non-null
   * means fully loaded.
   */
  private IBinder mICastLinkerServiceImpl = null;

  /**
   * Guards the check-and-load so concurrent callers on binder and main threads create at most one
   * implementation.
   */
  private Object mLoadLibraryLock = new Object();
  private Method mCastLinkerServiceImpl_RegisterContents = null;
  private Method mCastLinkerServiceImpl_OnTearDown = null;
  private Method mCastLinkerServiceImpl_StopServiceKeeper = null;
  private Method mCastLinkerServiceImpl_OnDeviceBootup = null;

  private LocalDexLibInfo mLocalDexLibInfo = null;

  /**
   * Set by a DeviceBootup start command; a load that happens later sees it and calls
   * OnDeviceBootup on the new instance.
   */
  private boolean mServiceStartedOnBootup = false;
  private Map<String, RemoteFile> mRemoteFileMap =
      Collections.synchronizedMap(new HashMap<String, RemoteFile>());
  /**
   * Only ever incremented, so tokens are not reused after a file is closed.
   */
  private int mRemoteFileMaxIndex = 0;

  private Runnable autoLoadLibrary = new Runnable() {
    @Override
    public void run() {
      Log.i(TAG, "Do auto LoadLibrary");
      loadLibrary();
    }
  };

  public ICastLinkerServiceProxyImpl(Context ctx) {
    Log.i(TAG, "CastLinker starting");
    mContext = ctx;
    // Fallback load after ten seconds; loadLibraryInternal removes this callback, so any earlier
    // load cancels it.
    mMainThreadHandler.postDelayed(autoLoadLibrary, 10000);
  }

  /**
   * Loads synchronously on the caller's thread if needed, and still returns null when loading
   * failed, so callers must handle null.
   */
  @Override
  public IBinder getICastLinkerService() {
    if (null == mICastLinkerServiceImpl) {
      if (null == mLocalDexLibInfo) {
        mLocalDexLibInfo = new LocalDexLibInfo(mContext, 1);
      }
      loadLibraryInternal();
    }

    if (null == mICastLinkerServiceImpl) {
      Log.e(TAG, "getICastLinkerService(): " +
                 "mICastLinkerServiceImpl is null*****************");
    }
    return mICastLinkerServiceImpl;
  }

  @Override
  public void loadLibrary() {
    if (null == mLocalDexLibInfo) {
      mLocalDexLibInfo = new LocalDexLibInfo(mContext, 1);
    }
    this.mMainThreadHandler.post(new Runnable() {

      @Override
      public void run() {
        loadLibraryInternal();
      }
    });
  }

  @Override
  public String getDynamicLibraryFileInfo() {
    if (null == mLocalDexLibInfo) {
      mLocalDexLibInfo = new LocalDexLibInfo(mContext, 1);
    }
    return mLocalDexLibInfo.getLibInfoJson();
  }

  @Override
  public boolean isDynamicLibraryLoaded() {
    return (mICastLinkerServiceImpl!=null);
  }

  @Override
  public void killService() throws RemoteException {
    this.mMainThreadHandler.post(new Runnable() {

      @Override
      public void run() {
        stopServiceKeeper();
        onTearDown();
        ((Service)mContext).stopSelf();
        System.exit(0);
      }
    });
  }

  @Override
  public synchronized String openRemoteFile(String file_sub_path) throws RemoteException {
    RemoteFile remote_file = new RemoteFile(file_sub_path);
    if (remote_file.file_ == null) {
      return null;
    }
    String file_map_token = "0" + mRemoteFileMaxIndex;
    mRemoteFileMaxIndex++;
    mRemoteFileMap.put(file_map_token, remote_file);
    return file_map_token;
  }

  @Override
  public int readFileData(String file_map_token, byte[] data,
      int byte_offset, int data_max_size) throws RemoteException {
    RemoteFile remote_file = mRemoteFileMap.get(file_map_token);
    return remote_file!=null ? remote_file.readData(data, byte_offset, data_max_size) : -1;
  }

  @Override
  public void transFileData(String file_map_token, byte[] data, int byte_offset,
      int data_size) throws RemoteException {
    RemoteFile remote_file = mRemoteFileMap.get(file_map_token);
    if (remote_file!=null) {
      remote_file.putData(data, byte_offset, data_size);
    }
  }

  @Override
  public void closeRemoteFile(String file_map_token) throws RemoteException {
    RemoteFile remote_file = mRemoteFileMap.get(file_map_token);
    if (remote_file != null) {
      remote_file.closeFile();
      mRemoteFileMap.remove(file_map_token);
    }
  }

  @Override
  public void swapDexFile(String dex_file_md5) throws RemoteException {
    if (mLocalDexLibInfo == null) {
      mLocalDexLibInfo = new LocalDexLibInfo(mContext, 1);
    }
    String new_lib_file_name = mLocalDexLibInfo.getLibPath() + "_new";

    if (MathProxy.getFileMd5(new_lib_file_name).equals(dex_file_md5)) {
      File old_lib_file = new File(mLocalDexLibInfo.getLibPath());
      File new_lib_file = new File(new_lib_file_name);
      old_lib_file.delete();
      new_lib_file.renameTo(old_lib_file);
    }
    else {
      Log.e(TAG, "swapDexFile(): md5 mismatch");
    }

  }

  /**
   * Dispatches on the MessageType extra: "ContentsReigster" passes the whole intent to
   * RegisterContents, "DeviceBootup" calls OnDeviceBootup; intents without extras or without that
   * key are ignored.
   */
  public void onStartCommand(Intent intent) {
    if(intent!=null){
        Bundle intent_extra = intent.getExtras();
        if (intent_extra!=null&&intent_extra.getString("MessageType")!=null){
        if(intent_extra.getString("MessageType")
        .equals("ContentsReigster")){
        // Before the library loads, a registration is dropped rather than queued.
        if (mCastLinkerServiceImpl_RegisterContents!=null) {
          try{
            mCastLinkerServiceImpl_RegisterContents.invoke(mICastLinkerServiceImpl, intent);
          }
          catch (Exception e) {
            Log.e(TAG, "RegisterContents invoke failed");
          }
        }
      }
      else if (intent_extra.getString("MessageType")
               .equals("DeviceBootup")) {
        // Recorded first so that a load triggered here or later still delivers the bootup call.
        mServiceStartedOnBootup = true;
        if (mCastLinkerServiceImpl_OnDeviceBootup!=null) {
          try{
            mCastLinkerServiceImpl_OnDeviceBootup.invoke(mICastLinkerServiceImpl);
          }
          catch (Exception e) {
            Log.e(TAG, "OnDeviceBootup invoke failed..");
          }
        }
        else{
          // Not loaded yet: the posted load sees mServiceStartedOnBootup and calls OnDeviceBootup
          // itself.
          loadLibrary();
        }
      }
    }
  }
}

  /**
   * Does nothing if the library never loaded; invocation errors are only logged.
   */
  public void onTearDown() {
    if (mCastLinkerServiceImpl_OnTearDown!=null) {
      try{
        mCastLinkerServiceImpl_OnTearDown.invoke(mICastLinkerServiceImpl);
      }catch (Exception e) {
        Log.e(TAG, "OnTearDown invoke failed");
      }
    }
  }

  private void stopServiceKeeper() {
    if (mCastLinkerServiceImpl_StopServiceKeeper!=null) {
      try{
      mCastLinkerServiceImpl_StopServiceKeeper.invoke(mICastLinkerServiceImpl);
      }catch (Exception e) {
        Log.e(TAG, "OnTearDown invoke failed");
      }
    }
  }

  private void loadLibraryInternal() {
    // Cancels the pending ten-second load, since this call does the work now.
    mMainThreadHandler.removeCallbacks(autoLoadLibrary);
    synchronized (mLoadLibraryLock) {
      if (null == mICastLinkerServiceImpl) {
        Log.i(TAG, "loadLibrary(): do loadLibrary");

        String dex_output_path = "/data/data/" + mContext.getPackageName()
                          + "/dex_output_service/";
        // mLocalDexLibInfo must already be set; every caller creates it first.
        String dex_path = mLocalDexLibInfo.getLibPath();
        try{
          // A failure here is only logged, and loading still goes on.
          DiskIOUtils.createDir(dex_output_path);
        }catch (IOException e) {
          Log.e(TAG, "loadLibrary(): create output path failed, path=" + dex_output_path );
        }
        // Classes not found in the dex are looked up through the system class loader.
        ClassLoader parent_loader = ClassLoader.getSystemClassLoader();

        DexClassLoader loader = new DexClassLoader(dex_path, dex_output_path, null, parent_loader);
        try{
          // The class needs a public constructor taking a Context, and all four methods must be
          // declared on that class itself, because getDeclaredMethod does not search superclasses.
          Class<?> impl_class = loader.loadClass("com.seldanix.service_server_core.ICastLinkerServiceImpl");
          Constructor<?> impl_constructor = impl_class.getConstructor(Context.class);
          Log.i(TAG, "mContext=" + mContext);
          Object instance = impl_constructor.newInstance(mContext);
          Log.i(TAG, "loadLibrary(): create ICastLinkerServiceImpl success");

          mCastLinkerServiceImpl_RegisterContents =
              impl_class.getDeclaredMethod("RegisterContents", Intent.class);
          mCastLinkerServiceImpl_OnTearDown =
              impl_class.getDeclaredMethod("OnTearDown");
          mCastLinkerServiceImpl_StopServiceKeeper =
              impl_class.getDeclaredMethod("StopServiceKeeper");
          mCastLinkerServiceImpl_OnDeviceBootup =
              impl_class.getDeclaredMethod("OnDeviceBootup");

          // Assigned only after every lookup succeeded; an exception earlier leaves the field
          // null, so a later call retries the load.
          mICastLinkerServiceImpl = (IBinder)instance;
          // A load shortly after the device booted counts as a bootup as well
          if (mServiceStartedOnBootup || SystemClock.elapsedRealtime()<50000) {
            // Posted to the main thread instead of being called while the lock is held.
            mMainThreadHandler.post(new Runnable() {
              public void run() {
                try{
                  mCastLinkerServiceImpl_OnDeviceBootup.invoke(mICastLinkerServiceImpl);
                }
                catch (Exception e) {
                  Log.e(TAG, "invoke OnDeviceBootup failed");
                }
              }
            });
          }
        }
        catch (Exception e) {
          // Any failure in loading, construction or lookup is logged and leaves the library
          // unloaded.
          e.printStackTrace();

          StringWriter sw = new StringWriter();
          e.printStackTrace(new PrintWriter(sw, true));
          Log.e(TAG, "==========");
          Log.e(TAG, sw.toString());
          Log.e(TAG, "Class error");
          return;
        }
      }
      else {
        Log.i(TAG, "loadLibrary(): Library already loaded");
      }
    }
  }

  /**
   * One file opened through openRemoteFile, with separate, lazily opened input and output streams;
   * file_ stays null when the path is rejected.
   */
  private class RemoteFile {
    public RemoteFile(String sub_file_path) {
      String base_path = "/data/data/" + mContext.getPackageName();
      // sub_file_path is appended as given, so "a/b.txt" becomes the data dir plus "/a/b.txt", and
      // the parent "a" directory is created.
      String file_path = base_path + "/" + sub_file_path;
      if (!isInsideDir(base_path, file_path)) {
        Log.e(TAG, "RemoteFile(): path outside data dir, path=" + file_path);
        return;
      }
      try{
        DiskIOUtils.createDir(file_path.substring(0, file_path.lastIndexOf("/")));
      }
      catch (IOException e) {
        Log.e(TAG, "RemoteFile(): create path failed, path=" + file_path.substring(0, file_path.lastIndexOf("/")));
      }
      file_ = new File(file_path);
    }

    /**
     * Compares canonical paths, which resolve ".." and symlinks, so "../other" lands outside and
     * fails. Requiring the trailing separator also rejects the directory itself and siblings whose
     * names merely begin with the package name.
     */
    private boolean isInsideDir(String dir_path, String file_path) {
      try{
        String dir = new File(dir_path).getCanonicalPath();
        String file = new File(file_path).getCanonicalPath();
        return file.startsWith(dir + File.separator);
      }
      catch (IOException e) {
        return false;
      }
    }

    public void putData(byte[] data, int byte_offset, int data_size) {
      try{
        if (null == output_stream_) {
          // Opening truncates an existing file, so the first write to a token replaces its
          // contents; later writes append through the same stream.
          output_stream_ = new FileOutputStream(file_);
        }
        // Errors are only logged, so the binder caller gets no failure signal.
        output_stream_.write(data, byte_offset, data_size);
      }catch (IOException e) {
        Log.e(TAG, "putData: IO error ");
      }
      catch (Exception e) {
        Log.e(TAG, "putData: lang error ");
      }
    }

    /**
     * Each read continues where the previous read on this token ended; returns -1 at end of file
     * or on any error.
     */
    public int readData(byte[] data, int byte_offset, int data_max_size) {
      int read_cnt = -1;
      try{
        if (null == input_stream_) {
          input_stream_ = new FileInputStream(file_);
        }
        read_cnt = input_stream_.read(data, byte_offset, data_max_size);
      }catch (IOException e) {
        Log.e(TAG, "readData: IO error ");
      }
      catch (Exception e) {
        Log.e(TAG, "readData: lang error ");
      }
      return read_cnt;
    }

    /**
     * Closes each stream independently, so a failure on one still closes the other.
     */
    public void closeFile() {
      if (input_stream_!=null) {
        try{
          input_stream_.close();
        }catch (IOException e) {
          Log.e(TAG, "closeFile close input stream failed");
        }
        input_stream_ = null;
      }

      if (output_stream_!=null) {
        try{
          output_stream_.close();
        }catch (IOException e) {
          Log.e(TAG, "closeFile close input stream failed");
        }
        output_stream_ = null;
      }
    }

    File file_ = null;
    FileInputStream input_stream_ = null;
    FileOutputStream output_stream_ = null;
  }
}
