/*
 * Collects imported issue data in a temporary object store and registers each issue's system,
 * entity and instance id with an in-list lookup. It then pairs the stored records with the
 * existing issues that the lookup found. Only the most recently created record is held in memory.
 * That record is written when the next one is created or when results are requested, so callers
 * may keep filling the returned object until then. Records are written and identifiers registered
 * in the same order, which lets MatchingIssueIterable align them by index.
 */
package com.garnolor.epp.internal.importer.data;

import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.iterables.IDisposableIterable;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.io.data.store.IObjectStore;
import com.garnolor.dqc.io.data.store.ObjectStore;
import com.garnolor.epp.core.data.IDataProvider;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.data.IIssueInList;
import com.garnolor.epp.core.data.IssueSeverity;
import com.garnolor.epp.core.md.CustomAttributeMd;
import com.garnolor.epp.core.md.IIssueType;
import com.garnolor.epp.core.md.UrlAttributeMd;
import com.garnolor.epp.core.md.importer.IDataRow;
import com.garnolor.epp.core.md.importer.IIssueData;
import com.garnolor.epp.core.md.importer.IIssueDataCreator;
import com.garnolor.epp.internal.core.md.issues.AttributeValidator;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

/**
 * An IIssueDataCreator implementation that simply stores all the issue data objects to a temporary storage.
 */
public class TempIssueDataStorage implements IIssueDataCreator {
    private static final String COLUMN_ATTACHMENT = "issue_attachment";
    private static final String COLUMN_ASSIGNEE = "issue_assignee";
    private static final String COLUMN_COMMENT = "issue_comment";

    /**
     * Receives one lookup request per created issue, in creation order, so its matched entries can
     * be aligned with store positions.
     */
    private final IIssueInList inList;
    private final IIssueType type;

    /**
     * The pending record that has not been written yet; null when nothing is pending.
     */
    private IssueDataImpl data;

    private IObjectStore<IIssueData> dataStore;

    /**
     * Holds the system#entity#instanceId key of every issue created so far, for the whole lifetime
     * of this object.
     */
    private Set<String> duplicateDetector = new HashSet<String>();

    private long issueCount;

    public TempIssueDataStorage(IDataProvider dp, ITemporaryFileProvider tempProvider, IIssueType type) {
        this.inList = dp.createIssueInlist(type, null, null);
        this.type = type;
        IssueDataImpl.Serializer serializer = new IssueDataImpl.Serializer(type);
        this.dataStore = new ObjectStore(20, serializer, tempProvider);

    }

    public IIssueData newIssueDataEx(String system, String entity, String instanceId) {
        AssertUtil.assertNotNull(system, "no system present");
        AssertUtil.assertNotNull(entity, "no entity present");
        AssertUtil.assertNotNull(instanceId, "no instanceId present");

        // Blank values such as "  " are rejected as well as null ones.
        AssertUtil.assertTrue(system.trim().length() > 0, "system is empty");
        AssertUtil.assertTrue(entity.trim().length() > 0, "entity is empty");
        AssertUtil.assertTrue(instanceId.trim().length() > 0, "instanceId is empty");

        String key = new StringBuffer().append(system).append('#')
                                       .append(entity).append('#')
                                       .append(instanceId).toString();
        // Throws before any state changes, so a duplicate leaves the pending record, the lookup
        // and the count untouched.
        if (this.duplicateDetector.contains(key)) {
            throw new IllegalStateException(
                MessageFormat.format("Duplicate issue detected: system=\"{0}\", entity=\"{1}\", instance id=\"{2}\"", system, entity, instanceId));
        }
        this.duplicateDetector.add(key);

        // The new issue is registered before the previous record is flushed. The previous record
        // was registered on an earlier call, so request order and store order stay the same.
        this.inList.addIssueRequest(system, entity, instanceId);
        emitPendingRecord();

        this.data = new IssueDataImpl(this.type, system, entity, instanceId);
        // Counted only after all the checks above have passed.
        ++this.issueCount;
        return this.data;
    }

