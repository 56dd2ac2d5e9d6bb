/*
 * Configuration bean for an issue-import step in the data flow; its annotations drive how
 * properties are edited, required and ordered. The properties name the issue type, the server URL
 * resource and the import mode, plus an optional assignee and comment. The step has one input
 * endpoint: createComplexStep looks up the queue mapped to it and hands that queue, its record
 * format and this configuration to IssueImporterInstance, which does the work. validate adds only
 * a check that the named server's URL parses, and the step is marked unsupported for MapReduce and
 * Spark launches.
 */
package com.garnolor.epp.dqc.steps;

import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.MultiLine;
import com.garnolor.dqc.commons.annotations.PropertyCategory;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.annotations.Server;
import com.garnolor.dqc.commons.annotations.SupportedAuthentications;
import com.garnolor.dqc.commons.launch.LaunchType;
import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.model.annotations.Algorithm;
import com.garnolor.dqc.model.annotations.AlgorithmCategory;
import com.garnolor.dqc.model.annotations.UnsupportedStep;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.environment.contribution.IUrlResourceSupport;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidatedConfigElement;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.tasks.common.config.ComplexStepConfigBase;

import java.net.MalformedURLException;
import java.net.URL;

@Algorithm(largeIcon = "icons/IssueImporter.large.png", category = @AlgorithmCategory(value = "category.dqit", smallIcon = "icons/category.dqit.small.png"))
@UnsupportedStep({ LaunchType.MAP_REDUCE, LaunchType.SPARK })
public class IssueImporter extends ComplexStepConfigBase implements IValidatedConfigElement {
	// The only endpoint; getEndpoints exposes it, and createComplexStep resolves its queue and
	// record format, whose columns become the CSV columns.
	private final EndPoint in = new EndPoint(this, "in", true, false, 1);

	private String issueType;
	private String server;
	private String assignee;
	private String comment;
	private DqitImportMode importMode = DqitImportMode.FULL;

	public IssueImporter() {
		super(null);
	}

	@Override
	public EndPoint[] getEndpoints() {
		return new EndPoint[] { in };
	}

	@Override
	public IComplexStep createComplexStep(EndPointMapping[] endPointMappings, IAlgorithmContext context)
			throws Exception {
		IQueueOutputEndpoint qIn = findOutQueue(in, endPointMappings);
		return new IssueImporterInstance(this, qIn, in.getRecordFormat(), context);
	}

	@Override
	public void validate(IValidationContext ctx, PathContext path) {
		// Messages are attached to the server property path.
		validateUrl(ctx, path.addProperty("server"));
	}

	// Returns without a message when no server is set, no IUrlResourceSupport is contributed, or
	// the name doesn't resolve. Otherwise java.net.URL rejects a value such as host/dqit, which
	// lacks a protocol, and an ERROR carrying that URL is added.
	private void validateUrl(IValidationContext ctx, PathContext path) {
		// server is a required field, if it was not specified, validation
		// framework will generate an warning, we do not need to worry about
		// that here.
		if (getServer() == null) {
			return;
		}

		IUrlResourceSupport urlSupport = ctx.getValidateContext().getModelContext()
				.getContributedSupport(IUrlResourceSupport.class);
		IUrlResource urlResource = null;

		if (urlSupport != null) {
			urlResource = urlSupport.getUrlByName(getServer());
		}

		if (urlResource == null) {
			// failed to load the url resource with the given name, config
			// validation does not check that it's a valid resource
			return;
		}

		try {
			new URL(urlResource.getUrl());
		} catch (MalformedURLException e) {
			ctx.addMessage(Severity.ERROR, "tasks.dqit.invalidUrl", new Object[] { urlResource.getUrl() }, path);
		}
	}

	@Required
	@DisplayPriority(priority = 150)
	@PropertyCategory("propertyCategory.general")
	public String getIssueType() {
		return issueType;
	}

	public void setIssueType(String issueType) {
		this.issueType = issueType;
	}

	// Holds the name of a URL resource, not a URL; the name is looked up through
	// IUrlResourceSupport both in validation and when the step runs, with none or basic
	// authentication.
	@Required
	@Server
	@SupportedAuthentications({ "none", "basic" })
	@DisplayPriority(priority = 100)
	@PropertyCategory("propertyCategory.general")
	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	// Defaults to FULL when never set.
	@Required
	@DisplayPriority(priority = 151)
	@PropertyCategory("propertyCategory.general")
	public DqitImportMode getImportMode() {
		return importMode;
	}

	public void setImportMode(DqitImportMode importMode) {
		this.importMode = importMode;
	}


	// Optional; the running step trims it to null, so a blank value reaches the publisher as null.
	@DisplayPriority(priority = 152)
	@PropertyCategory("propertyCategory.general")
	public String getAssignee() {
		return assignee;
	}

	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	@MultiLine(wrap = true)
	@DisplayPriority(priority = 153)
	@PropertyCategory("propertyCategory.general")
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
