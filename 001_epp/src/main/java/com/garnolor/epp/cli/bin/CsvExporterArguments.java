/*
 * Holds the option values of a CSV export run. Each getter carries an @OptionName giving the
 * option it belongs to, and each setter stores the value. Every field stays null until its setter
 * is called.
 */
package com.garnolor.epp.cli.bin;

import com.garnolor.dqc.commons.getopt.OptionName;
import com.garnolor.dqc.commons.util.SecureUtils;

public class CsvExporterArguments {
	private String user;
	private String password;
	/**
	 * Long rather than long, so a status that was never set reads back as null instead of 0.
	 */
	private Long status;
	private String system;
	private String entity;
	private String assignee;

	@OptionName("user")
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	@OptionName("password")
	public String getPassword() {
		// The value is stored as given and passed through SecureUtils.decryptString on every read.
		return SecureUtils.decryptString(password);
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@OptionName("status")
	public Long getStatus() {
		return status;
	}

	public void setStatus(Long status) {
		this.status = status;
	}

	@OptionName("system")
	public String getSystem() {
		return system;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	@OptionName("entity")
	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	@OptionName("assignee")
	public String getAssignee() {
		return assignee;
	}

	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}
}
