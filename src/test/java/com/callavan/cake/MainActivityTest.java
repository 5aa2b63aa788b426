package com.callavan.cake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ImageView;

import com.callavan.cake.activities.MainActivity;
import com.elvovia.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		Backend.start();
	}

	@Test
	public void launchShowsButtonsAndFirstStartupImage() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
		final MainActivity act = Robolectric.setupActivity(MainActivity.class);
		assertEquals("Promotions", ((Button) act.findViewById(R.id.btn_promotions)).getText().toString());
		assertEquals("Catalog", ((Button) act.findViewById(R.id.btn_catalog)).getText().toString());
		assertEquals("Locations", ((Button) act.findViewById(R.id.btn_locations)).getText().toString());
		final ImageView cover = (ImageView) act.findViewById(R.id.image_cover_image);
		Backend.await(() -> cover.getDrawable() != null);
		assertNotNull(cover.getDrawable());
	}
}
