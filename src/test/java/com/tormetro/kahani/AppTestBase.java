package com.tormetro.kahani;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tormetro.kahani.data.prefs.Stories;
import com.tormetro.kahani.loadmore.LoadMoreListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import storiesapi.StoriesApiServer;

/**
 * Starts the stories API stand-in on a free loopback port and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StoriesApiServer server;

    @Before
    public void startServer() throws Exception {
        startServer(new File(StoriesApiServer.DATA_FILE));
    }

    void startServer(File data) throws Exception {
        server = new StoriesApiServer(data);
        Stories.BASE_URL = "http://127.0.0.1:" + server.start(0) + "/v3/";
    }

    /**
     * Restarts the stand-in on a copy of its data file with one top-level value replaced.
     */
    public void useData(String key, Object value) throws Exception {
        server.stop();
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(StoriesApiServer.DATA_FILE)), StandardCharsets.UTF_8));
        File file = File.createTempFile("stories", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.put(key, value).toString().getBytes(StandardCharsets.UTF_8));
        startServer(file);
    }

    /**
     * Scrolls the list to its end with the server down, waits for the fragment's error text, then
     * brings the server back.
     */
    void failNextPage(android.support.v4.app.Fragment fragment, LoadMoreListView list) throws Exception {
        server.stop();
        CategoryListTest.scrollToEnd(list);
        await(() -> ((TextView) fragment.getView().findViewById(R.id.tv_status)).getText().toString()
                .equals(fragment.getString(R.string.error_loading_data)));
        startServer(new File(StoriesApiServer.DATA_FILE));
    }

    public static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Lays the view out tall enough to hold all its rows.
     */
    public static void layoutTall(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 20000);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds: AsyncTask results arrive on it.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * The texts of the visible TextViews below the view, in layout order; an empty field's hint.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof EditText && ((EditText) view).getText().length() == 0)
            texts.add("[" + ((EditText) view).getHint() + "]");
        else if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
