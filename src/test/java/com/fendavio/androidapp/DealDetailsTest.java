/*
 * Exercises the deal page's content. The highlights, details and company tabs swap the text of one
 * web view, more info and reviews fold open and closed, secure links in the reviews open the
 * browser, and support texts are fetched in the background when not cached. A second test stops
 * the server and checks that a failed refresh shows the same deal again and replaces the page's
 * timer. Texts are compared through shown, so each is the exact markup a view received.
 */
package com.fendavio.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;
import java.util.TimerTask;

public class DealDetailsTest extends FendaVioTestCase {

	private static String loaded(Activity activity, int id) {
		return shown(activity.findViewById(id));
	}

	@Test
	public void theTabsMoreInfoReviewsAndSupportShowTheirTexts() throws Exception {
		DealViewController deal = launchDeal();
		String highlights = "<ul><li>Two entrees from the wood-fired menu</li><li>Shared starter and dessert</li></ul>";
		// The highlights tab is the one shown when the deal opens.
		assertEquals(highlights, loaded(deal, R.id.web_view_content));
		click(deal, R.id.btn_details);
		assertEquals("<p>Limit 1 per table. Dine-in only. Not valid on holidays.</p>", loaded(deal, R.id.web_view_content));
		click(deal, R.id.btn_company);
		assertEquals("<p>Ember &amp; Oak Kitchen cooks seasonal plates over an oak fire in the Mission District.</p>",
				loaded(deal, R.id.web_view_content));
		click(deal, R.id.btn_highlights);
		assertEquals(highlights, loaded(deal, R.id.web_view_content));

		View moreInfo = deal.findViewById(R.id.webview_more_info);
		assertEquals(View.GONE, moreInfo.getVisibility());
		click(deal, R.id.more_info);
		assertEquals(View.VISIBLE, moreInfo.getVisibility());
		// The folded-out text is prefixed with a line break.
		assertEquals("<br><p>Reservations are recommended on weekends.</p>", loaded(deal, R.id.webview_more_info));
		// A second press folds it away again.
		click(deal, R.id.more_info);
		assertEquals(View.GONE, moreInfo.getVisibility());
		// Percent and hash signs check that the text reaches the view as given, not read as
		// escapes or a fragment as a data URL would read them.
		deal.getCurentDeal().dealLongDescription = "<p>100% of tables, see #2</p>";
		click(deal, R.id.more_info);
		assertEquals("<br><p>100% of tables, see #2</p>", loaded(deal, R.id.webview_more_info));
		click(deal, R.id.more_info);

		assertEquals(View.VISIBLE, deal.findViewById(R.id.reviews).getVisibility());
		click(deal, R.id.reviews);
		assertEquals(View.VISIBLE, deal.findViewById(R.id.webview_reviews).getVisibility());
		assertEquals("<br><p>\"The best roast chicken in the city.\" - Priya N.</p>", loaded(deal, R.id.webview_reviews));
		// Closed and opened again, the reviews read the same.
		click(deal, R.id.reviews);
		click(deal, R.id.reviews);
		assertEquals("<br><p>\"The best roast chicken in the city.\" - Priya N.</p>", loaded(deal, R.id.webview_reviews));
		// A secure link in them opens the browser.
		WebView reviews = (WebView) deal.findViewById(R.id.webview_reviews);
		// true means the page's client took the link instead of letting the WebView load it.
		assertTrue(shadowOf(reviews).getWebViewClient().shouldOverrideUrlLoading(reviews, "https://reviews.example/1"));
		assertEquals(Uri.parse("https://reviews.example/1"), shadowOf((Activity) deal).getNextStartedActivity().getData());

		// Clearing the cached texts makes the support screen fetch them.
		CommonConstants.FAQ_TEXT = null;
		CommonConstants.SUPPORT_TEXT = null;
		click(deal, R.id.support);
		Activity support = startRecordedWorkDone(deal);
		assertEquals(SupportDetailsActivity.class, support.getClass());
		// The pages are fetched in the background and loaded on the main thread only.
		assertNull(loaded(support, R.id.web_view_faqs));
		waitFor(() -> loaded(support, R.id.web_view_faqs) != null);
		assertTrue(loaded(support, R.id.web_view_faqs).contains("When do I get my voucher?"));
		assertTrue(loaded(support, R.id.web_view_support_dtls).contains("support@shopping-offers.example, 1-800-555-0199"));

		// The inline support view shows the cached texts as they are, percent and hash signs too.
		CommonConstants.FAQ_TEXT = "<p>100% of refunds within 5 days, see #3</p>";
		SupportPage inline = new SupportPage(deal, null);
		assertEquals(CommonConstants.FAQ_TEXT, shown(inline.findViewById(R.id.web_view_faqs)));
	}

	@Test
	public void aFailedRefreshShowsTheSameDealAgainWithOneTimer() throws Exception {
		DealViewController deal = launchDeal();
		String highlights = loaded(deal, R.id.web_view_content);
		// The page's timer is read by reflection so it can be probed after the reload.
		Timer timer = ReflectionHelpers.getField(deal, "_timer");
		server.stop();
		// With the server stopped and the last update time reset to 0, reloadPage asks the server
		// and fails.
		CommonConstants.lastUpdatedTime = 0;
		deal.reloadPage();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Check back again, more deals coming soon."
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// The deal text shown before the failure is shown again, and its tabs still switch.
		assertEquals(highlights, loaded(deal, R.id.web_view_content));
		click(deal, R.id.btn_company);
		assertEquals("<p>Ember &amp; Oak Kitchen cooks seasonal plates over an oak fire in the Mission District.</p>",
				loaded(deal, R.id.web_view_content));
		// The deal shown again replaced the page's timer; the old one no longer runs.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 1000));
	}
}
