/*
 * Robolectric tests that drive MainActivity through its views, using the stub Facebook, Parse,
 * billing and Piwik classes and a local PhpServer on port 8765. Each test first clears the static
 * Parse user and the token, so no coins, likes or sign-in carry over from another test. Piwik hits
 * are checked by reading the log lines that the TrackHelper stub writes. Server calls finish on
 * OkHttp threads, so the helpers poll with short sleeps while running the main looper instead of
 * idling it once.
 */
package com.lansanex.likerapp.likerapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.parse.ParseUser;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.time.Duration;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import server.PhpServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private HttpServer server;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// Reflection clears the static user, so the next getCurrentUser builds a fresh one with no
		// coins, likes or pages.
		Field user = ParseUser.class.getDeclaredField("current");
		user.setAccessible(true);
		user.set(null, null);
		LoginManager.getInstance().logOut();
		// A new server per test starts with an empty page list; tearDown stops it so the port is
		// free for the next test.
		server = PhpServer.start(8765);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void start() {
		// setup runs the activity through onCreate to resume, so the first mainFragment call has
		// already happened.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void click(int id) {
		view(id).performClick();
		// Runs the fragment transactions and posted work that the click queued.
		shadowOf(getMainLooper()).idle();
	}

	private boolean tracked(String hit) {
		// The stub logs "<package>: <hit>", so matching the end of the message ignores the package
		// prefix.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Piwik"))
			if (item.msg.endsWith(hit))
				return true;
		return false;
	}

	/**
	 * Fields are name, value pairs; the call blocks, so use it from the test thread only.
	 */
	private String post(String page, String... fields) throws Exception {
		FormBody.Builder form = new FormBody.Builder();
		for (int i = 0; i < fields.length; i += 2)
			form.add(fields[i], fields[i + 1]);
		Request request = new Request.Builder().url("http://localhost:8765/" + page).post(form.build()).build();
		return new OkHttpClient().newCall(request).execute().body().string();
	}

	private String pagesOnServer(int count) throws Exception {
		String pages = "";
		// Splitting with limit -1 keeps trailing pieces, so the count of "url" keys is pieces
		// minus one: two pages give 3 pieces, so 2. It polls up to 50 times, 100 ms apart, because
		// pages reach the server through asynchronous posts. Posting id "nobody" keeps every page,
		// since earn.php leaves out only those whose id matches the posted id. If the count is
		// never reached, the last answer is returned for the caller to assert on.
		for (int i = 0; i < 50 && pages.split("\"url\"", -1).length - 1 != count; i++) {
			Thread.sleep(100);
			pages = post("earn.php", "id", "nobody");
		}
		return pages;
	}

	private void waitFor(int id, int visibility) throws Exception {
		// Up to 100 rounds of a 20 ms sleep plus 100 ms of looper time, then asserts whatever
		// visibility was reached.
		for (int i = 0; i < 100 && view(id).getVisibility() != visibility; i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals(visibility, view(id).getVisibility());
	}

	@Test
	public void signInOpensHomeWithNoCoinsAndTracksIt() {
		start();
		assertEquals(View.VISIBLE, view(R.id.btn_login).getVisibility());
		assertNull(view(R.id.earn_tv));
		// The stub sign-in sets the token at once, so one click reaches the home screen.
		click(R.id.btn_login);
		assertEquals(View.GONE, view(R.id.btn_login).getVisibility());
		assertEquals("0", text(R.id.earn_tv));
		assertEquals("0", text(R.id.like_tv));
		// A zero count is not shown in green; the next test shows nonzero counts in green.
		assertNotEquals(Color.GREEN, ((TextView) view(R.id.earn_tv)).getCurrentTextColor());
		assertTrue(tracked("screen /FragmentAbout (FragmentAbout)"));
	}

	@Test
	public void alreadySignedInOpensHomeWithCoinsAndLikesInGreen() {
		// User data and the token are set before start, so onCreate's mainFragment already finds a
		// signed-in user with coins and a like.
		ParseUser.getCurrentUser().increment("coin", 20);
		ParseUser.getCurrentUser().addUnique("url", "http://liked.example");
		LoginManager.getInstance().logInWithReadPermissions(null, null);
		start();
		assertEquals(View.GONE, view(R.id.btn_login).getVisibility());
		assertEquals("20", text(R.id.earn_tv));
		assertEquals("1", text(R.id.like_tv));
		assertEquals(Color.GREEN, ((TextView) view(R.id.earn_tv)).getCurrentTextColor());
		assertEquals(Color.GREEN, ((TextView) view(R.id.like_tv)).getCurrentTextColor());
	}

	@Test
	public void shareOpensChooserWithStoreLink() {
		start();
		click(R.id.btn_login);
		click(R.id.btn_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Only the ending is checked, because the text before the link comes from share_text.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("store/apps/details?id=com.lansanex.likerapp.likerapp"));
	}

	@Test
	public void logOutReturnsToSignIn() {
		start();
		click(R.id.btn_login);
		click(R.id.btn_logout);
		assertNull(AccessToken.getCurrentAccessToken());
		assertEquals(View.VISIBLE, view(R.id.btn_login).getVisibility());
		assertNull(view(R.id.earn_tv));
	}

	@Test
	public void buyCoinsAnswersUnpaidAndPaidAddsPack() {
		start();
		click(R.id.btn_login);
		click(R.id.btn_load_coins);
		// The billing stub always answers unpaid, so this only gives the toast and leaves the
		// coins at 0.
		click(R.id.btn_coin3);
		assertTrue(tracked("event buyCoin 3"));
		assertEquals("The purchase was not completed", ShadowToast.getTextOfLatestToast());
		assertEquals(0, MainActivity.getCoins());
		// Calls onPurchase directly to act out a paid answer: "coin3" adds the third pack, 600
		// coins.
		activity.onPurchase("coin3", true);
		// Pops back to the home screen so it reads the new count.
		activity.onBackPressed();
		shadowOf(getMainLooper()).idle();
		assertEquals("600", text(R.id.earn_tv));
	}

	private void addPage(String title, String url) {
		// Opens the add dialog, fills both fields and presses OK.
		click(R.id.iv_add_sites);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_title)).setText(title);
		((EditText) dialog.findViewById(R.id.et_url)).setText(url);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void myPagesValidatesAddsAndDeletes() throws Exception {
		start();
		click(R.id.btn_login);
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		menu.findMenuItem("My pages").click();
		shadowOf(getMainLooper()).idle();
		assertTrue(tracked("screen /FragmentManage (FragmentManage)"));
		assertEquals(View.VISIBLE, view(R.id.tv_page).getVisibility());
		// Each invalid entry gives its own toast, and the check at the end shows none of them was
		// stored.
		addPage("", "http://a.example");
		assertEquals("No title indicated", ShadowToast.getTextOfLatestToast());
		addPage("Page A", "");
		assertEquals("No url indicated", ShadowToast.getTextOfLatestToast());
		addPage("Page A", "a.example");
		assertEquals("Your url is invalid", ShadowToast.getTextOfLatestToast());
		assertNull(ParseUser.getCurrentUser().getList("mypage"));

		addPage("Page A", "http://a.example");
		addPage("Page B", "http://b.example");
		ListView list = (ListView) view(R.id.lv_pages);
		assertEquals(View.GONE, view(R.id.tv_page).getVisibility());
		assertEquals(2, list.getCount());
		View item = list.getAdapter().getView(1, null, list);
		assertEquals("Page B", ((TextView) item.findViewById(R.id.tv_item_sites)).getText().toString());
		assertEquals("0", ((TextView) item.findViewById(R.id.tv_item_sites_likes)).getText().toString());
		// The pages reach the server asynchronously, so this waits until exactly two are listed.
		String pages = pagesOnServer(2);
		assertTrue(pages.contains("\"text\":\"Page A\",\"url\":\"http://a.example\""));
		assertTrue(pages.contains("\"text\":\"Page B\",\"url\":\"http://b.example\""));

		// Tapping the first page opens a list dialog whose first option deletes it, as the
		// following asserts show.
		list.performItemClick(null, 0, 0);
		shadowOf(getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		shadowOf(getMainLooper()).idle();
		assertEquals(1, list.getCount());
		assertTrue(((String) list.getItemAtPosition(0)).contains("b.example"));
		assertTrue(!pagesOnServer(1).contains("a.example"));
	}

	@Test
	public void earnRetriesAfterNetworkErrorThenLikesAndSkipsOtherUsersPages() throws Exception {
		ParseUser.getCurrentUser().addUnique("url", "http://d.example");
		ParseUser.getCurrentUser().addUnique("mypage", "{\"title\":\"Page C\",\"url\":\"http://c.example\",\"likes\":0}");
		// The server is down when the earn screen first loads, so that load fails; the sleep gives
		// the failure time to arrive.
		server.stop(0);
		start();
		click(R.id.btn_login);
		click(R.id.btn_earning);
		Thread.sleep(1000);
		server = PhpServer.start(8765);
		// Pages from another user: D is already liked and C is this user's own page, so only A and
		// then B should be offered.
		post("add.php", "id", "other", "title", "Page D", "url", "http://d.example");
		post("add.php", "id", "other", "title", "Page A", "url", "http://a.example");
		post("add.php", "id", "other", "title", "Page B", "url", "http://b.example");
		post("add.php", "id", "other", "title", "Page C", "url", "http://c.example");
		// Leaving and reopening the earn screen loads again, now that the server is back.
		activity.onBackPressed();
		click(R.id.btn_earning);
		waitFor(R.id.layout_page_to_like, View.VISIBLE);
		assertEquals("Page A", text(R.id.tv_page));
		assertTrue(tracked("screen /FragmentEarn (FragmentEarn)"));
		ImageView thumb = (ImageView) view(R.id.page_thumb);
		// The thumbnail is downloaded from the server's page.png in the background, so poll until
		// it is set.
		for (int i = 0; i < 100 && thumb.getDrawable() == null; i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertNotNull(thumb.getDrawable());

		click(R.id.like_btn);
		// The LikeView stub starts an ACTION_VIEW for result on the page URL.
		Intent like = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("http://a.example", like.getDataString());
		// The OK result goes through onActivityResult to startNextPost, which pays 10 coins and
		// records the URL.
		shadowOf(activity).receiveResult(like, Activity.RESULT_OK, null);
		assertEquals(10, MainActivity.getCoins());
		assertTrue(ParseUser.getCurrentUser().getList("url").contains("http://a.example"));
		ViewGroup root = (ViewGroup) view(R.id.layout_page_to_like).getParent();
		// The reward message is checked as the last child added beside the page layout.
		assertEquals("You get 10+ coins", ((TextView) root.getChildAt(root.getChildCount() - 1)).getText().toString());
		waitFor(R.id.layout_page_to_like, View.VISIBLE);
		assertEquals("Page B", text(R.id.tv_page));

		// Skipping hides the page and then shows one again.
		click(R.id.like_skip);
		assertTrue(tracked("event action skip"));
		waitFor(R.id.layout_page_to_like, View.GONE);
		waitFor(R.id.layout_page_to_like, View.VISIBLE);
		// With A liked and C and D left out, B is the only page left, so skipping brings it back.
		assertEquals("Page B", text(R.id.tv_page));

		click(R.id.like_btn);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals(20, MainActivity.getCoins());
		// Once B is liked no page is left, so the no-page view shows and the page layout stays
		// hidden.
		waitFor(R.id.no_page, View.VISIBLE);
		assertEquals(View.GONE, view(R.id.layout_page_to_like).getVisibility());
	}
}
