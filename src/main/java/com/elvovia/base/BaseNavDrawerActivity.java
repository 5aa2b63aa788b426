/*
 * Provides an abstract activity that shows a navigation drawer beside a content frame and swaps a
 * fragment into that frame for each drawer row picked. init finds the drawer_layout, left_drawer
 * and content_frame views and fills the list from subclass-supplied names. It then wires an
 * ActionBarDrawerToggle whose callbacks swap the title and rebuild the options menu, and shows
 * position 0. Each selection goes through switchItem, which gets a fragment from makeFragment and
 * places it with switchFragment. The options menu and item clicks are handed to currentFragment
 * when it is a BaseFragment.
 */
package com.elvovia.base;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.androidquery.util.AQUtility;

public abstract class BaseNavDrawerActivity extends BaseActivity {
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	
	/**
	 * mDrawerTitle keeps the title from init and is shown while the drawer is open; mTitle follows
	 * setTitle and is restored on close.
	 */
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	private String[] mNavListNames;
	
    private View mLeftDrawerLayout;
    /**
     * The last non-null fragment placed by switchFragment; the menu methods read it.
     */
    private Fragment currentFragment;
    
    private int frameId;
    private ArrayAdapter<?> drawerAdapter;
	
	/**
	 * Drawable resource id for the drawer's edge shadow; 0 means no shadow is set.
	 */
	protected int getShadow(){
		return 0;
	}
	
