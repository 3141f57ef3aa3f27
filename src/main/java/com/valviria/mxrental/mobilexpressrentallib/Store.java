package com.valviria.mxrental.mobilexpressrentallib;

import java.io.Serializable;

/**
 * One store or lab: where an order is collected and where its files are uploaded. Built only by
 * CommonUtils.json2Store, which fills the fields; travels in intents as the "store" extra.
 * Every String field is "" when its key was missing.
 */
public class Store implements Serializable {
	private static final long serialVersionUID = 1L;

	String id = "";
	String retailerStoreId = "";
	String name = "";
	String address1 = "";
	String city = "";
	String zip = "";
	String state = "";
	String stateName = "";
	String country = "";
	String countryName = "";
	String phone = "";
	String email = "";
	String uri = "";
	String contactPerson = "";
	String FTPHost = "";
	String FTPUser = "";
	String FTPPassword = "";
	String FTPPort = "";
	String FTPFolder = "";
	double lat = 0;
	double lon = 0;
	double distance = 0;

	public String getId() { return id; }
	public String getRetailerStoreId() { return retailerStoreId; }
	public String getName() { return name; }
	public String getAddress1() { return address1; }
	public String getCity() { return city; }
	public String getZip() { return zip; }
	public String getState() { return state; }
	public String getStateName() { return stateName; }
	public String getCountry() { return country; }
	public String getCountryName() { return countryName; }
	public String getPhone() { return phone; }
	public String getEmail() { return email; }
	public String getUri() { return uri; }
	public String getContactPerson() { return contactPerson; }
	public String getFTPHost() { return FTPHost; }
	public String getFTPUser() { return FTPUser; }
	public String getFTPPassword() { return FTPPassword; }
	public String getFTPPort() { return FTPPort; }
	public String getFTPFolder() { return FTPFolder; }
	public double getLat() { return lat; }
	public double getLon() { return lon; }
	public double getDistance() { return distance; }
}
