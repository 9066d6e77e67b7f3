/*
 * Describes one application entry and converts it to and from a comma-separated line. fromCsv
 * picks a column layout by field count: ten fields, seven fields, or any other count read as the
 * first five. It turns empty fields into null and an empty order into 0, and loads the icon
 * through BitmapUtils from the icon path column. toCsv writes back the ten-column layout, so its
 * output re-enters the ten-field branch; description is never written and comes back null. Entries
 * sort by their order value.
 */
package com.welvelia.android.app.model;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.welvelia.android.util.graphics.BitmapUtils;

public class AppEntry implements Comparable {
	protected String appId = null;
	protected String name = null;
	protected String version = null;
	protected String provider = null;
	protected String packageName = null;
	protected String url = null;
	protected String description = null;
	protected String iconPath = null;
	protected Drawable icon = null;
	protected String category = null;
	protected String extra = null;
	protected int order = 0;

	public AppEntry(String appId, String name, String version, String provider,
			Drawable icon, String iconPath, String packageName, String url,
			int order, String category, String extra, String description) {
		super();
		this.appId = appId;
		this.name = name;
		this.version = version;
		this.provider = provider;
		this.packageName = packageName;
		this.url = url;
		this.icon = icon;
		this.iconPath = iconPath;
		this.order = order;
		this.category = category;
		this.extra = extra;
		this.description = description;
	}

	/**
	 * The limit of 10 keeps trailing empty fields, so "a,b,,,,pkg,,3,," still yields ten fields,
	 * and commas past the ninth stay inside extra. A non-numeric order throws
	 * NumberFormatException.
	 */
	public static AppEntry fromCsv(Context ctx, String line) {
		// appId,name,version,provider,iconPath,packageName,url,order,category,extra
		String[] args = line.split(",", 10);

		// all ten fields
		if (args.length == 10) {
			BitmapDrawable appIcon = BitmapUtils.loadDrawable(ctx.getResources(), args[4]);
			return new AppEntry(args[0].length() == 0 ? null : args[0],
					args[1].length() == 0 ? null : args[1], args[2].length() == 0 ? null
							: args[2], args[3].length() == 0 ? null : args[3],
					appIcon, args[4].length() == 0 ? null : args[4],
					args[5].length() == 0 ? null : args[5],
					args[6].length() == 0 ? null : args[6],
					args[7].length() == 0 ? 0 : Integer.parseInt(args[7]),
					args[8].length() == 0 ? null : args[8],
					args[9].length() == 0 ? null : args[9], null);
		}

		// no version, provider or url
		if (args.length == 7) {
			// Seven fields read as appId,name,iconPath,packageName,order,category,extra; e.g.
			// "id,Nm,ic,pkg,2,cat,x" gives version "0.0.0", provider "NA", url null and order 2.
			BitmapDrawable appIcon = BitmapUtils.loadDrawable(ctx.getResources(), args[2]);
			return new AppEntry(args[0].length() == 0 ? null : args[0],
					args[1].length() == 0 ? null : args[1], "0.0.0", "NA",
					appIcon, args[2].length() == 0 ? null : args[2],
					args[3].length() == 0 ? null : args[3], null,
					args[4].length() == 0 ? 0 : Integer.parseInt(args[4]),
					args[5].length() == 0 ? null : args[5],
					args[6].length() == 0 ? null : args[6], null);
		}

		// Every other count, eight or nine fields included, reads only the first five columns in
		// the seven-field layout; a line with fewer than five fields throws
		// ArrayIndexOutOfBoundsException.
		BitmapDrawable appIcon = BitmapUtils.loadDrawable(ctx.getResources(), args[2]);
		return new AppEntry(args[0].length() == 0 ? null : args[0],
				args[1].length() == 0 ? null : args[1], "0.0.0", "NA", appIcon,
				args[2].length() == 0 ? null : args[2], args[3].length() == 0 ? null : args[3],
						null, args[4].length() == 0 ? 0 : Integer.parseInt(args[4]), null,
						null, null);
	}

	/**
	 * Ascending by order; a null other makes this entry sort first.
	 */
	public int compareByOrder(AppEntry other) {
		return other == null ? -1 : order - other.order;
	}

	public String getName() {
		return name;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Nulls become empty columns, the inverse of fromCsv's empty-to-null mapping, and order is
	 * always written as a number.
	 */
	public String toCsv() {
		StringBuilder sb = new StringBuilder();
		if (appId != null) sb.append(appId);
		sb.append(",");
		if (name != null)sb.append(name);
		sb.append(",");
		if (version != null)sb.append(version);
		sb.append(",");
		if (provider != null)sb.append(provider);
		sb.append(",");
		if (iconPath != null)sb.append(iconPath);
		sb.append(",");
		if (packageName != null)sb.append(packageName);
		sb.append(",");
		if (url != null)sb.append(url);
		sb.append(",");
		sb.append(order);
		sb.append(",");
		if (category != null)sb.append(category);
		sb.append(",");
		if (extra != null)sb.append(extra);
		return sb.toString();
	}

	@Override
	public int compareTo(Object anotherEntry) {
		return compareByOrder((AppEntry) anotherEntry);
	}

	@Override
	public String toString() {
		return toCsv();
	}

}
