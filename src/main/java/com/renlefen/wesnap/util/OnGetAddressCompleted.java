/*
 * Single-method callback that hands an address string to its implementer.
 */
package com.renlefen.wesnap.util;

public interface OnGetAddressCompleted
{

	public void onGetAddressCompleted(String address);
}
