/*
 * Shows a list of market names held in two static arrays and, when one is tapped, returns its id
 * (parsed to an int) and name to the caller with result code 1001. setData must run before the
 * activity is created, because onCreate builds the list adapter straight from the name array. The
 * back key, the cancel button and a list tap all start the same slide-out animation, and the
 * activity finishes only when that animation ends.
 */
package com.fendavio.androidapp;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

public class DataListActivity extends ListActivity implements View.OnClickListener,
		Animation.AnimationListener {
	/**
	 * The two arrays are parallel: index i of the names matches index i of the ids. Because they
	 * are static, every instance shows whatever setData stored last.
	 */
	private static String[] mMarketNameList;
	private static String[] mMarketIdList;

	public static void setData(String[] locations, String[] ids) {
		mMarketNameList = locations;
		mMarketIdList = ids;
	}

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_list);
		// Reads mMarketNameList as it stands at creation time, so setData has to be called before
		// this activity is launched.
		setListAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, mMarketNameList));
		findViewById(R.id.btn_cancel_location).setOnClickListener(this);

		findViewById(R.id.location_list_layout).setAnimation(
				AnimationUtils.loadAnimation(this, R.anim.push_up_in));
		findViewById(R.id.location_list_layout).setVisibility(View.VISIBLE);
	}

	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, CommonConstants.FLURRY_KEY);
	}

	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returns true for every key, so keys other than back are consumed and do nothing. Back
		// plays the exit animation instead of finishing at once.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			animateTheScreen();
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		animateTheScreen();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Ids are kept as strings and parsed here; a non-numeric id makes parseInt throw
		// NumberFormatException.
		int market_id = Integer.parseInt(mMarketIdList[position]);
		String market_name = mMarketNameList[position];
		// Reuses the launching intent as the result, so any extras the caller sent go back along
		// with market_id and market_name.
		Intent intent = getIntent();
		intent.putExtra("market_id", market_id);
		intent.putExtra("market_name", market_name);
		setResult(1001, intent);
		animateTheScreen();

	}

	/**
	 * Attaching the animation and then hiding the layout is what plays the slide-out. This class
	 * is the animation listener, so finish() runs in onAnimationEnd and the screen stays until the
	 * animation completes.
	 */
	private void animateTheScreen() {
		Animation an = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
		an.setAnimationListener(this);
		findViewById(R.id.location_list_layout).setAnimation(an);
		findViewById(R.id.location_list_layout).setVisibility(View.GONE);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		finish();

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}
}
