/*
 * A generic list adapter that supports several row layouts by mapping a holder class name to a
 * layout resource id. getView asks the subclass for the row's holder class name and inflates that
 * layout. It then creates the holder by reflection, fills each declared field with the child view
 * whose tag equals the field's name, and passes the holder to handleView. Subclasses supply
 * getItemType and handleView, and may override setListener, which runs once for each newly created
 * holder.
 */
package com.autonavi.love.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.autonavi.love.BaseActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public abstract class MoreHolderBaseAdpter<T> extends BaseAdapter {

	/**
	 * Public so subclasses read rows directly; setDataList swaps the list without any notification
	 * of its own.
	 */
	public List<T> mDataList;
	private LayoutInflater mInflater;
	public BaseActivity activity;

	public void setDataList(List<T> dataList) {
		mDataList = dataList;
	}

	/**
	 * Key is a holder's fully qualified class name as returned by getItemType; value is the layout
	 * resource id to inflate for it.
	 */
	private Map<String, Integer> mHolderClazzAndLayout;

	public MoreHolderBaseAdpter(BaseActivity activity, List<T> dataList,
			Map<String, Integer> holderClazzAndLayout) {
		mInflater = activity.getLayoutInflater();
		mDataList = dataList;
		this.activity = activity;
		mHolderClazzAndLayout = holderClazzAndLayout;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows.
		return null == mDataList ? 0 : mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = null;
		Object holder = null;
		/**
		 * 根据position获取viewtype对应相应的viewholder的类
		 */
		String clazzName = getItemType(position);
		// An unmapped or null class name yields no view for that row.
		if (clazzName == null || mHolderClazzAndLayout.get(clazzName) == null) {
			return null;
		}

		try {

			if (convertView == null) {
				view = mInflater.inflate(mHolderClazzAndLayout.get(clazzName),null);

				// The holder needs a no-argument constructor. Every declared field is filled with
				// the view tagged with the field's name, and it becomes null when no view has that
				// tag.
				Class clazz = Class.forName(clazzName);
				holder = clazz.newInstance();
				Field[] fields = clazz.getDeclaredFields();
				for (Field f : fields) {
					f.set(holder, view.findViewWithTag(f.getName()));
				}

				setListener(holder);

				view.setTag(holder);

			} else {
				view = convertView;
				holder = view.getTag();
				// A recycled view is reused only when its holder has the requested class;
				// otherwise a fresh view and holder are built.
				if (!holder.getClass().getName().equals(clazzName)) {
					/**
					 * 根据position获取viewtype对应相应的viewholder的类
					 */
					view = mInflater.inflate(mHolderClazzAndLayout.get(clazzName), null);
					Class clazz = Class.forName(clazzName);
					holder = clazz.newInstance();
					Field[] fields = clazz.getDeclaredFields();
					for (Field f : fields) {
						f.set(holder, view.findViewWithTag(f.getName()));
					}
					
					setListener(holder);

					view.setTag(holder);
				}
			}

			// Runs for new and reused views alike, so handleView must reset every part of the row
			// it changes.
			handleView(holder, position);

		} catch (InstantiationException e) {
			// Any reflection failure yields a null view for this row.
			e.printStackTrace();
			return null;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return view;
	}

	/**
	 * 子类实现此方法，来控制显示视图
	 * 
	 * @param holder
	 * @param position
	 */
	protected abstract void handleView(Object holder, int position);

	/**
	 * 子类实现此方法，设置子holder的控件监听事件
	 * 
	 * @param holder
	 */
	protected void setListener(Object holder) {

	}
	
	/**
	 * 子类实现此方法，返回position对应的holder类名
	 * 
	 */
	public abstract String getItemType(int position);
}
