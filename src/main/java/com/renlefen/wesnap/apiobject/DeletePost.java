/*
 * Names one SnapId, as a long, together with an auth string.
 */
package com.renlefen.wesnap.apiobject;

public class DeletePost {
   public long SnapId;
   public String auth;
}
