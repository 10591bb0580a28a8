// Stand-in for the ad network SDK (com.google.ads): not the SDK itself, only the members this
// project calls. See README.md.
package com.google.ads;

import java.util.LinkedHashSet;
import java.util.Set;

/** One ad request; test devices get test ads. */
public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public enum ErrorCode {
		INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
	}

	private final Set<String> m_testDevices = new LinkedHashSet<String>();

	public AdRequest addTestDevice(String deviceId) {
		m_testDevices.add(deviceId);
		return this;
	}

	public Set<String> getTestDevices() {
		return m_testDevices;
	}
}
