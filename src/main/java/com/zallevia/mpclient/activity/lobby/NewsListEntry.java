/*
 * Builds the list row for one news item when the entry is constructed: a date text, formatted with
 * the short month names from resources, and the message text. The item's entry number serves as
 * the row id for the list adapter.
 */
package com.zallevia.mpclient.activity.lobby;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zallevia.general.TimeFormat;
import com.zallevia.mpclient.AppResources;
import com.zallevia.mpclient.NewsItem;
import com.zallevia.mpclient.list.ListAdapterEntry;

/**
 * The row view is inflated and filled once in the constructor, so getView never returns null.
 */
public class NewsListEntry implements ListAdapterEntry
{
	public NewsItem newsItem;

	private View view;
	
	public NewsListEntry(Activity activity, NewsItem newsItem)
	{
		this.newsItem = newsItem;
		
		LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = vi.inflate(AppResources.Layouts.listrow_newsitem, null);
		
		TextView txt = (TextView)view.findViewById(AppResources.Ids.txt_date);
		
		Resources res = activity.getResources();
		
		String date = TimeFormat.formatDateWithMonth(this.newsItem.mTsDate,
				res.getStringArray(AppResources.Arrays.arr_month_names_short));
		
		txt.setText(date);
		
		txt = (TextView)view.findViewById(AppResources.Ids.txt_message);
		txt.setText(this.newsItem.mMessage);
		
		
	}
	
	@Override
	public long getId()
	{
		return newsItem.mEntry;
	}

	@Override
    public View getView()
	{
		return view;
	}
}
