package com.callavan.cake;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.callavan.cake.activities.MainActivity;
import com.elvovia.Backend;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, the way Android starts it (the manifest's application,
 * then its launcher activity), with the backend stand-in serving; prints what the screen shows and
 * draws the window to target/cake-main.png. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		Backend.start();
		MainActivity act = Robolectric.setupActivity(MainActivity.class);
		final ImageView cover = (ImageView) act.findViewById(R.id.image_cover_image);
		Backend.await(() -> cover.getDrawable() != null);
		System.out.println("screen: " + act.getTitle());
		View root = act.getWindow().getDecorView();
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/cake-main.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("window drawn to target/cake-main.png");
	}

	private static void print(View view) {
		if (view instanceof TextView && view.isShown()) {
			System.out.println("text: " + ((TextView) view).getText());
		} else if (view instanceof ImageView && view.isShown()) {
			System.out.println("image " + view.getResources().getResourceEntryName(view.getId()) + ": " + (((ImageView) view).getDrawable() != null ? "set" : "not set"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
