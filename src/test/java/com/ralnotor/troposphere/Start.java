/*
 * Starts the app as a manual run, waits for its first HTML page, prints the visible view tree and
 * renders the decor view into target/screen.png. Native graphics mode makes the drawing produce
 * real pixels.
 */
package com.ralnotor.troposphere;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnotor.troposphere.views.HtmlView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): the content server's stand-in and TroposphereActivity, up to the
 * first page; prints what is on screen and writes target/screen.png. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		AppRun app = new AppRun(true);
		try {
			// "<html" matches any loaded page, so this waits for whichever page comes first.
			app.waitForPage(app.content(), "<html");
			AppRun.settle();
			View root = app.activity.getWindow().getDecorView();
			System.out.println("=== On screen ===");
			print(root);
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/screen.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("=== Window written to " + png.getAbsolutePath() + " ===");
		} finally {
			app.close();
		}
	}

	private static void print(View view) {
		// A hidden view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) return;
		// HtmlView is tested before ViewGroup because a WebView is a ViewGroup, so its markup is
		// printed instead of its children being walked.
		if (view instanceof HtmlView) {
			System.out.println("[HtmlView " + ((HtmlView) view).getBaseUrl() + "]\n" + AppRun.html((HtmlView) view));
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
