/*
 * Wraps a Baidu LocationClient in a lazily created shared instance that gets one location fix and
 * reports it as a JSON string to callbacks. Callers register through startLocating_Java. They are
 * answered at once from the cached result or from a JSON file read from local storage; otherwise
 * they are queued and the client is started on the main thread. After the first fix the listener
 * stops the client and, on a worker thread, builds the JSON either from the fix itself or from an
 * IP lookup. It then notifies every queued callback, caches the string and empties the queue, all
 * under the instance lock.
 */
package cn.seldanix.baidulocation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduLoc {
	private static final String TAG = "BaiduLoc";
	/**
	 * Created by the first getInstance call; the Context passed on that call is the one the
	 * LocationClient keeps.
	 */
	static BaiduLoc mInstance=null;
	
	private LocationClient mLocationClient=null;
	/**
	 * Callbacks waiting for the next fix, guarded by the instance monitor; startLocating_Java adds
	 * to it and the worker thread drains and clears it after each result.
	 */
	List<BaiduLocCallBack> mJavaListener=new ArrayList<BaiduLocCallBack>();
	/**
	 * Bound to the main looper, so LocationClient.start() is always posted to the UI thread
	 * whatever thread the caller is on.
	 */
	Handler mMainThreadHandler=new Handler(Looper.getMainLooper());
	BDLocation myLocation=null;
	/**
	 * Cached JSON result; once non-null, startLocating_Java answers from it and never starts the
	 * client again.
	 */
	String all_loc=null;
	/**
	 * Filled lazily from all_loc by getCity and kept from then on.
	 */
	String city_loc = null;
	
	public static BaiduLoc getInstance(Context context) {
		if (mInstance==null) {
			mInstance=new BaiduLoc(context);
		}
		return mInstance;
	}
	
	public interface BaiduLocCallBack {
		public void BaiduLocMessage(String err);
	}
	
	public BaiduLoc(Context context) {
		mLocationClient=new LocationClient(context);
		
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);// 设置定位模式 
		option.setCoorType("gcj02");// 返回的定位结果坐标系为gcj02 
		// Periodic requests are configured, but the listener stops the client after its first
		// callback, so each start yields a single fix.
		option.setScanSpan(5000);// 设置发起定位请求的间隔时间为5000ms 
		option.setIsNeedAddress(true);// 需要地址信息
		
		mLocationClient.setLocOption(option);
		
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				//停止定位
				mLocationClient.stop();
				//获取定位结果
				myLocation = location;
				
				// JSON building and the possible HTTP request run on a new thread so the SDK
				// callback returns at once.
				new Thread(new Runnable(){
					public void run() {
						String ipUrl="http://api.map.baidu.com/location/ip?ak=YOUR_BAIDU_AK&mcode=YOUR_MCODE";
						//网络所获取的数据
						JSONObject jsonLoc = new JSONObject();
						// 161: 网络定位结果
						if (myLocation.getLocType() == 161) {
							// Fields are put in order; a JSONException stops filling at that
							// field, and the partial object is still delivered below.
							try {
								jsonLoc.put("time", myLocation.getTime());
								jsonLoc.put("errorCode", myLocation.getLocType());
								jsonLoc.put("province", myLocation.getProvince());
								jsonLoc.put("city", myLocation.getCity());//市
								jsonLoc.put("cityCode", myLocation.getCityCode());//城市编码
								jsonLoc.put("district", myLocation.getDistrict());//区
								jsonLoc.put("street", myLocation.getStreet());//街道
								jsonLoc.put("streetNumber", myLocation.getStreetNumber());//门牌号
								jsonLoc.put("floor", myLocation.getFloor());//楼层信息
								jsonLoc.put("latitude", myLocation.getLatitude());//纬度
								jsonLoc.put("Longitude", myLocation.getLongitude());//经度
								jsonLoc.put("addrStr", myLocation.getAddrStr());//地址
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							// Starts empty, so if the request or parse fails, ipJson has no
							// "content" and jsonLoc ends up holding only errorCode.
							JSONObject ipJson = new JSONObject();
							try {
								Log.i(TAG,"\ufffd\u0676\ufffdip start");
								String baiduipJsonStr = HttpCommunication.getFileStringFromServer(ipUrl);
								Log.i(TAG,"\ufffd\u0676\ufffdip"+baiduipJsonStr);
								ipJson = new JSONObject(baiduipJsonStr);
								Log.i(TAG,"\ufffd\u0676\ufffdip json"+ipJson);
							} catch (Exception e) {
								Log.i(TAG,"\ufffd\u0676\u0236\ufffd\u03bb"+e.getMessage());
								e.printStackTrace();
							}
							try {
								//定位返回码
								Log.i(TAG,"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"+myLocation.getLocType());
								jsonLoc.put("errorCode", myLocation.getLocType());
								// Each field re-parses content, then address_detail, from their
								// string form; the first missing key throws and leaves every later
								// field unset.
								jsonLoc.put("province", new JSONObject(new JSONObject(ipJson.getString("content")).getString("address_detail")).getString("province"));
								jsonLoc.put("city", new JSONObject(new JSONObject(ipJson.getString("content")).getString("address_detail")).getString("city"));
								jsonLoc.put("cityCode", new JSONObject(new JSONObject(ipJson.getString("content")).getString("address_detail")).getString("city_code"));
								jsonLoc.put("district", new JSONObject(new JSONObject(ipJson.getString("content")).getString("address_detail")).getString("district"));
								jsonLoc.put("street", new JSONObject(new JSONObject(ipJson.getString("content")).getString("address_detail")).getString("street"));
								jsonLoc.put("streetNumber", new JSONObject(new JSONObject(ipJson.getString("content")).getString("address_detail")).getString("street_number"));
								// Latitude comes from point.y and longitude from point.x, and both
								// are stored as strings, unlike the numeric values in the 161
								// branch.
								jsonLoc.put("latitude", new JSONObject(new JSONObject(ipJson.getString("content")).getString("point")).getString("y"));//纬度
								jsonLoc.put("Longitude", new JSONObject(new JSONObject(ipJson.getString("content")).getString("point")).getString("x"));//经度
								jsonLoc.put("addrStr", ipJson.getString("address"));//地址
								jsonLoc.put("ipStatus", ipJson.getString("status"));//定位状态
							} catch (JSONException e) {
								Log.i(TAG,"\ufffd\u0676\ufffdip"+e.getMessage());
								e.printStackTrace();
							}
						}
						// Uses the same lock as startLocating_Java, so a caller is either queued
						// before this block and notified here, or arrives afterwards and reads
						// all_loc directly.
						synchronized (BaiduLoc.this) {
							for (int i=0; i<mJavaListener.size(); i++) {
								// Callbacks run on this worker thread, not the main thread;
								// clearing the list afterwards means each registration fires once.
								mJavaListener.get(i).BaiduLocMessage(jsonLoc.toString());
							}
							all_loc = jsonLoc.toString();
							mJavaListener.clear();
						}
					}
				}).start();
			}
		});
	}
	
	public void startLocating(final String param) {
		// Only starts the client and queues no callback, so a fix started here reaches only
		// callbacks already registered through startLocating_Java.
		if (!mLocationClient.isStarted()) {
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					mLocationClient.start();
				}
			});
		}
	}
	
	public synchronized void startLocating_Java(BaiduLocCallBack listener) {
		if (all_loc == null){
			String local_loc = getLocationFileFromLocal();
			if (local_loc == ""){
				mJavaListener.add(listener);
				if (!mLocationClient.isStarted()) {
					mMainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							mLocationClient.start();
						}
					});
				}
			} else {
				// The file text is parsed and re-serialised before caching; if parsing fails,
				// nothing is cached and this listener is never called.
				try {
					JSONObject jsonLoc = new JSONObject(local_loc);
					all_loc = jsonLoc.toString();
					listener.BaiduLocMessage(all_loc);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}			
		} else {
			listener.BaiduLocMessage(all_loc);
		}
	}
	
	/**
	 * Returns null until a result is cached or when it has no city field; the first successful
	 * parse is kept.
	 */
	public String getCity() {
		if(city_loc == null && all_loc != null){
			try {
				city_loc = new JSONObject(all_loc).getString("city");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return city_loc;
	}
	
	/**
	 * Joins lines with a trailing space each, so a file with lines "a" and "b" yields "a b ". On
	 * any read error the exception is printed and the text read so far is returned.
	 */
	public String getLocationFileFromLocal(){
		String fileName = "/data/local/tmp/fake_location.json";
		File f = new File(fileName);
		 
		String result = "";
		BufferedReader buf_reader;
		try{  
			InputStreamReader input_reader = new InputStreamReader(new FileInputStream(f), "UTF-8"); 
			buf_reader = new BufferedReader(input_reader);  
			String line = "";  
			while((line = buf_reader.readLine())!= null){
				result += line+" ";
			}
			buf_reader.close();
		}catch(Exception e){  
			e.printStackTrace(); 
		}
		return result;
	}
	
}
