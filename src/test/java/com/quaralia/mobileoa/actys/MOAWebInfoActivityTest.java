/*
 * Drives the news category, list and detail screens under Robolectric against a local server,
 * logging in as zhangsan before each test. startServer adds a third category level under
 * c-company, a second item in c-notice and 25 items in c-many for paging. Helpers read category
 * names from the category adapter, tap a category by name, open a list for a CategoryGuid and wait
 * for its progress frame, and read list rows through the header-view wrapper. Tests cover drilling
 * down and back, search, paging, the article page with its feedback and attachment, and escaping
 * of feedback markup.
 */
package com.quaralia.mobileoa.actys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.quaralia.frame.R;
import com.quaralia.mobileoa.action.WebInfoHelper;
import com.quaralia.mobileoa.adapter.EmailAdapter;
import com.quaralia.mobileoa.adapter.WebInfoCategoryAdapter;
import com.quaralia.mobileoa.model.MOAWebInfoModel;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.Session;
import standin.StandInServer;
import standin.Store;

/** News jobs from their screens against the stand-in: category tree, list and search, paging, article. */
@RunWith(RobolectricTestRunner.class)
public class MOAWebInfoActivityTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The Store is filled before any test logs in, so every test sees these additions.
        server = Session.start();
        Store store = server.getStore();
        // a third level under 新闻动态 > 公司新闻, a second notice, and 25 items for paging
        Store.NewsCategory hr = new Store.NewsCategory();
        hr.CategoryGuid = "c-hr";
        hr.CategoryName = "人事公告";
        hr.ParentCategoryGuid = "c-company";
        store.newsCategories.add(hr);
        // The list test expects this item as row 0 of c-notice.
        store.news.add(news("n-meet", "c-notice", "关于召开年中工作会议的通知", "2024-06-01"));
        // i runs from 10 to 34, giving 25 items; the day is i % 28, so i = 10 gives "2024-03-10"
        // and i = 29 gives "2024-03-1".
        for (int i = 10; i < 35; i++) {
            store.news.add(news("n-p" + i, "c-many", "第" + i + "期简报", "2024-03-" + i % 28));
        }
    }

    private static Store.News news(String guid, String category, String title, String date) {
        Store.News n = new Store.News();
        n.InfoGuid = guid;
        n.CategoryGuid = category;
        n.txtTitle = title;
        n.PostDate = date;
        // The content is the title in a paragraph, which is what the detail page shows for these
        // items.
        n.Content = "<p>" + title + "</p>";
        return n;
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void logIn() {
        Session.login(server, "zhangsan", "111111");
    }

    private static String categoryAt(ListView lv, int i) {
        // Reads the adapter's categoryList rather than row views, so no layout is needed.
        return ((WebInfoCategoryAdapter) lv.getAdapter()).categoryList.get(i).CategoryName;
    }

    private static void tapCategory(ListView lv, String name) {
        // Clicks the first row with that name and idles the main looper so the screen has reacted
        // before the caller checks it; a missing name fails with an AssertionError naming it.
        for (int i = 0; i < lv.getCount(); i++) {
            if (name.equals(categoryAt(lv, i))) {
                lv.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no category " + name);
    }

    private static MOAWebInfoListActivity openList(String category) throws Exception {
        // The list screen takes its title from "viewtitle" and its category from "CategoryGuid",
        // the same extras the category screen sends for a leaf.
        Intent intent = new Intent().putExtra("viewtitle", "栏目").putExtra("CategoryGuid", category);
        final MOAWebInfoListActivity screen = Robolectric.buildActivity(MOAWebInfoListActivity.class, intent).setup().get();
        Session.waitFor(() -> screen.findViewById(R.id.frame_progress).getVisibility() != View.VISIBLE);
        return screen;
    }

    private static List<MOAWebInfoModel> rows(MOAWebInfoListActivity screen) {
        // The list has a footer view, so getAdapter returns a HeaderViewListAdapter and the rows
        // sit in the wrapped EmailAdapter's mailList.
        return ((EmailAdapter) ((HeaderViewListAdapter) ((ListView) screen.findViewById(R.id.lv))
                .getAdapter()).getWrappedAdapter()).mailList;
    }

    @Test
    public void categoryTreeIsCachedAndDrillsDownToALeafAndBack() throws Exception {
        MOAWebInfoCategoryActivity screen = Robolectric.buildActivity(MOAWebInfoCategoryActivity.class).setup().get();
        final ListView lv = (ListView) screen.findViewById(R.id.lv);
        // Two top-level categories; the one added in startServer is then read from WebInfoHelper
        // directly, showing the loaded tree was kept with its third level.
        Session.waitFor(() -> lv.getCount() == 2);
        assertEquals("人事公告", WebInfoHelper.queryCategories("c-company").get(0).CategoryName);

        tapCategory(lv, "新闻动态");
        assertEquals("公司新闻", categoryAt(lv, 0));
        tapCategory(lv, "公司新闻");
        assertEquals("人事公告", categoryAt(lv, 0));
        // A category with no children starts the list screen instead of drilling further.
        tapCategory(lv, "人事公告");
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(MOAWebInfoListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("人事公告", started.getStringExtra("viewtitle"));
        assertEquals("c-hr", started.getStringExtra("CategoryGuid"));

        // back climbs one level at a time, then leaves
        screen.onNBBack();
        assertEquals("公司新闻", categoryAt(lv, 0));
        screen.onNBBack();
        assertEquals(2, lv.getCount());
        assertFalse(screen.isFinishing());
        screen.onNBBack();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void listAndSearchTheItemsOfACategory() throws Exception {
        final MOAWebInfoListActivity screen = openList("c-notice");
        // c-notice holds n-1 and the item added in startServer, with the added one first.
        assertEquals(2, rows(screen).size());
        assertEquals("关于召开年中工作会议的通知", rows(screen).get(0).txtTitle);

        ((EditText) screen.findViewById(R.id.frame_search_edit)).setText("放假");
        // The search button filters by the search box text; only n-1 matches 放假.
        screen.findViewById(R.id.frame_search_btn).performClick();
        Session.waitFor(() -> rows(screen).size() == 1);
        assertEquals("n-1", rows(screen).get(0).InfoGuid);
    }

    @Test
    public void pageOnLoadsTheNextPage() throws Exception {
        final MOAWebInfoListActivity screen = openList("c-many");
        final ListView lv = (ListView) screen.findViewById(R.id.lv);
        // The first page shows 20 of the 25 items, with one footer view.
        assertEquals(20, rows(screen).size());
        assertEquals(1, lv.getFooterViewsCount());

        // Selecting the last position and laying the list out gives it visible positions, so
        // calling the screen's scroll listener with SCROLL_STATE_IDLE sees the end and loads the
        // next page.
        lv.setSelection(lv.getCount() - 1);
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        screen.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Session.waitFor(() -> rows(screen).size() == 25);
        // The remaining 5 items make 20 + 5 = 25, and with nothing left to load the footer is
        // removed.
        assertEquals(0, lv.getFooterViewsCount());
    }

    @Test
    public void openAnArticleWithItsFeedbackAndAttachment() throws Exception {
        MOAWebInfoListActivity list = openList("c-notice");
        ((ListView) list.findViewById(R.id.lv)).performItemClick(null, 1, 0);
        // Row 0 is the item added in startServer, so row 1 is n-1.
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals("n-1", started.getStringExtra("InfoGuid"));

        MOAWebInfoDetailActivity screen = Robolectric.buildActivity(MOAWebInfoDetailActivity.class, started).setup().get();
        final ShadowWebView web = shadowOf((WebView) screen.findViewById(R.id.wvDetail));
        // The page is loaded as HTML data once the article arrives, so the test polls for it.
        Session.waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
        String html = web.getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("关于五一劳动节放假安排的通知"));
        assertTrue(html.contains("五一劳动节放假安排如下"));
        assertTrue(html.contains("李四"));
        assertTrue(html.contains("收到。"));
        // Opening the article records zhangsan as a reader on the server.
        assertTrue(server.getStore().news.get(0).readers.contains("u-zhangsan"));

        assertEquals(View.VISIBLE, screen.getNbBar().nbRightText.getVisibility());
        // The visible right text button opens the attachment list.
        screen.getNbBar().nbRightText.performClick();
        final MOAAttachListActivity attachs = Robolectric.buildActivity(MOAAttachListActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        shadowOf(attachs.lv).performItemClick(0);
        // peekNextStartedActivity leaves the intent in place for the next line to take.
        Session.waitFor(() -> shadowOf(attachs).peekNextStartedActivity() != null);
        File file = new File(shadowOf(attachs).getNextStartedActivity().getData().getPath());
        // The started view intent points at the downloaded attachment, whose bytes are compared as
        // UTF-8.
        assertEquals("5月1日至5月5日放假调休，共5天。", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void feedbackMarkupShowsAsTextInItsParagraph() throws Exception {
        // Feedback whose content holds HTML tags, attached to a new item in its own category.
        Store.NewsFeedback f = new Store.NewsFeedback();
        f.UserGuid = "u-lisi";
        f.DispName = "李四";
        f.FeedBackContent = "<p>请用<b>红头</b>文件</p>";
        Store.News n = news("n-fb", "c-fb", "反馈测试", "2024-06-02");
        n.feedback.add(f);
        server.getStore().news.add(n);
        // Opens the detail screen straight from an InfoGuid extra, without the list.
        MOAWebInfoDetailActivity screen = Robolectric.buildActivity(MOAWebInfoDetailActivity.class,
                new Intent().putExtra("InfoGuid", "n-fb")).setup().get();
        final ShadowWebView web = shadowOf((WebView) screen.findViewById(R.id.wvDetail));
        Session.waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
        // The tags appear escaped as text inside the reply paragraph instead of being rendered as
        // markup.
        assertTrue(web.getLastLoadDataWithBaseURL().data
                .contains("<p class=\"reply-con\">请用&lt;b&gt;红头&lt;/b&gt;文件</p>"));
    }
}
