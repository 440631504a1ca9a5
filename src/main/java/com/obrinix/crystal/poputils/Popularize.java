/*
 * Holds one promoted app's title, id and extra text, each defaulting to an empty string; setters
 * return the same object for chaining, and SaxDoc fills one instance per item element it parses.
 */
package com.obrinix.crystal.poputils;

public class Popularize {
	private String _apptitle   	= "";
	private String _appid 		= "";
	private String _appmore 	= "";
	
	public Popularize()
	{}
	
	public Popularize(String title,String strId,String more)
	{
		_apptitle = title;
		_appid = strId;
		_appmore = more;
	}
	
	public String getAppTitle()
	{
		return this._apptitle;
	}
	
	public String getAppID()
	{
		return this._appid;
	}
	
	public String getAppMore()
	{
		return this._appmore;
	}
	
	public Popularize setAppTitle(String apptitle)
	{
		this._apptitle = apptitle;
		return this;
	}
	
	public Popularize setAppID(String appid)
	{
		this._appid = appid;
		return this;
	}
	
	public Popularize setAppMore(String appmore)
	{
		this._appmore = appmore;
		return this;
	}
}
