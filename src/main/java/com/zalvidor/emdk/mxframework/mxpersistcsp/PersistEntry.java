/*
 * Plain data holder for one persisted XML entry: its identity (row id, name, version), placement
 * and error settings (order, ifError, status), a description, and optional profile method, file
 * and data. It has no logic; fields are set through the constructors or setters and read back
 * through getters.
 */
package com.zalvidor.emdk.mxframework.mxpersistcsp;

public class PersistEntry {
	/**
	 * Package-private, so classes in this package can read these fields directly. Numeric fields
	 * default to 0 and strings to null until set.
	 */
	int rowId, order, ifError,  status, profileMethod;
	String name, version, description, profileFile, profileData;

	public PersistEntry() {

	}

	public PersistEntry(int rowId, String name, String version, String description, int order, int ifError, int status) {
		this.rowId = rowId;
		this.name = name;
		this.version = version;
		this.description = description;
		this.order = order;
		this.ifError = ifError;
		this.status = status;
	}

	/**
	 * Chains to the seven-argument constructor, then adds the three profile fields. The shorter
	 * form leaves them at 0 and null.
	 */
	public PersistEntry(int rowId, String name, String version, String description, int order, int ifError, int status, int profileMethod, String profileFile, String profileData) {
		this(rowId, name, version, description, order, ifError, status);
		this.profileMethod = profileMethod;
		this.profileFile = profileFile;
		this.profileData = profileData;
	}

	public int getRowId() {
		return rowId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	public String getName() {
		return name;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getVersion() {
		return version;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setIfError(int ifError) {
		this.ifError = ifError;
	}

	public String getDescription() {
		return description;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getOrder() {
		return order;
	}

	public int getIfError() {
		return ifError;
	}

	public int getStatus() {
		return status;
	}

	public void setProfileMethod(int profileMethod) {
		this.profileMethod = profileMethod;
	}

	public int getProfileMethod() {
		return profileMethod;
	}

	public void setProfileFile(String profileFile) {
		this.profileFile = profileFile;
	}

	public String getProfileFile() {
		return profileFile;
	}

	public void setProfileData(String profileData) {
		this.profileData = profileData;
	}

	public String getProfileData() {
		return profileData;
	}
}
