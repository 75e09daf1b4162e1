/*
 * Shows an organization tree whose nodes are loaded on demand from TreeManager, and collects
 * picked entries into a horizontally scrolling strip. onCreateView2 builds the view and requests
 * the top level. Each reply arrives as a Message on handler, and createItem turns its CHILD lists
 * into nodes, recursing into nested lists. Tapping a node whose LEAF is "2" toggles its selection.
 * Tapping any other node that is collapsed and has no children requests its children. Selections
 * arrive as broadcasts and go to create_bottom_text, which keeps list and the strip's child views
 * in the same order.
 */
package com.melmeza.echat.icbc.chatui.tree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.chatui.activity.BaseFragment;
import com.melmeza.echat.icbc.chatui.tree.holder.TreeHolder;
import com.melmeza.echat.icbc.services.TreeManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.ToastUtils;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TreeFragment extends BaseFragment {
    private HorizontalScrollView horizontalScrollView;
    private LinearLayout add_view_container;
    private TextView right_text;
    private TreeNode myProfile;
    private AndroidTreeView tView;
    private String contentJson;
    public static boolean showcheck = true;//用于设置全局的是否显示多选,false不显示,true显示

    private boolean cascadecheck = true ;//是否级联多选
    public static boolean checkParent=false;//是否 部门可以被勾选,true 部门可以被勾选,false 部门可以不可以被勾选
    private boolean clicktoggle = false ;//是否只是点击触发展开和关闭,true 点击触发展开和关闭,false,点击不触发展开和关闭
    private boolean rhexpand = false ;//是否全部展开,true 展开,false 折叠
    private boolean root_no_check = true ;//是否 根节点不能被勾选,true 不能被勾选,false 可以被勾选
    /**
     * Read by the receiver: when true, only entries whose LEAF is present and not "2" reach the
     * bottom strip.
     */
    private boolean childOnly = true ;//只允许选择人员节点
    private int expandLevel=0 ;//默认展开层级
    private String  tag = "TreeFragment" ;

    /**
     * Click handler for right_text; shows the current selection list in a short toast.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ToastUtils.shortMsg(list.toString());

        }
    };


    BroadcastReceiver receiver = new BroadcastReceiver() {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context arg0, Intent in) {
            // Expects the intent's "bean" extra to be a HashMap of strings, which is wrapped in a
            // Bean so the same field accessors apply.
            HashMap<String,String> hashMap=(HashMap<String, String>) in.getSerializableExtra("bean");
            Bean bean=new Bean(hashMap);
            // With childOnly true, an entry missing LEAF or with LEAF "2" is dropped; for example,
            // LEAF "1" passes and LEAF "2" is ignored. With childOnly false, every entry passes.
            if(!childOnly || (!bean.isEmpty("LEAF")&&!bean.getStr("LEAF").equals("2"))){
                Log.i(tag,bean.toString());
                create_bottom_text(bean);
            }
        }
    };

    /**
     * Selected beans, in the same order as the views in add_view_container; create_bottom_text
     * removes from both by the same index, so the two must stay aligned.
     */
    private List<Bean> list = new ArrayList<Bean>();

    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootview= inflater.inflate(R.layout.test, container, false);

        horizontalScrollView = (HorizontalScrollView) rootview.findViewById(R.id.icon_toright);
        right_text = (TextView) rootview.findViewById(R.id.right_text);
        right_text.setVisibility(View.VISIBLE);
        right_text.setOnClickListener(listener);


        add_view_container= (LinearLayout) rootview.findViewById(R.id.add_view_container);


        TreeNode root= TreeNode.root();
        ViewGroup containerView= null;

        try {
            // pendingParent marks the parent that the next handler message will fill; the first load fills
            // the root with the top-level data.
            pendingParent=root;
            // Results come back through handler rather than as a return value.
            TreeManager.getAddData(handler, "");

            tView = new AndroidTreeView(getActivity(), root);
            tView.setDefaultAnimation(true);
            tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
            tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom, true);
            containerView = (ViewGroup) rootview.findViewById(R.id.tt);
            containerView.addView(tView.getView());
            // Selection mode follows cascadecheck, which is true here, so nodes can be marked
            // selected.
            tView.setSelectionModeEnabled(cascadecheck);
            //是否要展开所有的树
            if(rhexpand){
                tView.expandAll();
            }else{
                tView.expandLevel(expandLevel);
            }
        } catch ( Exception e) {
            EMLog.e(tag,e.toString(),e);
        }


        IntentFilter filter = new IntentFilter();
        filter.addAction("treeguangbo");
        // Only broadcasts with this action from senders holding EChatApp.BROADCAST_PERMISSION are
        // delivered; onDestroy undoes the registration.
        getActivity().registerReceiver(receiver, filter, EChatApp.BROADCAST_PERMISSION, null);
        return rootview;

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
    //设置node节点点击事件
    TreeNode.TreeNodeClickListener clickListener = new TreeNode.TreeNodeClickListener() {
        @Override
        public void onClick(TreeNode node, Object value) {
            // Nodes built by createItem carry a TreeHolder.IconTreeItem whose text field holds the
            // node's Bean.
            TreeHolder.IconTreeItem item = (TreeHolder.IconTreeItem) node.getValue();
            Bean b=item.text;
            //最后部门判断
            if(b.isNotEmpty("LEAF")&&b.getStr("LEAF").equals("2")){
                boolean isSelected = node.isSelected();
                node.setSelected(!isSelected);
                node.getViewHolder().toggleSelectionMode(node.isSelected());

            }else if(node.getChildren().size()==0&&!node.isExpanded()){//否则判断是否加载数据

                // Set before the request, so the reply is added under this node.
                pendingParent=node;
                TreeManager.getAddData(handler,b.getStr("ID"));
            }
        }
    };

    /**
     * Holds a single target, so each new request changes where the next reply is attached.
     */
    TreeNode pendingParent = null;

    //保存当前的选择的信息,通过list是否包含bean去判断是否被选择了
    private void create_bottom_text(Bean bean) {
        // A second delivery of an equal bean removes it. Its index in list is the index of its
        // view; for example, the third selected name is child 2 of add_view_container.
        if(list.contains(bean)){
            int k=list.indexOf(bean);
            add_view_container.removeViewAt(k);
            list.remove(bean);
        }else{
            list.add(bean);
            final View vv=View.inflate(getActivity(), R.layout.name_bottom, null);
            TextView textView=(TextView) vv.findViewById(R.id.button_tag);
            textView.setText(bean.getStr("NAME"));
            add_view_container.addView(vv);
            // Scrolls so the newly appended name is visible at the right end.
            swipeToRight();
        }
    }
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ToastUtils.shortMsg("获取数据了啊" + msg.obj.toString());

            // Expects msg.obj to be the OutBean reply; it is turned into a Bean so getList can
            // read CHILD.
            OutBean outBean=(OutBean) msg.obj;
            Bean bean = new Bean(outBean);
            // Attaches the response's CHILD entries under whichever node pendingParent points to when the
            // reply arrives.
            createItem(bean, pendingParent);
        }
    };

    public void swipeToRight(){
        // Posted so the scroll runs after the new view has been laid out and the strip's width
        // includes it.
        horizontalScrollView.post(new Runnable() {
            @Override
            public void run() {

                horizontalScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }
    private void createItem(Bean bean, TreeNode root) {
        // An entry may carry its own CHILD list, which the recursive call below turns into deeper
        // nodes, so one reply can fill several levels.
        List<Bean> list = (List<Bean>) bean.getList("CHILD");
        int iconRes;
        for (Bean b : list) {
            // A node whose NODETYPE is present and not "dept" gets the people icon. A missing
            // NODETYPE, or "dept", gets the sdcard drawable; for example, NODETYPE "user" gives
            // people.
            if(!b.isEmpty("NODETYPE")&&!b.getStr("NODETYPE").equals("dept")){
                iconRes=R.drawable.people;
            }else{
                iconRes = R.drawable.sdcard;
            }

            TreeHolder.IconTreeItem newItem =  new TreeHolder.IconTreeItem(iconRes, b);
            // Each node gets its own TreeHolder and the shared clickListener, so clicks on any
            // loaded node go through the toggle and load logic.
            TreeNode childNode = new TreeNode(newItem).setViewHolder(new TreeHolder(getActivity()));
            childNode.setClickListener(clickListener);
            // Added to the live tree view, so nodes appear under root while the reply is
            // processed.
            tView.addNode(root, childNode);
            createItem(b, childNode);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that is not registered throws, so the call is wrapped and
            // any failure is only logged.
            getActivity().unregisterReceiver(receiver);

        } catch (Exception e) {
            Log.i("error", e.toString());
        }

    }

}
