/*
 * Drives the task screens and services end to end under Robolectric against the seeded task on the
 * test server. Each test first calls openList, which logs in the seeded administrator, opens the
 * task list and returns the synced task. Server round trips go through call, which wraps a
 * callback-style service method in a ShortConnHandler and polls until a reply arrives, so each
 * step is awaited before the next assertion. Checks look at screen views and at the state kept by
 * TaskService, TaskNetService, TaskMomentsServices and the local DAOs.
 */
package com.melmeza.echat.icbc.chatui.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.melmeza.echat.icbc.AppTestBase;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.jobTask.CreateActivity;
import com.melmeza.echat.icbc.chatui.jobTask.CreateDetailActivity;
import com.melmeza.echat.icbc.chatui.jobTask.TaskActivity;
import com.melmeza.echat.icbc.chatui.jobTask.TaskDetailMsgActivity;
import com.melmeza.echat.icbc.chatui.jobTask.TaskMomentsActivity;
import com.melmeza.echat.icbc.chatui.jobTask.TaskMomentsDetailActivity;
import com.melmeza.echat.icbc.chatui.user.WorkManager;
import com.melmeza.echat.icbc.dao.TaskFeedDao;
import com.melmeza.echat.icbc.services.EMChatManager;
import com.melmeza.echat.icbc.services.EMGroupManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.jobTask.TaskMomentsServices;
import com.melmeza.echat.icbc.services.jobTask.TaskMsgServices;
import com.melmeza.echat.icbc.services.jobTask.TaskNetService;
import com.melmeza.echat.icbc.services.jobTask.TaskService;
import com.melmeza.echat.icbc.services.jobTask.bean.TaskBean;
import com.melmeza.echat.icbc.utils.DateUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The task jobs (F1-F5) through the app's task screens and services against the stand-in server,
 * whose seed holds 季度预算编制 (zhangwei its administrator, lina and wangqiang members; lina
 * liked and commented on zhangwei's post, wangqiang changed the description).
 */
public class TaskJobsTest extends AppTestBase {

    /** Logs zhangwei in and opens the task list; returns the seeded task. */
    private Bean openList() throws Exception {
        // MainActivity is built from the intent that login returns, ahead of TaskActivity, so the
        // task screen starts after the logged-in main screen. The idle(5000) call that follows
        // gives the task sync time to fill TaskService's list.
        Robolectric.buildActivity(MainActivity.class, login("zhangwei", "Passw0rd")).setup();
        Robolectric.buildActivity(TaskActivity.class).setup();
        idle(5000);
        // Index 0 is taken as the seeded task. The name check makes a different first row fail
        // here, instead of handing a wrong id to the callers.
        List<Bean> tasks = TaskService.instance().getMyTaskList();
        assertEquals("季度预算编制", tasks.get(0).getStr("NAME"));
        return tasks.get(0);
    }

    /**
     * Turns a callback-style service method into a blocking call. act receives param and a handler
     * that stores whichever OutBean arrives, success or error, so callers must check isError
     * themselves. It polls for at most 100 rounds of idle(50). If nothing arrives, it returns
     * null, and callers that read the result then fail with a NullPointerException.
     */
    private OutBean call(java.util.function.BiConsumer<Bean, ShortConnHandler> act, Bean param) throws Exception {
        // Holds the reply so the anonymous handler can set it while the polling loop below reads
        // it.
        final AtomicReference<OutBean> reply = new AtomicReference<>();
        act.accept(param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                reply.set(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                reply.set(outBean);
            }
        });
        for (int i = 0; i < 100 && reply.get() == null; i++) {
            idle(50);
        }
        return reply.get();
    }

    @Test
    public void listAndNoticesSync() throws Exception {
        Bean task = openList();
        // the pushed like, comment and task change reached the task's row
        assertEquals(2, task.getInt("UNREAD"));
        // RED_DETAIL_FLAG 1 marks an unseen change to the task itself. The end of this test
        // expects opening the change log to reset it to 0 in storage.
        assertEquals(1, task.getInt(TaskBean.RED_DETAIL_FLAG));
        // The newest notice is the member's description change, so its text begins with that
        // member's display name.
        assertTrue(TaskService.instance().getLastNoticeMessage(task.getId()).startsWith("王强"));
        // The administrator plus the two seeded members give the 3.
        assertEquals(3, TaskService.instance().getMembers(task.getId()).size());
        assertTrue(TaskService.instance().ifSystem(task.getId()));
        // Reads the first ten notices. Index 1 is expected to be the like, whose FEED_ID then
        // opens the post's detail.
        Bean like = new TaskMsgServices(task.getId()).getMessageList(null, 10).get(1);
        assertEquals("like", like.getStr("ACTION"));
        // the notice opens the post's detail: its text and lina's comment
        Activity detail = Robolectric.buildActivity(TaskMomentsDetailActivity.class,
                new Intent().putExtra("FEED_ID", like.getStr("FEED_ID"))).setup().get();
        // The detail screen loads its comments asynchronously, so this polls for up to 200 rounds
        // of idle(50) until the comment text shows.
        for (int i = 0; i < 200 && find(detail.findViewById(R.id.feedComments), "收到，市场部周四报。") == null; i++) {
            idle(50);
        }
        assertTrue(find(detail.findViewById(R.id.feedComments), "收到，市场部周四报。") != null);
        assertTrue(find(detail.findViewById(R.id.content), "请各部门本周五前报送预算初稿。") != null);
        // The sync cursor stored by the earlier incremental sync must be positive before it is
        // reused.
        long cursor = TaskNetService.getLastModified();
        assertTrue(cursor > 0);
        // nothing changed since: the cursor stays
        call((b, h) -> TaskNetService.getTaskIncrements(cursor, h), null);
        // Asking for increments from the current cursor, with no new changes on the server, must
        // leave the stored cursor unchanged.
        assertEquals(cursor, (long) TaskNetService.getLastModified());

        // the change log, newest first, and the detail flag cleared on opening it
        TaskDetailMsgActivity log = Robolectric.buildActivity(TaskDetailMsgActivity.class,
                new Intent().putExtra(TaskActivity.TASK_ID, task.getId())).setup().get();
        // Gives the change-log screen time to load its list before its adapter is read.
        idle(1500);
        android.widget.ListView list = (android.widget.ListView) log.findViewById(R.id.listView);
        // Row 0 is the newest entry, the description change.
        assertEquals("MODIFIED_TASK_TEXT", ((Bean) list.getAdapter().getItem(0)).getStr("ACTION"));
        // getCount() - 2 picks the row just above the last one. The creation entry is expected
        // there, not at the very end of the list.
        assertEquals("ADD", ((Bean) list.getAdapter().getItem(list.getAdapter().getCount() - 2)).getStr("ACTION"));
        // Reads the row through TaskDao instead of the in-memory list, which shows that the
        // cleared flag was persisted.
        assertEquals(0, new com.melmeza.echat.icbc.dao.TaskDao().find(task.getId()).getInt(TaskBean.RED_DETAIL_FLAG));
    }

    @Test
    public void createWithMembersEditAndLeave() throws Exception {
        openList();
        // Robolectric does not route activity results by itself. Each editor step therefore builds
        // the started intent's activity, fills it in, taps right_text to set its result, and hands
        // that result back with receiveResult.
        CreateActivity create = Robolectric.buildActivity(CreateActivity.class).setup().get();
        create.findViewById(R.id.ll_name).performClick();
        Intent nameIntent = shadowOf(create).getNextStartedActivity();
        CreateDetailActivity name = Robolectric.buildActivity(CreateDetailActivity.class, nameIntent).setup().get();
        ((EditText) name.findViewById(R.id.name)).setText("新品发布会筹备");
        name.findViewById(R.id.right_text).performClick();
        shadowOf(create).receiveResult(nameIntent, Activity.RESULT_OK, shadowOf(name).getResultIntent());

        // the member editor while creating: the picked users stay local until 完成
        create.findViewById(R.id.ll_member).performClick();
        Intent memberIntent = shadowOf(create).getNextStartedActivity();
        ActivityController<CreateDetailActivity> members = Robolectric.buildActivity(CreateDetailActivity.class, memberIntent).setup();
        android.widget.GridView grid = (android.widget.GridView) members.get().findViewById(R.id.gridview);
        // Position 1 of the member grid is the cell expected to open UserSelectorActivity, which
        // the next lines check.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.button_avatar).performClick();
        Intent selector = shadowOf(members.get()).getNextStartedActivity();
        assertEquals(UserSelectorActivity.class.getName(), className(selector));
        // The selector's reply is simulated with matching ids and names lists, one user each.
        shadowOf(members.get()).receiveResult(selector, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("ids", new ArrayList<>(Arrays.asList("U0002")))
                .putStringArrayListExtra("names", new ArrayList<>(Arrays.asList("李娜"))));
        idle(500);
        // The server output must not yet hold a CC_COMM_TASKS.save call. Picking members during
        // creation stays on the device until the create screen submits.
        assertFalse(serverOut.toString("UTF-8").contains("CC_COMM_TASKS.save"));
        members.get().findViewById(R.id.right_text).performClick();
        shadowOf(create).receiveResult(memberIntent, Activity.RESULT_OK, shadowOf(members.get()).getResultIntent());

        // Tapping right_text on the create screen submits the task. The toast confirms it, and the
        // new task heads the list.
        create.findViewById(R.id.right_text).performClick();
        assertEquals("创建成功", toast());
        Bean created = TaskService.instance().getMyTaskList().get(0);
        assertEquals("新品发布会筹备", created.getStr("NAME"));
        // SEND_STATE is expected to be 1 once the server took the task. The unsent post at the end
        // of this class uses state 3.
        assertEquals(1, created.getInt("SEND_STATE"));
        // Two members: the creator and the one user picked.
        assertEquals(2, TaskService.instance().getMembers(created.getId()).size());

        // a new description, then zhangwei leaves: the next sync drops the task
        OutBean out = call(TaskNetService::saveTask, new Bean().set("ID", created.getId()).set("TEXT", "场地和嘉宾"));
        assertFalse(out.isError());
        assertFalse(call((b, h) -> TaskNetService.quitTask(created.getId(), h), null).isError());
        // The sync from the current cursor after leaving is what removes the task locally. The
        // check only requires that it is no longer first.
        call((b, h) -> TaskNetService.getTaskIncrements(TaskNetService.getLastModified(), h), null);
        assertFalse(TaskService.instance().getMyTaskList().get(0).getId().equals(created.getId()));
    }

    @Test
    public void feedPostLikeCommentDeleteAndShare() throws Exception {
        final String taskId = openList().getId();
        final TaskMomentsServices feeds = new TaskMomentsServices(taskId);
        // An empty cursor with 10 reads the first page of posts. The seed holds two, the member's
        // post first.
        OutBean page = call((b, h) -> feeds.getFeeds("", 10, h), null);
        List<Bean> list = page.getDataList();
        assertEquals(2, list.size());
        String linasPost = list.get(0).getStr("ID");

        // The post is sent with a local ID. The server's own ID comes back in _DATA_, and the
        // later feedDelete uses that one.
        OutBean posted = call(feeds::sendFeed, new Bean().set("ID", "local1").set("TEXT", "模板已更新"));
        String mine = posted.getBean("_DATA_").getStr("ID");
        call((b, h) -> feeds.like(linasPost, h), null);
        OutBean comment = call(feeds::addComment, new Bean().set("FEED_ID", linasPost).set("FROM", "U0001")
                .set("TEXT", "好的"));
        call((b, h) -> feeds.feedDelete(mine, h), null);

        // F5: a web page sent to the task arrives as a link post
        Activity activity = Robolectric.buildActivity(TaskActivity.class).setup().get();
        // Sends a page URL on the test server to the task, which should come back as a post with
        // LINK set.
        WorkManager.back_send_to_work(taskId, "http://127.0.0.1:" + server.getPort() + "/guide.html", activity);
        idle(1500);

        list = call((b, h) -> new TaskMomentsServices(taskId).getFeeds("", 10, h), null).getDataList();
        // The count is 3 because the test's own post was deleted: the two seeded posts, plus the
        // link post, which is newest and therefore first.
        assertEquals(3, list.size());
        assertEquals("http://127.0.0.1:" + server.getPort() + "/guide.html", list.get(0).getStr("LINK"));
        Bean lina = list.get(1);
        assertEquals(linasPost, lina.getStr("ID"));
        // The like and comment made above show up on the member's post, the like under the
        // administrator's user code.
        assertEquals("U0001", ((Bean) lina.getList("LIKE_USERS").get(0)).getStr("USER_CODE"));
        assertEquals(comment.getBean("_DATA_").getStr("ID"), ((Bean) lina.getList("COMMENTS").get(0)).getStr("ID"));

        // a text longer than a row shows gets its 全文 button
        call(feeds::sendFeed, new Bean().set("ID", "local2").set("TEXT", "分工：\n一\n二\n三\n四\n五\n六\n七"));
        TaskMomentsActivity task = Robolectric.buildActivity(TaskMomentsActivity.class, new Intent().putExtra("taskId", taskId)).setup().get();
        idle(500);
        android.widget.ListView feedList = (android.widget.ListView) task.findViewById(R.id.moments_feeds);
        // Waits for up to 100 rounds of idle(50) until the adapter has rows beyond its headers.
        for (int i = 0; i < 100 && feedList.getCount() == feedList.getHeaderViewsCount(); i++) {
            idle(50);
        }
        feedList.setSelection(feedList.getHeaderViewsCount());
        idle(100);
        // getChildAt indexes visible children only, so the header count minus the first visible
        // position maps the first data row to its child view. For example, 1 header and first
        // visible position 1 give child 0.
        View longText = feedList.getChildAt(feedList.getHeaderViewsCount() - feedList.getFirstVisiblePosition());
        // The newest post is the eight-line one, so its more button must be visible.
        assertEquals(View.VISIBLE, longText.findViewById(R.id.more).getVisibility());

        // the task's group chat (进入工作群聊) is a group of its members: lina's message there reaches zhangwei
        task.findViewById(R.id.toChat).performClick();
        Intent chat = shadowOf(task).getNextStartedActivity();
        // The chat opens with id "g__" plus the task id, so the group conversation is keyed by the
        // task.
        assertEquals("g__" + taskId, chat.getStringExtra("id"));
        Robolectric.buildActivity(ChatActivity.class, chat).setup();
        JSONObject message = new JSONObject().put("to", new JSONObject().put("fullId", "g__" + taskId)).put("body", "预算表已改好").put("clientId", "-1");
        // The message is addressed to the group by fullId. The other member's device emits it and
        // disconnects when the emit's callback fires.
        otherDevice("lina", null, null, s -> s.emit("message", args -> s.disconnect(), message));
        // Polls for up to 100 rounds of idle(100) until the group conversation holds a message.
        for (int i = 0; i < 100 && EMChatManager.getInstance().getConversation("g__" + taskId).getMsgCount() == 0; i++) {
            idle(100);
        }
        assertEquals("预算表已改好", EMChatManager.getInstance().getConversation("g__" + taskId).getLastMessage().getBody().getDigest());
        // The group carries the task's name.
        assertEquals("季度预算编制", EMGroupManager.getGroup(taskId).getName());

        // a post that did not reach the server (kept with send state 3) offers 重发 in place of the
        // comment control when the task is opened again
        long now = System.currentTimeMillis();
        // ID and TIME_MILLIS are set to the current time, which makes this the newest post, the
        // one read at the first data position below. SEND_STATE 3 marks it unsent.
        new TaskFeedDao(taskId).save(new Bean().set("ID", now).set("OWNER", "U0001").set("OWNER_NAME", "张伟").set("TEXT", "离线时写的")
                .set("TIME", DateUtils.longToStr(now, "yyyy-MM-dd HH:mm:ss")).set("TIME_MILLIS", now).set("SEND_STATE", 3));
        feedList = (android.widget.ListView) Robolectric.buildActivity(TaskMomentsActivity.class, new Intent().putExtra("taskId", taskId))
                .setup().get().findViewById(R.id.moments_feeds);
        idle(500);
        feedList.setSelection(feedList.getHeaderViewsCount());
        idle(100);
        // The same header-offset mapping as above picks the unsent post's row.
        View failed = feedList.getChildAt(feedList.getHeaderViewsCount() - feedList.getFirstVisiblePosition());
        assertEquals(View.VISIBLE, failed.findViewById(R.id.sendFeedAgain).getVisibility());
        assertEquals(View.GONE, failed.findViewById(R.id.showMyCommentLayout).getVisibility());
    }
}
