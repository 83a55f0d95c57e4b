/*
 * Offers five coin packages. Each tap first records a Piwik "buyCoin" event labelled with the
 * package number, then passes that same number, 1 to 5, to MainActivity.buyCoin. onResume logs a
 * screen view each time the fragment is shown.
 */
package com.lansanex.likerapp.likerapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.piwik.sdk.extra.TrackHelper;

public class FragmentBuyCoins extends Fragment implements View.OnClickListener {

	@Override
	public void onResume() {
		super.onResume();

		TrackHelper.track()
				.screen("/FragmentBuyCoins")
				.title("FragmentBuyCoins")
				.with(MainActivity.getApp());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_buycoins, container,false);

		view.findViewById(R.id.btn_coin1).setOnClickListener(this);
		view.findViewById(R.id.btn_coin2).setOnClickListener(this);
		view.findViewById(R.id.btn_coin3).setOnClickListener(this);
		view.findViewById(R.id.btn_coin4).setOnClickListener(this);
		view.findViewById(R.id.btn_coin5).setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// The event label and the buyCoin argument must stay in step. For example, btn_coin3 sends
		// label "3" and argument 3, so changing only one would make analytics disagree with the
		// actual call.
		if (id == R.id.btn_coin1) {
			TrackHelper.track().event("buyCoin", "1").with(MainActivity.getApp());
			MainActivity.buyCoin(1);
		} else if (id == R.id.btn_coin2) {
			TrackHelper.track().event("buyCoin", "2").with(MainActivity.getApp());
			MainActivity.buyCoin(2);
		} else if (id == R.id.btn_coin3) {
			TrackHelper.track().event("buyCoin", "3").with(MainActivity.getApp());
			MainActivity.buyCoin(3);
		} else if (id == R.id.btn_coin4) {
			TrackHelper.track().event("buyCoin", "4").with(MainActivity.getApp());
			MainActivity.buyCoin(4);
		} else if (id == R.id.btn_coin5) {
			TrackHelper.track().event("buyCoin", "5").with(MainActivity.getApp());
			MainActivity.buyCoin(5);
		}
	}
}
