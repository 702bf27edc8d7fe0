/*
 * Builds a two-level help menu from nested array resources, lets the user search it, and opens a
 * detail screen for the chosen entry. loadData turns the resource arrays into a tree of DataBlock
 * groups and children stored in the static mContent. search flattens every matching node into
 * mSearchedContent and then switches the list into search mode. The list shows those hits as a
 * flat list with no children. DisplayAdapter, the click handlers and showDetail all read whichever
 * list getDisplayContent returns, so mIsInSearchMode decides what every group position refers to.
 */
package com.talletia.UserHelp;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class UserHelpShowListFragment extends Fragment implements 
AdapterView.OnItemClickListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, 
ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener {
    /**
     * Static, so its value outlives this fragment instance; onCreate resets it to false so a new
     * fragment starts in browse mode.
     */
    private static boolean mIsInSearchMode = false;
    /**
     * The full tree built by loadData. It is public static, so code outside this instance can read
     * it.
     */
    public static ArrayList<DataBlock> mContent = new ArrayList<DataBlock> ();
    /**
     * Flat list of search hits. searchInternal replaces it with a new list on every search instead
     * of filling it.
     */
    public static ArrayList<DataBlock> mSearchedContent = new ArrayList<DataBlock> ();
    private DisplayAdapter mAdapter;
	private ExpandableListView mList;
    private View mHeader;
    private TextView mFooter;
	Activity mActivity = null;
	/**
	 * Created when the fragment is constructed, so posted work runs on that thread's looper, later
	 * than the code that posted it.
	 */
	private Handler mHandler = new Handler();
	/* True while a query is running */
    private boolean mQueryStarted = false;
    /**
     * Last query accepted by search. It is cleared only by exitSearchMode, so repeating a query
     * has no effect until search mode is left.
     */
    private String mLastSearched = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		// loadData needs mActivity for resources, so it must run after the assignment above.
		loadData();
		mIsInSearchMode = false;
		Log.d("HelpDebug","onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    Log.d("HelpDebug","onCreateView");
		
		View view = inflater.inflate(R.layout.user_help_show_list_fragment, container, false);
		mList = (ExpandableListView) view.findViewById(android.R.id.list);
		mList.setOnItemClickListener(this);
		mList.setOnChildClickListener(this);
        mList.setOnGroupClickListener(this);
        mList.setHeaderDividersEnabled(true);
        mList.setGroupIndicator(null);
        // The search header is inflated once here but only attached to the list by
        // enterSearchMode.
        mHeader = inflater.inflate(R.layout.main_list_search_header, null, false);
        mHeader.setVisibility(View.GONE);
        mFooter = (TextView)inflater.inflate(R.layout.main_list_footer, null, false);
        mFooter.setText(R.string.no_warranty_anounce);
        // The footer is not selectable, and it is hidden while search results are shown.
        mList.addFooterView(mFooter,null, false);
        mAdapter = new DisplayAdapter(mActivity);
        mList.setAdapter(mAdapter);
		return view;
	}
	
	/**
	 * Every adapter call and click handler goes through here, so a group position means an index
	 * into whichever list this returns at that moment.
	 */
	static ArrayList<DataBlock> getDisplayContent() {
	    if (mIsInSearchMode) {
	        Log.i("mIsInSearchMode","mIsInSearchMode is true");
	        return mSearchedContent;
	    } else {
	        Log.i("mIsInSearchMode","mIsInSearchMode is false");
	        return mContent;
	    }
	}
	/**
	 * Each entry of R.array.root names one group array. The items of that array are split by
	 * R.array.GapArray markers. The items before the first marker are the group's name, picture,
	 * intro and head. Each later marker closes one child made of the four items after the previous
	 * marker. For example, [n, p, i, h, Gap, cn, cp, ci, ch, Gap] gives a group from n, p, i, h
	 * and one child from cn, cp, ci, ch. Items after the last marker are ignored.
	 */
	private void loadData() {
		// Clearing first stops the static list from gaining duplicate groups when a new fragment
		// is created.
		mContent.clear();
		Resources r = mActivity.getResources();
		TypedArray root = r.obtainTypedArray(R.array.root);
		int groupArrayId = 0;
		int group, group_pic, group_intro, group_head;
		Log.d("HelpDebug","root.size="+root.length());
		for (int i = 0; i < root.length(); i++) {
			group = group_pic = group_intro = group_head =0;
			groupArrayId = root.getResourceId(i, 0);
			Log.d("HelpDebug","groupArrayId="+groupArrayId);
			// A root entry that is not a resource reference yields 0 and is skipped, so no group
			// is added for it.
			if (groupArrayId == 0) {
				continue;
			}
			TypedArray groupArray = r.obtainTypedArray(groupArrayId);
			if (groupArray != null) {
				int gapCnt = 0;
				int lastPos = 0;
				ArrayList<DataBlock> childList = new ArrayList<DataBlock>();
				for (int j = 0; j < groupArray.length(); j++) {
					int itemId = groupArray.getResourceId(j, 0);
					if (itemId == R.array.GapArray) {
						if (gapCnt == 0) {
							gapCnt++;
							// The group fields are filled only if the first marker comes late
							// enough. A marker at index 2, for example, sets only the name and
							// picture, and the intro and head stay 0.
							group = groupArray.getResourceId(0, 0);
							if (j > 1) {
								group_pic = groupArray.getResourceId(1, 0);
							}
							if (j > 2) {
								group_intro = groupArray.getResourceId(2, 0);
							}
							if (j > 3) {
								group_head = groupArray.getResourceId(3, 0);
							}
							// Records where the first marker is, so the next marker knows where
							// the first child starts.
							lastPos = j;
							continue;
						} else { // each child takes the 4 items after the previous gap
							if (lastPos != j) {
								int child_name = groupArray.getResourceId(lastPos + 1, 0);
								int child_pic = groupArray.getResourceId(lastPos + 2, 0);
								int child_intro = groupArray.getResourceId(lastPos + 3, 0);
								int child_head = groupArray.getResourceId(lastPos + 4, 0);
								DataBlock childData = new DataBlock(mActivity, child_name, child_pic, child_intro,
										child_head,null);
								childList.add(childData);
							}
							// Each marker becomes the start point for the next child.
							lastPos = j;
							continue;
						}
					}
				}
				groupArray.recycle();
				Log.d("HelpDebug","group="+group+" childList.size="+childList.size());
				// The group is added even if it has no markers, in which case all its resource ids
				// are 0 and its child list is empty.
				DataBlock data = new DataBlock(mActivity, group, group_pic, group_intro, group_head, childList);
				mContent.add(data);
            } 
		}
		root.recycle();
	}
	/**
	 * An empty string leaves search mode. A repeat of the last query, compared ignoring case, does
	 * nothing until search mode is left.
	 */
	void search(String strToSearch) {
	    if (TextUtils.isEmpty(strToSearch)) {
            exitSearchMode();
            return;
        }
	    // mQueryStarted blocks a new query from starting inside one already running. The query
	    // runs synchronously between setting the flag and clearing it.
	    if (!strToSearch.equalsIgnoreCase(mLastSearched) && !mQueryStarted) {
	        mLastSearched = strToSearch;
	        mQueryStarted = true;
	        searchInternal(strToSearch);
	        mQueryStarted = false;
	    }
	}
	/**
	 * Walks every top-level group, and each group's search recursively adds matching children, so
	 * the result is flat. The switch to search mode is posted instead of done directly. The list
	 * therefore changes only after the new mSearchedContent is in place and the current call has
	 * returned.
	 */
	private ArrayList<DataBlock> searchInternal(String strToSearch) {
	    ArrayList<DataBlock> ret = new ArrayList<DataBlock>();
	    DataBlock dataBlock;
	    Log.d("HelpDebug","search start:"+strToSearch);
	    for (int i = 0;i < mContent.size(); i++) {
	        dataBlock = mContent.get(i);
	        if (dataBlock != null) {
	            ret.addAll(dataBlock.search(strToSearch));
	        }
	    }
	    for (int i = 0; i < ret.size(); i++) {
            ret.get(i).print();
        }
	    mSearchedContent = ret;
	    mHandler.post(new Runnable() {
	        @Override
	        public void run() {
	            enterSearchMode();
	        }
	    });
	    
	    return ret;
	}
	/**
	 * The adapter is replaced instead of notified, so the list asks again for counts and views
	 * from getDisplayContent. The header count check keeps the header from being added twice on
	 * repeated searches.
	 */
	private void enterSearchMode() {
        mIsInSearchMode = true; 
        
        mAdapter = new DisplayAdapter(mActivity);
        mList.setAdapter(mAdapter);
        mFooter.setVisibility(View.GONE);
        if (mList.getHeaderViewsCount() < 1) {
            mList.addHeaderView(mHeader, null, false);
            Log.d("HelpDebug","mList.addHeaderView");
        }
        mHeader.setVisibility(View.VISIBLE);
    }

    /**
     * Always forgets the last query, so the same text can be searched again. The list is rebuilt
     * only if search mode was actually on.
     */
    private void exitSearchMode() {
        Log.d("HelpDebug","exitSearchMode");
        mLastSearched = null;
        if (mIsInSearchMode) {
            mIsInSearchMode = false;
            mAdapter = new DisplayAdapter(mActivity);
            mList.setAdapter(mAdapter);
            mFooter.setVisibility(View.VISIBLE);
            if (mList.getHeaderViewsCount() >= 1) {
                mList.removeHeaderView(mHeader);
                Log.d("HelpDebug","removeHeaderView");
            }
        }
    }
	/**
	 * One node of the help tree. Its fields hold resource ids, where 0 means none. Its match
	 * fields record how its most recent match was found, so the adapter can show the matching
	 * intro line.
	 */
	static class DataBlock {
		int name;
		int showPic; // icon
		int showIntro; // introduction text
		int showHead;
		/**
		 * 1 when the last match was in the name and 0 when it was in an intro line. getGroupView
		 * uses it to decide whether to show a second line.
		 */
		int matchInName;
		/**
		 * Index into the showIntro array of the line that matched, or -1.
		 */
		int whichIntroMatched = -1;
		ArrayList<DataBlock> childs;
		Context mContext;

		DataBlock(Context context, int groupid) {
			name = groupid;
			childs = new ArrayList<DataBlock>();
			mContext = context;
			whichIntroMatched = -1;
		}

		DataBlock(Context context, int groupid, int pic, int intro, int head,
				ArrayList<DataBlock> childids) {
			name = groupid;
			showIntro = intro;
			showPic = pic;
			childs = childids;
			showHead = head;
			mContext = context;
            whichIntroMatched = -1;
		}
		/**
		 * The name is checked first. Only if it misses are the intro lines checked in order, and
		 * the first hit is recorded. whichIntroMatched is reset only when there is an intro array
		 * to scan.
		 */
		boolean match(String strToSearch) {
		    int i = 0;
		    
		    if (name != 0 && match(mContext.getString(name),strToSearch)) {
		        matchInName = 1;
		        return true;
		    }
		    if (showIntro != 0) {
		        Resources r = mContext.getResources();
                TypedArray intro_array = r.obtainTypedArray(showIntro);
                whichIntroMatched = -1;
                for (i = 0; i < intro_array.length(); i++) {
                    int intro_id = intro_array.getResourceId(i, 0);
                    if (match(mContext.getString(intro_id),strToSearch)) {
                        whichIntroMatched = i;
                        matchInName = 0;
                        // The array is recycled on both the early-return path and the fall-through
                        // path, so it is released either way.
                        intro_array.recycle();
                        return true;
                    }
                }
                intro_array.recycle();
		    }
		    return false;
	    }
		/**
		 * Case-insensitive substring test, so a key of "wi" matches "Wi-Fi settings". A null text
		 * never matches.
		 */
		static boolean match(final String text, String key) {
	        if (text != null && text.toLowerCase().indexOf
	                (key.toLowerCase()) != -1) {
	            Log.d("HelpDebug","match "+text+" and "+key+" is match");
	            return true;
	        }
	        return false;
	    }
		/**
		 * Pre-order and flattened: this node comes first if it matches, then the matches from each
		 * child in turn. For example, a group that matches with its second child also matching
		 * gives [group, child2].
		 */
		ArrayList<DataBlock> search(String strToSearch) {
	         ArrayList<DataBlock> ret = new ArrayList<DataBlock>();

	         if (match(strToSearch)) {
	             ret.add(this);
	         }
	         if (childs == null) {
	             return ret;
	         }
	         DataBlock data;
	         for (int j = 0; j < childs.size(); j++) {
	             data = childs.get(j);
	             if (data != null) {
	                 ret.addAll(data.search(strToSearch));
	             }
	         }
	         return ret;
	     }
		public void print() {
			Log.d("HelpDebug","group: name="+mContext.getString(name)+" showPic="+showPic+" showIntro="+showIntro);
			if (childs != null) {
				Log.d("HelpDebug","this group has "+childs.size()+" childs");
				for (int i = 0; i < childs.size(); i++) {
					Log.d("HelpDebug", "child "+i+": name="+mContext.getString(childs.get(i).name)
					        +" showPic="+childs.get(i).showPic+" showIntro="+childs.get(i).showIntro);
				}
			}
		}
	}
	/**
	 * In search mode every hit is shown as a group with no children. Otherwise the groups and
	 * children of mContent are shown.
	 */
	protected class DisplayAdapter extends BaseExpandableListAdapter {
		private LayoutInflater mInflater;
		private Activity mContext;
		
		public DisplayAdapter(Activity context) {
			mContext = context;
			mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public boolean hasStableIds() {
			// This agrees with getGroupId returning the position, which stays fixed because a new
			// adapter is created whenever the content list changes.
			return true;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			Log.d("HelpDebug","getChildView groupPosition="+groupPosition+" childPosition="+childPosition);
			if (convertView == null) {
                convertView = mInflater.inflate(R.layout.group_list_item, parent, false);
            }
			TextView text1 = (TextView) convertView.findViewById(R.id.text1);
            // The TextView is given the string resource id stored in name.
            text1.setText(getDisplayContent().get(groupPosition).childs.get(childPosition).name);
            
			return convertView;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			Log.d("HelpDebug","getChild groupPosition="+groupPosition+" childPosition="+childPosition);
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			Log.d("HelpDebug","getChildId groupPosition="+groupPosition+" childPosition="+childPosition);
			return 0;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Returning 0 here makes search hits leaf rows, which also hides their arrow in
			// getGroupView.
			if (mIsInSearchMode) {
			    Log.d("HelpDebug","getchildrencount mIsInSearchMode");
			    return 0;
			}
			Log.d("HelpDebug","getChildrenCount groupPosition="+groupPosition+
			        "mContent.get(groupPosition).childs.size()="+UserHelpShowListFragment.mContent.get(groupPosition).childs.size());
			return UserHelpShowListFragment.mContent.get(groupPosition).childs.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			Log.d("HelpDebug","getGroup groupPosition="+groupPosition);
			return null;
		}

		@Override
		public int getGroupCount() {
			Log.d("HelpDebug","getGroupCount + "+getDisplayContent().size());
			return getDisplayContent().size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			Log.d("HelpDebug","getGroupId groupPosition= "+groupPosition);
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			View v;
			if (convertView == null) {
			    v = mInflater.inflate(R.layout.main_list_item, parent, false);
			} else {
			    v = convertView;
			}
			TextView text1 = (TextView) v.findViewById(R.id.text1);
			TextView text2 = (TextView) v.findViewById(R.id.text2);
			DataBlock data = getDisplayContent().get(groupPosition);
			// A second line is shown only for a search hit found through its intro text, and it
			// shows the exact line that matched.
			if (!mIsInSearchMode || data.matchInName == 1) {
			    text2.setVisibility(View.GONE);
			} else {
			    Resources r = mContext.getResources();
	            TypedArray intro_array = r.obtainTypedArray(data.showIntro);
	            if (data.whichIntroMatched >= 0) {
	                int intro_id = intro_array.getResourceId(data.whichIntroMatched, 0);
	                text2.setVisibility(View.VISIBLE);
	                text2.setText(intro_id);
	            }
	            intro_array.recycle();
			}
			text1.setText(getDisplayContent().get(groupPosition).name);
			int cnt = getChildrenCount(groupPosition);
			ImageView image = (ImageView) v.findViewById(R.id.image);
			// The arrow appears only on rows that can expand, and its drawable switches with the
			// expanded state.
			if (cnt > 0) {
				Log.d("HelpDebug","image.setVisibility(View.VISIBLE);");
				if (!isExpanded) {
					image.setImageResource(R.drawable.arrow2);
				} else {
					image.setImageResource(R.drawable.arrow);
				}
				image.setVisibility(View.VISIBLE);
			} else {
				image.setVisibility(View.GONE);
			}
			return v;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}
    @Override
    public void onGroupExpand(int groupPosition) {
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
    }
    /**
     * A childPosition of -1 means the group itself, and its name becomes the title. Positions are
     * indexes into getDisplayContent at the time of the click. The title extra is a string
     * resource id, not text.
     */
    private void showDetail(int groupPosition, int childPosition) {
        Intent intent = new Intent(mActivity, UserHelpShowDetailActivity.class);
        intent.putExtra("groupPosition", groupPosition);
        intent.putExtra("childPosition", childPosition);
        Log.d("HelpDebug", "showDetail groupPostion=" + groupPosition
                + " childPosition=" + childPosition);
        if (childPosition != -1) {
            intent.putExtra("title",
                    getDisplayContent().get(groupPosition).childs
                            .get(childPosition).name);
        } else {
            intent.putExtra("title", getDisplayContent().get(groupPosition).name);
        }
        startActivity(intent);
    }
    private void showDetail(int groupPosition) {
        // The group at position 8 opens an activity in another package instead of the detail
        // screen; a search result at that position opens its own detail.
        if (8 == groupPosition && !mIsInSearchMode) {
            Intent intent = new Intent();
            intent.setClassName("com.farben.faq",
                    "com.farben.faq.WelcomeActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            showDetail(groupPosition, -1);
        }
    }
    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
            int groupPosition, int childPosition, long id) {
        // Child rows exist only outside search mode, so mContent is the list being shown here.
        ArrayList<DataBlock> childs = mContent.get(groupPosition).childs;
        if (childs.size() > 0) {
            showDetail(groupPosition, childPosition);
            return true;
        }
        return false;
    }

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
	    DataBlock data = getDisplayContent().get(groupPosition);
	    // Returning true consumes the click, so leaves and search hits open a detail screen.
	    // Returning false lets the list expand or collapse the group as usual.
	    if (null == data.childs || 0 == data.childs.size() || mIsInSearchMode) {
	        showDetail(groupPosition);
	        return true;
	    } else {
	        return false;
	    }
    }
	public void onDestroy() {
		super.onDestroy();
	}
}
