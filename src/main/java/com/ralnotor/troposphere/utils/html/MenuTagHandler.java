/*
 * Records where each menu tag opens in the converted text and, when it closes, sets a leading
 * margin span over the text it produced, sized by how deeply it was nested.
 */
package com.ralnotor.troposphere.utils.html;

import android.text.Editable;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

import com.ralnotor.troposphere.utils.Utils;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;

/**
 * Indents the text of menu lists: a top-level &lt;menu&gt; by listIndentation dp, a nested one by
 * sublistIndentation dp.
 */
public class MenuTagHandler implements Html.TagHandler {

	private final int listIndentation;
	private final int sublistIndentation;
	private final ArrayDeque<Integer> starts = new ArrayDeque<>();

	public MenuTagHandler(int listIndentation, int sublistIndentation) {
		this.listIndentation = listIndentation;
		this.sublistIndentation = sublistIndentation;
	}

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if (!"menu".equalsIgnoreCase(tag)) {
			return;
		}
		if (opening) {
			starts.push(output.length());
		} else if (!starts.isEmpty()) {
			int start = starts.pop();
			// After the pop, an empty stack means the closed menu was outermost; an inner menu
			// closes while its parent's start is still stacked, so it gets sublistIndentation.
			int indentation = starts.isEmpty() ? listIndentation : sublistIndentation;
			if (output.length() > start) {
				output.setSpan(new LeadingMarginSpan.Standard(Utils.dp2px(indentation)), start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}
}
