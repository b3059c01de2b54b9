/*
 * Hosts three embedded child activities (deal page, My Stuff, My Account) inside one frame and
 * switches between them by toggling the visibility of their decor views. Startup runs as a chain
 * of handler messages: a location lookup, a location fix or a fallback to the preferred market,
 * then a background task that resolves the market and fetches the market list, then the deal page
 * is embedded. The fields _market, list, latitude and longitude carry data between the location
 * callback, the background task and the UI thread. My Stuff and My Account are gated on sign-in
 * through SignInUpActivity, and a result comes back through onActivityResult. The back key is
 * forwarded to whichever child view is visible.
 */
package com.fendavio.androidapp;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;
import com.fendavio.androidapp.model.Market;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is main activity of the application.
 */
public class FendaVio extends ActivityGroup implements LocationListener {

	/**
	 * Handler message code: embed the deal page for _market. It is posted by GetMarketListTask
	 * after its background work finishes.
	 */
	public final static int TAKE_ACTION = 200;
	/**
	 * Handler message code: start GetMarketListTask with MARKET_FROM_PREF. Any code not matched in
	 * mHandler, such as the 0 posted from onCreate, starts the location lookup instead.
	 */
	public final static int LAUNCH_FROM_PREF = 100;
	/**
	 * Task source values. Only MARKET_FROM_PREF skips the nearest-market query; any other value
	 * queries by latitude and longitude.
	 */
	public final static int MARKET_FROM_LOCATION = 300;
	public final static int MARKET_FROM_PREF = 400;

	/**
	 * Written by GetMarketListTask on its background thread. launchDealInfoViewController reads
	 * null here as a network failure.
	 */
	private ArrayList<Market> list;
	/**
	 * Set to the nearest market or, failing that, the preferred one. The field persists, so a
	 * later preference-only run keeps any market already set.
	 */
	private Market _market;
	private FrameLayout mFrame;
	private AlertDialog alert;
	/**
	 * Enforces a 10-second limit on the location lookup. A location fix, the timeout itself or
	 * onDestroy cancels it.
	 */
	private Timer _timer;
	private LocationManager locationMgr;
	/**
	 * Stays at -1.0 until onLocationChanged stores a fix. That method is the only caller that
	 * passes MARKET_FROM_LOCATION.
	 */
	private double latitude = -1.0, longitude = -1.0;
	/**
	 * Decor views of the embedded children stay null until each child is first started. The page
	 * switchers test them for null before changing visibility.
	 */
	private View dealViewControllerView;
	private View myAccountActivityView;
	private View myStuffActivityView;
	ProgressDialog mProgressDialog;
	/**
	 * These flags are static, so they keep their value across instances of this activity.
	 */
	public static boolean isSignedInPageShownForAccount = false;
	public static boolean isSignedInPageShownForStuff = false;

	/**
	 * Runs on the Timer thread when no fix has arrived in time. It stops location updates and
	 * posts LAUNCH_FROM_PREF so the market task is started from the handler's thread.
	 */
	class GetLocationTimedOut extends TimerTask {

		public void run() {
			if (_timer != null)
				_timer.cancel();
			_timer = null;
			if (locationMgr != null)
				locationMgr.removeUpdates(FendaVio.this);

			locationMgr = null;
			mHandler.sendEmptyMessage(LAUNCH_FROM_PREF);
		}
	};

