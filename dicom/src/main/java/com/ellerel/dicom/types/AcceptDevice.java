/*
 * Immutable pair of an application entity title and a host. The constructor throws
 * DicomToolServiceException unless VRs.validVrAE accepts the title; the host is stored with no
 * check.
 */
package com.ellerel.dicom.types;

import com.ellerel.dicom.DicomToolServiceException;
import com.ellerel.dicom.factory.VRs;

public class AcceptDevice
{
	private final String aeTitle;
	private final String host;

	public AcceptDevice(String aeTitle, String host)
	{
		if(!VRs.validVrAE(aeTitle))
		{
			throw new DicomToolServiceException("Invalid accepted device AET: VR.AE, value='" + aeTitle + "'");
		}
		this.aeTitle = aeTitle;
		this.host = host;
	}

	public String getAeTitle()
	{
		return aeTitle;
	}

	public String getHost()
	{
		return host;
	}

	@Override
	public String toString()
	{
		return "{" +
				"aeTitle='" + aeTitle + '\'' +
				", host='" + host + '\'' +
				'}';
	}
}
