package com.mercury.td.vc_plugin.api.logics;

import com.mercury.td.vc_plugin.api.IVcVersionInfo;

/**
 * Stand-in for the host's plug-in API: holds the description, user, date and time of one version.
 */
public class CVcVersionInfo implements IVcVersionInfo
{
	private String description;
	private String user;
	private String date;
	private String time;

	public CVcVersionInfo(String description, String user, String date, String time)
	{
		this.description = description;
		this.user = user;
		this.date = date;
		this.time = time;
	}

	public String getDescription() { return description; }

	public String getUser() { return user; }

	public String getDate() { return date; }

	public String getTime() { return time; }
}
