/*
 * Shows the moments feed screen: a list of feeds bound to MomentsAdapter, with an overlay that
 * holds a like/comment popup and a comment input bar. Likes, unlikes, comments and deletes go to
 * MomentsServices asynchronously. Their callbacks change the beans in feedsList and post a message
 * to `handler`, which updates the list and notifies the adapter. The POSITION and TO_USER_* fields
 * carry the chosen row and reply target from the popup or reply tap to the later like, send and
 * delete calls, and clear() resets them when the overlay closes. New posts come back from
 * MomentsShareActivity under request 91; they are saved, put at the top and sent, and the sent
 * copy's row is later updated by ID.
 */
package com.melmeza.echat.icbc.chatui.moments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.adapter.MomentsAdapter;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuDialog;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.chatui.dialog.ConfirmAndCancelDialog;
import com.melmeza.echat.icbc.dao.FeedDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.dis.EMRedFlagEvent;
import com.melmeza.echat.icbc.services.dis.RedFlagEventMgr;
import com.melmeza.echat.icbc.services.kv.SharedKeyValueMgr;
import com.melmeza.echat.icbc.services.moments.FeedMessageServices;
import com.melmeza.echat.icbc.services.moments.MomentsServices;
import com.melmeza.echat.icbc.utils.CameraHelper;
import com.melmeza.echat.icbc.utils.ImageLoaderUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MomentsActivity extends MomentsBaseActivity {
    /**
     * Adapter index of the row being acted on, or -1 for none. showMyComment and replySomeBody set
     * it; like, send, comment and comment-delete read it; clear() resets it to -1.
     */
    private int POSITION = -1;
    /**
     * Code and name of the user being replied to. An empty or null name makes doComment address
     * the feed owner instead. replySomeBody sets both, and clear() resets them to "".
     */
    private String TO_USER_CODE                             ;
    private String TO_USER_NAME                             ;
	/**
	 * List handed to the adapter. Every update changes its contents in place and then notifies the
	 * adapter, instead of assigning a new list.
	 */
	private List<Bean> feedsList                            ;
	private MomentsAdapter myAdapter                        ;
	private MomentsListView lvFriend                        ;
	private EditText et_feedComment                         ;
	private TextView tv_feedComment                         ;
	/**
	 * Overlay holding myCommentLayout (the like/comment popup) and getMyCommentInputLayout (the
	 * text input bar). onClickCloseMyComment hides all three.
	 */
	private RelativeLayout inputLevel;
	private LinearLayout myCommentLayout;
	private View getMyCommentInputLayout                    ;
	private InputMethodManager inputMethodManager           ;//软键盘操作
	private ImageView userHeadView;
    private ImageView coverView;
    private TextView hint_work;

    /**
     * Stored keyboard height, 0 if none was saved. doComment uses it to place the tapped row just
     * above the keyboard, and falls back to scrolling the row to the top when it is 0.
     */
    private int keybordHeight;
    /**
     * Only inflated when there are unread moment messages; stays null otherwise.
     */
    private View msgHeadView;
	/**
	 * Builds the list from getFeeds("",10) and wires up the comment input, the cover and the
	 * avatar. It adds an unread-messages header only when the moments red flag has unread items,
	 * then clears that flag.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moments_list);
		setBarTitle(R.string.moments);
		setBarRightDrawable(R.drawable.edit_icon, new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				toMomentShare();
			}
		});
		lvFriend = (MomentsListView) findViewById(R.id.moments_feeds);
		feedsList = new MomentsServices(this).getFeeds("",10);

		myAdapter = new MomentsAdapter(this, R.layout.row_moments_list, feedsList);
		lvFriend.setAdapter(myAdapter);

		et_feedComment = (EditText) findViewById(R.id.et_feedComment);
		tv_feedComment = (TextView) findViewById(R.id.tv_feedComment);

		inputLevel = (RelativeLayout) findViewById(R.id.inputLevel);
		myCommentLayout = (LinearLayout) inputLevel.findViewById(R.id.myCommentLayout);
		getMyCommentInputLayout = inputLevel.findViewById(R.id.myCommentInputLayout);
		inputMethodManager = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Makes sure the soft keyboard is closed when the screen opens.
		inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.main).getWindowToken(), 0);

		et_feedComment.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The hint TextView works as a placeholder: shown while the input is empty, hidden
				// once text is typed. INVISIBLE keeps its space in the layout.
				tv_feedComment.setVisibility(TextUtils.isEmpty(s.toString())?View.VISIBLE : View.INVISIBLE);
			}
		});
		findViewById(R.id.ll_task).setVisibility(View.GONE);
        coverView = (ImageView)findViewById(R.id.moments_cover);
		coverView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toChangeCover(v);
			}
		});

		userHeadView = (ImageView)findViewById(R.id.moment_header_userImg);
		hint_work = (TextView)findViewById(R.id.hint_work);

        userHeadView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Bean user = new Bean();
				String userCode = MomentsUtils.getUserCode();
				String username = MomentsUtils.getUserName();
                user.set("OWNER", userCode);
                user.set("OWNER_NAME", username);
				// Opens the current user's own moments page using the code and name from
				// MomentsUtils.
				MomentsUtils.toMomentsMeActivity(MomentsActivity.this, userCode, username);
            }
        });
		loadCover();
		EMRedFlagEvent model = RedFlagEventMgr.instance().find(RedFlagEventMgr.MOMENTS_CODE);
		// A missing red-flag event counts as 0 unread.
		int redflagNumber = model == null ? 0 : model.getUnread();
		// The header is added only for a positive count, so msgHeadView is non-null only in this
		// case.
		if (redflagNumber > 0) {
			msgHeadView = getLayoutInflater().inflate(R.layout.row_moments_list_header_message, null);
			lvFriend.addHeaderView(msgHeadView);
			doMomentsMessage(redflagNumber);
			msgHeadView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toMomentsMessageActivity();
				}
			});
		}
		keybordHeight = SharedKeyValueMgr.getValue("KEYBOARD_HEIGHT", 0);

		// Clears the flag only after the count was read above, so the header shows the count from
		// before clearing.
		RedFlagEventMgr.instance().clearRedFlagAndUserCode(RedFlagEventMgr.MOMENTS_CODE);
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The share and cover menus are chosen by the id of the view that opened the context menu;
        // other views get no entries.
        switch (v.getId()) {
            case R.id.right_image:
                getMenuInflater().inflate(R.menu.moments_list_share, menu);
                break;
            case R.id.moments_cover:
                getMenuInflater().inflate(R.menu.moments_list_cover, menu);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not cancelled are handled. Request 96 is always handled, so leaving the
        // message page with Back (RESULT_CANCELED) still removes the unread header.
        if (resultCode != RESULT_CANCELED || requestCode==96) {
            switch (requestCode) {
                case 96:
                    removeUnreadheaderView();
                    break;
                // 1111 uses the camera file path and 1112 the album path taken from the returned
                // intent; both open the share page as a photo post under request 91.
                case 1111:
                    toMomentsShareActivity();
                    break;
                case 1112:
                    toMomentsShareActivity(data);
                    break;
                case 91:
                    // The new feed comes back as a serialized HashMap. Its nested RICHTEXT and
                    // POSITION maps are wrapped as Bean like the top-level feed.
                    Bundle extras = data.getExtras();
                    Bean feedBean = new Bean((HashMap) extras.getSerializable("feedBean"));
                    HashMap richText = (HashMap) feedBean.get("RICHTEXT");
                    if (richText != null) {
                        feedBean.set("RICHTEXT", new Bean(richText));
                    }
                    HashMap position = (HashMap) feedBean.get("POSITION");
                    if (position != null) {
                        feedBean.set("POSITION", new Bean(position));
                    }
                    // Sends the feed and also saves it and inserts it at the top. The send
                    // callbacks find the row again by its ID.
                    sendFeed(new Bean(feedBean));
                    addNewOne(feedBean);
                    break;
            case 94:
                // Request 94 returns the chosen cover's local file path under "file"; it is shown
                // at once and the empty-cover hint is hidden.
                Bundle b = data.getExtras();
                String path =  (String) b.getSerializable("file");
                coverView.setImageURI(ImageUtils.getLocalUri(path));
                hint_work.setVisibility(View.GONE);
                break;
            }
        }
    }
    /**
     * Saves the new feed, then builds the new contents: the reformatted feed first, then all
     * current feeds. The copy is built before feedsList is cleared, since clearing first would
     * leave nothing to append. The list swap and scroll to the top run on the UI thread.
     */
    private void addNewOne(Bean bean) {
        new FeedDao().save(bean);
        final List<Bean> list = new ArrayList<>();
        list.add(FeedDao.reformatBean(bean));
        list.addAll(feedsList);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                feedsList.clear();
                feedsList.addAll(list);
                myAdapter.notifyDataSetChanged();
                lvFriend.setSelection(0);
            }
        });
    }

    @Override
    public void sendFeed(final Bean saveBean) {
		final String id = saveBean.getStr("ID");
        MomentsServices momentsServices = new MomentsServices(this);
        momentsServices.sendFeed(saveBean, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean resultBean) {
                feedsList.set(findBeanPositionById(id), resultBean.getBean("_DATA_"));
				showShortMsg("分享成功");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        myAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onError(OutBean resultBean) {
				showShortMsg("分享失败");
                int i = findBeanPositionById(id);
                Bean data = feedsList.get(i);
                data.set("SEND_STATE", 3);
				feedsList.set(i, data);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        myAdapter.notifyDataSetChanged();
                    }
                });
            }

        });
    }

    /**
     * Linear scan returning the first index whose ID matches. It returns 0 when nothing matches,
     * so an unknown ID resolves to the top row. Example: IDs [a, b, c] with id "b" gives 1, and
     * with "z" gives 0. id must be non-null because it is the receiver of equals.
     */
    private int findBeanPositionById(String id) {
        int result = 0;
        for (int i = 0; i < feedsList.size(); i++) {
            Bean bean = feedsList.get(i);
            if (id.equals(bean.getStr("ID"))) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Message codes: 10 replaces the whole list, 11 appends a page, 12 replaces one feed, 13
     * removes a row by index. Service callbacks post here so that list changes and adapter
     * notification run on the thread that created the handler, the activity's main thread.
     */
    public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 10:
					refresh((List<Bean>) msg.obj);
					break;
				case 11:
					nextPage((List<Bean>) msg.obj);
					break;
				case 12:
					// The row is found from the feed itself, since POSITION may have changed
					// while the request ran.
					Bean bean = (Bean) msg.obj;
					// indexOf returns -1 when the feed is no longer in the list, for example after
					// a full refresh, and the update is then dropped.
					int position = feedsList.indexOf(bean);
					if (position > -1) {
						refreshOne(bean, position);
					}
					break;
				case 13:
					// The Integer from obj is unboxed, so delete(int) removes by index, not by
					// object.
					delete((Integer)msg.obj);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Appends a page after the current feeds without touching existing rows.
	 */
	private void nextPage(List<Bean> feeds) {
		feedsList.addAll(feeds);
		if(myAdapter != null) myAdapter.notifyDataSetChanged();
	}
	//刷新单体
	private void refreshOne(Bean feed, int position) {
		// After the row is replaced, the overlay is closed and the selection cleared, ending the
		// like or comment interaction.
		feedsList.set(position, feed);
		if(myAdapter != null) myAdapter.notifyDataSetChanged();
		onClickCloseMyComment(inputLevel);
	}
	//刷新列表
	private void refresh(List<Bean> BeanList) {
		feedsList.clear();
        feedsList.addAll(BeanList);
		if(myAdapter != null) myAdapter.notifyDataSetChanged();
	}
	/**
	 * position is an adapter index into feedsList.
	 */
	private void delete(int position) {
		feedsList.remove(position);
		if(myAdapter != null) myAdapter.notifyDataSetChanged();
	}
	//点赞
	public void onClickFeedLike(View v) {
		myCommentLayout.setVisibility(View.INVISIBLE);
		Bean feedBean = myAdapter.getItem(POSITION);
		String id = feedBean.getStr("ID");
		List<Bean> likeBeanList = feedBean.getList("LIKE_USERS");
		for (Bean like : likeBeanList) {
			if (like.getStr("USER_CODE").equals(MomentsUtils.getUserCode())) {
				feedUnLike(id);
				return;
			}
		}
		feedLike(id);
	}
	//点击评论
	public void onClickSend(View v) {
		if (POSITION>-1) {
			String feedId = myAdapter.getItem(POSITION).getStr("ID");
			feedComment(feedId);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void doComment(View v, View convertView) {
		int top = 0;
		if (v.getId()==R.id.feedComments_comment) {
			int [] aa = new int[2];
			int [] bb = new int[2];
			convertView.getLocationInWindow(aa);
			v.getLocationInWindow(bb);
			// Example: row at window y 400, tapped comment at y 520 with height 40, so top = 520 −
			// 400 + 40 = 160.
			top = bb[1] - aa[1] + v.getHeight();
		} else {
			if (convertView==null) {
				convertView = MomentsUtils.getParent(R.id.item_view, v);
			}
			if (convertView!=null) {
				top = convertView.getHeight();
			}
		}
		myCommentLayout.setVisibility(View.INVISIBLE);
		getMyCommentInputLayout.setVisibility(View.VISIBLE);
		// With no reply target, the hint names the owner of the selected feed.
		String userName = TO_USER_NAME == null || TextUtils.isEmpty(TO_USER_NAME) ? feedsList
				.get(POSITION).getStr("OWNER_NAME") : TO_USER_NAME;
		String hint = "回复" + userName + ":";
		tv_feedComment.setText(hint);
		et_feedComment.setText("");
		// The input is focused before showSoftInput so the keyboard opens for it.
		et_feedComment.setFocusable(true);
		et_feedComment.requestFocus();
		inputMethodManager.showSoftInput(et_feedComment, 0);
		ViewGroup topView = (ViewGroup) MomentsUtils.getParent(R.id.myCommentInputLayout, et_feedComment);
		// Example: input bar top 1500, keyboard 600, top 160 gives topFlag 740. The row top lands
		// at 740 and the tapped part ends at 900, which is 1500 − 600.
		if (top!=0&&keybordHeight!=0) {
			int topFlag = topView.getTop();
			topFlag=topFlag-keybordHeight;
			topFlag-=top;
			lvFriend.setSelectionFromTop(POSITION+1, topFlag);
		} else {
			lvFriend.setSelectionFromTop(POSITION+1, 0);
		}
	}

	@Override
	public void replySomeBody(String userId,String name, int position, final int index,
							  final String id,View v, final View convertView) {
		POSITION = position;
		if(userId.equals(MomentsUtils.getUserCode())) {
			feedCommentDel(id, index);
		} else {
			TO_USER_CODE = userId;
			TO_USER_NAME = name;
			inputLevel.setVisibility(View.VISIBLE);
			doComment(v, convertView);
		}

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void showMyComment(final View v,  int position, final View convertView) {
		inputLevel.setVisibility(View.VISIBLE);
		myCommentLayout.setVisibility(View.VISIBLE);
		int [] aa = {1, 2};
		int [] bb = {1, 2};
		v.getLocationOnScreen(aa);
		inputLevel.getLocationOnScreen(bb);
		float x = aa[0];
		float y = aa[1];
		int h = myCommentLayout.getHeight();
		int w = myCommentLayout.getWidth();
		x-=w;
		// Example: button at screen (900, 800), height 40; popup 300×100; overlay at screen y 200.
		// Then x = 900 − 300 = 600 and y = 800 − 30 − 200 = 570. (h − height)/2 uses integer
		// division.
		y-=(h-v.getHeight())/2+bb[1];
		myCommentLayout.setX(x);
		myCommentLayout.setY(y);
		POSITION = position;
		Button likeBtn = (Button) findViewById(R.id.likeBtn);
		Button comment = (Button) findViewById(R.id.doComment);
		// The listener is set again on every call so that it uses this call's tapped view and row.
		comment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				doComment(v, convertView);
			}
		});

		if ((Boolean) v.getTag()) {
			likeBtn.setText(" 取消");
		} else {
			likeBtn.setText(" 点赞");
		}
	}

	/**
	 * Hides the keyboard, the overlay and both its parts, then resets the selection and reply
	 * target. refreshOne calls it after each successful update.
	 */
	public void onClickCloseMyComment(View view) {
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		inputLevel.setVisibility(View.INVISIBLE);
		myCommentLayout.setVisibility(View.INVISIBLE);
		getMyCommentInputLayout.setVisibility(View.INVISIBLE);
		clear();
	}

	/**
	 * 相册分享
	 */
	public void toMomentShare() {
		// Photo and album choices go through CameraHelper. Text and link open the share page
		// directly with their type, under request 91.
		List<CommonMenuItem> menuItems = new ArrayList<CommonMenuItem>();
		menuItems.add(CommonMenuItem.create("MOMENTS_PHOTO_TAKE", "拍照"));
		menuItems.add(CommonMenuItem.create("MOMENTS_PHOTO_ALBUM", "从相册选择"));
		menuItems.add(CommonMenuItem.create("MOMENTS_PUBLISH_TEXT", "发表文字"));
		menuItems.add(CommonMenuItem.create("MOMENTS_SHARE_URL", "分享链接"));
		final CommonMenuDialog dialog = new CommonMenuDialog(this, menuItems);
		dialog.itemClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
				if(menuItem.getCode().equals("MOMENTS_PHOTO_TAKE")){
					CameraHelper.openCamera(MomentsActivity.this);
				}else if ("MOMENTS_PHOTO_ALBUM".equals(menuItem.getCode())) {
					CameraHelper.openAlbum(MomentsActivity.this);
				}else if("MOMENTS_PUBLISH_TEXT".equals(menuItem.getCode())){
					toMomentsShareActivity(MomentsUtils.ShareType.word);
				}else if("MOMENTS_SHARE_URL".equals(menuItem.getCode())){
					toMomentsShareActivity(MomentsUtils.ShareType.link);
				}
			}
		});
	}

	/**
	 * The single menu item opens ChangeCoverActivity under request 94, whose result sets the new
	 * cover.
	 */
	public void toChangeCover(View v) {
		List<CommonMenuItem> menuItems = new ArrayList<>();
		menuItems.add(CommonMenuItem.create("MOMENTS_CHANGE_COVER", "更换相册封面"));
		final CommonMenuDialog dialog = new CommonMenuDialog(this, menuItems);
		dialog.itemClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				CommonMenuItem clickMenuItem = (CommonMenuItem) v.getTag();
				if(clickMenuItem.getCode().equals("MOMENTS_CHANGE_COVER")){
					Intent changeCoverIntent=new Intent(MomentsActivity.this,ChangeCoverActivity.class);
					startActivityForResult(changeCoverIntent,94);
				}
			}
		});
	}

	/**
	 * 启动发表说说页面
	 */
	private void toMomentsShareActivity() {
		Intent fromCamera = new Intent(this, MomentsShareActivity.class);
		fromCamera.putExtra("PATH", CameraHelper.getCameraFilePath());
		fromCamera.putExtra("TYPE", MomentsUtils.ShareType.photo);
		startActivityForResult(fromCamera,91);
	}

	private void toMomentsShareActivity(Intent data) {
		Intent fromCamera = new Intent(this, MomentsShareActivity.class);
		fromCamera.putExtra("PATH",CameraHelper.getAlbumFilePath(this, data));
		fromCamera.putExtra("TYPE", MomentsUtils.ShareType.photo);
		startActivityForResult(fromCamera,91);
	}

	public void toMomentsShareActivity(MomentsUtils.ShareType type) {
		Intent intent = new Intent(this, MomentsShareActivity.class);
		intent.putExtra("TYPE", type);
		startActivityForResult(intent,91);

	}

    //前往未读消息页
    public void toMomentsMessageActivity() {
        Intent intent = new Intent(this, MomentsMessageActivity.class);
		startActivityForResult(intent,96);
    }

	/**
	 * Targets are reset to "" rather than null; doComment treats both as a reply to the feed
	 * owner.
	 */
	private void clear() {
		POSITION = -1;
		TO_USER_NAME = "";
		TO_USER_CODE = "";
	}

	@Override
	public void feedDel(final int position) {
		final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
		dialog.setContentText("确定要删除吗？")
				.setConfirmListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.dismiss();

						Bean fBean = myAdapter.getItem(position);
						final String id = fBean.getStr("ID");
                        int state = fBean.getInt("SEND_STATE");
                        if (state== 3) {
                            FeedDao feedDao = new FeedDao();
                            feedDao.delete(id);
                            handler.sendMessage(handler.obtainMessage(13, position));
                        } else {
                            MomentsServices momentsServices = new MomentsServices(getBaseContext());
                            momentsServices.feedDelete(id, new ShortConnHandler() {

                                @Override
                                public void onSuccess(OutBean resultBean) {
                                    handler.sendMessage(handler.obtainMessage(13, position));
                                }

                                @Override
                                public void onError(OutBean resultBean) {
                                }

                            });
                        }
					}
				});
	}
	//删除一条评论
	private void feedCommentDel(final String id, final int index) {
		final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
		dialog.setContentText("确定要删除吗？")
				.setConfirmListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						MomentsServices momentsServices = new MomentsServices(getBaseContext());
						momentsServices.feedCommentDelete(id, new ShortConnHandler() {

							@Override
							public void onSuccess(OutBean resultBean) {
								Bean feedBean = myAdapter.getItem(POSITION);
								List<Bean> commentBeanList = feedBean.getList("COMMENTS");
								commentBeanList.remove(index);
								handler.sendMessage(handler.obtainMessage(12, feedBean));
							}

							@Override
							public void onError(OutBean resultBean) {
							}

						});
					}
				});
	}

	//点赞
	private void feedLike(String feedId) {
		final Bean feedBean = myAdapter.getItem(POSITION);
		MomentsServices momentsServices = new MomentsServices(getBaseContext());
		momentsServices.like(feedId, new ShortConnHandler() {

			@Override
			public void onSuccess(OutBean resultBean) {
				// The feed is the one selected when the like was sent, and the like is added
				// only to the local copy before the row is refreshed.
				List<Bean> likeBeanList = feedBean.getList("LIKE_USERS");
				Bean userBean = new Bean();
				userBean.set("USER_NAME", MomentsUtils.getUserName());
				userBean.set("USER_CODE", MomentsUtils.getUserCode());
				// The entry holds USER_NAME and USER_CODE; USER_CODE is the field onClickFeedLike
				// and feedUnLike match against.
				likeBeanList.add(userBean);

				handler.sendMessage(handler.obtainMessage(12, feedBean));
			}

			@Override
			public void onError(OutBean resultBean) {
				// ignore
			}
		});
	}

	//取消赞
	private void feedUnLike(final String feedId) {
		// The feed bean is taken when the request is made, so the callback changes that bean even
		// if POSITION changes meanwhile. On failure nothing changes locally.
		final Bean feedBean = myAdapter.getItem(POSITION);
		MomentsServices momentsServices = new MomentsServices(getBaseContext());
		momentsServices.unlike(feedId, new ShortConnHandler() {

			@Override
			public void onSuccess(OutBean resultBean) {
				List<Bean> likeBeanList = feedBean.getList("LIKE_USERS");
				for (Bean likeUser : likeBeanList) {
					String userCode = likeUser.getStr("USER_CODE");
					if (userCode.equals(MomentsUtils.getUserCode())) {
						likeBeanList.remove(likeUser);
						// Breaking right after remove ends the for-each loop before its iterator
						// is used again, avoiding a ConcurrentModificationException.
						break;
					}
				}
				handler.sendMessage(handler.obtainMessage(12, feedBean));
			}

			@Override
			public void onError(OutBean resultBean) {
				// ignore
			}
		});

	}

	//评论
	private void feedComment(final String feedId) {
		// Builds the comment from the typed text, the current user as sender and the reply target.
		// TO and TO_NAME are "" after clear() when commenting on the feed itself. On success the
		// server's comment is appended and the row refreshed, which also closes the input. On
		// error only a toast is shown and the input stays open.
		final Bean feedBean = myAdapter.getItem(POSITION);
		MomentsServices momentsServices = new MomentsServices(getBaseContext());
		String text = et_feedComment.getText().toString().toString();
		Bean bean = new Bean();
		bean.set("FEED_ID",feedId);
		bean.set("FROM_NAME",MomentsUtils.getUserName());
		bean.set("FROM",MomentsUtils.getUserCode());
		bean.set("TO_NAME",TO_USER_NAME);
		bean.set("TO",TO_USER_CODE);
		bean.set("TEXT",text);
		momentsServices.addComment(bean,
			new ShortConnHandler(){

				@Override
				public void onSuccess(OutBean outBean) {
					List<Bean> commentBeanList = feedBean.getList("COMMENTS");
					commentBeanList.add((Bean)outBean.getData());
					handler.sendMessage(handler.obtainMessage(12, feedBean));
				}

				@Override
				public void onError(OutBean outBean) {
					showShortMsg("评论没有成功");
				}});
	}

	/**
	 * Needs msgHeadView already inflated. It shows the sender avatar of the newest message from
	 * getTopOneMessage and the text "N条未读消息", e.g. "3条未读消息" for a count of 3.
	 */
	private void doMomentsMessage(int redflagNumber) {
		ImageView msgUserImgView = (ImageView) msgHeadView.findViewById(R.id.msgUserImg);
		TextView msgTextView = (TextView) msgHeadView.findViewById(R.id.msgText);
	    FeedMessageServices feedMessageServices = new FeedMessageServices(getBaseContext());
        Bean bean = feedMessageServices.getTopOneMessage();
        String userCode = bean.getStr("FROM_CODE");
        String uri = ImageUtils.getUserIconUrl(userCode);
        ImageLoaderUtils.displayImage(uri, msgUserImgView, ImageUtils.getUserImageOptions(), ImageLoaderParam.getIconImageParam());
		msgTextView.setText(redflagNumber+"条未读消息");
    }

	/**
	 * Removal is posted to the UI thread, as it changes the ListView's headers.
	 */
	private void removeUnreadheaderView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				lvFriend.removeHeaderView(msgHeadView);
			}
		});
	}

	//加载相册封面
	private void loadCover() {
		MomentsServices momentsServices = new MomentsServices(this);
		String picId =momentsServices.getCoverFile(MomentsUtils.getUserCode());
		if(!TextUtils.isEmpty(picId)){
			hint_work.setVisibility(View.GONE);
			String coverViewUir = ImageUtils.getImageUrl(picId);
			ImageLoaderUtils.displayImage(coverViewUir, coverView,
					ImageUtils.getMomentDefaultOptions(), ImageLoaderParam.getMomentsImageParam());
		}

        MomentsServices momentsServices2 = new MomentsServices(getBaseContext());
        momentsServices2.getUserFeedsIndex(MomentsUtils.getUserCode(), new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean resultBean) {
                final Bean topFeedBean = (Bean) resultBean.getData();
                if (topFeedBean == null || topFeedBean.isEmpty()) {

                } else {
                    final String cp = topFeedBean.getStr("IMAGE");
                    if (!TextUtils.isEmpty(cp)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hint_work.setVisibility(View.GONE);
								String coverViewUir = ImageUtils.getImageUrl(cp);
								ImageLoaderService.getInstance().displayImage(coverViewUir, coverView,
										ImageUtils.getNullOptions(), ImageLoaderParam.getMomentsImageParam());
							}
						});
                    }
                }
            }

            @Override
            public void onError(OutBean resultBean) {
                showShortMsg(resultBean.getRealErrorMsg());
            }

        });
	}
}
