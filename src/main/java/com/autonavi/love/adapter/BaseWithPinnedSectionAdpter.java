/*
 * Single-list variant of the reflective row adapter, built for the pinned-section list. Rows are
 * inflated and holders are filled by matching field names to view tags. Holders are cached in the
 * row's tag, and subclasses bind data in handleView. View types come from BaseAdapter, and no type
 * is reported as pinned.
 */
package com.autonavi.love.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.autonavi.love.BaseActivity;
import com.handmark.pulltorefresh.library.PinnedSectionListView;

import java.lang.reflect.Field;
import java.util.List;

public abstract class BaseWithPinnedSectionAdpter<T,H> extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter{
	
	public List<T> dataList;
	public H mHolder;
	public BaseActivity activity;
	private LayoutInflater mInflater;
	private int listitemResource=0;
	private Class<H> holderClazz;
	public BaseWithPinnedSectionAdpter(BaseActivity activity,List<T> dataList,
			int listitemResource,Class<H>holderClazz) {
		mInflater =activity.getLayoutInflater();
		this.dataList=dataList;
		this.activity=activity;
		this.listitemResource=listitemResource;
		this.holderClazz=holderClazz;
	}

	public void setDataList(List<T> dataList) {
		this.dataList = dataList;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty.
		return dataList==null?0:dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		H holder;
		if (convertView == null) {
			try {
				convertView = mInflater.inflate(listitemResource, null);
				// The holder needs an accessible no-argument constructor. Fields with no matching
				// view tag stay null.
				holder=holderClazz.newInstance();
				// 按字段名找到同名tag的控件，填入holder
				Field[] Fields = holderClazz.getDeclaredFields();
				for (Field field : Fields) {
					field.set(holder,convertView.findViewWithTag(field.getName()));
				}
				// Called once per inflated row. It stores this holder in mHolder, which subclasses
				// compare view ids against.
				setListener(holder);
				convertView.setTag(holder);				
			} catch (InstantiationException e) {
				e.printStackTrace();
				// Each reflection failure returns null for this row instead of a view.
				return null;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				return null;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			holder =  (H) convertView.getTag();
		}
		
		try {
			handleView(holder,position);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
		
		return convertView;
	}

	protected void setListener(H mHolder){
		this.mHolder=mHolder;
	}
	
	protected abstract void handleView (H holder,int position);

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount();
	}

	@Override
	public boolean isItemViewTypePinned(int viewType) {
		// Because no view type is pinned, the list pins no rows as section headers.
		return false;
	}
}
