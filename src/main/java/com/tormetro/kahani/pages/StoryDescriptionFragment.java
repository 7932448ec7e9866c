/*
 * Shows one story's details and body text, fetching them from a network API and caching them in a
 * local database table named "story". When the activity is created, the fragment reads the story
 * id from its arguments and wires up the WebView and reader controls. It then posts a view count
 * and a details request, and at once shows any cached row. The details response either refreshes
 * the cached row or, for a story not yet stored, inserts it and displays it. Night mode and font
 * size live in shared preferences and are written into the HTML each time renderHtml runs; the
 * bookmark menu item and the rating dialog keep their own state in the database and preferences.
 */
package com.tormetro.kahani.pages;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tormetro.kahani.R;
import com.tormetro.kahani.ScrollViewWithListener;
import com.tormetro.kahani.data.StoryDbHelper;
import com.tormetro.kahani.data.network.ApiClient;
import com.tormetro.kahani.data.network.NetworkCallback;
import com.tormetro.kahani.data.network.NetworkUtils;
import com.tormetro.kahani.model.Story;
import com.tormetro.kahani.other.Analytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoryDescriptionFragment extends Fragment implements View.OnClickListener, NetworkCallback {

    String title;
    SeekBar zoomSeekBar;
    ImageView themeImage;
    /**
     * True while the font-size seek bar is showing; the size button toggles it and the end of a
     * drag resets it.
     */
    boolean zoomVisible = false;
    View styleView;
    boolean nightMode = false;
    WebView webView;
    String storyId;
    /**
     * Item id of the bookmark entry added in onPrepareOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private int bookmarkMenuId = 1;
    /**
     * Starts from an empty JSON object; the rest of the class treats an empty description as
     * "nothing loaded yet".
     */
    Story story = new Story(new JSONObject());
    ApiClient apiClient;
    /**
     * Raw text of the last details response.
     */
    String storyJson = "{}";
    StoryDbHelper storyDatabase;
    /**
     * Mirrors whether the action bar and style strip are shown, so the scroll callbacks switch
     * them only once per change of direction.
     */
    boolean actionBarVisible = true;
    SharedPreferences prefs;
    View progressBar;
    /**
     * Default font size applied to the WebView, in the same units the seek bar progress is halved
     * into.
     */
    int fontSize;

    public StoryDescriptionFragment() {

    }

    /**
     * Only inflates the layout; every view lookup and listener is set up in onActivityCreated,
     * once getView() is available.
     */
    @Override
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_description, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called, so the
        // bookmark item would never appear.
        setHasOptionsMenu(true);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        apiClient = new ApiClient(getActivity(), this);
        storyDatabase = new StoryDbHelper(getActivity());
        progressBar = getView().findViewById(R.id.progressBar);
        // If the arguments or the id cannot be read, the method returns here, so the WebView, the
        // controls and both requests are never set up.
        try {
            storyId = getArguments().getString("id");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        webView = (WebView) getView().findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        // Returning true consumes every long press, so the WebView's own long-press handling never
        // runs.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.setLongClickable(false);
        webView.setWebChromeClient(new WebChromeClient());
        // The spinner follows page loads: it is shown when renderHtml starts loading and hidden
        // when the page finishes.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
        // The stored size is applied before the first render so cached content opens at the
        // reader's chosen size.
        webView.getSettings().setDefaultFontSize(getFontSize());
        webView.setKeepScreenOn(true);
        ((StoryActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((StoryActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((StoryActivity) getActivity()).getSupportActionBar().setTitle(title);
        // Shown before the requests go out; it is hidden by onPageFinished, or by onError when no
        // story is on screen.
        progressBar.setVisibility(View.VISIBLE);
        // setupControls must run before loadCachedStory, because renderHtml reads nightMode and
        // themeImage, which are only set there.
        setupControls();
        recordView();
        fetchStoryDetails();
        loadCachedStory();
    }

    /**
     * Uses the first row matching the id; with no cached row nothing is shown and the screen waits
     * for the details response.
     */
    private void loadCachedStory() {
        JSONArray rows = storyDatabase.queryWhere("story", "id", storyId);
        if (rows.length() > 0) {
            story = new Story(rows.optJSONObject(0));
            bindStoryDetails();
            renderHtml();
        }
    }

    /**
     * The key joins the package name, "-Katha-" and the id, e.g. package "a.b" and id "42" give
     * "a.b-Katha-42"; onSuccess has no branch for "post_view", so the reply is not handled.
     */
    private void recordView() {
        HashMap<String, String> p = new HashMap<>();
        p.put("action", "post_view");
        p.put("cache", "0");
        p.put("key", getActivity().getPackageName() + "-Katha" + "-" + storyId);
        apiClient.postRequest("post_view", p);
    }

    /**
     * The reply comes back to onSuccess under the request id "get_kathas".
     */
    private void fetchStoryDetails() {
        HashMap<String, String> p = new HashMap<>();
        p.put("action", "get_kathas");
        p.put("id", storyId);
        apiClient.postRequest("get_kathas", p);
    }

    /**
     * The second argument is the request id given to postRequest and selects which branch handles
     * the response.
     */
    @Override
    public void onSuccess(String response, String id) {
        if (id.equals("post_rate")) {
            Toast.makeText(getActivity(), "Rated successfully", Toast.LENGTH_SHORT).show();
        } else if (id.equals("get_kathas")) {
            try {
                storyJson = response;
                JSONObject json = new JSONObject(response);
                String sid = json.optString("id");
                // Stamps the local time of reading onto the row before it is stored.
                json.put("read_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
                // For a row that already exists, the in-memory bookmark flag is written back so a
                // refresh does not clear it; the screen is not rebound, so the version loaded from
                // the cache stays on show.
                if (storyDatabase.rowExists("story", "id", sid)) {
                    json.put("bookmark", story.bookmarked ? "1" : "0");
                    storyDatabase.update("story", "id", sid, json);
                } else {
                    // A story seen for the first time starts unbookmarked, and only this branch
                    // puts a network response on screen.
                    json.put("bookmark", 0);
                    storyDatabase.insert("story", json);
                    story = new Story(json);
                    bindStoryDetails();
                    renderHtml();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A bad response leaves whatever was cached on screen.
                onError(0, "Data error");
            }
        }
    }

    @Override
    public void onError(int id, String error) {
        // With no story on screen, the spinner stops and the error is shown.
        if (story.description.isEmpty() && getActivity() != null) {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the night-mode and font-size preferences into fields and wires the size button, the
     * theme button and the seek bar.
     */
    private void setupControls() {
        getActivity().invalidateOptionsMenu();
        themeImage = (ImageView) getView().findViewById(R.id.img_theme);
        zoomSeekBar = (SeekBar) getView().findViewById(R.id.seekbar_zoom);
        styleView = getView().findViewById(R.id.style);
        zoomSeekBar.setVisibility(View.GONE);
        nightMode = getNightMode();
        fontSize = getFontSize();
        // The seek bar holds twice the font size: the default 20 becomes progress 40, and
        // onProgressChanged halves it back, so progress 41 gives (int) 20.5 = 20.
        zoomSeekBar.setProgress(fontSize * 2);
        getView().findViewById(R.id.ll_setsize).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomVisible = !zoomVisible;
                zoomSeekBar.setVisibility(zoomVisible ? View.VISIBLE : View.GONE);
                Analytics.trackEvent("Theme", "Zoom", zoomVisible ? "show" : "hide");
            }
        });
        getView().findViewById(R.id.ll_settheme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The colours are written into the HTML itself, so the new mode is saved first and
                // the page is then rebuilt.
                nightMode = !nightMode;
                setNightMode(nightMode);
                renderHtml();
                Analytics.trackEvent("Theme", "Color", nightMode ? "black" : "white");
            }
        });
        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                fontSize = (int) (progress * 0.5);
                // During a drag this only sets a live preview; the size is applied, persisted and
                // the page re-rendered once the drag ends.
                webView.getSettings().setMinimumLogicalFontSize(fontSize);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The bar hides after each adjustment, so changing the size again needs another
                // tap on the size button.
                zoomSeekBar.setVisibility(View.GONE);
                zoomVisible = false;
                webView.getSettings().setDefaultFontSize(fontSize);
                setFontSize(fontSize);
                renderHtml();
            }
        });
    }

    /**
     * Fills the header views from the current story and registers the click and scroll listeners;
     * it runs each time a new story object is set.
     */
    private void bindStoryDetails() {
        ((StoryActivity) getActivity()).getSupportActionBar().setTitle(story.title);
        ((TextView) getView().findViewById(R.id.tv_title)).setText(story.title);
        ((TextView) getView().findViewById(R.id.tv_views)).setText(Analytics.formatCount(story.viewsCount));
        ((TextView) getView().findViewById(R.id.tv_date)).setText(Analytics.formatDate(story.publishedDate));
        ((TextView) getView().findViewById(R.id.tv_rating)).setText(String.format("%.2f", story.ratings));
        ((TextView) getView().findViewById(R.id.tv_rate_count)).setText("By " + Analytics.formatCount(story.ratingsCount) + " peoples");
        ((TextView) getView().findViewById(R.id.tv_comment_count)).setText(Analytics.formatCount(story.commentsCount));
        // For example, 0 gives "No Comment", 1 gives "1 Comment" and 5 gives "5 Comments".
        String comments = (story.commentsCount == 0 ? "No Comment" : story.commentsCount == 1 ? "1 Comment" : story.commentsCount + " Comments");
        ((TextView) getView().findViewById(R.id.btn_comments)).setText(comments);
        ((RatingBar) getView().findViewById(R.id.ratingBar)).setRating((float) story.ratings);
        getView().findViewById(R.id.btn_comments).setOnClickListener(this);
        getView().findViewById(R.id.ll_comment).setOnClickListener(this);
        getView().findViewById(R.id.ll_rate).setOnClickListener(this);
        ((ScrollViewWithListener) getView().findViewById(R.id.scrollView)).setOnScrollListener(new ScrollViewWithListener.OnScrollListener() {
            @Override
            public void onScrolledUp(int fromY, int toY) {
                // The flag guard keeps repeated scroll events in one direction from calling show()
                // again and again.
                if (!actionBarVisible) {
                    styleView.setVisibility(View.VISIBLE);
                    ((StoryActivity) getActivity()).getSupportActionBar().show();
                    actionBarVisible = !actionBarVisible;
                }
            }

            @Override
            public void onScrolledDown(int fromY, int toY) {
                if (actionBarVisible) {
                    styleView.setVisibility(View.GONE);
                    ((StoryActivity) getActivity()).getSupportActionBar().hide();
                    actionBarVisible = !actionBarVisible;
                }
            }
        });
    }

    /**
     * The bookmark icon is tinted yellow-green when the story is bookmarked and white otherwise;
     * invalidateOptionsMenu calls make this run again after each toggle.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_overflow).setVisible(false);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_bookmark_white_24dp);
        drawable.setColorFilter(story.bookmarked ? Color.parseColor("#F4FF81") : Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
        menu.add(0, bookmarkMenuId, 0, "bookmark")
                .setIcon(drawable)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Analytics.log("StoryDescriptionFragment, item id = " + item.getItemId());
        if (item.getItemId() == bookmarkMenuId) {
            Analytics.log("StoryDescriptionFragment, tap save");
            Analytics.trackEvent("Story", "Tap", "Save");
            // Bookmarking is refused until a description has loaded, which also means a stored row
            // exists to flag.
            if (story.description.isEmpty()) {
                Toast.makeText(getActivity(), R.string.loading_data, Toast.LENGTH_SHORT).show();
            } else {
                if (story.bookmarked) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.remove_story)
                            .setMessage(R.string.sure_to_remove)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the bookmark column is cleared, so the cached story row
                                    // stays in the table.
                                    storyDatabase.updateField("story", "id", new String[]{storyId}, "bookmark", "0");
                                    Toast.makeText(getActivity(), R.string.removed_from_database, Toast.LENGTH_SHORT).show();
                                    story.bookmarked = false;
                                    getActivity().invalidateOptionsMenu();
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .create()
                            .show();
                } else {
                    // The boolean from updateField picks the toast; false shows "Story already
                    // saved", but the flag and icon are still set to bookmarked.
                    boolean inserted = storyDatabase.updateField("story", "id", new String[]{storyId}, "bookmark", "1");
                    Toast.makeText(getActivity(), inserted ? getString(R.string.saved_to_database) : "Story already saved", Toast.LENGTH_LONG).show();
                    story.bookmarked = true;
                    getActivity().invalidateOptionsMenu();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hiding by scroll must not carry over to other screens, so the bar and style strip are shown
     * again before pausing.
     */
    @Override
    public void onPause() {
        if (!actionBarVisible) {
            ((StoryActivity) getActivity()).getSupportActionBar().show();
            styleView.setVisibility(View.VISIBLE);
            actionBarVisible = true;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Puts the story title back on the action bar once a story has been loaded.
        if (!story.title.isEmpty())
            ((StoryActivity) getActivity()).getSupportActionBar().setTitle(story.title);
        super.onResume();
    }

    /**
     * Wraps the description in a page whose styles stretch images to full width and set colours by
     * mode, e.g. night mode gives background #000000 with text #FFFFFF. An empty description makes
     * this a no-op, so calls made before data arrives are harmless.
     */
    public void renderHtml() {
        Log.i("Desc", "prepareHtml called");
        if (!story.description.isEmpty()) {
            String data =
                    "<html><head><style type = text/css>" +
                            "img { width:100%; height:auto !important;}" +
                            "body{background-color:#" + (nightMode ? "000000" : "FFFFFF") + ";color:#" + (nightMode ? "FFFFFF" : "000000") + ";}" +
                            "</style></head>" +
                            "<body>" + story.description + "</body>" +
                            "</html>";
            themeImage.setImageResource(nightMode ? R.drawable.lightoff : R.drawable.lighton);
            // A null base URL and UTF-8 encoding load the built string directly, with no network
            // fetch for the page itself.
            webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
            Analytics.trackScreen("/story/" + story.title);
        }
    }

    /**
     * Reads and writes through prefs, which is only set in onActivityCreated, so these accessors
     * must not be called earlier.
     */
    public boolean getNightMode() {
        return prefs.getBoolean("MODE", false);
    }

    public void setNightMode(boolean isDark) {
        prefs.edit().putBoolean("MODE", isDark).commit();
    }

    /**
     * Falls back to 20 when no size has been saved.
     */
    public int getFontSize() {
        return prefs.getInt("FONT", 20);
    }

    public void setFontSize(int size) {
        prefs.edit().putInt("FONT", size).commit();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_comments:
            case R.id.ll_comment:
                openComments();
                break;
            case R.id.ll_rate:
                showRatingDialog();
                break;
        }
    }

    /**
     * Each story has its own key, "rate-" followed by the id; 0 means the story has not been rated
     * on this device.
     */
    int getSavedRate(String storyId) {
        return prefs.getInt("rate-" + storyId, 0);
    }

    void saveRate(String storyId, int rate) {
        prefs.edit().putInt("rate-" + storyId, rate).commit();
    }

    private void showRatingDialog() {
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_stars, null);
        final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        // Looks the rating up under story.id, while the request key below is built from storyId.
        int rate = getSavedRate(story.id);
        ratingBar.setRating(rate);
        ad.setTitle(R.string.rate_story)
                .setView(view);
        // Rating is only allowed once per story
        if (rate == 0) {
            ad.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (NetworkUtils.isConnected(getActivity())) {
                        // The rating is saved locally before the request is sent, so it counts as
                        // rated even if the post fails; the saved value is cast to int (3.5
                        // becomes 3) while the request sends the float text "3.5".
                        saveRate(story.id, (int) ratingBar.getRating());
                        HashMap<String, String> p = new HashMap<>();
                        p.put("action", "post_rate");
                        p.put("cache", "0");
                        p.put("ratings", ratingBar.getRating() + "");
                        p.put("key", getActivity().getPackageName() + "-Katha" + "-" + storyId);
                        apiClient.postRequest("post_rate", p);
                    } else {
                        // Without a connection nothing is saved, so the Done button is offered
                        // again the next time the dialog opens.
                        Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        ad.setNegativeButton(R.string.dismiss, null).create().show();
    }

    /**
     * Opens the comments screen for the current story, passing story.id under the "id" argument.
     */
    private void openComments() {
        CommentsFragment fragment = new CommentsFragment();
        Bundle b = new Bundle();
        b.putString("id", story.id);
        fragment.setArguments(b);
        ((StoryActivity) getActivity()).showFragment(fragment, "Comments", true);
    }
}
