/*
 * Binds a list of maps to ListView rows that each show three text fields. The constructor copies
 * the caller's key names and view IDs. getView reuses a recycled row through the ItemView holder
 * stored in its tag, or inflates a new row and builds that holder. It then copies the values of
 * the first three keys into the first three views, pairing them by index.
 */
package com.velterex.icweather.widget.classic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class Conf_listAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<Map<String, Object>> data;
	private String[] keyStr;
	private int[] viewID;
	/**
	 * Reassigned on every getView call, so it only describes the row being bound in that call.
	 */
	private ItemView itemView;
	private Context context;

	private class ItemView {
		TextView idx;
		TextView city;
		TextView country;
	}

	public Conf_listAdapter(Context c,
			ArrayList<Map<String, Object>> cityList, int resource, String[] from,
			int[] to) {
		data = cityList;
		context = c;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The copies must each hold at least three entries, because getView reads indices 0 to 2
		// of both.
		keyStr = new String[from.length];
		viewID = new int[to.length];
		System.arraycopy(from, 0, keyStr, 0, from.length);
		System.arraycopy(to, 0, viewID, 0, to.length);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// 先判断是否有已经创建好的view
		if (convertView != null) {
			// Every row this adapter inflates gets its ItemView tag below, so a recycled row
			// always carries a holder.
			itemView = (ItemView) convertView.getTag();
		} else {
			// 没有的话就根据key和资源文件中对应的内容通过LayoutInflater创建一个View
			convertView = mInflater.inflate(R.layout.conf_list, null);
			itemView = new ItemView();
			
			itemView.idx = (TextView) convertView.findViewById(viewID[0]);
			itemView.city = (TextView) convertView.findViewById(viewID[1]);
			itemView.country = (TextView) convertView.findViewById(viewID[2]);
			convertView.setTag(itemView);
		}

		// 读取数据源，用viewHolder来改变个别view的内容
		Map<String, Object> item = data.get(position);
		// A null map leaves the row's texts unchanged, which on a recycled row means the previous
		// item's texts.
		if (item != null) {
			// Each value is cast to String, so a value of any other type fails the cast.
			String strIdx = (String) item.get(keyStr[0]);
			String strCity = (String) item.get(keyStr[1]);
			String strCountry = (String) item.get(keyStr[2]);
			
			itemView.idx.setText(strIdx);
			itemView.city.setText(strCity);
			itemView.country.setText(strCountry);
		}
		
		return convertView;
	}
}
