/*
 * Shows pages to like one at a time from a list fetched from "earn.php", and credits 10 coins on
 * the Parse user for each completed like. onResume starts a fetch if no list exists yet, or
 * otherwise continues through the existing list. loaddata filters the response into likeArray and
 * posts getNextPost. getNextPost displays the next unliked entry and keeps it in currentLike.
 * startNextPost records that URL as liked, awards the coins and schedules getNextPost after a
 * two-second loading pause. The static fields survive the fragment being recreated;
 * currentPosition and attempts restart at zero with each new instance.
 */
package com.lansanex.likerapp.likerapp;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.share.widget.LikeView;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.piwik.sdk.extra.TrackHelper;

public class FragmentEarn extends Fragment {
	/**
	 * Stays null until a fetch returns at least one entry. It is replaced wholesale by each later
	 * non-empty fetch.
	 */
	private static Vector<PageLikes> likeArray;
	/**
	 * Only key presence is ever checked. It is filled by setLikedUrl and startNextPost, and
	 * getNextPost skips any URL found here.
	 */
	private static HashMap<String,Boolean> likeAlready = new HashMap<>();
	private int currentPosition=0;
	private PageLikes currentLike;
	/**
	 * Set by onResume before it fetches, and cleared in both network callbacks, so repeated
	 * resumes do not start parallel fetches.
	 */
	private static boolean loadingData = false;
	private Handler h = new Handler();
	/**
	 * Each time getNextPost runs past the end of the list, this goes up by one. From the third
	 * time on, the no-page view is shown instead of fetching again.
	 */
	private int attempts=0;


