/*
 * Downloads a file on a background thread into a given directory, unzips it into the shared cache
 * directory and reports true or false to the callback on the UI thread.
 */
package com.syvovan.iWeather.util;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public final class FileDownloadTask extends AsyncTask {
	DownloadCallback callback;
	public FileDownloadTask(DownloadCallback c) {
		this.callback = c;
	}
	@Override
	protected final Boolean doInBackground(Object... sUrl) {
		// Expects the first argument to be the URL and the second to be the directory the file is
		// saved into.
		String[] params = (String[]) sUrl;
        try {
            URL url = new URL(params[0]);
            URLConnection connection = url.openConnection();
            connection.connect();
            // download the file
            InputStream input = new BufferedInputStream(url.openStream());
            int index = params[0].lastIndexOf("/");
            // The substring keeps the leading slash, so a URL ending in "/icons.zip" with
            // directory "/sdcard/x" gives "/sdcard/x//icons.zip".
            String fileName = params[1] +File.separator+ params[0].substring(index);
            OutputStream output = new FileOutputStream(fileName);

            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            // Extracts into WeatherHelper.cacheDir, whichever directory the archive itself was
            // saved to.
            WeatherHelper.unzipFile(fileName, WeatherHelper.cacheDir);
            return true;
        } catch (Exception e) { 
        	e.printStackTrace();
        	return false;
        }
	}

	@Override
	protected final void onPostExecute(Object result) {
		Boolean downOk = (Boolean) result;
		callback.onComplete(downOk);
	}
}
