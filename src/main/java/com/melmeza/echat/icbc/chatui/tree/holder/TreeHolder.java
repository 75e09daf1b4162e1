/*
 * Builds the row view for each node of an AndroidTreeView tree: an expand arrow, an icon, the
 * node's NAME and a checkbox. When the checkbox changes, the holder broadcasts the new state and
 * the node's Bean under the "treeguangbo" action, restricted by the app's broadcast permission. It
 * then spreads the selection either up to the parent or down to the children, depending on
 * TreeFragment.checkParent. toggle and toggleSelectionMode use the jiantou and checkBox fields,
 * which are set only by createNodeView, so they must run after it.
 */
package com.melmeza.echat.icbc.chatui.tree.holder;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.chatui.tree.TreeFragment;
import com.melmeza.echat.icbc.services.base.Bean;
import com.unnamed.b.atv.model.TreeNode;

public class TreeHolder extends TreeNode.BaseNodeViewHolder<TreeHolder.IconTreeItem> {

    private Context ctx;
    private Bean bean = null;
    private  CheckBox checkBox = null;
    private ImageView jiantou;
    private  Drawable drawable = null;
    private Drawable open = null;
    private Drawable close = null;
    /**
     * Loads the down-arrow drawable for the open state and the right-arrow drawable for the closed
     * state.
     */
    public TreeHolder(Context context) {
        super(context);
        ctx = context;
        if(open==null){
            open = context.getResources().getDrawable(R.drawable.down_arraw);
        }
        if(close==null){
            close = context.getResources().getDrawable(R.drawable.right_arraw);
        }
    }

    @Override
    public View createNodeView(final TreeNode node, final IconTreeItem value) {
        final View view = LayoutInflater.from(context).inflate(R.layout.row_tree_item, null, false);
        TextView tvValue = (TextView) view.findViewById(R.id.tree_position_item);
        final ImageView row_left_icon = (ImageView) view.findViewById(R.id.row_left_icon);
        bean = value.text;
        jiantou = (ImageView)view.findViewById(R.id.row_left_icon_havechild);

            // The arrow shows when LEAF is missing or equals "1", and any other value hides it.
            // Here its image follows the node's selected flag, while toggle later sets it from the
            // expanded state.
            if(bean.isEmpty("LEAF")||bean.getStr("LEAF").equals("1")){//判断是否有叶子
                jiantou.setVisibility(View.VISIBLE);
                if(node.isSelected()){
                    jiantou.setImageDrawable(open);
                }else{
                    jiantou.setImageDrawable(close);
                }
            }else{
                jiantou.setVisibility(View.GONE);
            }
        // The drawable is loaded from value.icon when none is cached or when the view's tag
        // already matches that id. Otherwise the cached drawable from an earlier row is reused.
        if(drawable==null||row_left_icon.getTag().toString().equals(""+value.icon)){
            drawable = ctx.getResources().getDrawable(value.icon);
            row_left_icon.setImageDrawable(drawable);
        }else{
            row_left_icon.setImageDrawable(drawable);
        }

        row_left_icon.setTag(value.icon);
           tvValue.setText(value.text.getStr("NAME"));
        checkBox = (CheckBox) view.findViewById(R.id.tree_right_check);
        // INVISIBLE rather than GONE, so rows where root_no_check is true keep the checkbox's
        // space and stay aligned.
        if(bean.getBoolean("root_no_check")){
            checkBox.setVisibility(View.INVISIBLE);
        }else{
            checkBox.setVisibility(View.VISIBLE);
        }
        Log.i("check", "" +bean.getBoolean("root_no_check"));

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Intent intent = new Intent();
                intent.putExtra("is", isChecked);
                intent.putExtra("bean", value.text);
                intent.setAction(action);
                ctx.sendBroadcast(intent, EChatApp.BROADCAST_PERMISSION);
                // With checkParent set, only the parent is changed to match. Otherwise each direct
                // child is changed, then the node itself.
                if (TreeFragment.checkParent){
                    {
                        if(node.getParent() != null){
                            getTreeView().selectNode(node.getParent(), isChecked);
                        }
                    }
                }else {
                    for(TreeNode n : node.getChildren()) {
                        getTreeView().selectNode(n, isChecked);
                    }
                    node.setSelected(isChecked);
                }
            }
        });
        // The listener is attached first, so a selected node fires it, broadcast included, when
        // its row is built.
        checkBox.setChecked(node.isSelected());
        return view;
    }

    @Override
    public void toggle(boolean active) {
        jiantou.setImageDrawable(active ? open : close);
    }

    @Override
    public void toggleSelectionMode(boolean editModeEnabled) {
        // Visibility follows TreeFragment.showcheck, not the editModeEnabled argument.
        checkBox.setVisibility(TreeFragment.showcheck ? View.VISIBLE : View.GONE);
        checkBox.setChecked(mNode.isSelected());
    }

    /**
     * The node's value: a drawable resource id, and a Bean whose NAME, LEAF and root_no_check keys
     * drive the row.
     */
    public static class IconTreeItem {
        public int icon;
        public Bean text;

        public IconTreeItem(int icon, Bean text) {
            this.icon = icon;
            this.text = text;
        }
    }

    /**
     * Intent action for the checkbox broadcasts, so receivers must filter on this exact string.
     */
    public static final String action = "treeguangbo";
}
