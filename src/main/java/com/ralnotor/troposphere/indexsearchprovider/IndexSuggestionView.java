/*
 * Inflates the search suggestions layout into this LinearLayout on construction and keeps the
 * CustomListView found there by id, which getListView returns to callers.
 */
package com.ralnotor.troposphere.indexsearchprovider;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class IndexSuggestionView extends LinearLayout {
	private CustomListView listView;
	
	public IndexSuggestionView(Context context) {		
		super(context);
		
		LayoutInflater.from(context).inflate(R.layout.search_suggestions, this);
		
		listView = (CustomListView)findViewById(R.id.suggestions);
	}
	
	public CustomListView  getListView() {
		return listView;
	}
}
