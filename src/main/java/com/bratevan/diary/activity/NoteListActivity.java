/*
 * Shows the user's diary notes fetched from the server, either the recent list or the results for
 * a search query, and opens a tapped note in NoteActivity through a local database row.
 * loadListData picks SearchTask or LoadDefaultListTask based on searchQuery. Each task's
 * onPostExecute runs on the UI thread, refills the shared data list, notifies MyListAdapter and
 * calls updateLayout, which reads data and searchQuery to decide which view to show. A "No diary"
 * reply logs the user out. The menu button opens a dialog leading to logout or SettingsActivity,
 * and results from NoteActivity and SettingsActivity trigger a reload, a rating prompt or
 * finishing.
 */
package com.bratevan.diary.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.database.DiaryDatabase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteListActivity extends TrackedActivity {

	/**
	 * Request codes for startActivityForResult; DELETE is instead compared with the resultCode of
	 * a SETTINGS request in onActivityResult.
	 */
	private static final int NOTE = 1;
	public static final int SETTINGS = 2;
	public static final int DELETE = 3;

	/**
	 * Rows of the current list, one map per note with keys id, title, body and created; written
	 * only in the tasks' onPostExecute and read by the adapter and updateLayout.
	 */
	private final ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	/**
	 * Empty means the recent list is shown; any other value makes loadListData run a search and
	 * updateLayout show the search bar.
	 */
	private String searchQuery = "";

	private Dialog settingsDialog;

	private ImageButton menu;
	private ImageButton addButton;
	private ImageButton searchButton;
	private ImageButton clearSearch;
	private Button emptyDiary;

	private View searchBar;
	private TextView searchResult;

	private ListView list;
	private MyListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notelist);
		log("onCreate()");

		// Restores the query saved in onSaveInstanceState, so the loadListData call at the end of
		// onCreate repeats the same search.
		if (savedInstanceState != null) {
			searchQuery = savedInstanceState.getString("searchQuery");
		}

		list = (ListView) findViewById(R.id.lista);
		searchBar = findViewById(R.id.searchbar);
		searchResult = (TextView) findViewById(R.id.search_result);

		adapter = new MyListAdapter();
		list.setDivider(new ColorDrawable(0xffcccccc));
		list.setDividerHeight(1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The item is the note map from MyListAdapter.getItem; it is turned into a local
				// row id before NoteActivity starts.
				final HashMap<String, String> item = (HashMap<String, String>) list
						.getItemAtPosition(position);
				startNoteActivity(localNoteId(item));
			}
		});

		emptyDiary = (Button) findViewById(R.id.empty_diary_button);
		emptyDiary.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startNoteActivity();
			}
		});

		clearSearch = (ImageButton) findViewById(R.id.clear_search);
		clearSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the query makes the next load fetch the recent list and hides the
				// search bar.
				searchQuery = "";
				loadListData();
			}
		});

		addButton = (ImageButton) findViewById(R.id.add2);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startNoteActivity();
			}
		});

		searchButton = (ImageButton) findViewById(R.id.search2);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSearchDialog();
			}
		});

		menu = (ImageButton) findViewById(R.id.menu);
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettingsDialog();
			}
		});
		
		loadListData();
	}

	private void showSettingsDialog() {
		// Closes any loading dialog still showing so it does not sit over the menu.
		dismissProgressDialog();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		View v = getLayoutInflater().inflate(R.layout.layout_settings_dialog, null);

		Button logout = (Button) v.findViewById(R.id.logout);
		Button settings = (Button) v.findViewById(R.id.settings);

		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissSettingsDialog();
				logout();
			}
		});

		settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissSettingsDialog();
				startSettingsActivity();
			}
		});

		builder.setView(v);
		// Kept in a field so the button handlers can dismiss it before leaving.
		settingsDialog = builder.create();
		settingsDialog.show();
	}

	private void dismissSettingsDialog() {
		if (settingsDialog != null) {
			settingsDialog.dismiss();
			settingsDialog = null;
		}
	}

	private void loadListData() {
		// Without a network nothing is requested, so the list and layout keep what they showed
		// before.
		if (isNetworkAvailable()) {
			// The dialog is dismissed in the task's onPostExecute.
			showProgressDialogNoTitle(R.string.loading);
			if (searchQuery.length() > 0) {
				new SearchTask().execute();
			} else {
				new LoadDefaultListTask().execute();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("searchQuery", searchQuery);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		log("back-pressed");
		// Back opens the quit dialog rather than closing the activity directly.
		showQuitDialog();
	}

	private void logout() {
		// Removes the stored token, PIN and remember flag with a synchronous commit before the
		// login screen opens, so later reads no longer find them.
		final SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.remove("token");
		editor.remove("pincode");
		editor.remove("remember");
		editor.commit();
		startLoginActivity();
	}

	private void updateLayout() {
		// Every state view is hidden first, then exactly one of the list, the no-matches text or
		// the empty-diary view is shown, so repeated calls never leave two visible.
		findViewById(R.id.no_matches_text).setVisibility(View.GONE);
		findViewById(R.id.empty_diary).setVisibility(View.GONE);

		list.setVisibility(View.GONE);
		searchBar.setVisibility(View.GONE);

		if (!data.isEmpty()) {
			list.setVisibility(View.VISIBLE);
		} else {
			if (searchQuery.length() > 0) {
				findViewById(R.id.no_matches_text).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.empty_diary).setVisibility(View.VISIBLE);
			}
		}

		// With a query the bar shows the count and the query; for example, three hits for cat give
		// "3 <results_matching text> "cat"".
		if (searchQuery.length() > 0) {
			searchBar.setVisibility(View.VISIBLE);
			searchResult.setText(data.size() + " " + getString(R.string.results_matching) + " \""
					+ searchQuery + "\"");
		}
	}

	private class MyListAdapter extends BaseAdapter {

		/**
		 * Colors indexed by the zero-based month in getView.
		 */
		final String[] colors = getResources().getStringArray(R.array.month_colors);

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public HashMap<String, String> getItem(int position) {
			return data.size() >= position ? data.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final HashMap<String, String> item = getItem(position);

			View rowView = convertView;
			// A recycled row already carries its ViewHolder tag, so only newly inflated rows look
			// up their child views.
			if (convertView == null) {
				rowView = getLayoutInflater().inflate(R.layout.list_item_note, null);
				final ViewHolder viewHolder = new ViewHolder();
				viewHolder.month = (TextView) rowView.findViewById(R.id.month);
				viewHolder.day = (TextView) rowView.findViewById(R.id.day);
				viewHolder.title = (TextView) rowView.findViewById(R.id.title);
				viewHolder.body = (TextView) rowView.findViewById(R.id.body);
				rowView.setTag(viewHolder);
			}

			final ViewHolder holder = (ViewHolder) rowView.getTag();

			// The server's created value is read as GMT in the form yyyy-MM-dd HH:mm:ss;
			// DateFormat.format then renders it in the device time zone, so the day and month
			// shown can differ from the stored date part.
			SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.US);
			dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));

			Date date = null;
			try {
				date = dateFormatGmt.parse(item.get("created"));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// "M" gives the month as 1 to 12, and subtracting one makes it an index into colors;
			// for example, a March note gives "3", which becomes index 2.
			final int month = Integer.valueOf(""
					+ DateFormat.format("M", date)) - 1;

			holder.month.setBackgroundColor(Color.parseColor(colors[month]));
			holder.month.setText(("" + DateFormat.format("MMM", date)).toUpperCase(Locale
					.getDefault()));
			holder.day.setText(DateFormat.format("d", date));
			holder.title.setText(item.get("title"));
			holder.body.setText(item.get("body"));

			return rowView;
		}

		/**
		 * Holds a row's four text views so recycled rows skip findViewById.
		 */
		class ViewHolder {
			public TextView month;
			public TextView day;
			public TextView title;
			public TextView body;
		}
	}

	private void showSearchDialog() {
		View view = View.inflate(this, R.layout.layout_search, null);
		final EditText txtSearch = (EditText) view.findViewById(R.id.txt_search);
		if (searchQuery.length() > 0) {
			txtSearch.setText(searchQuery);
			// Places the cursor after the prefilled query.
			txtSearch.setSelection(txtSearch.getText().toString().length());
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.search);
		alert.setView(view);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				hideSoftInput(txtSearch);
				// The trimmed text becomes the query; a blank entry leaves it empty, so
				// loadListData falls back to the recent list.
				searchQuery = txtSearch.getText().toString().trim();
				loadListData();
			}
		});
		alert.show();
	}

	private void startNoteActivity(String id) {
		final Intent intent = new Intent(this, NoteActivity.class);
		// A null id starts NoteActivity with no "id" extra, the path both add buttons use.
		if (id != null)
			intent.putExtra("id", id);
		log("Starting NoteActivity with id: " + id);
		startActivityForResult(intent, NOTE);
	}

	/**
	 * NoteActivity opens a row of the local diary: the one whose rid is this server note's id,
	 * made from the listed note when the diary has none yet.
	 */
	private String localNoteId(HashMap<String, String> item) {
		final DiaryDatabase db = DiaryDatabase.getInstance(this);
		db.open();
		// findByRid gives the local id of the row linked to this server id, or null when there is
		// none.
		String id = db.findByRid(item.get("id"));
		if (id == null) {
			final ContentValues values = new ContentValues();
			values.put("rid", item.get("id"));
			// The first ten characters of created are its yyyy-MM-dd date part.
			values.put("date", item.get("created").substring(0, 10));
			values.put("title", item.get("title"));
			values.put("body", item.get("body"));
			// Marks the new row as matching the server copy it was made from.
			values.put("synced", 1);
			id = db.insertNote(values);
		}
		// The database is opened for this lookup only and closed before the id is returned.
		db.close();
		return id;
	}

	private void startNoteActivity() {
		startNoteActivity(null);
	}

	private void startSettingsActivity() {
		final Intent intent = new Intent(this, SettingsActivity.class);
		startActivityForResult(intent, SETTINGS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		log("onActivityResult : requestCode " + requestCode + ", resultCode "
				+ resultCode);

		if (requestCode == NOTE) {
			// loadListData only starts an asynchronous reload, so the size check below sees the
			// list the activity already held.
			loadListData();
			if (this.data.size() >= 5) {
				// The prompt opens only while RatingActivity has never been created, since that
				// activity raises this counter on each start, and only with at least five notes
				// listed.
				if (getSharedPreferences().getInt("rating_activity_starts", 0) == 0) {
					startRatingActivity();
				}
			}
		} else if (requestCode == SETTINGS && resultCode == DELETE) {
			// A DELETE result from SettingsActivity closes this list too.
			finish();
		}
		
		if (requestCode == PICK_ACCOUNT_REQUEST && resultCode == RESULT_OK) {
			toast("Account Name=" + data.getStringExtra("authAccount"));
		}
	}
	
	int PICK_ACCOUNT_REQUEST = 11;

	private void startRatingActivity() {
		startActivity(new Intent(this, RatingActivity.class));
	}

	private class SearchTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String response = null;
			try {
				// The query is URL-encoded as UTF-8; an encoding exception leaves response null,
				// which ends in the network-problems toast.
				response = getFromApi("notelist/search?token=" + getToken() + "&q="
						+ URLEncoder.encode(searchQuery, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String response) {
			log("onPostExecute: " + response);
			dismissProgressDialog();
			JSONArray notes = null;
			// A plain "No diary" reply, in any letter case, is handled by logging out instead of
			// parsing.
			if (response != null && response.equalsIgnoreCase("No diary")) {
				toast(R.string.you_must_login);
				logout();
			} else {
				if (response != null) {
					try {
						final JSONObject json = new JSONObject(response);
						// notes is set as soon as the array is read, so a JSONException on a later
						// note still counts as a load, with data holding only the notes before it.
						notes = json.getJSONArray("notes");

						log("" + notes.length());

						// Refilling the same list object keeps the adapter bound to it.
						NoteListActivity.this.data.clear();
						for (int i = 0, length = notes.length(); i < length; i++) {
							final JSONObject jsonObject = notes.getJSONObject(i);
							final HashMap<String, String> map = new HashMap<String, String>();
							map.put("id", jsonObject.getString("id"));
							map.put("title", jsonObject.getString("title"));
							map.put("body", jsonObject.getString("body"));
							map.put("created", jsonObject.getString("created"));
							NoteListActivity.this.data.add(map);
						}
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						log("Search failed, invalid json : " + e.getMessage());
					}
				}

				// Unlike LoadDefaultListTask, a failed search leaves the layout as it was and only
				// shows the toast.
				if (notes != null) {
					updateLayout();
				} else {
					toast(R.string.network_problems);
				}
			}
		}

	}

	private class LoadDefaultListTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			log("token present:" + (getToken() != null));
			String extra= "";
			final String email = getEmail();
			// With no stored email the request carries &ge=1; once a reply includes an email it is
			// saved, and later loads omit the flag.
			if(email == null)
				extra = "&ge=1";
			return getFromApi("notelist/recent?token=" + getToken()+extra);
		}

		@Override
		protected void onPostExecute(String response) {
			log("Load: " + response);
			dismissProgressDialog();
			JSONArray notes = null;
			if (response != null && response.equalsIgnoreCase("No diary")) {
				toast(R.string.you_must_login);
				logout();
			} else {
				if (response != null) {
					try {
						final JSONObject json = new JSONObject(response);
						notes = json.getJSONArray("notes");
						if (json.has("email")) {
							final String email = json.getString("email");
							getSharedPreferences().edit().putString("email", email)
									.commit();
						}

						log(notes.length() + "");

						NoteListActivity.this.data.clear();
						for (int i = 0, length = notes.length(); i < length; i++) {
							final JSONObject jsonObject = notes.getJSONObject(i);
							final HashMap<String, String> map = new HashMap<String, String>();
							map.put("id", jsonObject.getString("id"));
							map.put("title", jsonObject.getString("title"));
							map.put("body", jsonObject.getString("body"));
							map.put("created", jsonObject.getString("created"));
							NoteListActivity.this.data.add(map);
						}
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						log("Load data failed, invalid json : " + e.getMessage());
					}
				}
				// updateLayout runs even when loading failed, so the views reflect whatever data
				// still holds.
				if (notes == null) {
					toast(R.string.network_problems);
				}
				updateLayout();
			}
		}
	}
}
