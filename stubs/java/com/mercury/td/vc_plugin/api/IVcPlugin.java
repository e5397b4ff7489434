package com.mercury.td.vc_plugin.api;

import java.util.Collection;

import com.mercury.td.vc_plugin.vcutil.CVcException;

/**
 * Stand-in for the host's plug-in API: the calls that the host makes on a version-control plug-in.
 */
public interface IVcPlugin
{
	void createVcProject(String domainName, String projectName, String projectPhysicalLoc, String reserved) throws CVcException;

	void deleteVcProject(String domainName, String projectName, String projectPhysicalLoc, String reserved) throws CVcException;

	void connectToVcProject(String domainName, String projectName, String projectPhysicalLoc, String username, String password,
				String reserved) throws CVcException;

	void disconnectFromVcProject() throws CVcException;

	String addElement(String elementType, String elementName, String fromLocation, Collection elementList, String comments,
				String reserved) throws CVcException;

	void removeElement(String elementType, String elementName, String reserved) throws CVcException;

	void checkoutElement(String elementType, String elementName, String version, String toLocation, boolean isLock,
				boolean isExclusive, String reserved) throws CVcException;

	void checkinElement(String elementType, String elementName, String version, String fromLocation, Collection elementList,
				String comments, String reserved) throws CVcException;

	void undoCheckoutElement(String elementType, String elementName, boolean isRemove, String fromLocation, String reserved)
				throws CVcException;

	Collection getVersions(String elementType, String elementName, String versionFile, String reserved) throws CVcException;

	IVcVersionInfo getVersionInfo(String elementType, String elementName, String version, String versionFile, String reserved)
				throws CVcException;

	void applyLabel(String elementType, String elementName, String label, String reserved) throws CVcException;

	void removeLabel(String elementType, String elementName, String label, String reserved) throws CVcException;

	void removeLable(String elementType, String elementName, String label, String reserved) throws CVcException;
}
