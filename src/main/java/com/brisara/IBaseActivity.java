/*
 * Contract a list activity fulfils: activity and list layout ids plus parallel per-element type
 * codes (the constants 0 to 4), layout ids and data keys.
 */
package com.brisara;

public interface IBaseActivity {
	public final static int IMAGE = 0;
	public final static int TEXT = 1;
	public final static int HTML = 2;
	public final static int DATE = 3;
	public final static int IMAGE_URL = 4;
	public int getActivityLayoutXML();
	public int getIdInActivityLayoutXML();
	
	
	public int getListViewLayoutXML();
	public int [] getListElementType();
	public int [] getListElementLayoutId();
	public String [] getListElementKey();

}
