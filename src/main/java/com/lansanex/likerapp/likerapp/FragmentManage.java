/*
 * Keeps the user's own pages on the Parse user under "mypage", each as a JSON string holding
 * title, url and likes, and mirrors each add or removal to "add.php". SitesAdapter re-reads
 * "mypage" from the current Parse user on every call and holds no data of its own. After each
 * change, the code sets a fresh adapter and toggles between the list and the tv_page placeholder.
 * Adding goes through a dialog that checks the title, the url and the URL syntax; tapping an item
 * offers a single Delete action.
 */
package com.lansanex.likerapp.likerapp;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseUser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.piwik.sdk.extra.TrackHelper;

public class FragmentManage extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_manage, container, false);
		view.findViewById(R.id.iv_add_sites).setOnClickListener(this);
		ListView lv = view.findViewById(R.id.lv_pages);
		lv.setAdapter(new SitesAdapter());
		lv.setOnItemClickListener(this);
		// With no saved pages, the placeholder text is shown and the list hidden. The refresh code
		// below also switches back once pages exist.
		if(lv.getCount()==0){
			view.findViewById(R.id.tv_page).setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onClick(View view) {
		if(view.getId()==R.id.iv_add_sites){
			// The dialog and its layout are built from MainActivity's context, not the fragment's.
			final AlertDialog.Builder ab = new AlertDialog.Builder(MainActivity.getContext());
			final View dialogView = LayoutInflater.from(MainActivity.getContext()).inflate(R.layout.dialog_add_websites, null, false);
			ab.setView(dialogView);
			ab.setTitle("Add Page");

			ab.setPositiveButton("Add", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {

					EditText et_title = dialogView.findViewById(R.id.et_title);
					EditText et_url = dialogView.findViewById(R.id.et_url);

					// The checks run in order: title, then url, then URL syntax. The first failure
					// shows its own toast and nothing is saved. For example, an empty title with a
					// valid URL gives "No title indicated".
					if(et_title.getText().length() > 0){
						if(et_url.getText().length() > 0){
							try {
								// only validates the url, throws MalformedURLException if invalid
								new URL(et_url.getText().toString());

								String title  = et_title.getText().toString();
								String url_  = et_url.getText().toString();
								ParseUser user = ParseUser.getCurrentUser();
								JSONObject jo = new JSONObject();
								jo.put("title",title);
								jo.put("url",url_);
								jo.put("likes",0);

								// addUnique skips only an identical string, so the same URL under
								// a different title is stored again.
								user.addUnique("mypage",jo.toString());
								user.saveInBackground();

								// The server is told separately, with title, url and username. Its
								// reply is only logged, and the local save above stands whether or
								// not the request succeeds.
								HashMap<String,String> map  = new HashMap<>();
								map.put("title",title);
								map.put("url", url_);
								map.put("id",ParseUser.getCurrentUser().getUsername());
								MainActivity.LoadData("add.php", map, new Callback() {
									@Override
									public void onFailure(Call call, IOException e) {
										e.printStackTrace();
									}

									@Override
									public void onResponse(Call call, Response response) throws IOException {
										Log.e("E","Websites Added");
										response.close();
									}
								});


								// getView can be null once the fragment's view is gone; the Parse
								// update has already been made either way.
								View view = getView();
								if(view!=null){
									ListView lv = view.findViewById(R.id.lv_pages);
									lv.setAdapter(new SitesAdapter());
									if(lv.getCount()==0){
										view.findViewById(R.id.tv_page).setVisibility(View.VISIBLE);
										lv.setVisibility(View.GONE);
									}else{
										view.findViewById(R.id.tv_page).setVisibility(View.GONE);
										lv.setVisibility(View.VISIBLE);
									}
								}


							} catch (MalformedURLException e) {
								e.printStackTrace();
								Toast.makeText(MainActivity.getContext(),"Your url is invalid",Toast.LENGTH_LONG).show();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else{
							Toast.makeText(MainActivity.getContext(),"No url indicated",Toast.LENGTH_LONG).show();
						}
					}else{
						Toast.makeText(MainActivity.getContext(),"No title indicated",Toast.LENGTH_LONG).show();
					}
				}
			}).setNegativeButton(android.R.string.cancel, null);
			ab.create().show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {

		try {
			// The item is the raw JSON string from "mypage". Delete removes every "mypage" entry
			// equal to jo.toString().
			final JSONObject jo = new JSONObject((String) adapterView.getItemAtPosition(i));

			AlertDialog.Builder ab = new AlertDialog.Builder(MainActivity.getContext());
			ab.setTitle("Select Action");
			ab.setItems(new CharSequence[]{"Delete"}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i_) {
					// The dialog lists one item, so index 0 is Delete.
					if (i_ == 0) {
						ParseUser user = ParseUser.getCurrentUser();
						user.removeAll("mypage", Arrays.asList(jo.toString()));
						user.saveInBackground();

						View view = getView();
						if(view!=null){
							ListView lv = view.findViewById(R.id.lv_pages);
							lv.setAdapter(new SitesAdapter());
                            if(lv.getCount()==0){
                                view.findViewById(R.id.tv_page).setVisibility(View.VISIBLE);
                                lv.setVisibility(View.GONE);
                            }else{
								view.findViewById(R.id.tv_page).setVisibility(View.GONE);
								lv.setVisibility(View.VISIBLE);
							}
						}

                        try {
                            // The removal request carries only the url and the action "remove",
                            // with no user id, unlike the add request.
                            HashMap<String, String> map = new HashMap<>();
                            map.put("url", jo.getString("url"));
                            map.put("action", "remove");
                            MainActivity.LoadData("add.php", map, new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    e.printStackTrace();
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    response.close();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
					}
				}
			});
			ab.setNeutralButton(android.R.string.cancel,null);
			ab.create().show();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Because every method reads the current user's list, the adapter always reflects local
	 * changes. The ListView only redraws, though, when a new adapter is set, as the handlers above
	 * do.
	 */
	private class SitesAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			List<String> page = ParseUser.getCurrentUser().getList("mypage");
			return  page==null ? 0 : page.size();
		}

		@Override
		public Object getItem(int i) {
			List<String> page = ParseUser.getCurrentUser().getList("mypage");
			return  page==null ? null : page.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Every row gets id 0. The click handler reads rows by position instead.
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// A recycled row view is reused when given; otherwise a row is inflated without a
			// parent.
			if(view==null)
				view = LayoutInflater.from(MainActivity.getContext()).inflate(R.layout.sites_item,null,false);

			try {
				// This relies on "mypage" being non-null, which holds whenever getCount returned a
				// positive size. Pages added from this screen show a likes value of 0.
				JSONObject jo = new JSONObject((String) ParseUser.getCurrentUser().getList("mypage").get(i));
				TextView tv = view.findViewById(R.id.tv_item_sites);
				tv.setText(jo.getString("title"));

				TextView tv1 = view.findViewById(R.id.tv_item_sites_likes);
				tv1.setText(String.valueOf(jo.getInt("likes")));
			} catch (JSONException e) {
				e.printStackTrace();
			}


			return view;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// A Piwik screen view is logged on every resume.
		TrackHelper.track()
				.screen("/FragmentManage")
				.title("FragmentManage")
				.with(MainActivity.getApp());
	}
}
