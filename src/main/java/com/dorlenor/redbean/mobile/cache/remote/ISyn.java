/*
 * Callback contract Syn uses to report a sync outcome with a code and reason.
 */
package com.dorlenor.redbean.mobile.cache.remote;

public interface ISyn {

	/**
	 * Syn complete callback
	 * @param errCode
	 * @param reason
	 */
	void complete(int errCode, String reason);
	
}
