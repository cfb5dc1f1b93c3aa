/*
 * Adapts a list of TopikItem for a spinner, building a fresh view on every call instead of reusing
 * convertView. The closed spinner shows the title with a tinted expand arrow. The drop-down rows
 * use either the same row layout without the arrow or a plain text layout, depending on whether a
 * placeholder title was supplied. The observer methods do nothing, so a list swapped in through
 * setList only shows when the spinner asks the adapter again.
 */
package com.brinodor.pasangmata.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.brinodor.pasangmata.R;
import com.brinodor.pasangmata.items.TopikItem;

import java.util.List;

public class TopikiSpinnerAdapter implements SpinnerAdapter{
	
	private Context context;
	private List<TopikItem> list;
	private String initialTitle;

	/**
	 * The list stays null here, so getCount throws until setList is called.
	 */
	public TopikiSpinnerAdapter(Context context) {
		this.context = context;
	}
	
	public TopikiSpinnerAdapter(Context context, List<TopikItem> list){
		this.context = context;
		this.list = list;
	}
	
	public TopikiSpinnerAdapter(Context context, List<TopikItem> list, String title){
		this.context = context;
		this.list = list;
		if (title != null) {
			initialTitle = title;
			TopikItem item = new TopikItem();
			item.setTitle(title);
			// The caller's list is changed in place and must allow adding. Every real item moves
			// down one place, so the first topic is at position 1.
			list.add(0, item);
		}
	}
	
	public void setList(List<TopikItem> list) {
		this.list = list;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// All items share id 0, which matches hasStableIds returning false.
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View spinView;
		// context must be an Activity, or this cast throws ClassCastException.
		LayoutInflater li = ((Activity)context).getLayoutInflater();
		spinView = li.inflate(R.layout.spinner_contribution_type_item, null);
		spinView.setBackgroundResource(R.color.page_bg);
		
		// position indexes the list directly, so with a title, position 0 is the placeholder.
		TopikItem map = (TopikItem) getItem(position);
		
		TextView title = (TextView) spinView.findViewById(R.id.type_text);
		title.setText(map.getTitle());
		title.setTextColor(context.getResources().getColor(R.color.actionbar_bg));
		
		View leftLine = spinView.findViewById(R.id.left_line);
		leftLine.setBackgroundResource(R.color.page_bg);
		leftLine.setVisibility(View.GONE);
		
		ImageView arrow = (ImageView) spinView.findViewById(R.id.arrow);
		arrow.setImageResource(R.drawable.ic_expand_more_white_36dp);
		arrow.setColorFilter(context.getResources().getColor(R.color.actionbar_bg));
		arrow.setBackgroundColor(Color.TRANSPARENT);
		
		View divider = spinView.findViewById(R.id.divider);
		divider.setVisibility(View.GONE);

		return spinView;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		// The spinner is told the adapter is never empty, even when the list has no items.
		return false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		
	}

	@SuppressLint("InflateParams")
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View v;
		LayoutInflater li;
		
		TopikItem map = (TopikItem) getItem(position);
		// initialTitle is set only by the three-argument constructor with a non-null title, which
		// is also the only case where a placeholder was inserted.
		if (initialTitle != null) {
			if (position > 0) {
				li = ((Activity)context).getLayoutInflater();
				v = li.inflate(R.layout.spinner_contribution_type_item, null);
				
				TextView title = (TextView) v.findViewById(R.id.type_text);
				title.setText(map.getTitle());
				title.setTextColor(context.getResources().getColor(R.color.actionbar_bg));
				
				View leftLine = v.findViewById(R.id.left_line);
				leftLine.setBackgroundResource(R.color.page_bg);
				
				ImageView arrow = (ImageView) v.findViewById(R.id.arrow);
				arrow.setVisibility(View.GONE);
			}else{
				// the placeholder title row stays hidden in the drop-down list
				v = new View(context);
			}
		}else{
		    li = ((Activity)context).getLayoutInflater();
			// Without a placeholder, every row comes from spinner_item, whose root this code
			// treats as a TextView.
			v = (TextView) li.inflate(R.layout.spinner_item, null);
			((TextView)v).setText(map.getTitle());
		}
		
		return v;
	}

}
