package com.melmeza.echat.icbc.chatui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.echat.icbc.AppTestBase;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.docview.activity.DocListActivity;
import com.melmeza.echat.icbc.docview.activity.DocViewActivity;
import com.melmeza.echat.icbc.docview.activity.DocViewFragment;
import com.melmeza.echat.icbc.docview.activity.DocWebViewActivity;
import com.melmeza.echat.icbc.services.ServiceContext;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;

/**
 * The document jobs (I1, I2, I3) against the stand-in server, with its seeded documents
 * 员工手册.docx (two JSON pages) and 信息安全管理办法.pdf.
 */
public class DocJobsTest extends AppTestBase {

    /** The list of documents, the first one chosen and menuItem clicked in its menu. */
    private Intent open(String menuItem) throws Exception {
        login("zhangwei", "Passw0rd");
        DocListActivity docs = Robolectric.buildActivity(DocListActivity.class).setup().get();
        ListView list = (ListView) docs.findViewById(R.id.list);
        // Waits up to 60 × 50 ms = 3 s for the list to fill. The count assert then fails plainly,
        // instead of the item click landing on an empty list.
        for (int i = 0; i < 60 && list.getCount() == 0; i++) {
            idle(50);
        }
        assertEquals(2, list.getCount());
        assertEquals("员工手册.docx", list.getItemAtPosition(0));
        // Clicking the first item opens a dialog menu. menuItem is then looked up by its text in
        // the latest dialog's window, so it must match the shown label exactly.
        list.performItemClick(null, 0, 0);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), menuItem).performClick();
        return next();
    }

    @Test
    public void documentList() throws Exception {
        Intent view = open("查看");
        assertEquals(DocViewActivity.class.getName(), className(view));
        assertEquals("DOC0001", view.getStringExtra(DocViewFragment.DOC_FILE_ID));
        assertEquals("员工手册.docx", view.getStringExtra(DocViewFragment.DOC_FILE_NAME));
    }

    @Test
    public void pagedViewer() throws Exception {
        login("zhangwei", "Passw0rd");
        Intent open = new Intent().putExtra(DocViewFragment.DOC_FILE_ID, "DOC0001").putExtra(DocViewFragment.DOC_FILE_NAME, "员工手册.docx");
        DocViewActivity viewer = Robolectric.buildActivity(DocViewActivity.class, open).setup().get();
        View root = viewer.getWindow().getDecorView();
        // Polls for the last chapter's heading, for up to 3 s. Once it is shown, every page the
        // asserts below look at has been loaded.
        for (int i = 0; i < 60 && find(root, "第四章  附则") == null; i++) {
            idle(50);
        }
        assertNotNull(find(root, "第一章  总则"));
        assertNotNull(find(root, "第四章  附则"));
        assertEquals(2, viewer.getFileTotal());
        // Only a lower bound is checked for the adapter, while the file total must be exactly 2.
        assertTrue(viewer.getDocViewAdapter().getCount() >= 2);
        // Only the tab-separated prefix of the watermark is checked, so the text after the last
        // tab may vary.
        assertTrue(((TextView) viewer.findViewById(R.id.tv_water_mark1)).getText().toString().startsWith("zhangwei\t张伟\t办公室\t"));
    }

    @Test
    public void onlineViewWithWatermark() throws Exception {
        Intent web = open("在线预览");
        assertEquals(DocWebViewActivity.class.getName(), className(web));
        String url = ServiceContext.getHttpServer() + "docview/CK7F3A9C01/index.html";
        assertEquals(url, web.getStringExtra(DocWebViewActivity.URL));
        DocWebViewActivity page = Robolectric.buildActivity(DocWebViewActivity.class, web).setup().get();
        LinearLayout marks = (LinearLayout) page.findViewById(R.id.ll_water_mark);
        assertEquals(3, marks.getChildCount());
        assertTrue(((TextView) marks.getChildAt(0)).getText().toString().startsWith("zhangwei\t张伟\t办公室\t"));
        // Fetches the page over HTTP itself, so this checks the served HTML, not what the activity
        // renders.
        assertTrue(IOUtils.toString(new URL(url).openStream(), "UTF-8").contains("第一章  总则"));
    }
}