	public void startNextPost() {
		// Credit is given only while a page is on screen. Because currentLike is nulled
		// afterwards, a second call before the next getNextPost credits nothing.
		if(currentLike!=null) {
			likeAlready.put(currentLike.url, true);
			ParseUser user = ParseUser.getCurrentUser();
			// addUnique keeps the URL once in the user's "url" list. The coin increment is applied
			// locally, and saveInBackground uploads both changes.
			user.addUnique("url", currentLike.url);
			user.increment("coin", 10);
			user.saveInBackground();

			currentLike=null;
			View view_ = getView();
			if(view_!=null) {
				TextView tv = new TextView(MainActivity.getContext());
				tv.setText("You get 10+ coins");
				RelativeLayout.LayoutParams rlayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				rlayout.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
				// This cast relies on fragment_earn's root view being a RelativeLayout.
				RelativeLayout rl = (RelativeLayout) view_;
				rl.addView(tv, rlayout);
				DisplayMetrics dm = MainActivity.getContext().getResources().getDisplayMetrics();
				// The label starts centred and is offset by half the screen on each axis, then
				// slides vertically back to its centred spot over ten seconds. For example, on a
				// 1080x1920 screen it moves from offset (540, 960) to (540, 0).
				Animation anim = new TranslateAnimation(dm.widthPixels/2, dm.widthPixels/2, dm.heightPixels/2, 0);
				anim.setDuration(10000);

				tv.setBackgroundColor(Color.BLACK);
				tv.startAnimation(anim);
			}

		}
		View view = getView();
		if(view!=null) {
			view.findViewById(R.id.layout_page_to_like).setVisibility(View.GONE);
			view.findViewById(R.id.loading_page).setVisibility(View.VISIBLE);
			// The handler was created with the fragment, so getNextPost runs on that thread after
			// the loading view has shown for two seconds.
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					getNextPost();
				}
			}, 2000);
		}

	}

	/**
	 * Returns null before any page is shown and again once the shown page has been credited.
	 */
	public String getLastUrlLike(){
		return currentLike!=null ? currentLike.url : null;
	}



	/**
	 * Repeated URLs simply overwrite the same key.
	 */
	public static void setLikedUrl(List<String> urls){
		for(String s:urls){
			likeAlready.put(s,true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_earn, container,false);
	}

	private void getNextPost(){

		// Only already-liked entries loop back. Every other branch ends in break, so one call
		// shows at most one page, and nothing happens while likeArray is null.
		while(likeArray!=null ) {
			if(likeArray.size()>0) {
				if (currentPosition < likeArray.size()) {
					View view = getView();
					if(view==null)
						break;

					PageLikes pa = likeArray.get(currentPosition);
					if (likeAlready.containsKey(pa.url)) {
						currentPosition++;
						continue;
					}

					currentLike = pa;


					final LinearLayout layout_page_to_like = view.findViewById(R.id.layout_page_to_like);
					final ImageView page_thumb = view.findViewById(R.id.page_thumb);
					final TextView tv_page = view.findViewById(R.id.tv_page);
					final LikeView like_btn = view.findViewById(R.id.like_btn);
					like_btn.setLikeViewStyle(LikeView.Style.BUTTON);
					Button skip_btn = view.findViewById(R.id.like_skip);

					// The skip listener is replaced for each page shown. A skip advances after the
					// same two-second pause but touches neither Parse nor coins.
					skip_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view__) {
							layout_page_to_like.setVisibility(View.GONE);
							view.findViewById(R.id.loading_page).setVisibility(View.VISIBLE);
							h.postDelayed(new Runnable() {
								@Override
								public void run() {
									getNextPost();
								}
							}, 2000);

							TrackHelper.track().event("action","skip").with(MainActivity.getApp());
						}
					});


					like_btn.setObjectIdAndType(pa.url, LikeView.ObjectType.PAGE);
					tv_page.setText(pa.text);
					Picasso.with(MainActivity.getContext()).load(pa.image).into(page_thumb);

					layout_page_to_like.setVisibility(View.VISIBLE);
					view.findViewById(R.id.loading_page).setVisibility(View.GONE);
					// The position moves past the shown entry, so the next getNextPost, including
					// the one from onResume, goes on to the following entry.
					currentPosition++;
					break;
				} else {
					// Example: the first and second time the list runs out, loaddata fetches
					// again; the third time, no_page is shown.
					attempts++;
					if (attempts >= 3) {
						View view = getView();
						if (view != null) {
							view.findViewById(R.id.no_page).setVisibility(View.VISIBLE);
							view.findViewById(R.id.loading_page).setVisibility(View.GONE);
						}
					} else {
						loaddata();
					}
					break;
				}
			}else {

				// This branch is reached when every fetched entry was one of the user's own pages,
				// leaving the filtered list empty.
				View view = getView();
				if (view != null) {
					view.findViewById(R.id.no_page).setVisibility(View.VISIBLE);
					view.findViewById(R.id.loading_page).setVisibility(View.GONE);
				}
				break;
			}
		}
	}

	private void  loaddata(){
		HashMap<String,String> map = new HashMap<>();
		// The Parse username identifies the user to earn.php.
		map.put("id",ParseUser.getCurrentUser().getUsername());
		MainActivity.LoadData("earn.php",map, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				loadingData = false;
				e.printStackTrace();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				loadingData = false;
				// The body is expected to be a JSON array of objects, each with image, text and
				// url.
				String body = response.body().string();
				try {
					JSONArray ja = new JSONArray(body);
					int length = ja.length();
					if(length>0) {

						likeArray = new Vector<>();
						// Holds the URLs of the user's own "mypage" entries, each stored as a JSON
						// string with a url field. Matching entries are dropped so users are never
						// shown their own pages.
						TreeSet<String> tset = new TreeSet<>();
						List<String> mypage = ParseUser.getCurrentUser().getList("mypage");
						if(mypage!=null && mypage.size()>0)
							for(String s:mypage)
								tset.add(new JSONObject(s).getString("url"));


						for (int i = 0; i < length; i++) {
							JSONObject jo = ja.getJSONObject(i);
							if(!tset.contains(jo.getString("url"))) {

								PageLikes pl = new PageLikes();
								pl.image = jo.getString("image");
								pl.text = jo.getString("text");
								pl.url = jo.getString("url");
								likeArray.add(pl);

							}
						}

						// The new list restarts from zero, while likeAlready still filters pages
						// liked earlier.
						currentPosition = 0;
						Log.e("E", "has size: " + likeArray.size());
						// Posting happens only while the fragment is attached. Otherwise the list
						// is kept, and the next onResume shows from it.
						if(isAdded()) {

							h.post(new Runnable() {
								@Override
								public void run() {
									getNextPost();
								}
							});
						}
					}else{
						// On an empty response likeArray is left unchanged, so on a first load it
						// stays null and the next onResume fetches again.
						MainActivity.runOnUi(new Runnable() {
							@Override
							public void run() {
								View view = getView();
								if(view!=null) {
									view.findViewById(R.id.no_page).setVisibility(View.VISIBLE);
									view.findViewById(R.id.loading_page).setVisibility(View.GONE);
								}
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}


	@Override
	public void onResume() {
		super.onResume();

		// Only the first resume with no list fetches. Later resumes reuse the static list.
		if(likeArray==null) {
			if(!loadingData) {
				loadingData = true;
				loaddata();
			}
		}else{
			getNextPost();
		}

		TrackHelper.track()
				.screen("/FragmentEarn")
				.title("FragmentEarn")
				.with(MainActivity.getApp());

	}

	/**
	 * One earn.php entry. Picasso loads image into the thumbnail, text is the caption, and url
	 * serves as both the LikeView object id and the likeAlready key.
	 */
	private class PageLikes{
		public String image;
		public String text;
		public String url;
	}
}
