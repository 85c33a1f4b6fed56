package com.ge.dspmicro.webconsole.predixcloud.enrollment.cert;

/**
 * Holds the parameters used for the certificate enrollment of the device.
 */
public class CertEnrollParameters {
	/**
	 * Fields start null and the setters store values unchecked, so any getter may return null
	 * until its setter has run.
	 */
	private String deviceId;
	private String edgeManagerUrl;
	private String sharedSecret;

	/**
	 * @return the deviceId
	 */
	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * @param deviceId
	 *            the deviceId to set
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * @return the edgeManagerUrl
	 */
	public String getEdgeManagerUrl() {
		return edgeManagerUrl;
	}

	/**
	 * @param edgeManagerUrl
	 *            the edgeManagerUrl to set
	 */
	public void setEdgeManagerUrl(String edgeManagerUrl) {
		this.edgeManagerUrl = edgeManagerUrl;
	}

	/**
	 * @return the sharedSecret
	 */
	public String getSharedSecret() {
		return sharedSecret;
	}

	/**
	 * @param sharedSecret
	 *            the sharedSecret to set
	 */
	public void setSharedSecret(String sharedSecret) {
		this.sharedSecret = sharedSecret;
	}
}
