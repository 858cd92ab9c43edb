/*
 * Checks in the background whether a newer app version exists. It fetches a text file named after
 * the package, then compares the version in it with the installed version code. onPostExecute then
 * passes the update URL, message, result and manual flag to the listener. The URL and message
 * fields keep their defaults unless the fetched text is split successfully.
 */
package com.syvovan.iWeather.util;

import android.content.Context;
import android.net.Proxy;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

public final class UpdateChecker extends AsyncTask{
	
	Context context;
	UpdateListener callback;
	@Override
	protected final Object doInBackground(Object... args) {
		// The optional first argument marks a check the user started, and it is passed unchanged
		// to the listener.
		if(args!=null&&args.length>0)manual = (Boolean)args[0];
		return checkUpdate(context);
	}
	
	public UpdateChecker(Context ctx, UpdateListener listener){
		context = ctx;
		callback = listener;
	}
	
	private String baseUrl = "http://versions.example/";
	private String updateUrl = "http://download.example/";
	private String updateMessage = "修正bug，优化程序";
	
	private static String httpGet(String url) throws IOException{
		URL httpurl;
		HttpURLConnection  httpConnection;
		if(Proxy.getDefaultHost() != null){			
			java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress( Proxy.getDefaultHost(),Proxy.getDefaultPort())); 
			httpurl = new URL(url);			
			httpConnection = (HttpURLConnection) httpurl.openConnection(proxy);			
		}
		else{
			httpurl=new URL(url);			
			httpConnection = (HttpURLConnection) httpurl.openConnection();
		}
    	InputStream input = httpConnection.getInputStream();
    	BufferedReader in = new BufferedReader(new InputStreamReader(input));
    	StringBuilder result = new StringBuilder();
    	String tmp = "";
    	while ((tmp = in.readLine()) != null) result.append(tmp);
    	input.close();
    	return result.toString();
	}
	
	private boolean checkUpdate(Context context){
		boolean hasNew = true;
		int localVersion = WeatherHelper.getAppVersionCode(context);
		int updateVersion = 0;
		try {
			
			String html = httpGet(baseUrl + context.getPackageName() + ".htm");
			// The text is expected as "version@url@message". For example, "12@u@m" with local
			// version 11 gives true. On any failure updateVersion stays 0, so hasNew is false
			// unless localVersion is negative.
			String[] infos = html.split("@");
			updateUrl = infos[1];
			updateMessage = infos[2];
			// The version is parsed after the URL and message are assigned, so a bad version
			// number still replaces them.
			updateVersion = Integer.parseInt(infos[0]);
		} catch (Exception e) {}
		
		if(localVersion >= updateVersion) hasNew =  false;
		return hasNew;
	}
	boolean manual;
    @Override
    protected final void onPostExecute(Object result) {
    	Boolean hasNew = (Boolean)result;
    	callback.onUpdateChecked(updateUrl, updateMessage, hasNew, manual);
    }
}
