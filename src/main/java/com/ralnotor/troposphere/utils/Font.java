package com.ralnotor.troposphere.utils;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import com.ralnotor.troposphere.BaseApp;

import java.util.HashMap;
import java.util.Map;

import org.jsonmap.JSONObject;

/**
 * A text style from a config font object (an "android_font" entry), every key optional:
 * {"name": typeface, "size": dp (a number or "14dpx"), "color": "#rrggbb",
 * "selected_color": "#rrggbb"}. The typeface is the asset fonts/&lt;name&gt; (as given, or with
 * .ttf/.otf) when present, else the system family of that name. A stateful font gives the text
 * view a colour list using selected_color while pressed or selected; a stateless one a single
 * colour. Attributes the config leaves out are not touched on the view.
 */
public class Font {

	private static final Map<String, Typeface> typefaces = new HashMap<>();

	private final Typeface typeface;
	private final float size;
	private final Integer color;
	private final Integer selectedColor;
	private boolean stateful;

	/** A stateful font. */
	public Font(JSONObject config) {
		this(config, true);
	}

	/** A null config gives a font that changes nothing on a view. */
	public Font(JSONObject config, boolean stateful) {
		this.stateful = stateful;
		if (config == null) config = new JSONObject();
		String name = config.optString("name", null);
		typeface = name == null ? null : loadTypeface(name);
		Object s = config.get("size");
		size = s instanceof Number ? ((Number) s).floatValue() : s instanceof String ? parseDp((String) s) : -1;
		color = parseColor(config.optString("color", null));
		selectedColor = parseColor(config.optString("selected_color", null));
	}

	public Font(Font other) {
		typeface = other.typeface;
		size = other.size;
		color = other.color;
		selectedColor = other.selectedColor;
		stateful = other.stateful;
	}

	public Font forceStateful() {
		stateful = true;
		return this;
	}

	public Font forceStateless() {
		stateful = false;
		return this;
	}

	/** The typeface, Typeface.DEFAULT when none is configured. */
	public Typeface getTypeface() {
		return typeface == null ? Typeface.DEFAULT : typeface;
	}

	public void setFont(TextView view) {
		if (typeface != null) view.setTypeface(typeface);
		if (size > 0) view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		if (color == null) return;
		if (stateful && selectedColor != null) {
			view.setTextColor(new ColorStateList(
					new int[][] { { android.R.attr.state_pressed }, { android.R.attr.state_selected }, {} },
					new int[] { selectedColor, selectedColor, color }));
		} else {
			view.setTextColor(color);
		}
	}

	/** Sets the plain colour, or the selected colour (if configured) when selected. */
	public void setFontColor(TextView view, boolean selected) {
		Integer c = selected && selectedColor != null ? selectedColor : color;
		if (c != null) view.setTextColor(c);
	}

	private static Integer parseColor(String s) {
		return s == null ? null : Utils.string2color(s);
	}

	/** "14" or "14dpx"; -1 if unparsable. */
	private static float parseDp(String s) {
		s = s.trim();
		if (s.endsWith("dpx")) s = s.substring(0, s.length() - 3).trim();
		try {
			return Float.parseFloat(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static synchronized Typeface loadTypeface(String name) {
		Typeface t = typefaces.get(name);
		if (t != null) return t;
		for (String file : new String[] { name, name + ".ttf", name + ".otf" }) {
			try {
				t = Typeface.createFromAsset(BaseApp.getInstance().getAssets(), "fonts/" + file);
				break;
			} catch (RuntimeException e) {
				// not in the assets under this name
			}
		}
		if (t == null) t = Typeface.create(name, Typeface.NORMAL);
		typefaces.put(name, t);
		return t;
	}

	/** The text size in pixels (as for Paint.setTextSize); 14dp, a TextView's default, when none is configured. */
	public float getHeight() {
		return Utils.dp2px(size > 0 ? size : 14);
	}
}