	@Override
	protected void init(Bundle savedInstanceState) {
		try {
	        mTitle = mDrawerTitle = getTitle();
	        mNavListNames = getNavListNames();
	        mDrawerLayout = (DrawerLayout) aq.id("drawer_layout").getView();	 
	        
	        mLeftDrawerLayout = getLeftDrawerLayout();
	        mDrawerList = getDrawerListView();
	        FrameLayout contentFrame = (FrameLayout) aq.id("content_frame").getView();
	        frameId = contentFrame.getId();
	        
	        int shadow = getShadow();
	        if(shadow != 0){
	        	mDrawerLayout.setDrawerShadow(shadow, Gravity.START);
	        }
	        
	        // The default adapter reads mNavListNames, so this must run after getNavListNames has
	        // filled it.
	        drawerAdapter = getDrawerAdapter();	        
	        // Set the adapter for the list view
	        mDrawerList.setAdapter(drawerAdapter);
	        // Set the list's click listener
	        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
	 
	        getActionBar().setDisplayHomeAsUpEnabled(true);
	        getActionBar().setHomeButtonEnabled(true);
	 
	        // The two string resources serve as the open and close accessibility descriptions of
	        // the toggle.
	        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, getActionBarDrawable(), android.R.string.ok, android.R.string.cancel) {
	 
	            @Override
	            public void onDrawerClosed(View view) {
	            	AQUtility.debug("drawer closed");
	                setTitle(mTitle);
	                // invalidateOptionsMenu leads to onPrepareOptionsMenu, which puts the
	                // fragment's menu back now that the drawer is closed.
	                invalidateOptionsMenu();
	                drawerClosed(view);
	            }
	 
	            @Override
	            public void onDrawerOpened(View drawerView) {	
	            	AQUtility.debug("drawer opened");
	            	// Calls the superclass setTitle directly so mTitle keeps the content title for
	            	// onDrawerClosed; the override would overwrite it with the drawer title.
	            	BaseNavDrawerActivity.super.setTitle(mDrawerTitle);
	                invalidateOptionsMenu();
	                drawerOpened(drawerView);
	            }
	        };
	 
	        mDrawerLayout.setDrawerListener(mDrawerToggle);
	        
	        // Shows the first entry at start; like every step above, a failure here is only
	        // logged.
	        switchItem(0);
		} catch (Exception e) {
			AQUtility.debug(e);
		} 
	}
	
	public void refreshDrawer(){
		// The adapter is null until init has run, so an earlier call does nothing.
		if(drawerAdapter != null){
			drawerAdapter.notifyDataSetChanged();
		}
	}
	
	protected abstract int getNavItemLayout();
	
	public void openDrawer(){
		mDrawerLayout.openDrawer(mLeftDrawerLayout);
	}
	
	protected void drawerOpened(View drawerView) {
		
    }
	
	protected void drawerClosed(View view) {
		
    }
	
	/**
	 * This and getDrawerListView both default to the left_drawer view, so by default the drawer is
	 * the list itself; subclasses override them when the list sits inside a larger drawer.
	 */
	protected View getLeftDrawerLayout(){
		return aq.id("left_drawer").getView();
	}
	
	protected ListView getDrawerListView(){
		return (ListView) aq.id("left_drawer").getView();
	}
	
	protected ArrayAdapter<?> getDrawerAdapter(){
		return new ArrayAdapter<String>(this, getNavItemLayout() , mNavListNames);
	}
	
	protected abstract int getActionBarDrawable();

	protected abstract String[] getNavListNames();

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		AQUtility.debug("onPrepareOptionsMenu");
		// While the drawer is open the menu is left as is; when closed, a BaseFragment's menu
		// resource replaces it, and a resource id of 0 leaves it empty.
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mLeftDrawerLayout);

		if (!drawerOpen && currentFragment != null && currentFragment instanceof BaseFragment) {
			BaseFragment f = (BaseFragment) currentFragment;
			int menuId = f.getMenu();

			menu.clear();

			if (menuId != 0) {
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(menuId, menu);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AQUtility.debug("on options", currentFragment);
		
        // The home button toggles the drawer, then the call still falls through to the superclass.
        if (item.getItemId() == android.R.id.home) {
           
        	if(mDrawerLayout.isDrawerOpen(mLeftDrawerLayout)){
        		mDrawerLayout.closeDrawer(mLeftDrawerLayout);
        	}
        	else{
        		mDrawerLayout.openDrawer(mLeftDrawerLayout);
        	}
        }
        else{
        	if(currentFragment != null && currentFragment instanceof BaseFragment){
        		AQUtility.debug("passing to fragment");
        		// Other items go to the fragment with feature id 0, and its result is returned as
        		// is.
        		return ((BaseFragment) currentFragment).onMenuItemSelected(0, item);
        	}
        }

        return super.onOptionsItemSelected(item);
	}
	
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            switchItem(position);
	        }
	}
	
	/**
	 * Unlike list clicks, which rely on the drawer-closed callback to rebuild the menu, this
	 * rebuilds it directly.
	 */
	public void selectItem(int position){		
		switchItem(position);
		invalidateOptionsMenu();
	}
	
	/**
	 * position must index mNavListNames. currentPos is set even when makeFragment returns null.
	 * The old fragment, check state and title then stay, but the drawer still closes.
	 */
	private void switchItem(int position){
		currentPos = position;
		Fragment fragment = makeFragment(position);
		switchFragment(fragment);
		
		if(fragment != null){
        	mDrawerList.setItemChecked(position, true);            
            // The override of setTitle also stores the name in mTitle, so it comes back after the
            // drawer closes.
            setTitle(mNavListNames[position]);
        }
        mDrawerLayout.closeDrawer(mLeftDrawerLayout);
	}
	
	protected int currentPos = 0;
	
	
	
	public int getCurrentPos() {
		return currentPos;
	}
	
	/**
	 * A null fragment is ignored, leaving the current one in place.
	 */
	protected void switchFragment(Fragment fragment){
		if (fragment != null) {
           FragmentManager fragmentManager = getSupportFragmentManager();
           FragmentTransaction trans = fragmentManager.beginTransaction();
           
           int[] animations = getFragmentSwitchAnimations();
           // Applied only with exactly four ids: enter, exit, pop enter and pop exit.
           if ((animations != null) && (animations.length == 4)) {
				trans.setCustomAnimations(animations[0], animations[1], animations[2], animations[3]);
			}
           
			// commit is asynchronous, but currentFragment is updated at once so menu calls see the
			// new fragment.
			trans.replace(frameId, fragment).commit();
			currentFragment = fragment;
        } 
	}
	
	protected int [] getFragmentSwitchAnimations() {
		return null;
	}
	
	protected abstract Fragment makeFragment(int position);

	@Override
	 public void setTitle(CharSequence title) {
		mTitle = title;
		super.setTitle(title);
    }
	 

	 /**
	  * When using the ActionBarDrawerToggle, you must call it during
	  * onPostCreate() and onConfigurationChanged()...
	  */

	 @Override
	 protected void onPostCreate(Bundle savedInstanceState) {
		 super.onPostCreate(savedInstanceState);
	     // Sync the toggle state after onRestoreInstanceState has occurred.
	     mDrawerToggle.syncState();
	 }

	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
		 super.onConfigurationChanged(newConfig);
		 // Lets the toggle refresh its indicator after a configuration change.
		 mDrawerToggle.onConfigurationChanged(newConfig);
	 }
	 
	 public Fragment getCurrentFragment() {
		return currentFragment;
	}
	 
	
}
