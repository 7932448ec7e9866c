/*
 * Tests the comments screen that a story page opens with btn_comments. openComments waits until
 * CommentsFragment shows exactly the expected number of rows, with its status bar hidden only when
 * rows exist, so an empty story also waits for its status text. row renders one adapter position
 * and reads it through AppTestBase.texts, and editText finds the name field inside a dialog. One
 * test pages through the comments and posts with a name that is asked for once and then stored.
 * The other covers a story with no comments and a post the server refuses.
 */
package com.tormetro.kahani;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tormetro.kahani.data.prefs.AppPreferences;
import com.tormetro.kahani.loadmore.LoadMoreListView;
import com.tormetro.kahani.pages.CommentsFragment;
import com.tormetro.kahani.pages.StoryActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A story's comments, paged by ten, and posting one.
 */
public class CommentsTest extends AppTestBase {

    static Fragment openComments(StoryActivity activity, String storyId, int rows) throws Exception {
        StoryPageTest.openStory(activity, storyId).getView().findViewById(R.id.btn_comments).performClick();
        // The last clause parses as (status != VISIBLE) == (rows > 0). For rows 10 the status bar
        // must be hidden, and for rows 0 it must be visible.
        await(() -> CategoryListTest.shown(activity) instanceof CommentsFragment
                && CategoryListTest.listRows(list(CategoryListTest.shown(activity))) == rows
                && CategoryListTest.shown(activity).getView().findViewById(R.id.ll_status).getVisibility() != View.VISIBLE
                        == rows > 0);
        return CategoryListTest.shown(activity);
    }

    static LoadMoreListView list(Fragment fragment) {
        return (LoadMoreListView) fragment.getView().findViewById(R.id.lv_storyylist);
    }

    static List<String> row(Fragment fragment, int position) {
        // Each call builds a fresh row view with no convertView, so the adapter's data alone
        // decides the texts.
        return texts(list(fragment).getAdapter().getView(position, null, list(fragment)));
    }

    static EditText editText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        // Depth-first search that returns the first EditText found. Non-group views skip the loop
        // and give null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void commentsPageAndPostWithTheNameAskedOnce() throws Exception {
        StoryActivity activity = Robolectric.buildActivity(StoryActivity.class).setup().get();
        Fragment comments = openComments(activity, "101", 10);
        // A row reads, in layout order, the name, the message and its formatted date.
        assertEquals(Arrays.asList("रेखा", "बहुत अच्छी कहानी, धन्यवाद! (12)", "12 Jul 2016, 10:11"), row(comments, 0));
        // After the failed page, one more scroll to the end fetches it again and brings the list
        // to 12.
        failNextPage(comments, list(comments));
        CategoryListTest.scrollToEnd(list(comments));
        await(() -> CategoryListTest.listRows(list(comments)) == 12);

        EditText input = (EditText) comments.getView().findViewById(R.id.ed_comment);
        // An empty input is turned away with a toast before anything reaches the server.
        comments.getView().findViewById(R.id.send).performClick();
        assertEquals("Comment must not be empty", ShadowToast.getTextOfLatestToast());

        input.setText("सुंदर कहानी");
        comments.getView().findViewById(R.id.send).performClick();
        // No username is stored yet, so the send asks for one in a dialog.
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(nameDialog.getWindow().getDecorView()).setText("आशा");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Comment posted".equals(ShadowToast.getTextOfLatestToast()));
        // The name is saved under "username", so later posts skip the dialog.
        assertEquals("आशा", new AppPreferences(activity).getString("username"));
        // The new comment is put at the top with an empty date, and the input is cleared.
        assertEquals(Arrays.asList("आशा", "सुंदर कहानी", ""), row(comments, 0));
        assertEquals("", input.getText().toString());

        // The server kept it: it heads the next story's first page.
        activity.getSupportFragmentManager().popBackStackImmediate();
        Fragment reopened = openComments(activity, "101", 10);
        assertEquals("सुंदर कहानी", row(reopened, 0).get(1));
    }

    @Test
    public void refusedPostAndStoryWithoutComments() throws Exception {
        StoryActivity activity = Robolectric.buildActivity(StoryActivity.class).setup().get();
        // A stored name skips the dialog, so the message goes straight to the server.
        new AppPreferences(activity).putString("username", "आशा");
        Fragment comments = openComments(activity, "103", 0);
        await(() -> ((TextView) comments.getView().findViewById(R.id.tv_status)).getText().toString()
                .equals(activity.getString(R.string.no_comment)));
        assertEquals(View.VISIBLE, comments.getView().findViewById(R.id.image).getVisibility());

        ((EditText) comments.getView().findViewById(R.id.ed_comment)).setText("   ");
        comments.getView().findViewById(R.id.send).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Name and message are required", message.getText().toString());
        // The refused post adds no row.
        assertEquals(0, CategoryListTest.listRows(list(comments)));
    }
}
