package com.seldanix.service_client;

interface ICastLinkerServiceProxy {
  IBinder getICastLinkerService();
  void loadLibrary();
  String getDynamicLibraryFileInfo();
  boolean isDynamicLibraryLoaded();
  void killService();
  String openRemoteFile(String file_sub_path);
  int readFileData(String file_map_token, out byte[] data, int byte_offset, int data_max_size);
  void transFileData(String file_map_token, in byte[] data, int byte_offset, int data_size);
  void closeRemoteFile(String file_map_token);
  void swapDexFile(String dex_file_md5);
}
