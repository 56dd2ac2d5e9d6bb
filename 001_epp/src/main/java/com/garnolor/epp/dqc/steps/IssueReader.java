/*
 * Defines a reader step that downloads issues from a named server and emits them as records with a
 * fixed set of issue columns plus user-defined extra columns. recalculateFormat builds the output
 * record format from DEFAULT_COLUMNS, then issueColumns, then shadowColumns, and validate reports
 * extra columns whose names clash with a default column. validate also checks that the server's
 * resolved URL string parses. createComplexStep passes this configuration, the output queue and
 * the output format to IssueReaderInstance, which reads the same DEFAULT_COLUMNS and the filter
 * properties status, entity, system and assignee. The step is marked unsupported for map-reduce
 * and Spark launches.
 */
package com.garnolor.epp.dqc.steps;

import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.PropertyCategory;
import com.garnolor.dqc.commons.annotations.PropertyTab;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.annotations.Server;
import com.garnolor.dqc.commons.annotations.SupportedAuthentications;
import com.garnolor.dqc.commons.launch.LaunchType;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.model.annotations.Algorithm;
import com.garnolor.dqc.model.annotations.AlgorithmCategory;
import com.garnolor.dqc.model.annotations.UnsupportedStep;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.environment.contribution.IUrlResourceSupport;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.tasks.common.column.ColumnDef;
import com.garnolor.dqc.tasks.common.column.ShadowColumnDef;
import com.garnolor.dqc.tasks.common.config.ReaderBase;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

@Algorithm(
    largeIcon = "icons/IssueReader.large.png",
    category = @AlgorithmCategory("category.dqit")
)
@UnsupportedStep({LaunchType.MAP_REDUCE, LaunchType.SPARK,})
public class IssueReader extends ReaderBase {

    // LinkedHashMap keeps insertion order, so the default columns appear in the output format, and
    // in the instance's column list, in the order they are put below. The map is package-private
    // so IssueReaderInstance can read it, and it is filled only once, by the static initializer.
    static final Map<String, DataTypeEnum> DEFAULT_COLUMNS = new LinkedHashMap<>();

    static {
        DEFAULT_COLUMNS.put("issue_id", DataTypeEnum.LONG);
        DEFAULT_COLUMNS.put("issue_entity", DataTypeEnum.STRING);
        DEFAULT_COLUMNS.put("issue_system", DataTypeEnum.STRING);
        DEFAULT_COLUMNS.put("issue_instance_id", DataTypeEnum.STRING);
        DEFAULT_COLUMNS.put("issue_status", DataTypeEnum.INTEGER);
        DEFAULT_COLUMNS.put("issue_score", DataTypeEnum.INTEGER);
        DEFAULT_COLUMNS.put("issue_record_count", DataTypeEnum.INTEGER);
        DEFAULT_COLUMNS.put("issue_severity", DataTypeEnum.STRING);
        DEFAULT_COLUMNS.put("issue_label", DataTypeEnum.STRING);
        DEFAULT_COLUMNS.put("issue_problem", DataTypeEnum.STRING);
    }

    private String server;
    private String issueType;
    private Long status;
    private String entity;
    private String system;
    private String assignee;

    // Starts as an empty array, and the setter turns null into an empty array, so the loops in
    // validate and recalculateFormat never see null.
    private ColumnDef[] issueColumns = new ColumnDef[0];

    public IssueReader() {
        super(null);
        // Builds the format in the constructor so the output already carries the ten default
        // columns before any extra columns are configured.
        recalculateFormat();
    }

    @Override
    public void validate(IValidationContext ctx, PathContext path) {
        super.validate(ctx, path);

        // Extra columns named like a default column would be dropped silently by
        // recalculateFormat, because the default name is already taken. They are reported here
        // instead, at the name property of their index: an issue column "issue_id" at index 2 gets
        // an error on issueColumns[2].name. The match is exact and case-sensitive.
        PathContext colCtx = path.addProperty("issueColumns");
        int idx = 0;
        for (ColumnDef col : issueColumns) {
            PathContext itemPc = colCtx.addIndex(idx++);
            if (DEFAULT_COLUMNS.containsKey(col.getName())) {
                ctx.addMessage(Severity.ERROR, "tasks.IssueImporter.defaultColumnConflict", new Object[]{col.getName()}, itemPc.addProperty("name"));
            }
        }

        colCtx = path.addProperty("shadowColumns");
        idx = 0;
        for (ShadowColumnDef col : shadowColumns) {
            PathContext itemPc = colCtx.addIndex(idx++);

            if (DEFAULT_COLUMNS.containsKey(col.getName())) {
                ctx.addMessage(Severity.ERROR, "tasks.IssueImporter.defaultColumnConflict", new Object[]{col.getName()}, itemPc.addProperty("name"));
            }
        }

        validateUrl(ctx, path.addProperty("server"));
    }

