/*
 * Shows an expandable pull-to-refresh list wired for both pull directions, group clicks and item
 * clicks. No data is loaded: each pull only shows a short message and ends the refresh at once.
 */
package com.app.papa;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

@SuppressLint("NewApi")
public class SameAreaFragment extends Fragment implements
		ExpandableListView.OnGroupClickListener, PullToRefreshBase.OnRefreshListener2<ExpandableListView>, AdapterView.OnItemClickListener {
	
	//下拉刷新
	private PullToRefreshExpandableListView ptor_list;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View root_view = inflater.inflate(R.layout.same_area_frag, container, false);
		
		//构建界面
		ptor_list = (PullToRefreshExpandableListView) root_view.findViewById(R.id.ptrl_same_area_frag);
		
		//设定空项目参数
		ptor_list.getRefreshableView().setGroupIndicator(null);
		ptor_list.getRefreshableView().setDivider(null);
		ptor_list.getRefreshableView().setSelector(android.R.color.transparent);
		
		//绑定监听器
		ptor_list.getRefreshableView().setOnGroupClickListener(this);
		// BOTH enables the pull-down and pull-up gestures, which call the two handlers below.
		ptor_list.setMode(PullToRefreshBase.Mode.BOTH);
		ptor_list.setOnRefreshListener(this);
		ptor_list.setOnItemClickListener(this);
		
		
		return root_view;
	}

	//点击分组
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
			long id) {
		// Returning false keeps the list's default expand and collapse on a group click.
		return false;
	}

	//下拉刷新
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
		AppConfig.PrintInfo(SameAreaFragment.this.getActivity(), "下拉刷新");
		// Ending the refresh right away hides the indicator, because no request is made.
		ptor_list.onRefreshComplete();
	}

	//上拉拉取旧数据
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
		AppConfig.PrintInfo(SameAreaFragment.this.getActivity(), "上拉加载");
		ptor_list.onRefreshComplete();
	}
	
	//点击子类
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}


	
}
