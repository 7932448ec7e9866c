/*
 * Shows and posts comments for one story; the story id comes from the "id" argument. Network calls
 * go through ApiClient with this fragment as callback, and onSuccess tells the two kinds of reply
 * apart by the tag passed to postRequest: "comments" for a page of the list, "post_comment" for a
 * send. Pages are fetched in steps of 10 using a shared parameter map whose "start" value is moved
 * forward by loadedCount. Sending a comment needs a saved user name, and one is asked for in a
 * dialog the first time.
 */
package com.tormetro.kahani.pages;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tormetro.kahani.R;
import com.tormetro.kahani.data.network.ApiClient;
import com.tormetro.kahani.data.network.NetworkCallback;
import com.tormetro.kahani.data.prefs.AppPreferences;
import com.tormetro.kahani.loadmore.LoadMoreListView;
import com.tormetro.kahani.model.Message;
import com.tormetro.kahani.other.Analytics;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsFragment extends Fragment implements NetworkCallback {

    ApiClient api;
    String userName;
    EditText commentInput;
    BaseAdapter adapter;
    /**
     * Count of comments received from the server so far; it becomes the "start" offset of the next
     * page request.
     */
    int loadedCount = 0;
    List<Message> comments = new ArrayList<>();
    HashMap<String, String> commentParams;
    /**
     * Starts true so the first scroll can load more, then reset after each page from the size of
     * that page.
     */
    boolean hasMore = true;
    String storyId;

    LoadMoreListView listView;

    LinearLayout statusLayout;
    ProgressBar progressBar;
    TextView statusText;

    ImageView emptyImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onPrepareOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_comments, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        statusText = (TextView) view.findViewById(R.id.tv_status);
        progressBar = (ProgressBar) view.findViewById(R.id.prgbar);
        statusLayout = (LinearLayout) view.findViewById(R.id.ll_status);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        storyId = getArguments().getString("id");

        api = new ApiClient(getActivity(), this);

        userName = new AppPreferences(getActivity()).getString("username");

        // The adapter wraps the same comments list that onSuccess changes, so each change must be
        // followed by notifyDataSetChanged.
        adapter = new ArrayAdapter<Message>(getActivity(), R.layout.row_comments, comments) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are inflated only when there is no recycled view; the fields are filled
                // every time because a reused row still shows its old comment.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_comments, null);
                }
                Message msg = comments.get(position);
                ((TextView) convertView.findViewById(R.id.name)).setText(msg.name);
                ((TextView) convertView.findViewById(R.id.comments)).setText(msg.message);
                ((TextView) convertView.findViewById(R.id.date)).setText(Analytics.formatDate(msg.created));
                return convertView;
            }
        };

        listView = (LoadMoreListView) getView().findViewById(R.id.lv_storyylist);
        listView.setAdapter(adapter);
        listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // When the last page was short there is nothing left on the server, so only a
                // toast is shown and no request is sent.
                if (hasMore) {
                    commentParams.put("start", loadedCount + "");
                    loadComments();
                } else {
                    showToast(getString(R.string.no_data));
                }
            }
        });

        ((StoryActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((StoryActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // One map is reused for every page request, and only "start" is overwritten before each
        // later load.
        commentParams = new HashMap<>();
        commentParams.put("action", "get_comments");
        commentParams.put("start", loadedCount + "");
        commentParams.put("limit", "10");
        commentParams.put("cache", "0");
        // The key is the package name, "-Katha-" and the story id; postComment builds the same
        // key, so posting and reading use the same thread.
        commentParams.put("key", getActivity().getPackageName() + "-Katha-" + storyId);

        // setupViews must run first: it assigns commentInput and emptyImage, which the reply
        // handlers use.
        setupViews();
        loadComments();
    }

    private void setupViews() {
        commentInput = (EditText) getView().findViewById(R.id.ed_comment);
        emptyImage = (ImageView) getView().findViewById(R.id.image);
        getView().findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String comment = commentInput.getText().toString();

                // An empty comment gets a toast. With text but no saved name, the name dialog
                // opens and posts after saving; otherwise the comment is posted right away.
                if (!comment.isEmpty()) {
                    if (!userName.isEmpty()) {
                        postComment(comment);
                    } else
                        promptName();
                } else {
                    showToast("Comment must not be empty");
                }
            }
        });

    }

    /**
     * Saving an empty name opens the dialog again, and Cancel drops the send. A non-empty name is
     * stored under "username", so later sends skip this dialog.
     */
    private void promptName() {
        final EditText input = new EditText(getActivity());
        AlertDialog alert = new AlertDialog.Builder(getActivity())
                .setTitle("Enter your name")
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        userName = input.getText().toString();
                        if (!userName.isEmpty()) {
                            new AppPreferences(getActivity()).putString("username", userName);
                            // The text is read again from the input field, so it is whatever the
                            // field holds when Save is tapped.
                            postComment(commentInput.getText().toString());
                        } else
                            promptName();
                    }
                })
                .setNegativeButton("Cancel", null)
                .setView(input).create();
        alert.show();

    }

    private void postComment(String comment) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "post_comment");
        params.put("key", getActivity().getPackageName() + "-Katha-" + storyId);
        params.put("name", userName);
        params.put("message", comment);
        params.put("cache", "0");

        api.postRequest("post_comment", params);
    }

    private void loadComments() {
        api.postRequest("comments", commentParams);
    }

    protected void showToast(String string) {
        Toast.makeText(getActivity(), string, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the overflow action while comments are shown.
        menu.findItem(R.id.action_overflow).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSuccess(String result, String request) {
        try {
            if (request.equals("comments")) {
                List<Message> list = Message.parseMessages(new JSONArray(result));
                // With a page size of 10, a page of 10 leaves hasMore true and the next request
                // starts at loadedCount (10). A page of 7 sets it false and adds 7 to the count.
                hasMore = list.size() > 9;
                loadedCount += list.size();
                comments.addAll(list);
                // Clears the list's loading state so another load-more can fire.
                listView.finishLoading();
                adapter.notifyDataSetChanged();
            } else if (request.equals("post_comment")) {
                JSONObject data = new JSONObject(result);
                Analytics.log("CommentsFragment, response = " + result);
                // A reply without "status_code" changes nothing on screen.
                if (data.has("status_code")) {
                    if (data.optInt("status_code") == HttpURLConnection.HTTP_OK) {
                        // The new comment is added at the top using the input text, which must be
                        // read before the field is cleared below.
                        comments.add(0, new Message(userName, commentInput.getText().toString()));
                        adapter.notifyDataSetChanged();
                        commentInput.setText("");
                        showToast(data.optString("message"));
                    } else {
                        // Any other status shows the server's message in a dialog, and the typed
                        // text is kept.
                        AlertDialog alert = new AlertDialog.Builder(getActivity())
                                .setMessage(new JSONObject(result).optString("message"))
                                .setNeutralButton("OK", null).create();
                        alert.show();
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            // A reply that fails to parse is handled like a network error with code 0, so it shows
            // the loading-error text.
            onError(0, "Data error");
            return;
        }
        // This runs after both request types; a parse failure goes to onError instead. An empty
        // list keeps the status layout showing the no-comment text and image; otherwise the whole
        // status layout is hidden.
        if (adapter.getCount() == 0) {
            statusText.setText(R.string.no_comment);
            emptyImage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else
            statusLayout.setVisibility(View.GONE);
    }

    @Override
    public void onError(int code, String status) {
        listView.finishLoading();
        try {
            // A code of 201 shows the status text as a toast. Any other code, including 0 from a
            // parse failure, shows the error text in the status area.
            if (code == HttpURLConnection.HTTP_CREATED) {
                showToast(status);
            } else
                statusText.setText(R.string.error_loading_data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
