/*
 * Base list adapter that inflates one row layout and fills a holder object by reflection, leaving
 * subclasses to bind data in handleView. Data is either one list or several lists read back to
 * back. When dataList is non-null it takes precedence over the lists passed as varargs.
 * setListener runs once per inflated row and keeps the most recent holder in mHolder.
 */
package com.autonavi.love.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.autonavi.love.BaseActivity;

import java.lang.reflect.Field;
import java.util.List;

public abstract class BaseAdpter<T,H> extends BaseAdapter{
	
	public List<T> dataList;
	public H mHolder;
	public BaseActivity activity;
	private List<T>[]mDataLists;
	private LayoutInflater mInflater;
	private int listitemResource=0;
	private Class<H> holderClazz;
	public BaseAdpter(BaseActivity activity,List<T> dataList,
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
	/**
	 * The lists are shown one after another; null entries are skipped.
	 */
	public BaseAdpter(BaseActivity activity,int listitemResource,
			Class<H>holderClazz,List<T> ... dataLists) {
		mInflater =activity.getLayoutInflater();
		this.mDataLists=dataLists;
		this.activity=activity;
		this.listitemResource=listitemResource;
		this.holderClazz=holderClazz;
	}
	
	@Override
	public int getCount() {
		if(dataList==null&&mDataLists==null)
			return 0;
		if(dataList!=null)
			return dataList.size();
		else{
			int count=0;
			for(List<T>  temp_dataList:mDataLists){
				if(temp_dataList!=null)
				count+=temp_dataList.size();
			}
			return count;
		}
	}

	@Override
	public Object getItem(int position) {
		if (dataList == null) {
			int item_index = 0;
			for (List<T> temp_dataList : mDataLists) {
				if (temp_dataList == null)
					continue;
				// Example: with lists of sizes 2 and 3, position 3 is not below 2, so the index
				// advances to 2; 3 is below 5, so the second list's item 1 is returned. A position
				// past the end returns null.
				if (position < item_index + temp_dataList.size())
					return temp_dataList.get(position - item_index);
				item_index += temp_dataList.size();
			}
			return null;
		} else {
			return dataList.get(position);
		}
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
				// The holder class needs an accessible no-argument constructor. A field whose name
				// matches no view tag is set to null.
				holder=holderClazz.newInstance();
				// 按字段名找到同名tag的控件，填入holder
				Field[] Fields = holderClazz.getDeclaredFields();
				for (Field field : Fields) {
					field.set(holder,convertView.findViewWithTag(field.getName()));
				}
				// Listeners are attached only when a row is created; recycled rows keep them.
				setListener(holder);
				convertView.setTag(holder);				
			} catch (InstantiationException e) {
				e.printStackTrace();
				// Any reflection failure makes getView return null for this row.
				return null;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				return null;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			// The view's tag holds the holder, so row views must not use this tag for anything
			// else.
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
	
}