	/**
	 * Routes startup messages: TAKE_ACTION embeds the deal page, LAUNCH_FROM_PREF fetches by
	 * preference, and anything else starts the location lookup.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == TAKE_ACTION) {
				launchDealInfoViewController(_market);
			} else if (msg.what == LAUNCH_FROM_PREF) {
				getMarketList(MARKET_FROM_PREF);
			} else {
				getMarketfromCurrentLocation();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_screen);

		mFrame = (FrameLayout) findViewById(R.id.tabcontent);

		// The dialog cannot be cancelled. It stays up until launchDealInfoViewController or
		// onActivityResult dismisses it.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Loading ...");
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		// Posting what=0 falls to the handler's else branch, so the location lookup runs after
		// onCreate returns.
		mHandler.sendEmptyMessageDelayed(0, 0);

		// Connects to the main page off the UI thread. Its failures are dropped and do not affect
		// the location and market chain.
		new Thread() {
			public void run() {
				try {
					FendaVioProxy.connectToMainPage();
				} catch (Exception ex) {
				}
			}
		}.start();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, CommonConstants.FLURRY_KEY);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		// Stops the timer and location callbacks so neither reaches a destroyed activity.
		if (_timer != null)
			_timer.cancel();
		if (locationMgr != null)
			locationMgr.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("STD", this.getClass().getSimpleName() + " onResume");
		// Reloads the deal page on resume only while it is the visible child.
		if (dealViewControllerView != null) {
			if (dealViewControllerView.getVisibility() == View.VISIBLE) {
				Log.d("STD", " deal page visisble");
				((DealViewController) getLocalActivityManager().getActivity(
						"dealview")).reloadPage();
			} else {
				Log.d("STD", " deal page invisisble");
			}
		}
	}

	/**
	 * Registers this activity with every enabled provider at 0 ms and 0 m, so the first fix from
	 * either one reaches onLocationChanged. If no provider is enabled, or anything throws, control
	 * falls back to the preferred market.
	 */
	private void getMarketfromCurrentLocation() {
		try {
			locationMgr = (LocationManager) getApplicationContext()
					.getSystemService(Context.LOCATION_SERVICE);

			boolean gps_enabled = false;
			boolean network_enabled = false;

			// exceptions will be thrown if provider is not permitted.
			try {
				gps_enabled = locationMgr
						.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				network_enabled = locationMgr
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (gps_enabled) {
				locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			}
			if (network_enabled) {
				locationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
			}
			// no provider is enabled, so fall back to the preferred market
			if (!gps_enabled && !network_enabled) {
				mHandler.sendEmptyMessage(LAUNCH_FROM_PREF);
			}

			// The timeout is armed only when a provider is registered; otherwise LAUNCH_FROM_PREF
			// has already been posted.
			if (gps_enabled || network_enabled) {
				_timer = new Timer();
				_timer.schedule(new GetLocationTimedOut(), 10000);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (_timer != null)
				_timer.cancel();
			mHandler.sendEmptyMessage(LAUNCH_FROM_PREF);
		}
	}

	/**
	 * Builds a new task on each call, because an AsyncTask instance can be executed only once.
	 */
	protected void getMarketList(int source) {
		GetMarketListTask marketList = new GetMarketListTask(source);
		marketList.execute();
	}

	/**
	 * The parameter hides the _market field, but the handler passes that same field. The progress
	 * dialog is always dismissed. A null list shows an alert whose Ok button closes the activity.
	 * Otherwise the deal page is started under the id "dealview", only on the first successful
	 * call.
	 */
	protected void launchDealInfoViewController(Market _market) {

		try {
			mProgressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (list != null) {
			try {
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(this.getApplicationContext(),
					DealViewController.class);
			intent.putExtra("market_id", _market.marketId);
			intent.putExtra("market_name", _market.marketName);

			// Later calls find the view already present, so they neither restart the child nor add
			// the view again.
			if (dealViewControllerView == null) {
				dealViewControllerView = getLocalActivityManager()
						.startActivity("dealview", intent).getDecorView();
				dealViewControllerView.setVisibility(View.VISIBLE);
				mFrame.addView(dealViewControllerView);
			}
		} else {
			String msg = "There is some network problem. Please try again later!";
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(msg).setCancelable(false)
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										alert.dismiss();
										finish();
									}
								});
				alert = builder.create();
				alert.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The first fix wins: the timer and all updates are stopped before the coordinates are stored,
	 * so a later fix does not start a second task.
	 */
	@Override
	public void onLocationChanged(Location location) {

		if (_timer != null)
			_timer.cancel();
		_timer = null;

		if (locationMgr != null)
			locationMgr.removeUpdates(FendaVio.this);

		latitude = location.getLatitude();
		longitude = location.getLongitude();
		getMarketList(MARKET_FROM_LOCATION);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Resolves the market and fetches the market list in the background. Its results go into the
	 * outer fields rather than the task result, and it signals completion by posting TAKE_ACTION.
	 */
	protected class GetMarketListTask extends AsyncTask<Void, Void, Void> {

		int sourceValue = 0;

		public GetMarketListTask(int source) {
			super();
			this.sourceValue = source;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// getting nearest market either from providing location lat. and
			// long. or
			// from preference.
			if (sourceValue != MARKET_FROM_PREF) {
				_market = FendaVioProxy.getNearestMarket(longitude,
						latitude);
			}
			// Falls back to the stored preference when the coordinate query returned null or was
			// skipped and no market was set before.
			if (_market == null) {
				_market = UserPreferrences
						.getPreferredMarket(FendaVio.this);
			}

			// getting list of markets
			list = FendaVioProxy.getMarketList();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mHandler.sendEmptyMessage(TAKE_ACTION);
		}
	}

	/**
	 * When signed in, creates the My Stuff child once, starts its NEW download and shows it over
	 * the others. When signed out, it clears and removes the child and uses the alternating flag
	 * to decide whether to open sign-in.
	 */
	protected void showMyStuffActivity() {
		if (FendaVioProxy.checkForSignedIn()) {

			if (myStuffActivityView == null) {
				myStuffActivityView = getLocalActivityManager().startActivity(
						"mystuff",
						new Intent(this, MyStuffActivity.class)).getDecorView();
				mFrame.addView(myStuffActivityView);
				((MyStuffActivity) getLocalActivityManager().getActivity(
						"mystuff")).startDownloadingStuffDetails(MyStuffActivity.NEW);
			}

			if (myAccountActivityView != null) {
				myAccountActivityView.setVisibility(View.INVISIBLE);
			}
			if (dealViewControllerView != null) {
				dealViewControllerView.setVisibility(View.INVISIBLE);
			}

			if (myStuffActivityView != null) {
				myStuffActivityView.setVisibility(View.VISIBLE);
			}
		} else {

			// Clears the child's data before its view is dropped, so the next sign-in starts from
			// an empty page.
			if (getLocalActivityManager().getActivity("mystuff") != null) {
				((MyStuffActivity) getLocalActivityManager().getActivity(
						"mystuff")).clearAllData();
				((MyStuffActivity) getLocalActivityManager().getActivity(
						"mystuff")).removeAllActivities();
			}
			mFrame.removeView(myStuffActivityView);
			myStuffActivityView = null;

			// The static flag alternates between true and false, so the sign-in screen opens on
			// one signed-out call and the next signed-out call only clears the flag. The call made
			// through onActivityResult with result CALL_FROM_MY_STUFF therefore does not reopen sign-in.
			if (!isSignedInPageShownForStuff) {
				Intent intent = new Intent(FendaVio.this,
						SignInUpActivity.class);
				intent
						.putExtra("parent",
								SignInUpActivity.CALL_FROM_MY_STUFF);
				startActivityForResult(intent,
						SignInUpActivity.CALL_FROM_MY_STUFF);
				isSignedInPageShownForStuff = true;
			} else {
				isSignedInPageShownForStuff = false;
			}
		}
	}

	/**
	 * The account view is removed first, then My Stuff is torn down, and finally the deal page is
	 * shown and reloaded.
	 */
	public void removeMyAccountPage() {
		mFrame.removeView(myAccountActivityView);
		myAccountActivityView = null;
		removeMyStuffPage();
		showTodaysDealPage();
	}

	private void removeMyStuffPage() {
		if (getLocalActivityManager().getActivity("mystuff") != null) {
			((MyStuffActivity) getLocalActivityManager().getActivity(
					"mystuff")).clearAllData();
			((MyStuffActivity) getLocalActivityManager().getActivity(
					"mystuff")).removeAllActivities();
		}
		if (myStuffActivityView != null) {
			mFrame.removeView(myStuffActivityView);
		}
		myStuffActivityView = null;
	}

	/**
	 * Shows the deal page and hides the others. It reloads the deal page each time the "dealview"
	 * child exists, even if it was already visible.
	 */
	protected void showTodaysDealPage() {
		if (myAccountActivityView != null) {
			myAccountActivityView.setVisibility(View.INVISIBLE);
		}
		if (dealViewControllerView != null) {
			dealViewControllerView.setVisibility(View.VISIBLE);
		}

		if (myStuffActivityView != null) {
			myStuffActivityView.setVisibility(View.INVISIBLE);
		}

		if (getLocalActivityManager().getActivity("dealview") != null) {
			((DealViewController) getLocalActivityManager().getActivity(
					"dealview")).reloadPage();
		}

	}

	/**
	 * The three tab listeners each call one page switcher; the My Stuff and My Account listeners
	 * first request garbage collection.
	 */
	View.OnClickListener todays_deal_click = new View.OnClickListener() {
		public void onClick(View v) {
			showTodaysDealPage();
		}
	};

	View.OnClickListener my_stuff_click = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				System.gc();
			} catch (Exception ex) {
			}

			showMyStuffActivity();
		}
	};

	View.OnClickListener my_account_click = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				System.gc();
			} catch (Exception ex) {
			}
			showMyAccountAtivity();
		}
	};

	/**
	 * Forwards the back key to the visible child and consumes it. Which child is checked first
	 * depends on which views exist. For example, if the deal view exists but is hidden, My Stuff
	 * is null and the account view is visible, the branch at 437 forwards to "myaccount". If no
	 * child is visible, the default handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				System.gc();
			} catch (Exception e) {
			}
			if (dealViewControllerView != null) {
				if (dealViewControllerView.getVisibility() == View.VISIBLE) {
					((DealViewController) getLocalActivityManager().getActivity("dealview"))
							.onKeyDown(keyCode, event);
					return true;
				} else if (myStuffActivityView != null) {
					if (myStuffActivityView.getVisibility() == View.VISIBLE) {
						((MyStuffActivity) getLocalActivityManager().getActivity("mystuff"))
								.onKeyDown(keyCode, event);
						return true;
					} else if (myAccountActivityView != null) {
						if (myAccountActivityView.getVisibility() == View.VISIBLE) {
							((MyAccountActivity) getLocalActivityManager()
									.getActivity("myaccount")).onKeyDown(keyCode, event);
							return true;
						}
					}
				} else if (myAccountActivityView != null) {
					if (myAccountActivityView.getVisibility() == View.VISIBLE) {
						((MyAccountActivity) getLocalActivityManager()
								.getActivity("myaccount")).onKeyDown(keyCode, event);
						return true;
					}
				}
			} else if (myStuffActivityView != null) {
				if (myStuffActivityView.getVisibility() == View.VISIBLE) {
					((MyStuffActivity) getLocalActivityManager().getActivity("mystuff"))
							.onKeyDown(keyCode, event);
					return true;
				} else if (dealViewControllerView != null) {
					if (dealViewControllerView.getVisibility() == View.VISIBLE) {
						((DealViewController) getLocalActivityManager()
								.getActivity("dealview")).onKeyDown(keyCode, event);
						return true;
					}
				} else if (myAccountActivityView != null) {
					if (myAccountActivityView.getVisibility() == View.VISIBLE) {
						((MyAccountActivity) getLocalActivityManager()
								.getActivity("myaccount")).onKeyDown(keyCode, event);
						return true;
					}
				}
			} else if (myAccountActivityView != null) {
				if (myAccountActivityView.getVisibility() == View.VISIBLE) {
					((MyAccountActivity) getLocalActivityManager().getActivity("myaccount"))
							.onKeyDown(keyCode, event);
					return true;
				} else if (dealViewControllerView != null) {
					if (dealViewControllerView.getVisibility() == View.VISIBLE) {
						((DealViewController) getLocalActivityManager()
								.getActivity("dealview")).onKeyDown(keyCode, event);
						return true;
					}
				} else if (myStuffActivityView != null) {
					if (myStuffActivityView.getVisibility() == View.VISIBLE) {
						((MyStuffActivity) getLocalActivityManager().getActivity("mystuff"))
								.onKeyDown(keyCode, event);
						return true;
					}
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Same pattern as showMyStuffActivity. VerifyError is caught alongside exceptions while the
	 * child is created, and a failed creation leaves the view null, so the visibility steps are
	 * skipped.
	 */
	private void showMyAccountAtivity() {
		try {
			if (FendaVioProxy.checkForSignedIn()) {
				if (myAccountActivityView == null) {
					try {
						myAccountActivityView = getLocalActivityManager()
								.startActivity("myaccount",
										new Intent(FendaVio.this,
												MyAccountActivity.class))
								.getDecorView();
						mFrame.addView(myAccountActivityView);
						((MyAccountActivity) getLocalActivityManager().getActivity(
								"myaccount")).startDownloadingAccountDetails();
					} catch (Exception e) {
						e.printStackTrace();
					} catch (VerifyError e) {
						e.printStackTrace();
					}
				}

				if (myAccountActivityView != null) {
					myAccountActivityView.setVisibility(View.VISIBLE);
				}
				if (dealViewControllerView != null) {
					dealViewControllerView.setVisibility(View.INVISIBLE);
				}
				if (myStuffActivityView != null) {
					myStuffActivityView.setVisibility(View.INVISIBLE);
				}
			} else {
				// Signing out drops the account view and shows the deal page before sign-in is
				// offered.
				mFrame.removeView(myAccountActivityView);
				myAccountActivityView = null;

				if (dealViewControllerView != null) {
					dealViewControllerView.setVisibility(View.VISIBLE);
				}

				// Same alternating flag as for My Stuff, using CALL_FROM_MY_ACCOUNT.
				if (!isSignedInPageShownForAccount) {
					isSignedInPageShownForAccount = true;
					Intent intent = new Intent(FendaVio.this,
							SignInUpActivity.class);
					intent.putExtra("parent",
							SignInUpActivity.CALL_FROM_MY_ACCOUNT);
					startActivityForResult(intent,
							SignInUpActivity.CALL_FROM_MY_ACCOUNT);
				} else {
					isSignedInPageShownForAccount = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each child is told to finish and is then destroyed by id. The frame is then cleared, the
	 * Twitter session ends, and this activity finishes.
	 */
	public void finishActivity() {
		if (getLocalActivityManager().getActivity("myaccount") != null) {

			((MyAccountActivity) getLocalActivityManager().getActivity(
					"myaccount")).finishActivity();
			getLocalActivityManager().destroyActivity("myaccount", true);
		}
		if (getLocalActivityManager().getActivity("mystuff") != null) {

			((MyStuffActivity) getLocalActivityManager().getActivity("mystuff"))
					.finishActivity();
			getLocalActivityManager().destroyActivity("mystuff", true);
		}

		if (getLocalActivityManager().getActivity("dealview") != null) {
			((DealViewController) getLocalActivityManager().getActivity(
					"dealview")).finishActivity();
			getLocalActivityManager().destroyActivity("dealview", true);
		}

		mFrame.removeAllViews();
		TwitterActivity.logoutFromTwitter(getApplicationContext());
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The startup dialog may still be showing if sign-in returned before the deal page
		// launched.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		// Dispatch is on the result code, not the request code. CALL_FROM_MY_STUFF and CALL_FROM_MY_ACCOUNT re-run the My Stuff
		// and My Account flows, which check sign-in again.
		switch (resultCode) {
		case SignInUpActivity.CALL_FROM_MY_STUFF: {
			showMyStuffActivity();
			break;
		}
		case SignInUpActivity.CALL_FROM_MY_ACCOUNT: {
			showMyAccountAtivity();
			break;
		}
		default:
			break;
		}
	}
}
