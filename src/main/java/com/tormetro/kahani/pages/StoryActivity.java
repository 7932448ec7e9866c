/*
 * Hosts the story screens in one content frame, a chat web page in a right-side drawer, and a
 * suspended screen that a view switcher swaps in. onCreate starts the ad SDK, picks the story list
 * or the offline page by connectivity and loads the chat page, then lets a deep link replace the
 * first fragment. Fragments are swapped through showFragment, which also records whether a root
 * screen is shown. finish reads that flag and the drawer state, so back closes the drawer, returns
 * to the root, or exits on a second press. onResult applies remote config by storing the chat
 * address and active flag and, when inactive, filling the suspended screen with ad content.
 */
package com.tormetro.kahani.pages;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.squareup.picasso.Picasso;
import com.tormetro.kahani.R;
import com.tormetro.kahani.ResultCallback;
import com.tormetro.kahani.base.MainActivity;
import com.tormetro.kahani.data.StoryDbHelper;
import com.tormetro.kahani.data.network.NetworkUtils;
import com.tormetro.kahani.data.prefs.AppPreferences;
import com.tormetro.kahani.other.Analytics;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import org.json.JSONObject;

public class StoryActivity extends MainActivity implements ResultCallback{

	/**
	 * True while the shown fragment is the story list or the offline page; showFragment sets it,
	 * and finish reads it to decide whether back returns to the root list.
	 */
	boolean onRootScreen = true;

	ViewSwitcher switcher;
	AppPreferences prefs;
	DrawerLayout drawer;
	/**
	 * appActive is restored from preferences in onCreate and overwritten by onResult; exitPending
	 * is true only for two seconds after a first back press on a root screen.
	 */
	boolean appActive = true, exitPending = false;
	ActionBarDrawerToggle drawerToggle;
	StoryDbHelper database;
	WebView chatWebView;
	LinearLayout offlineLayout;
	/**
	 * Bound to this activity and sent the resume, pause and back events below.
	 */
	private StartAppAd startAppAd = new StartAppAd(this);
	int mode = 1;
	boolean refreshed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The ad SDK starts and begins loading an ad before the layout is set.
		StartAppSDK.init(this, "202990673", false);
		startAppAd.loadAd();

		setContentView(R.layout.activity_story);

		setupToolbar((Toolbar)findViewById(R.id.toolbar));

		prefs = new AppPreferences(getApplicationContext());
		database = new StoryDbHelper(getApplicationContext());
		switcher = (ViewSwitcher) findViewById(R.id.switcher);
		// Child 0 is the normal content, and onResult switches to child 1 when config marks the
		// app inactive.
		switcher.setDisplayedChild(0);

		drawer  = (DrawerLayout) findViewById(R.id.drawablelayout);

		chatWebView = (WebView) findViewById(R.id.wv_chat);
		loadChatUrl();

