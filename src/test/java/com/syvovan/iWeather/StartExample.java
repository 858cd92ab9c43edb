/*
 * Runs the app once against local data for a manual look instead of assertions. After one
 * server-and-proxy setup, it advances time until the main screen settles, prints the visible texts
 * of the content area, and renders the whole window into a PNG.
 */
package com.syvovan.iWeather;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.StandInServer;

/**
 * The README's start: launches iWeather through Robolectric with the stand-in server from stubs/
 * behind the JVM's proxy setting, prints the texts the screen shows and writes its picture to
 * target/iweather.png. -Dcities=101010100:北京,101020100:上海 saves cities before the start.
 * Not named *Test, so the suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class StartExample {

	@Test
	public void start() throws Exception {
		// Serves the files under stubs/data from a free port chosen by the system.
		HttpServer server = StandInServer.start(0, new File("stubs/data"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", server.getAddress().getPort() + "");
		try {
			// Each comma-separated entry is a code:name pair passed unchanged to
			// MainScreenTest.saveCities; with the property unset, nothing is saved and the app
			// starts with whatever it finds.
			String cities = System.getProperty("cities", "");
			if (!cities.isEmpty())
				MainScreenTest.saveCities(cities.split(","));
			iWeather activity = Robolectric.buildActivity(iWeather.class).setup().get();
			// onCreate builds the screen 300 ms later; pages then fetch on other threads.
			for (int i = 0; i < 40; i++) {
				// 40 rounds of 100 ms looper time plus 50 ms real sleep give about 4 s of posted
				// work and 2 s for fetch threads; the delayed screen build needs the looper clock
				// advanced, not only idled.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
			}
			View root = activity.getWindow().getDecorView();
			// The menus lie under the content; the texts shown are the content's.
			View content = activity.pager;
			// Climbs from the pager until the parent is slidingMenu, so content ends as the child
			// of slidingMenu that holds the pager; the loop relies on the pager sitting somewhere
			// below slidingMenu.
			while (content.getParent() != activity.slidingMenu)
				content = (View) content.getParent();
			System.out.println("iWeather shows:");
			printTexts(content);
			// The bitmap takes the decor view's laid-out size, which the @Config qualifiers fix at
			// 360 by 760 dp; PNG is lossless, so the quality of 100 does not change the output.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream("target/iweather.png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("picture: target/iweather.png");
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Depth-first walk that stops at any view not shown, so nothing in hidden subtrees is printed;
	 * TextViews with empty text are skipped.
	 */
	private static void printTexts(View v) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
