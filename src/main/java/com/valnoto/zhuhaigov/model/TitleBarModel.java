/*
 * One bottom tab from the menu answer. isSelected marks the tab being shown and is switched when a
 * tab is tapped or a link leads to it.
 */
package com.valnoto.zhuhaigov.model;

/**
 * One item of the portal's menu: a bottom tab with its name, icons and page.
 */
public class TitleBarModel {

	public String id;
	public String name;
	/** Icon of the tab when it isn't selected. */
	public String image;
	/** Icon of the selected tab. */
	public String image_s;
	public String link;
	public boolean isSelected;
}
