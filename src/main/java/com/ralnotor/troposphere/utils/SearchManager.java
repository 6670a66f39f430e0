package com.ralnotor.troposphere.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralnotor.troposphere.utils.annotations.NotificationMethod;

import java.util.HashMap;

/**
 * The search providers by type, and the one search at a time that the activity's search field
 * drives: starting it shows the suggestions container and hands it to the provider, text changes
 * go to the provider, and ending it hides the container. Choosing a suggestion ends the search.
 */
public class SearchManager {

	/** A source of suggestions shown in the search container while a search runs. */
	public interface SearchProvider {
		int getImeOptions();

		void textChanged(String text);

		void startSearch(ViewGroup container, Object data, EditText editText);

		void search(String query);

		void endSearch();
	}

	private static SearchManager instance;
	private final HashMap<String, SearchProvider> providers = new HashMap<>();
	private SearchProvider active;
	private ViewGroup container;
	private EditText editText;

	public static synchronized SearchManager getInstance() {
		if (instance == null) {
			instance = new SearchManager();
			NotificationCenter.bind(instance);
		}
		return instance;
	}

	public void setProvider(String type, SearchProvider provider) {
		providers.put(type, provider);
	}

	/** Ends any running search, then starts one with the provider of type, if there is one. */
	public void startSearch(String type, ViewGroup container, Object data, EditText editText) {
		endSearch();
		active = providers.get(type);
		if (active == null) {
			return;
		}
		this.container = container;
		this.editText = editText;
		editText.setImeOptions(active.getImeOptions());
		container.setVisibility(View.VISIBLE);
		active.startSearch(container, data, editText);
	}

	public void textChanged(String text) {
		if (active != null) {
			active.textChanged(text);
		}
	}

	@NotificationMethod(messages = {"search.select_item", "search.recently_viewed.select_item"})
	public void endSearch() {
		if (active == null) {
			return;
		}
		SearchProvider provider = active;
		active = null;
		provider.endSearch();
		container.setVisibility(View.GONE);
		editText.clearFocus();
	}
}
