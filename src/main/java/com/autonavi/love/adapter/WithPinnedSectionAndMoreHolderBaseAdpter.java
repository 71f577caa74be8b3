/*
 * Generic list adapter for several row layouts. A subclass names each row's holder class through
 * getItemType, and the constructor's map links that class name to a layout id. For a new row,
 * getView inflates the layout, builds the holder by reflection, and calls setListener once.
 * handleView then runs on every bind, for new and recycled rows alike.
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
import java.util.Map;

public abstract class WithPinnedSectionAndMoreHolderBaseAdpter<T> extends BaseAdapter implements
        PinnedSectionListView.PinnedSectionListAdapter

{
	public BaseActivity activity;

	/**
	 * Public and replaceable through setDataList, which does not notify the list of the change.
	 */
	public List<T> mDataList;

	private LayoutInflater mInflater;

	private Map<String, Integer> mHolderClazzAndLayout;

	public WithPinnedSectionAndMoreHolderBaseAdpter(BaseActivity activity, List<T> dataList,
	        Map<String, Integer> clazzAndLayout)
	{
		this.mInflater = activity.getLayoutInflater();
		this.mDataList = dataList;
		this.activity = activity;
		this.mHolderClazzAndLayout = clazzAndLayout;
	}

	public void setDataList(List<T> list)
	{
		this.mDataList = list;
	}

	@Override
	public int getCount()
	{
		if (mDataList == null)
		{
			return 0;
		}
		return mDataList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	public String getItemType(int position)
	{
		// The default gives no type, which makes getView return null; subclasses override it.
		return null;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public View getView(int position, View contentView, ViewGroup parent)
	{
		String clazzName = getItemType(position);
		// A row with no type key or no mapped layout gets a null view.
		if (clazzName == null || mHolderClazzAndLayout.get(clazzName) == null)
			return null;
		Object holder = null;
		try
		{
			if (contentView == null)
			{
				contentView = mInflater.inflate(mHolderClazzAndLayout.get(clazzName), null);
				// The holder class needs an accessible no-argument constructor.
				Class clazz = Class.forName(clazzName);
				holder = clazz.newInstance();
				Field[] fields = clazz.getDeclaredFields();
				// Each declared holder field receives the view whose tag equals the field name, so
				// a field named title gets the view tagged "title". A missing tag leaves the field
				// null; a type mismatch or non-public field throws and is caught below.
				for (Field field : fields)
				{
					field.set(holder, contentView.findViewWithTag(field.getName()));
				}
				// setListener runs only for freshly inflated views; recycled views take their
				// holder back from the tag.
				setListener(holder);
				contentView.setTag(holder);
			}
			else
			{
				holder = contentView.getTag();
			}

			handleView(holder, position);
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
			return null;
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
			return null;
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			return null;
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}
		return contentView;
	}

	protected abstract void handleView(Object holder, final int position);

	protected void setListener(Object holder)
	{
	}

	@Override
	public int getItemViewType(int position)
	{
		// These keep the BaseAdapter defaults of one view type, with every row reported as type 0.
		return super.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount()
	{
		return super.getViewTypeCount();
	}

	@Override
	public boolean isItemViewTypePinned(int position)
	{
		return false;
	}

}
