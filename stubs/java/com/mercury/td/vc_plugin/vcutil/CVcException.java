package com.mercury.td.vc_plugin.vcutil;

/**
 * Stand-in for the host's plug-in API: the error a plug-in reports to the host.
 */
public class CVcException extends Exception
{
	public CVcException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public CVcException(String message, int errorCode)
	{
		super(message);
	}
}