    public IIssueData newIssueData(IDataRow sourceRow, IIssueType issueType) {
        String system = sourceRow.getValue("issue_system");
        String entity = sourceRow.getValue("issue_entity");
        String instanceId = sourceRow.getValue("issue_instance_id");

        // A missing severity defaults to LOW. The text is upper-cased before lookup, so lower-case
        // severity names are accepted.
        String severity = StringUtil.nvl(sourceRow.getValue("issue_severity"), IssueSeverity.LOW.toString());
        String label = sourceRow.getValue("issue_label");
        String scoreToParse = sourceRow.getValue("issue_score");
        // A missing score becomes 0; non-numeric text throws NumberFormatException.
        int score = (scoreToParse == null) ? 0 : Integer.parseInt(scoreToParse);

        String attachment = StringUtil.trimToNull(sourceRow.getValue(COLUMN_ATTACHMENT));
        String assignee = StringUtil.trimToNull(sourceRow.getValue(COLUMN_ASSIGNEE));
        String comment = StringUtil.trimToNull(sourceRow.getValue(COLUMN_COMMENT));

        // The issue is registered, counted and made pending here, so any exception from the checks
        // below occurs after that.
        IIssueData data = newIssueDataEx(system, entity, instanceId);

        data.setLabel(label);
        data.setSeverity(IssueSeverity.valueOf(severity.toUpperCase()));
        data.setScore(score);
        data.setSuggestedComment(comment);
        if (attachment != null) {
            File f = new File(attachment);
            // The attachment must be a readable regular file; a directory or missing path throws
            // IllegalStateException.
            if (!f.canRead() || !f.isFile()) {
                throw new IllegalStateException("Attachment '" + attachment + "' not found.");
            }
            data.addAttachment(f);
        }
        if (assignee != null) {
            data.setSuggestedAssignee(assignee);
        }

        for (CustomAttributeMd md : issueType.getDefinedCustomAttributes()) {
            String attName = md.getName();
            String sValue = sourceRow.getValue(attName);
            // Each defined custom attribute is validated against its data type, then stored in
            // normalized form.
            AttributeValidator.validateImportValue(md.getDataType(), sValue);
            data.setCustomAttributeValue(attName, md.getType().normalizeImportValue(sourceRow.getValue(attName)));
        }

        for (UrlAttributeMd urlAttr : issueType.getUrlAttributes()) {
            String columnName = urlAttr.getName();
            String values = sourceRow.getValue(columnName);
            // createAttribute throws if two URL attributes share a name that differs only in case.
            data.createAttribute(columnName).setValue(values);
        }

        return data;
    }

    public IDisposableIterable<IssueDataPair> getIssueData() {
        // Flushes the last pending record so the store holds every created issue before it is
        // rewound and read back.
        emitPendingRecord();
        IDisposableIterable<IIssueInList.IssueEntry> matchedIssues = this.inList.getMatchedIssues();
        try {
            this.dataStore.rewind();
        } catch (IOException e) {
            throw new WrappingRuntimeException("Failed to rewind temporary data storega: " + e.toString(), e);
        }
        return new MatchingIssueIterable(matchedIssues, this.dataStore);
    }

    private void emitPendingRecord() {
        if (this.data == null) {
            return;
        }
        try {
            this.dataStore.write(this.data);
        } catch (IOException e) {
            throw new WrappingRuntimeException("failed to write issue data: " + e.toString(), e);
        } finally {
            // Cleared even when the write fails, so a failed record is not written again by a
            // later flush.
            this.data = null;
        }
    }

    public IDisposableIterable<IIssue> getNonExistentIssues() {
        // Flushes the pending record so that every created issue has been written to the store
        // before the unmatched issues are returned.
        emitPendingRecord();
        return this.inList.getUnmatchedIssues();
    }

    public void dispose() throws Exception {
        // Releases the lookup first, then closes the store, which also backs any iterable returned
        // by getIssueData.
        this.inList.dispose();
        this.dataStore.close();
    }

    public long getIssueCount() {
        return issueCount;
    }
}
