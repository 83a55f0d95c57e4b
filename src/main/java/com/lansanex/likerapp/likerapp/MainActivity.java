/*
 * Hosts every screen in R.id.container and gives the fragments static helpers that all go through
 * the instance field set in onCreate, so none of them may run before onCreate. mainFragment keeps
 * the screen in step with the Facebook token: with a token it hides the login button and shows
 * FragmentAbout, and without one it empties the container. Purchases come back through onPurchase,
 * which credits the current Parse user. LoadData posts form fields to the configured server on one
 * shared OkHttp client.
 */
package com.lansanex.likerapp.likerapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.parse.ParseUser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import billing.PlayBilling;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.piwik.sdk.extra.PiwikApplication;

public class MainActivity extends AppCompatActivity implements PlayBilling.PurchaseListener {
	/**
	 * Set on every onCreate; every static helper below dereferences it, so they need a created
	 * activity.
	 */
	private static MainActivity instance;
	private static final OkHttpClient client = new OkHttpClient();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_main);
		findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LoginManager.getInstance().logInWithReadPermissions(MainActivity.this, Arrays.asList("public_profile"));
				// Reads the token again straight after the sign-in request, so the home screen
				// appears as soon as a token is present.
				mainFragment();
			}
		});
		mainFragment();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.my_pages).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				open(new FragmentManage());
				return true;
			}
		});
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
		// Only a successful result, while FragmentEarn is showing and has a last liked URL, moves
		// on to the next post; any other result is ignored.
		if (resultCode == RESULT_OK && fragment instanceof FragmentEarn && ((FragmentEarn) fragment).getLastUrlLike() != null) {
			((FragmentEarn) fragment).startNextPost();
		}
	}

	@Override
	public void onPurchase(String product, boolean paid) {
		if (paid) {
			ParseUser user = ParseUser.getCurrentUser();
			// Product ids are "coin" plus a 1-based pack number: "coin3" gives index 2 of
			// R.array.coins, which the tests show is 600; any other format throws.
			user.increment("coin", getResources().getIntArray(R.array.coins)[Integer.parseInt(product.substring(4)) - 1]);
			user.saveInBackground();
		} else {
			Toast.makeText(this, R.string.not_paid, Toast.LENGTH_LONG).show();
		}
	}

	public static Context getContext() {
		return instance;
	}

	public static PiwikApplication getApp() {
		return (PiwikApplication) instance.getApplication();
	}

	public static void runOnUi(Runnable runnable) {
		instance.runOnUiThread(runnable);
	}

	public static int getCoins() {
		return ParseUser.getCurrentUser().getInt("coin");
	}

	public static int getLikes() {
		List<String> urls = ParseUser.getCurrentUser().getList("url");
		// A user who has never liked anything has no list, and that counts as 0.
		return urls == null ? 0 : urls.size();
	}

	public static void mainFragment() {
		boolean signedIn = AccessToken.getCurrentAccessToken() != null;
		instance.findViewById(R.id.btn_login).setVisibility(signedIn ? View.GONE : View.VISIBLE);
		Fragment fragment = instance.getSupportFragmentManager().findFragmentById(R.id.container);
		if (signedIn) {
			// Hands the stored liked URLs to FragmentEarn before the home screen opens.
			List<String> urls = ParseUser.getCurrentUser().getList("url");
			if (urls != null)
				FragmentEarn.setLikedUrl(urls);
			// Replaced without the back stack, so home stays the root screen that back presses
			// return to.
			instance.getSupportFragmentManager().beginTransaction().replace(R.id.container, new FragmentAbout()).commit();
		} else if (fragment != null) {
			// Signed out: whatever screen is open is removed, and only the login button is left.
			instance.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		}
	}

	public static void openEarn() {
		open(new FragmentEarn());
	}

	public static void openBuyCoins() {
		open(new FragmentBuyCoins());
	}

	private static void open(Fragment fragment) {
		// Added to the back stack, so back returns to the screen underneath, as the tests do with
		// onBackPressed.
		instance.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
	}

	public static void buyCoin(int pack) {
		PlayBilling.buy(instance, "coin" + pack, instance);
	}

	public static void share() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The package name is appended to share_text, which the tests show ends with the store's
		// details?id= prefix.
		intent.putExtra(Intent.EXTRA_TEXT, instance.getString(R.string.share_text) + instance.getPackageName());
		instance.startActivity(Intent.createChooser(intent, instance.getString(R.string.share)));
	}

	public static void LoadData(String page, HashMap<String, String> params, Callback callback) {
		FormBody.Builder form = new FormBody.Builder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			form.add(param.getKey(), param.getValue());
		}
		Request request = new Request.Builder().url(instance.getString(R.string.server) + page).post(form.build()).build();
		// enqueue runs the callback on an OkHttp worker thread, so any view work there has to go
		// through runOnUi.
		client.newCall(request).enqueue(callback);
	}
}
