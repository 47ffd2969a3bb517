package com.valtaren.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.valtaren.analytics.MobclickAgent;
import com.valtaren.utils.ValtarenUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SendDataService extends Service {

	private static final String TAG = "SendDataService";

	/**
	 * File for logs store.
	 */
	private File logFile;

	HttpURLConnection connection;

	Sender sender;

	String gamename = "";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		gamename = ValtarenUtils.getGameName(this);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "SendDataService stop");

		sender.offsend();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "SendDataService start");

		// one sender at a time: a further start command while it runs starts no second one
		if (sender == null || !sender.isAlive()) {
			SharedPreferences preferences = getSharedPreferences("valtaren", MODE_PRIVATE);
			sender = new Sender(preferences,true);
			sender.start();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private class Sender extends Thread {

		private final boolean turnon = true;
		private final boolean turnoff = false;
		private SharedPreferences sp;
		private volatile boolean tag = true;

		public Sender(SharedPreferences sp,boolean tag) {
			this.sp = sp;
			this.tag = tag;
		}

		public void offsend() {
			tag = turnoff;
		}

		public void setSharedPreferences(SharedPreferences sp) {
			this.sp = sp;
		}

		public SharedPreferences getSharedPreferences() {
			return this.sp;
		}

		@Override
		public void run() {
			RandomAccessFile fileaccess = null;
			// Check extenal storage,if can't read or write, return.
			String state = Environment.getExternalStorageState();
			if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
				return;
			}

			// Check network
			if (!ValtarenUtils.IsNetworkConnected(SendDataService.this)) {
				return;
			}

			String sdcardroot = Environment.getExternalStorageDirectory().getPath();
			String logDirectoryName = sdcardroot + "/valtaren/" + SendDataService.this.getPackageName();
			logFile = new File(logDirectoryName, ValtarenUtils.LOGDATA);

			try {
				fileaccess = new RandomAccessFile(logFile, "rw");

				while (tag && ValtarenUtils.IsNetworkConnected(SendDataService.this)) {
										
					SharedPreferences sp = getSharedPreferences();
					long position = sp.getLong("position", 0);
					Log.i(TAG, "sp stored position is:" + position);
					// resume from the last position that was sent successfully
					fileaccess.seek(position);

					long filelength = logFile.length();
					Log.i(TAG, "file length is:" + filelength);
					if ((filelength > 0) && (filelength > position)) {
						String line = fileaccess.readLine();
						position = fileaccess.getFilePointer();

						while ((line != null) && tag && ValtarenUtils.IsNetworkConnected(SendDataService.this)) {
							// http request to send the log; stop at a failed one, to send it again first
							if (!dosend(line, sp, position)) {
								break;
							}

							line = fileaccess.readLine();
							position = fileaccess.getFilePointer();
						}

						position = sp.getLong("position", 0);
						// the agent appends under the same lock, so nothing is written between check and truncation
						synchronized (MobclickAgent.class) {
							filelength = logFile.length();

							Log.i(TAG, "filelength:" + filelength + " position:" + position);
							// everything was sent: truncate the log and reset the position
							if (position == filelength) {
								fileaccess.setLength(0);
								sp.edit().putLong("position", 0).commit();
							}
						}
					} else {
						Thread.sleep(5000);
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fileaccess != null) {
					try {
						fileaccess.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**  
		 * get a HttpURLConnection Instance .
		 * 
		 * @param url  
		 * @return  
		 * @throws IOException  
		 */  
		public HttpURLConnection openConnection(URL url) throws IOException {  
		    final HttpURLConnection connection = (HttpURLConnection)url.openConnection();  
		    connection.setUseCaches(false);  
		    connection.setRequestMethod("GET"); 
		    
		    connection.setConnectTimeout(3000);
		    connection.setReadTimeout(3000);
		       
		    return connection;  
		 }  
		
		/**
		 * Sends one log line and, once the collector has answered, stores the position after it.
		 * 
		 * @return whether the line was sent
		 */
		public boolean dosend(String messages, SharedPreferences sp, long position) {

			try {
				//try to send the file according to the line.
				String targeturl = "http://sdk.stats-collector.example:8080/rk.js?" + messages + "&m=" + System.currentTimeMillis()
						+ "&k=" + gamename;
				
				Thread.sleep(1000);				
				
				URL url = new URL(targeturl);
				connection = openConnection(url);
				connection.setRequestProperty("accept", "*/*");
				connection.connect();						
								
				connection.getInputStream().close();
				
				//Store the sending file position in shareprerence.
				sp.edit().putLong("position", position).commit();
				return true;

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return false;
		}
	}	
}
