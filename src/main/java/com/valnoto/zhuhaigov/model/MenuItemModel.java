/*
 * Body of the menu answer: an ack code and the list of tab items.
 */
package com.valnoto.zhuhaigov.model;

import java.util.List;

/**
 * The answer of getAppMenu.action.
 */
public class MenuItemModel {

	public String ack_code;
	public List<TitleBarModel> data;
}
