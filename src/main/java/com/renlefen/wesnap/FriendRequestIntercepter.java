/*
 * Empty activity that only inherits SherlockFragmentActivityController's behaviour.
 */
package com.renlefen.wesnap;

public class FriendRequestIntercepter extends SherlockFragmentActivityController {
}