		// Opening and closing the chat drawer only send analytics events; the two string ids are
		// the open and close descriptions the toggle needs.
		drawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.app_name_hi, R.string.chat){

			@Override
			public void onDrawerClosed(View drawerView) {
				Analytics.trackEvent("Chat", "Swipe", "Close");
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				Analytics.trackEvent("Chat", "Swipe", "Open");
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
			}

		};

		drawer.setDrawerListener(drawerToggle);
		// syncState is posted so it runs after the current layout pass, once the drawer state is
		// settled.
		drawer.post(new Runnable() {
			@Override
			public void run() {
				drawerToggle.syncState();
			}
		});


		offlineLayout = (LinearLayout) findViewById(R.id.ll_offline);

		// With no connection the offline page shows and the banner hides; with a connection the
		// story list shows and updateOfflineBanner styles the banner.
		if(!NetworkUtils.isConnected(this)){
			showFragment(new NoInternetFragment(), "Offline");
			offlineLayout.setVisibility(View.GONE);
		}
		else{
			offlineLayout.setVisibility(View.VISIBLE);
			showFragment(new StoryListFragment(), getString(R.string.app_name_hi));
			updateOfflineBanner();
		}

		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawer.closeDrawer(Gravity.RIGHT);
			}
		});


		// With the indicator off and the drawer locked closed, swipes can't open chat, so it opens
		// only through the chat menu item, which calls openDrawer directly.
		drawerToggle.setDrawerIndicatorEnabled(false);
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		appActive = prefs.getBoolean("isActive");
		// Runs after the default fragment is committed, so a deep link replaces it.
		handleDeepLink();
	}

	/**
	 * An intent without data does nothing. Otherwise id wins and opens that story; without an id,
	 * a category or else a filter opens a category list with that value, and a link with none of
	 * them opens the story list with an empty bundle.
	 */
	private void handleDeepLink(){
		Uri data = this.getIntent().getData();
		if(data != null) {
			Bundle bundle = new Bundle();
			String id = data.getQueryParameter("id");
			String category = data.getQueryParameter("category");
			String filter = data.getQueryParameter("filter");
			if(id != null){
				bundle.putString("id", id);
				Fragment storyFragment = new StoryDescriptionFragment();
				storyFragment.setArguments(bundle);
				showFragment(storyFragment, getString(R.string.app_name_hi));
			}
			else {
				Fragment listFragment = null;
				if (category != null) {
					bundle.putString("category", category);
					listFragment = new CategoryListFragment();
				} else if (filter != null) {
					bundle.putString("filter", filter);
					listFragment = new CategoryListFragment();
				} else
					listFragment = new StoryListFragment();
				listFragment.setArguments(bundle);
				showFragment(listFragment, getString(R.string.app_name_hi));
			}
		}

	}

	private void updateOfflineBanner(){
		TextView tv = ((TextView)findViewById(R.id.tv_info));
		ImageView iv = (ImageView)findViewById(R.id.iv_info);
		// When online the banner gets the green style and is hidden after 20 seconds; when offline
		// it stays visible with the other text and icon. In both cases a tap opens the saved
		// stories list.
		if(NetworkUtils.isConnected(this)) {
			offlineLayout.setBackgroundColor(getResources().getColor(R.color.h_green_600));
			tv.setText("कृपया ऑफ़लाइन पढ़ने के लिए कहानी को बचाये।");
			iv.setImageResource(R.drawable.ic_save_white_24dp);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					offlineLayout.setVisibility(View.GONE);
				}
			}, 20000);
		}
		else {
			offlineLayout.setVisibility(View.VISIBLE);
			tv.setText("बचाया कहानियों पढिए।");
			iv.setImageResource(R.drawable.ic_visibility_black_24dp);
		}

		offlineLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFragment(createSavedFragment(), getString(R.string.saved_stories));
				}
		});
	}

	private Fragment createSavedFragment(){
		Fragment fragment = new SavedStoriesFragment();
		Bundle bundle = new Bundle();
		// Passes all story rows, most recently read first, as JSON text, along with type 0 and a
		// back flag for the saved list.
		bundle.putString("data", database.rawQuery("SELECT * FROM story ORDER BY read_date DESC").toString());
		bundle.putInt("type", 0);
		bundle.putBoolean("hasback", true);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Shortcut that doesn't add the transaction to the back stack.
	 */
	public void showFragment(Fragment fragment, String title) { showFragment(fragment, title, false); }

	public void showFragment(Fragment fragment, String title, boolean isBackStack) {

		// Insert the fragment by replacing any existing fragment
		if(fragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			// replace drops whatever is in the content frame, and only calls with isBackStack true
			// let back return to it.
			ft.replace(R.id.content_frame, fragment);
			if (isBackStack)
				ft.addToBackStack("myList");
			ft.commit();

			// Any fragment other than the story list or the offline page makes finish go back to
			// the root instead of exiting.
			onRootScreen = fragment instanceof StoryListFragment || fragment instanceof NoInternetFragment;

			// The offline suffix is added only when the story list is shown without a connection.
			if(fragment instanceof StoryListFragment && !NetworkUtils.isConnected(this))
				title += " (Offline)";

			getSupportActionBar().setTitle(title);
		}
	}

	private void loadChatUrl(){
		// An empty saved chat address falls back to the built-in default and an empty user name to
		// guest; both go into the query string with the package name.
		String userName = prefs.getString("username");

		StringBuilder builder = new StringBuilder();
		String chatURL = prefs.getString("chaturl");
		if(chatURL.isEmpty())
			chatURL = "http://chat.storyhub.example:8005";

		if(TextUtils.isEmpty(userName))
			userName = "guest";

		builder.append(chatURL);
		builder.append("?pkg=").append(getPackageName()).append("&user=").append(userName);

		Analytics.logDebug("StoryActivity, chatUrl = " + builder.toString());

		chatWebView.getSettings().setJavaScriptEnabled(true);
		chatWebView.setWebChromeClient(new WebChromeClient());
		chatWebView.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Connection and host lookup failures replace the page with a built-in notice, and
				// other errors show the error description as the page.
				view.loadDataWithBaseURL(null, ((errorCode == WebViewClient.ERROR_CONNECT || errorCode==WebViewClient.ERROR_HOST_LOOKUP)? "<center bgcolor='#eee'><br/><br/><h2>Chat Room</h2><hr/><br/><br/><h3>It seems there is no data connection. Please connect data and press<br/> <a href='http://chat.mobilehub.example:8005'>here</a></center>" : description), "text/html", "utf-8", null);
			}
		});
		chatWebView.loadUrl(builder.toString());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cases that return true consume the item; saved, setting, chat and unmatched items fall
		// through to the superclass.
		switch (item.getItemId()) {
            case android.R.id.home:
            	Analytics.trackEvent("Main", "Menu", "Back");
            	onBackPressed();
            	return true;
            case R.id.action_saved:
            	Analytics.trackEvent("Main", "Menu", "Saved");
				showFragment(createSavedFragment(), getString(R.string.saved_stories));
                break;
            case R.id.action_aboutus:
            	Analytics.trackEvent("Main", "Menu", "About Us");

		showContactUs();
                return true;

            case R.id.action_disclaimer:
            	Analytics.trackEvent("Main", "Menu", "Disclaimer");
            	showDisclaimer();
                return true;
            case R.id.action_rate:
            	Analytics.trackEvent("Main", "Menu", "Rate");
            	Analytics.openStorePage(this);
                return true;
            case R.id.action_setting:
            	Analytics.trackEvent("Main", "Menu", "Setting");
                showFragment(new SettingsFragment(), getString(R.string.setting));
                break;

            case R.id.action_chat:
            	if(drawer.isDrawerOpen(Gravity.RIGHT)) {
					drawer.closeDrawer(Gravity.RIGHT);
					Analytics.trackEvent("Chat", "Tap", "Close");
				}
				else {
					drawer.openDrawer(Gravity.RIGHT);
					Analytics.trackEvent("Chat", "Tap", "Open");
				}
                break;
            default:
            	break;
        }
		return super.onOptionsItemSelected(item);
	}

	public void showDisclaimer(){
		String disclaimer = "This app is rated high maturity, as the content is user generated.Please report if you find any unsuitable content and we will make sure to remove it from the app.";
		showMessageDialog(disclaimer, "Disclaimer");
	}

	public void showContactUs(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	LayoutInflater inflater = getLayoutInflater();
	View layout = inflater.inflate(R.layout.contactus, null);
	builder.setTitle("Contact Us");
	builder.setView(layout)
	       .setPositiveButton("OK", null)
	       .create()
		   .show();
	}

	public void showMessageDialog(String message, String title){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			   .setTitle(title)
			   .setPositiveButton("OK", null);
		// Create the AlertDialog object and show it
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
		startAppAd.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
		startAppAd.onPause();
	}
	
	@Override
	public void onBackPressed() {
		startAppAd.onBackPressed();
		super.onBackPressed();
	}

	@Override
	public void finish() {
		// Order matters: an open chat drawer is closed first, then a non-root screen is replaced
		// by the root screen for the current connectivity, and only on a root screen does the
		// two-press exit apply.
		if(drawer!=null && drawer.isDrawerOpen(Gravity.RIGHT)){
			drawer.closeDrawer(Gravity.RIGHT);
		}
		else if(!onRootScreen){
			if(NetworkUtils.isConnected(getApplicationContext()))
				showFragment(new StoryListFragment(), getString(R.string.app_name_hi));
			else
				showFragment(new NoInternetFragment(), "Offline");
		}
		else {
			// Exit only when back is pressed twice within two seconds
			if (exitPending) {
				super.finish();
			} else {
				exitPending = true;

				Toast.makeText(this, R.string.press_back_again,Toast.LENGTH_SHORT).show();

				// Clears the flag after two seconds, so a later press starts over with the toast.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						exitPending = false;
					}
				}, 2000);
			}
		}
	}

	@Override
	public void onResult(String result) {

		// Web view on the suspended screen that shows the bottom ad.
		WebView webView = (WebView) findViewById(R.id.wv_ifsuspended);
		try{
			JSONObject jsonObject = new JSONObject(result);
			// Only the value 1 counts as active, so a missing key reads as 0 and means inactive.
			// Both the chat address and the flag are saved for the next launch, when onCreate and
			// loadChatUrl read them.
			appActive = jsonObject.optInt("app_active") == 1;
			prefs.putString("chaturl", jsonObject.optString("chat_url"));
			prefs.putBoolean("isActive", appActive);
			Analytics.logInfo("StoryActivity, OnCOnfigloaded active = " + appActive);

			if(appActive)
				switcher.setDisplayedChild(0);
			else {
				// Second child is the screen shown while the app is suspended
				switcher.setDisplayedChild(1);
				final JSONObject ad= jsonObject.optJSONObject("top_ad");
				// The top ad block is filled only when the object is present with active 1; an
				// empty image address skips the image load, and a tap opens the ad's url.
				if(ad != null && ad.optInt("active") == 1){
					LinearLayout layout = (LinearLayout) findViewById(R.id.ll_main_suspended);
					layout.setVisibility(View.VISIBLE);
					ImageView ivImage = (ImageView) findViewById(R.id.iv_suspended_image);
					TextView tvTitle = (TextView) findViewById(R.id.tv_susepended_title);
					TextView tvDesc = (TextView) findViewById(R.id.tv_susepended_desc);

					String imageUrl = ad.optString("image");
					if(!imageUrl.isEmpty())
						Picasso.with(getApplicationContext()).load(imageUrl).into(ivImage);

					tvTitle.setText(ad.optString("title"));
					tvDesc.setText(ad.optString("description"));

					layout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Analytics.openUrl(getApplicationContext(), ad.optString("url"));
						}
					});
				}
				final JSONObject bottomAd = jsonObject.optJSONObject("bottom_ad");
				final String url = bottomAd.optString("url");

				if(bottomAd.optInt("active")==1){
					// The image value is placed into the page as raw HTML inside a body with zero
					// margin.
					String html ="<html><style>body{margin:0px;}</style>";
					html += bottomAd.optString("image") + "</html>";
					Analytics.logDebug("StoryActivity, suspendedText = " + html);
					webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

					// Lifting a finger anywhere on the ad opens its url through an ACTION_VIEW
					// intent and consumes that event, while other touch events pass through.
					webView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							boolean ret = false;
							if(event.getAction() == MotionEvent.ACTION_UP) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
								ret = true;
							}
							return ret;
						}
					});
				}
			}
		}catch(Exception e){
			// Invalid JSON is only logged, leaving stored config and the shown child unchanged; a
			// later failure keeps whatever was already applied.
			e.printStackTrace();
		}

	}
}