    // Checks only that the resolved URL string is syntactically valid: the java.net.URL
    // constructor throws MalformedURLException for a bad string and opens no connection. A missing
    // server name or an unresolvable one returns without a message.
    private void validateUrl(IValidationContext ctx, PathContext path) {
        if (getServer() == null) {
            return; // validation will be done by validator
        }
        IUrlResourceSupport urlSupport = ctx.getValidateContext().getModelContext().getContributedSupport(IUrlResourceSupport.class);
        IUrlResource urlResource = null;
        if (urlSupport != null) {
            urlResource = urlSupport.getUrlByName(getServer());
        }
        if (urlResource == null) {
            return; // validation will be done by validator
        }
        try {
            new URL(urlResource.getUrl());
        } catch (MalformedURLException e) {
            ctx.addMessage(Severity.ERROR, "tasks.dqit.invalidUrl", new Object[]{urlResource.getUrl()}, path);
        }
    }

    @Override
    protected ColumnDef[] getInputColumns() {
        // Returns only the configured issue columns. The default and shadow columns are not
        // included.
        return issueColumns;
    }

    @Override
    public IComplexStep createComplexStep(EndPointMapping[] epm, IAlgorithmContext context) throws Exception {
        IQueueInputEndpoint qOut = findInQueue(out, epm, true);
        // The format passed on is the one set by recalculateFormat, where the instance expects to
        // find every default column and every issue column by name.
        return new IssueReaderInstance(this, qOut, out.getRecordFormat(), context);
    }

    @Override
    protected void recalculateFormat() {
        // The first column with a given name wins, and blank-named or untyped columns are skipped.
        // Example: issue columns [note STRING, issue_id LONG, "  " STRING] and shadow column
        // [note] give the ten defaults plus note. The issue_id and shadow note columns are
        // duplicates, and the blank one is skipped. Names are tested with trimToNull but stored
        // untrimmed.
        StandardRecordFormat fmt = new StandardRecordFormat();
        Set<String> usedColNames = new HashSet<>();

        for (Map.Entry<String, DataTypeEnum> ent : DEFAULT_COLUMNS.entrySet()) {
            fmt.addColumn(new ColumnInfo(ent.getValue(), ent.getKey(), AccessMode.RW));
            usedColNames.add(ent.getKey());
        }

        for (ColumnDef col : issueColumns) {
            if (StringUtil.trimToNull(col.getName()) != null && col.getType() != null && !usedColNames.contains(col.getName())) {
                usedColNames.add(col.getName());
                fmt.addColumn(new ColumnInfo(col.getType(), col.getName(), AccessMode.RW));
            }
        }

        for (ShadowColumnDef col : shadowColumns) {
            if (StringUtil.trimToNull(col.getName()) != null && col.getType() != null && !usedColNames.contains(col.getName())) {
                usedColNames.add(col.getName());
                fmt.addColumn(new ColumnInfo(col.getType(), col.getName(), AccessMode.RW));
            }
        }

        // After this point the new format is locked against further column changes.
        fmt.lock();

        IRecordFormat oldFmt = out.getRecordFormat();
        // The existing output format is kept when the new one is compatible with it. Only a
        // missing or incompatible format is replaced.
        if (oldFmt != null && fmt.isCompatibleWith(oldFmt)) {
            // current output is compatible - do nothing
            return;
        }

        out.setRecordFormat(fmt);
    }

    // Required reference to a configured server resource, supporting no authentication or basic
    // authentication. The instance resolves it by this name.
    @Required
    @Server
    @SupportedAuthentications({"none", "basic"})
    @DisplayPriority(priority = 100)
    @PropertyCategory("propertyCategory.general")
    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    @Required
    @DisplayPriority(priority = 103)
    @PropertyCategory("propertyCategory.general")
    public String getIssueType() {
        return issueType;
    }

    public void setIssueType(String issueType) {
        this.issueType = issueType;
    }

    // Optional status filter. The instance passes it to the downloader only when it is non-null.
    @PropertyCategory(value = "propertyCategory.issueFilter", priority = 100)
    @DisplayPriority(priority = 100)
    public Long getStatus() {
        return status;
    }

    public void setStatus(Long status) {
        this.status = status;
    }

    @PropertyCategory("propertyCategory.issueFilter")
    @DisplayPriority(priority = 101)
    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    @PropertyCategory("propertyCategory.issueFilter")
    @DisplayPriority(priority = 102)
    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    @PropertyCategory("propertyCategory.issueFilter")
    @DisplayPriority(priority = 103)
    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    @PropertyTab(value = "propertyTab.columns", priority = 150)
    @Expanded
    public ColumnDef[] getIssueColumns() {
        return issueColumns;
    }

    public void setIssueColumns(ColumnDef[] issueColumns) {
        // Normalizes null to an empty array to keep the non-null rule on issueColumns.
        if (issueColumns == null) issueColumns = new ColumnDef[0];
        this.issueColumns = issueColumns;
    }


}
