/*
 * Holds up to three credential sets, and each stays null until its setNew method creates an empty
 * one to fill. The credential classes are inner, non-static classes, so they can only be made
 * through an existing Registration, as those methods do.
 */
package com.renlefen.wesnap.apiobject;

public class Registration {
	public WeSnapCredential ws;
	public TwitterCredential tw;
	public FacebookCredential fb;
	
	public void setNewFb(){
		fb = new FacebookCredential();	
	}
	
	public void setNewTw(){
		tw = new TwitterCredential();
	}
	
	public void setNewWs(){
		ws = new WeSnapCredential();
	}
	
	public class WeSnapCredential{
		public String Username;
		public String Password;
		public String DeviceId;
		/**
		 * AppVersion and PlatformId are boxed Integers, so they remain null when not set.
		 */
		public Integer AppVersion;
		public String Name;
		public String Email;
		public String ProfilePictureURL;
		public Integer PlatformId;
	}

	public class TwitterCredential{
		public String TwitterAccessKey;
		public String TwitterId;
		public String ScreenName;
		public String TwitterSecretKey;
	}

	public class FacebookCredential{
		public String AccessToken;
	}
}
