/*
 * Lets the user pick a market (city). An AsyncTask fetches the market list from
 * FendaVioProxy.getMarketList and copies names and ids into parallel vectors; onPostExecute then
 * fills the list and slides it in. Tapping a launched market returns its id and name with
 * RESULT_FROM_MARKET_LIST, while any other market shows a notice. When no earlier city came in the
 * "id" extra, back and cancel show a warning instead of closing.
 */
package com.fendavio.androidapp;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.fendavio.androidapp.model.Market;

import java.util.ArrayList;
import java.util.Vector;

public class MarketListViewController extends ListActivity implements
		View.OnClickListener, Animation.AnimationListener {
	/**
	 * Filled in the same loop order as mrktList, so one list position indexes all three.
	 */
	private Vector<String> mMarketNameList;
	private Vector<Integer> mMarketIdList;
	private ProgressDialog mProgressDialog;
	private ArrayList<Market> mrktList;
	private int lastId;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.market_list);
		findViewById(R.id.btn_cancel_city).setOnClickListener(this);
		mMarketNameList = new Vector<String>();
		mMarketIdList = new Vector<Integer>();

		// -1 (no extra) means the user has no city yet, which blocks leaving without a choice.
		lastId = getIntent().getIntExtra("id", -1);
		// The progress dialog appears only when FendaVioProxy.mMarketList is null, but the task
		// runs either way.
		if (FendaVioProxy.mMarketList == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage("Getting Market List...");
			mProgressDialog.show();
		}
		GetMarketListTask _task = new GetMarketListTask();
		_task.execute();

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
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed in both branches; other keys go to the default handling.
			if (lastId < 0) {
				showDialog("A city is required to use this application");
			} else {
				animateTheScreen();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		if (lastId < 0) {
			showDialog("A city is required to use this application");
		} else {
			animateTheScreen();
		}
	}

	private AlertDialog alert;

	private void showDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// OK closes this screen only when a city was chosen before; without one
						// the warning leaves the list open.
						alert.dismiss();
						if (lastId >= 0)
							animateTheScreen();

					}
				});

		alert = builder.create();
		alert.show();

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Market market = mrktList.get(position);
		// Only markets with launched == 1 return a result (code RESULT_FROM_MARKET_LIST). Others just show the
		// notice.
		if (market.launched == 1) {
			int market_id = mMarketIdList.get(position);
			String market_name = mMarketNameList.get(position);
			// Reuses the launching intent as the result, keeping the caller's extras alongside the
			// new ones.
			Intent intent = getIntent();
			intent.putExtra("market_id", market_id);
			intent.putExtra("market_name", market_name);
			setResult(CommonConstants.RESULT_FROM_MARKET_LIST, intent);
			animateTheScreen();
		} else {
			showDialog("Deals coming soon. If you are not already registered, click \"Sign Up\" now to be one of the first to know about deals in your city.");
		}
	}

	private void animateTheScreen() {
		Animation an = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
		an.setAnimationListener(this);
		findViewById(R.id.market_list_layout).setAnimation(an);
		findViewById(R.id.market_list_layout).setVisibility(View.GONE);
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

	protected class GetMarketListTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread and writes the fields that onPostExecute later reads on the
			// UI thread. A null result leaves the vectors empty, so the list shows no rows.
			mrktList = FendaVioProxy.getMarketList();
			if (mrktList != null) {
				for (int i = 0; i < mrktList.size(); i++) {
					mMarketNameList.add(mrktList.get(i).marketName);
					mMarketIdList.add(mrktList.get(i).marketId);
				}
			} else {
				return null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The adapter wraps the filled vector directly, so the rows follow the order the proxy
			// returned.
			setListAdapter(new ArrayAdapter<String>(
					MarketListViewController.this,
					android.R.layout.simple_list_item_1, mMarketNameList));
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			// The layout slides in only after the list is filled and the dialog dismissed.
			findViewById(R.id.market_list_layout).setAnimation(
					AnimationUtils.loadAnimation(MarketListViewController.this,
							R.anim.push_up_in));
			findViewById(R.id.market_list_layout).setVisibility(View.VISIBLE);
			super.onPostExecute(result);
		}

	}

}
