/*
 * Holds the importer's command-line switches; each @OptionName getter names the switch that sets
 * the property, and the defaults are FULL mode, no progress display and null strings.
 */
package com.garnolor.epp.cli.bin;

import com.garnolor.dqc.commons.getopt.OptionName;
import com.garnolor.dqc.commons.util.SecureUtils;
import com.garnolor.epp.dqc.steps.DqitImportMode;

public class CsvImporterArguments {
	private DqitImportMode mode = DqitImportMode.FULL;
	private String user;
	private String pass;
	private String assignee;
	private String comment;
	private boolean showProgress;

	@OptionName("mode")
	public DqitImportMode getMode() {
		return mode;
	}

	public void setMode(DqitImportMode mode) {
		this.mode = mode;
	}

	@OptionName("user")
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Falls back to the user, so -user=bob alone also makes bob the assignee; null only when
	 * neither switch is set.
	 */
	@OptionName("assignee")
	public String getAssignee() {
		if (assignee == null) {
			return getUser();
		}
		return assignee;
	}

	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}


	@OptionName("comment")
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * The stored switch text goes through SecureUtils.decryptString on each call, which is how the
	 * encrypted passwords named in the usage text are accepted.
	 */
	@OptionName("password")
	public String getPass() {
		return SecureUtils.decryptString(pass);
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	@OptionName("showProgress")
	public boolean isShowProgress() {
		return showProgress;
	}

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}
}
