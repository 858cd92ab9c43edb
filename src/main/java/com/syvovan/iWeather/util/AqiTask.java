/*
 * Looks up a city's AQI page slug in a string-array resource, fetches that page off the UI thread,
 * pulls the index number out of the HTML and hands a short JSON-like string to the callback on the
 * UI thread. The city name and callback are set in the constructor and read later in
 * doInBackground and onPostExecute. The arguments passed to execute are ignored. The callback
 * receives null when the city has no entry, there is no network, or the page cannot be fetched or
 * parsed.
 */
package com.syvovan.iWeather.util;

import android.content.Context;
import android.net.Proxy;
import android.os.AsyncTask;

import com.syvovan.iWeather.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class AqiTask extends AsyncTask {
	Context context;
	AqiCallback callback;
	String cityName;
	
	public AqiTask(Context context, String cityName, AqiCallback cb) {
		this.context = context;
		this.cityName = cityName;
		this.callback = cb;
	}
	static String baseUrlPrefix = "http://www.aqi";
	static String baseUrlSuffix = "cn.info/?lang";

	/**
	 * Returns null when there is no active network or when anything fails. Every exception,
	 * including a non-numeric AQI value, is stored as a bug report rather than thrown.
	 */
	private static String fetchAqiPage(Context context, String cityUrl) {
    	String text = null;
	    if (WeatherHelper.hasNetwork(context))
	    	try {
	    		HttpGet request = new HttpGet(cityUrl);
	    		request.setHeader("Referer", "www.aqicn.info");
	            HttpParams httpParameters = new BasicHttpParams();
	            // The connect and read timeouts are both 5000 ms, so a stalled server fails within
	            // seconds instead of holding the background thread.
	            HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
	            HttpConnectionParams.setSoTimeout(httpParameters, 5000);
	            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
	            
	            // proxy support
	            if (Proxy.getDefaultHost() != null) {
	            		HttpHost proxy = new HttpHost(Proxy.getDefaultHost(), Proxy.getDefaultPort());
	            		httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
	            }
	            
	            HttpResponse response = httpClient.execute(request);
	            HttpEntity entity = response.getEntity();
	            
	            InputStream instream = entity.getContent();
	            BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
	            StringBuilder sb = new StringBuilder();
	            String line = null;
	            // readLine drops the line breaks, so the whole page becomes one string and the
	            // marker search below does not depend on lines.
	            while ((line = reader.readLine()) != null) {
	                sb.append(line);
	            }
	            
	            instream.close();
	            String html = sb.toString();
	            if (html.contains("<div class='aqi'")) {
	            		// Cuts the page at the first element with the aqi class. The value is the
	            		// text between the next ">" and the next "</div>", so ">87</div>" gives
	            		// "87".
	            		html = html.substring(html.indexOf("<div class='aqi'"));
	            		String aqi = html.substring(html.indexOf(">") + 1, html.indexOf("</div>"));
	            		
	            		int iAqi = Integer.parseInt(aqi);
	            		String desc;
	            		// Five bands by upper bound: 0–49, 50–99, 100–199, 200–299, and 300 or
	            		// more, each with its own label. A value of 120, for example, falls in the
	            		// third band.
	            		if (iAqi < 50)
	            			desc = "优";
	            		else if (iAqi < 100)
	            			desc = "良好";
	            		else if (iAqi < 200)
	            			desc = "轻度污染";
	            		else if (iAqi < 300)
	            			desc = "中度污染";
	            		else
	            			desc = "重度污染";
	            		aqi = "{\"aqi\":" + iAqi + ",\"desc\":" + desc + "}";
	            		text = aqi; 
	            }
	    	} catch (Exception e) {
	    		
	    		WeatherHelper.saveBugReport(context, e);
	    	}
	    
	    return text;
	}
	
	@Override
	protected final Object doInBackground(Object... args) {
		String url = null;
		Context context = this.context;
		String cityName = this.cityName;
		
		// Each entry has the form "name:slug". The first entry whose name equals the city wins,
		// and the entries after it are not checked.
		for(String item : context.getResources().getStringArray(R.array.aqi)) {
			String[] parts = item.split(":");
			if (cityName.equals(parts[0])) {
				url = parts[1];
				break;
			}
		}
		
		String text = null;
		if (url != null)
			text = fetchAqiPage(context, baseUrlPrefix + baseUrlSuffix + "=cn&size=xlarge&city=" + url);
		return text;
	}

	@Override
	protected final void onPostExecute(Object result) {
		// Runs on the UI thread. The result is null when no page was fetched or parsed.
		String aqiText = (String) result;
		callback.onAqiLoaded(aqiText);
	}
}
