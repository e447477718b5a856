/*
 * Holds a billing record that pairs an app feature string with a consts string, plus an id.
 */
package com.zalneren.callsautoresponder.data;

public class IaBillingData {
	
	/**
	 * Field initializers run before the constructor body, so the two-argument constructor leaves
	 * the id at -1 until setId runs.
	 */
	private int _id = -1;
	private String _appFeature = null;
	private String _appConsts = null;
	
	public IaBillingData(int id, String appFeatrue, String appConsts) {
		_id = id;
		_appFeature = appFeatrue;
		_appConsts = appConsts;
	}
	
	public IaBillingData(String appFeatrue, String appConsts) {
		_appFeature = appFeatrue;
		_appConsts = appConsts;
	}
	
	public int getId() {
		return _id;
	}
	public void setId(int id) {
		_id = id;
	}
	public String getAppFeature() {
		return _appFeature;
	}
	public void setAppFeature(String appFeature) {
		_appFeature = appFeature;
	}
	public String getAppConsts() {
		return _appConsts;
	}
	public void setAppConsts(String appConsts) {
		_appConsts = appConsts;
	}

	@Override
	public String toString() {
		// Prints the feature value under the label "name".
		return "IaBillingData : id="+_id+" name="+_appFeature+" appConsts="+_appConsts;
	}
	
	
	
}
