/*
 * Shows the satellite choices as three tabbed pages in a ViewPager: a satellite list, a package
 * list and a list read from a file. The listType extra selects the starting tab, and each page
 * receives the latitude and longitude extras as fragment arguments when the pager asks for it.
 */
package com.cytelin.satfinderpro;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class selectSat_new extends FragmentActivity {
	
	double latitude = 0.d, longitude = 0.d;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectsat_new);
		
		Bundle extras = getIntent().getExtras();
		latitude = extras.getDouble("latitude", 0.d);
		longitude = extras.getDouble("longitude", 0.d);
		int listType = extras.getInt("listType", 0);
		Log.d("dane", latitude + ", " + longitude);
		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		SatellitePagerAdapter adapter = new SatellitePagerAdapter(getSupportFragmentManager());
		adapter.addFragment(new SatelliteListFragment2(), getString(R.string.satellites));
		adapter.addFragment(new SatelliteFragment(), getString(R.string.packages));
		adapter.addFragment(new SatelliteListFragment(), getString(R.string.fromFile));
		viewPager.setAdapter(adapter);
		// The tab index equals listType: 0 for satellites, 1 for packages and 2 for the file list.
		viewPager.setCurrentItem(listType);
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);
	}

	/**
	 * Fragments and titles are kept in two parallel lists; addFragment appends to both, so index i
	 * always pairs a page with its title.
	 */
	class SatellitePagerAdapter extends FragmentPagerAdapter {
		private final List<Fragment> fragments = new ArrayList<>();
		private final List<String> pageTitles = new ArrayList<>();

		public SatellitePagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the instance stored by addFragment rather than a new one, after giving it
			// the current coordinates as arguments.
			Fragment fragment = fragments.get(position);
			Bundle args = new Bundle();
			args.putDouble("latitude", selectSat_new.this.latitude);
			args.putDouble("longitude", selectSat_new.this.longitude);
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return pageTitles.get(position);
		}

		public void addFragment(Fragment fragment, String title) {
			fragments.add(fragment);
			pageTitles.add(title);
		}
	}
}
