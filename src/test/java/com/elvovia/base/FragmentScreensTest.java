/*
 * Tests BaseFragment hosted in Screen, and BaseNavDrawerActivity through Drawer, which builds its
 * drawer views in code. Page records every bundle its init receives. Drawer sets up a DrawerLayout
 * with a tagged content frame and list, then hands over to the base init; the test expects the
 * list to be filled from getNavListNames and each page to come from makeFragment. The drawer test
 * clicks list items and the home item, then steps the drawer's animation forward with settle.
 */
package com.elvovia.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.elvovia.ui.StatusView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FragmentScreensTest {

	/** A fragment of an app built on BaseFragment. */
	public static class Page extends BaseFragment {
		/**
		 * Each bundle handed to init, in order; the first test expects it to be the fragment's own
		 * arguments.
		 */
		final List<Bundle> inits = new ArrayList<Bundle>();

		@Override
		protected int getContainerView() {
			// A platform layout whose root is a view group, which the test casts page.getView() to
			// when it looks for the status view.
			return android.R.layout.activity_list_item;
		}

		@Override
		protected void init(Bundle bundle) {
			inits.add(bundle);
		}
	}

	/** A screen of an app built on BaseNavDrawerActivity, with the views that it looks up by tag. */
	public static class Drawer extends BaseNavDrawerActivity {

		@Override
		protected int getLayout() {
			// No layout resource is given; init sets the content view itself.
			return 0;
		}

		@Override
		protected void init(Bundle savedInstanceState) {
			DrawerLayout drawer = new DrawerLayout(this);
			drawer.setTag("drawer_layout");
			FrameLayout content = new FrameLayout(this);
			content.setTag("content_frame");
			// The content frame gets an id so fragment transactions can target it; the test finds
			// the current fragment by the same id.
			content.setId(0x7f0f0002);
			drawer.addView(content, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			ListView list = new ListView(this);
			list.setTag("left_drawer");
			// Gravity.START makes the 200 px list the sliding drawer.
			drawer.addView(list, new DrawerLayout.LayoutParams(200, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
			setContentView(drawer);
			// super.init runs only after setContentView, so the views it looks up by tag are
			// already in place.
			super.init(savedInstanceState);
		}

		@Override
		protected int getNavItemLayout() {
			return android.R.layout.simple_list_item_1;
		}

		@Override
		protected int getActionBarDrawable() {
			return android.R.drawable.ic_menu_more;
		}

		@Override
		protected String[] getNavListNames() {
			// Two entries, so the list count is 2, and each name becomes the title when its item
			// is picked.
			return new String[] { "Cakes", "Shops" };
		}

		@Override
		protected Fragment makeFragment(int position) {
			// Each position gets a fresh Page whose arguments carry the position, which the test
			// reads back to tell pages apart.
			Page page = new Page();
			Bundle args = new Bundle();
			args.putInt("position", position);
			page.setArguments(args);
			return page;
		}
	}

	@Test
	public void fragmentReadsArgumentsBeforeTheHostIntent() {
		// The host intent carries "l" and "o", which the fragment's arguments lack, and "s", which
		// the arguments override.
		Intent intent = new Intent().putExtra("s", "intent").putExtra("l", 9L).putExtra("o", 1.5);
		Screen act = Robolectric.buildActivity(Screen.class, intent).setup().get();
		Page page = new Page();
		Bundle args = new Bundle();
		args.putString("s", "argument");
		page.setArguments(args);
		// 0x7f0f0001 is the id Screen gives its frame; executePendingTransactions attaches the
		// page now, so init has run before the checks.
		act.getSupportFragmentManager().beginTransaction().add(0x7f0f0001, page).commit();
		act.getSupportFragmentManager().executePendingTransactions();

		// init receives the arguments bundle itself, not a copy.
		assertSame(args, page.inits.get(0));
		assertTrue(page.isActive());
		assertEquals("argument", page.get("s"));
		assertEquals(9L, page.getLong("l"));
		// A key found in neither the arguments nor the intent makes getLong return 0.
		assertEquals(0L, page.getLong("none"));
		assertEquals(Double.valueOf(1.5), page.get(Double.class, "o"));

		page.showEmptyView("Nothing yet", true);
		// The status view is expected as the last child of the fragment's root view.
		StatusView status = (StatusView) ((ViewGroup) page.getView()).getChildAt(((ViewGroup) page.getView()).getChildCount() - 1);
		assertEquals("Nothing yet", ((TextView) status.findViewWithTag("empty_text")).getText().toString());
		page.hideEmptyView();
		assertNull(status.getParent());

		page.showError(new AjaxStatus(401, ""));
		assertEquals("No Permission", ShadowToast.getTextOfLatestToast());
		// Progress from the fragment goes to its host, which turns busy.
		page.showProgress(true);
		assertTrue(act.isBusy());
	}

	/** The host draws nothing: the drawer's slide is stepped on by hand. */
	private static void settle(DrawerLayout drawer) {
		// Forty steps of 50 ms, 2 s in all, each advancing the looper and letting the drawer
		// compute its next scroll position.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			drawer.computeScroll();
		}
	}

	@Test
	public void drawerSwitchesFragmentsTitlesAndMenu() {
		Drawer act = Robolectric.buildActivity(Drawer.class).setup().get();
		ListView list = (ListView) act.getWindow().getDecorView().findViewWithTag("left_drawer");
		DrawerLayout drawer = (DrawerLayout) act.getWindow().getDecorView().findViewWithTag("drawer_layout");
		assertEquals(2, list.getCount());
		// The first entry is selected at start: title Cakes and the page for position 0.
		assertEquals("Cakes", act.getTitle());
		assertEquals(0, act.getCurrentFragment().getArguments().getInt("position"));

		// Clicking position 1 should switch the title, the position and the page; the looper is
		// idled first so that any posted work has run.
		list.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Shops", act.getTitle());
		assertEquals(1, act.getCurrentPos());
		// The new page is the fragment now in the content frame.
		assertSame(act.getCurrentFragment(), act.getSupportFragmentManager().findFragmentById(0x7f0f0002));

		// The home item toggles the drawer: the first press opens it, the second closes it.
		act.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		settle(drawer);
		assertTrue(drawer.isDrawerOpen(list));
		// while the drawer is open the menu stays as it is
		Menu menu = new RoboMenu(act);
		menu.add("Search");
		act.onPrepareOptionsMenu(menu);
		assertEquals(1, menu.size());

		act.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		settle(drawer);
		assertFalse(drawer.isDrawerOpen(list));
		// closed, the fragment's menu (none) replaces it
		act.onPrepareOptionsMenu(menu);
		assertEquals(0, menu.size());
	}
}
