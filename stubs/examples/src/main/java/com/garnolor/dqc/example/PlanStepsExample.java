// Example of the plan engine's part for the plan steps IssueImporter and IssueReader: it configures, runs and validates them against the server.
package com.garnolor.dqc.example;

import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.commons.url.UrlResource;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.RecordQueue;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.environment.PlanContext;
import com.garnolor.dqc.model.environment.contribution.IUrlResourceSupport;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.model.validation.IValidatedConfigElement;
import com.garnolor.dqc.tasks.common.column.ColumnDef;
import com.garnolor.epp.dqc.steps.DqitImportMode;
import com.garnolor.epp.dqc.steps.IssueImporter;
import com.garnolor.epp.dqc.steps.IssueReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the plan engine's part for the two plan steps against a running server: IssueImporter
 * publishes three customer records as issues of the type "general" and then, in FULL mode, two
 * of them (which closes the third issue); IssueReader reads the issues back, with and without
 * filters; then both steps are validated with faults in their configuration. The step's log, its
 * errors and counters go to standard output. Argument: the server's base URL (default
 * http://localhost:8080/).
 */
public class PlanStepsExample {
	/** The records on the importer's input, as an earlier step of the plan would send them. */
	public static final String[] COLUMNS = { "issue_system", "issue_entity", "issue_instance_id", "issue_severity", "issue_score",
			"issue_label", "issue_problem", "issue_record_count", "name", "email", "region" };
	public static final Object[][] CUSTOMERS = {
			{ "CRM", "customer", "C-1", "HIGH", "10", "Invalid e-mail", "No domain", "1", "Ann Lee", "ann.lee@", "North" },
			{ "ERP", "customer", "E-7", "MEDIUM", "5", "Phone missing", "Empty phone", "1", "Bob Hart", "bob@example.com", "South" },
			{ "CRM", "customer", "C-2", "LOW", "1", "Invalid e-mail", "Two @", "1", "Cy Fox", "cy@@example.com", "North" } };

	public static void main(String[] args) throws Exception {
		Map<String, IUrlResource> resources = new HashMap<>();
		resources.put("dqit", new UrlResource(args.length > 0 ? args[0] : "http://localhost:8080/", "admin", "admin"));
		resources.put("broken", new UrlResource("localhost:8080/", null, null));
		IUrlResourceSupport urls = resources::get;

		IssueImporter importer = new IssueImporter();
		importer.setServer("dqit");
		importer.setIssueType("general");
		importer.setImportMode(DqitImportMode.FULL);
		importer.setAssignee("alice");
		importer.setComment("Found by the customer checks");
		System.out.println("== IssueImporter: 3 records");
		report(runImporter(importer, context(urls), CUSTOMERS));
		System.out.println("== IssueImporter: the last record left out");
		report(runImporter(importer, context(urls), Arrays.copyOf(CUSTOMERS, 2)));

		IssueReader reader = new IssueReader();
		reader.setServer("dqit");
		reader.setIssueType("general");
		reader.setIssueColumns(new ColumnDef[] { column("name"), column("email"), column("region") });
		System.out.println("== IssueReader: all issues of the type");
		PlanContext ctx = context(urls);
		runReader(reader, ctx).forEach(System.out::println);
		report(ctx);
		reader.setSystem("CRM");
		reader.setStatus(1L);
		System.out.println("== IssueReader: system CRM, status 1");
		ctx = context(urls);
		runReader(reader, ctx).forEach(System.out::println);
		report(ctx);

		System.out.println("== validate: a server URL that is not valid, a column named like a fixed one");
		importer.setServer("broken");
		reader.setIssueColumns(new ColumnDef[] { column("name"), column("issue_label") });
		report(validate(importer, "importer", context(urls)));
		report(validate(reader, "reader", context(urls)));
	}

	/**
	 * A context for one step whose URL resources are looked up in urls.
	 */
	public static PlanContext context(IUrlResourceSupport urls) {
		PlanContext ctx = new PlanContext(new StdOutLogger());
		ctx.contributeSupport(IUrlResourceSupport.class, urls);
		return ctx;
	}

	/**
	 * Connects a queue holding the rows (text columns named COLUMNS) to the step's input and runs
	 * the step.
	 */
	public static PlanContext runImporter(IssueImporter step, PlanContext ctx, Object[][] rows) throws Exception {
		StandardRecordFormat fmt = new StandardRecordFormat();
		for (String name : COLUMNS) {
			fmt.addColumn(new ColumnInfo(DataTypeEnum.STRING, name, AccessMode.RW));
		}
		fmt.lock();
		EndPoint in = step.getEndpoints()[0];
		in.setRecordFormat(fmt);

		RecordQueue queue = new RecordQueue();
		IRecord[] batch = new IRecord[rows.length];
		for (int r = 0; r < rows.length; r++) {
			batch[r] = fmt.createNewRecord();
			for (int i = 0; i < COLUMNS.length; i++) {
				batch[r].set(i, rows[r][i]);
			}
		}
		queue.putBatch(batch);
		queue.close();
		step.createComplexStep(new EndPointMapping[] { new EndPointMapping(in, queue) }, ctx).run();
		return ctx;
	}

	/**
	 * Runs the step with a queue on its output and gives the records it sent, each as its values by
	 * column name.
	 */
	public static List<Map<String, Object>> runReader(IssueReader step, PlanContext ctx) throws Exception {
		EndPoint out = step.getEndpoints()[0];
		RecordQueue queue = new RecordQueue();
		step.createComplexStep(new EndPointMapping[] { new EndPointMapping(out, queue) }, ctx).run();
		queue.close();

		ColumnInfo[] columns = out.getRecordFormat().getColumns();
		List<Map<String, Object>> records = new ArrayList<>();
		IRecord[] batch;
		while ((batch = queue.getBatch()) != null) {
			for (IRecord rec : batch) {
				Map<String, Object> values = new LinkedHashMap<>();
				for (int i = 0; i < columns.length; i++) {
					values.put(columns[i].getName(), rec.get(i));
				}
				records.add(values);
			}
		}
		return records;
	}

	public static PlanContext validate(IValidatedConfigElement step, String name, PlanContext ctx) {
		step.validate(ctx, new PathContext().addProperty(name));
		return ctx;
	}

	public static ColumnDef column(String name) {
		ColumnDef col = new ColumnDef();
		col.setName(name);
		col.setType(DataTypeEnum.STRING);
		return col;
	}

	private static void report(PlanContext ctx) {
		ctx.getMessages().forEach(System.out::println);
		ctx.getCounters().forEach(System.out::println);
	}
}
