/*
 * Tracks the fragment the pager has created at each position, so callers can reach a live page.
 * Entries are added in instantiateItem and removed in destroyItem.
 */
package com.quasavo.mtestm.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public abstract class SmartFragmentStatePagerAdapter
    extends FragmentStatePagerAdapter {

	 private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

	 public SmartFragmentStatePagerAdapter(FragmentManager fm) {
		 super(fm);
	 }

	 @Override
	 public Object instantiateItem(ViewGroup container, int position) {
		 Fragment fragment = (Fragment) super.instantiateItem(container, position); 
		 registeredFragments.put(position, fragment); 
		 return fragment; 
	 }

	 @Override
	 public void destroyItem(ViewGroup container, int position, Object object) {
		 registeredFragments.remove(position); 
		 super.destroyItem(container, position, object); 
	 }

	 /**
	  * Returns null for any position that has no fragment at present, for example a page that has
	  * not been created yet or has been destroyed.
	  */
	 public Fragment getRegisteredFragment(int position) { 
		 return registeredFragments.get(position); } 
	  
}
