/*
 * Shows the user's coin and like totals and routes the screen's buttons to MainActivity. The
 * counts are read once, when the view is built. This fragment is the single click listener for
 * every button, and onClick tells them apart by view id. onResume logs a Piwik screen view each
 * time the fragment comes to the front.
 */
package com.lansanex.likerapp.likerapp;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.login.LoginManager;

import org.piwik.sdk.extra.TrackHelper;

public class FragmentAbout extends Fragment implements View.OnClickListener{
	

	@Override
	public void onResume() {
		super.onResume();

		TrackHelper.track()
				.screen("/FragmentAbout")
				.title("FragmentAbout")
				.with(MainActivity.getApp());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about, container,false);



		view.findViewById(R.id.btn_earning).setOnClickListener(this);
		TextView tv_earn = view.findViewById(R.id.earn_tv);
		TextView tv_like = view.findViewById(R.id.like_tv);

		// Both values are read only when the view is created, so they stay as shown until the view
		// is rebuilt. Zero or negative keeps the layout's default colour; only a positive count
		// turns green.
		int coin = MainActivity.getCoins();
		int likes = MainActivity.getLikes();
		tv_earn.setText(String.valueOf(coin));
		tv_like.setText(String.valueOf(likes));


		if(coin>0){
			tv_earn.setTextColor(Color.GREEN);
		}

		if(likes>0){
			tv_like.setTextColor(Color.GREEN);
		}

		view.findViewById(R.id.btn_load_coins).setOnClickListener(this);
		view.findViewById(R.id.btn_logout).setOnClickListener(this);
		view.findViewById(R.id.iv_add).setOnClickListener(this);
		view.findViewById(R.id.btn_share).setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if(id == R.id.btn_earning){
			MainActivity.openEarn();
		}else if(id == R.id.btn_logout){
			// The Facebook session is logged out before MainActivity.mainFragment is called.
			LoginManager.getInstance().logOut();
			MainActivity.mainFragment();
		}else if(id == R.id.btn_share){

			MainActivity.share();
		}else if(id==R.id.btn_load_coins || id==R.id.iv_add){
			MainActivity.openBuyCoins();
		}
	}
}
