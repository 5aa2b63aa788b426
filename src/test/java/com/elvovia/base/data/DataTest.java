/*
 * Tests Data's reflective mapping between JSON and fields, its equality by id, Image URL sizing
 * and Wifi's content-URL rewriting. Cake covers the field types the mapping handles and overrides
 * both transform hooks, so that the shop object and the shops array become Shop instances. Image
 * and Wifi are built straight from JSON and checked through their getters.
 */
package com.elvovia.base.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

	public static class Shop extends Data {
		private long id;
		private String city;

		@Override
		public long getId() {
			return id;
		}
	}

	public static class Cake extends Data {
		private long id;
		private String name;
		private Date made;
		private boolean fresh;
		private Boolean boxed;
		private List<Long> sizes;
		private List<String> tags;
		private List<?> none;
		private Image image;
		private Map<String, Image> images;
		private Shop shop;
		private List<Shop> shops;
		/**
		 * transient keeps note out of toJSONObject.
		 */
		private transient String note = "kept out";

		@Override
		public long getId() {
			return id;
		}

		@Override
		public Map<String, Image> getImages() {
			return images;
		}

		@Override
		protected Object transform(String name, JSONObject jo) {
			// Returning null for any other name leaves that field to the default mapping, which
			// still fills image and images.
			return "shop".equals(name) ? Data.transform(Shop.class, jo) : null;
		}

		@Override
		protected Object transform(String name, JSONArray ja) {
			return "shops".equals(name) ? Data.transform(Shop.class, ja) : null;
		}
	}

	/**
	 * fresh 1 and boxed 0 become booleans and made in millis becomes a Date; unknown has no field
	 * and is skipped.
	 */
	private static final String CAKE = "{\"cls\":\"Cake\",\"id\":7,\"name\":\"Opera\",\"made\":1500000000000,\"fresh\":1,\"boxed\":0,"
			+ "\"sizes\":[6,8],\"tags\":[\"tea\",\"rum\"],\"none\":[],\"unknown\":3,\"pic\":\"p.png\","
			+ "\"image\":{\"url\":\"http://i/1.png\",\"width\":200,\"height\":100},"
			+ "\"images\":{\"default\":{\"url\":\"http://i/2.png\",\"width\":10,\"height\":20},\"count\":1},"
			+ "\"shop\":{\"id\":3,\"city\":\"Kowloon\"},\"shops\":[{\"id\":4},{\"id\":5}]}";

	@Test
	public void transformsFieldsTypesAndHooks() throws Exception {
		Cake cake = Data.transform(Cake.class, new JSONObject(CAKE));
		assertEquals(7, cake.id);
		assertEquals("Opera", cake.name);
		assertEquals(new Date(1500000000000L), cake.made);
		assertTrue(cake.fresh);
		assertFalse(cake.boxed);
		assertEquals(Arrays.asList(6L, 8L), cake.sizes);
		assertEquals(Arrays.asList("tea", "rum"), cake.tags);
		assertTrue(cake.none.isEmpty());
		// 200 wide by 100 high gives a ratio of 100 / 200 = 0.5.
		assertEquals(0.5f, cake.image.getRatio(), 0f);
		// getImage is expected to pick the default entry; count is not an image, so one entry
		// remains.
		assertEquals("http://i/2.png", cake.getImage().getUrl());
		assertEquals(1, cake.getImages().size());
		assertEquals("Kowloon", cake.shop.city);
		assertEquals(5, cake.shops.get(1).id);
		// Data's own pic is no field of the subclass
		assertNull(cake.getPic());

		// an instance keeps what the JSON leaves out
		Data.transform(cake, new JSONObject("{\"name\":\"Paris\",\"made\":null}"));
		assertEquals("Paris", cake.name);
		assertEquals(7, cake.id);
		assertEquals(new Date(1500000000000L), cake.made);
		// transformFirst maps the first element, and id 7 equals cake because equality goes by id.
		assertEquals(cake, Data.transformFirst(Cake.class, new JSONArray("[{\"id\":7},{\"id\":8}]")));
	}

	@Test
	public void classFromClsAndPackage() throws Exception {
		// cls names the class to build within the given package; a name with no class there throws
		// IllegalStateException.
		Wifi wifi = (Wifi) Data.transform(Wifi.class.getPackage(), new JSONObject("{\"cls\":\"Wifi\",\"ssid\":\"shop\",\"priority\":2}"));
		assertEquals("shop", wifi.getSsid());
		assertEquals(2, wifi.getPriority());
		try {
			Data.transform(Wifi.class.getPackage(), new JSONObject("{\"cls\":\"Nothing\"}"));
			throw new AssertionError("unknown class");
		} catch (IllegalStateException e) {
			// expected
		}
	}

	@Test
	public void toJsonAndEquality() throws Exception {
		Cake cake = Data.transform(Cake.class, new JSONObject(CAKE));
		// The JSON carries cls as the simple class name and the date as millis, leaves out note
		// and Data's pic, and reads back into an equal cake.
		JSONObject jo = cake.toJSONObject();
		assertEquals("Cake", jo.getString("cls"));
		assertEquals(1500000000000L, jo.getLong("made"));
		assertFalse(jo.has("note"));
		assertFalse(jo.has("pic"));
		assertEquals(cake, Data.transform(Cake.class, jo));
		assertEquals(1, Data.toJSONArray(Arrays.asList(cake)).length());

		Shop a = new Shop();
		Shop b = new Shop();
		// Two shops with unset ids (0) are not equal; the same non-zero id makes them equal, with
		// matching hash codes.
		assertNotEquals(a, b);
		a.id = 9;
		b.id = 9;
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
	}

	@Test
	public void imageSizing() throws Exception {
		Image ggpht = new Image(new JSONObject("{\"url\":\"https://lh3.ggpht.com/abc=w100\"}"));
		// A request for 1000 is capped at 640: the =w100 suffix becomes =s640-c, and https becomes
		// http.
		assertEquals("http://lh3.ggpht.com/abc=s640-c", ggpht.getIcon(1000));
		// cached until cleared
		assertEquals("http://lh3.ggpht.com/abc=s640-c", ggpht.getIcon(50));
		ggpht.clearIcon();
		assertEquals("http://lh3.ggpht.com/abc=s50-c", ggpht.getIcon(50));

		Image tall = new Image(new JSONObject("{\"url\":\"https://lh3.googleusercontent.com/a/p.jpg\",\"width\":10,\"height\":20}"));
		// The tall image (10 by 20) asked for 5000 gets a width segment capped at w2000; the wide
		// one (20 by 10) asked for 300 gets h300.
		assertEquals("http://lh3.googleusercontent.com/a/w2000/p.jpg", tall.getHero(5000));
		Image wide = new Image(new JSONObject("{\"url\":\"https://lh3.googleusercontent.com/a/p.jpg\",\"width\":20,\"height\":10}"));
		assertEquals("http://lh3.googleusercontent.com/a/h300/p.jpg", wide.getHero(300));
		// A URL on any other host comes back unchanged, and a bare Image has ratio 1.
		assertEquals("https://other.example/p.jpg", new Image(new JSONObject("{\"url\":\"https://other.example/p.jpg\"}")).getIcon(0));
		assertEquals(1f, new Image().getRatio(), 0f);
	}

	@Test
	public void facebookPictures() throws Exception {
		// Each entry yields its 180-wide image when it has one, else its own source, else its
		// picture.
		List<Image> images = Image.fromFb(new JSONArray("["
				+ "{\"source\":\"big\",\"images\":[{\"width\":800,\"source\":\"s800\"},{\"source\":\"nowidth\"},{\"width\":180,\"source\":\"s180\"}]},"
				+ "{\"source\":\"only\",\"images\":[{\"width\":800,\"source\":\"s800\"}]},"
				+ "{\"picture\":\"pic\"}]"));
		assertEquals("s180", images.get(0).getUrl());
		assertEquals("only", images.get(1).getUrl());
		assertEquals("pic", images.get(2).getUrl());
	}

	@Test
	public void wifiContentThroughMirrorOrDebugHost() throws Exception {
		// Without a mirror the URL is unchanged, even though phost and pport are set.
		Wifi wifi = new Wifi(new JSONObject("{\"id\":1,\"ssid\":\"shop\",\"phost\":\"p\",\"pport\":3128}"));
		assertEquals("p", wifi.getPhost());
		assertEquals(3128, wifi.getPport());
		assertEquals("http://shop.example/a/b", wifi.getContentUrl("http://shop.example/a/b"));
		// The mirror host and port replace the URL's host while the path is kept.
		wifi.setMhost("mirror.local");
		wifi.setMport(8080);
		assertEquals("http://mirror.local:8080/a/b", wifi.getContentUrl("http://shop.example/a/b"));
		// The static debug mirror overrides the host but keeps the mirror port 8080; it is reset
		// in finally because it is shared static state.
		Wifi.setDebugMirror("debug.local");
		try {
			assertEquals("http://debug.local:8080/a/b", wifi.getContentUrl("http://shop.example/a/b"));
		} finally {
			Wifi.setDebugMirror(null);
		}
	}
}
