package com.mercury.td.vc_plugin.api;

/**
 * Stand-in for the host's plug-in API: what a plug-in tells of one version.
 */
public interface IVcVersionInfo
{
	String getDescription();

	String getUser();

	String getDate();

	String getTime();
}
