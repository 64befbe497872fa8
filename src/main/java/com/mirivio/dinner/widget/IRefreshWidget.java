package com.mirivio.dinner.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 顶部刷新时，滚动条后面出来的部件需要实现的接口
 *
 */
public interface IRefreshWidget {
	//显示/隐藏时移动的holder view
	public View getHolderView();
	//滚动条正在加载进度时的progress
	public View getPrepareProgressView();
	//加载中不断旋转的图片
	public ImageView getProgressIv();
	//拉开后出现的文字
	public TextView getTitleView();
	//开始刷新时由refresh scroll view调用
	public void startRefresh();
	//开始加载更多时由refresh list view调用
	public void startLoad();
}
