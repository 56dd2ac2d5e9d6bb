/*
 * Imports a batch of issue rows for one issue type into the data provider. It checks the input
 * columns, stages the rows in a TempIssueDataStorage, and then acts according to the mode. In
 * CLOSE mode it closes the matched existing issues. Otherwise it inserts rows that have no
 * matching issue and updates or reopens the changed ones; FULL mode then also closes the issues
 * that the storage reports through getNonExistentIssues. Each phase buffers its work in temporary
 * stores that are tracked in the shared disposable list, and it commits in batches through
 * CommitManager.maybeCommit. setDefaultComment and setDefaultAssignee only affect imports run
 * after they are called.
 */
package com.garnolor.epp.importer.core;

import com.garnolor.dqc.commons.fs.DefaultTemporaryFileProvider;
import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.iterables.IDisposableIterable;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.commons.progress.IProgressMonitor;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.dqc.commons.serialize.SerializerFactory;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.io.data.store.IStore;
import com.garnolor.dqc.io.data.store.ObjectStore;
import com.garnolor.dqc.io.data.store.sortable.SortableStore;
import com.garnolor.epp.core.data.CommitManager;
import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.data.IAttributeNode;
import com.garnolor.epp.core.data.IDataProvider;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.data.IIssueAttachment;
import com.garnolor.epp.core.data.IssueMasterStatus;
import com.garnolor.epp.core.data.Message;
import com.garnolor.epp.core.md.CustomAttributeMd;
import com.garnolor.epp.core.md.IIssueType;
import com.garnolor.epp.core.md.importer.IIssueCreationManager;
import com.garnolor.epp.core.md.importer.IIssueData;
import com.garnolor.epp.core.md.importer.IIssueDataInput;
import com.garnolor.epp.core.operations.ITaskLogger;
import com.garnolor.epp.core.util.EppUtil;
import com.garnolor.epp.core.workflow.IWfStep;
import com.garnolor.epp.internal.importer.data.IssueDataImpl;
import com.garnolor.epp.internal.importer.data.IssueDataPair;
import com.garnolor.epp.internal.importer.data.TempIssueDataStorage;
import com.garnolor.lib.authclient.core.IAuthManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Worker class which loads an input file and creates or updates entries based on the file content.
 */
public class ImportWorker {

    /**
     * Passed as the first constructor argument of every ObjectStore and SortableStore built here,
     * together with a temporary file provider.
     */
    private static final int DEF_STORE_INMEM = 1000;
    
    private final ILogger logger;
    private final IDataProvider dataProvider;
    private final ImportMode mode;
    private final IAuthManager authManager;
    private String defaultComment;
    private DqitUser user;
    private DqitUser defaultAssignee;
    private Map<String, DqitUser> knownUserMap = new HashMap<>();
    /**
     * Stores opened by the current phase. Each phase clears the list before adding its own stores,
     * and disposeDisposables closes them in that phase's finally block.
     */
    private Collection<IStore> disposable = new ArrayList<>();
    /**
     * Supplies the action labels "create", "save", "reopen" and "close" that are passed to
     * saveInternal.
     */
    private IMessageResources msgs;
    
    /**
     * Constructs the object.
     * @param logger External logger
     * @param dataProvider data provider
     * @param user Importing user, also the initial default assignee
     * @param mode Import mode
     * @param authManager auth manager
     */
    public ImportWorker(ILogger logger, IDataProvider dataProvider, DqitUser user, ImportMode mode, IAuthManager authManager) throws Exception {
        this.logger = logger;
        this.dataProvider = dataProvider;
        this.mode = mode;
        this.user = user;
        // The importing user authors every save and is also the fallback assignee until
        // setDefaultAssignee replaces it.
        this.defaultAssignee = user;
        this.msgs = PluginConfiguration.getInstance().getMessageResources();
        this.authManager = authManager;
    }
    
    /**
     * Sets the default comment for the created/updated issues.
     * @param comment Comment
     */
    public void setDefaultComment(String comment) {
        this.defaultComment = comment;
    }

    /**
     * Sets the default assignee.
     * @param assignee The user
     * @throws if the expected user does not exists
     */
    public void setDefaultAssignee(String assignee) throws Exception {
        // The name is resolved through the auth manager. A null result is rejected, because
        // processInserts and processUpdates dereference defaultAssignee whenever a suggested
        // assignee cannot be used.
        this.defaultAssignee = EppUtil.findUser(authManager, assignee);
        if(defaultAssignee == null) {
            throw new IllegalStateException("Unknown default assignee: " + assignee);
        }
    }
    
    /**
     * Performs the import of data into the DQI system.
     * @param type Issue type.
     * @param dataInput The input data
     * @param progress The progress monitor for the import process.
     * @param logger Task logger used by the issue creator
     * @return result status of the import.
     * @throws com.garnolor.epp.importer.core.ImportException error occurred.
     */
    public ImportStatus performImport(IIssueType type, IIssueDataInput dataInput, IProgressMonitor progress, ITaskLogger logger) throws ImportException {
        // The issue creator supplies the type-specific required columns and the conversion of
        // input rows into staged issue data. It also supplies the merge and isSame rules used for
        // issues past the INITIAL status.
        IIssueCreationManager issueCreator = type.getIssueCreator(logger);

        // The header is validated before any progress is reported or any storage is created, so a
        // bad input fails with ImportCheckException without creating temporary files.
        checkColumns(dataInput.getColumns(), issueCreator.getUsedColumns());

        ITemporaryFileProvider tempProvider = DefaultTemporaryFileProvider.getInstance();

        ImportStatus ret = new ImportStatus();

        // The budget of 100 is split as 10 for loading and 20 for reading, followed by either 10
        // for closing (CLOSE mode) or 60 for upserts plus 10 for closing.
        progress.beginTask("Importing issues", 100);

        // Set only when a branch finishes normally. It decides whether a failure while disposing
        // the storage is rethrown (after success) or swallowed, so that a dispose error never
        // hides the exception that actually ended the import.
        boolean ok = false;
        try {
            IProgressMonitor loadingMonitor = progress.createSubProgress(10);
            TempIssueDataStorage storage = null;
            try {
                loadingMonitor.beginTask("Loading file", 1);
                storage = new TempIssueDataStorage(dataProvider, tempProvider, type);
                loadingMonitor.worked(1);
            } finally {
                loadingMonitor.done();
            }

            try {
                IProgressMonitor tempMonitor = progress.createSubProgress(20);
                try {
                    tempMonitor.beginTask("Reading issues", 1);
                    // Converts every input row into staged issue data. The number of staged issues
                    // is reported as the input issue count.
                    issueCreator.createIssues(dataInput, storage);
                    ret.setInputIssues(storage.getIssueCount());
                    tempMonitor.worked(1);
                } finally {
                    tempMonitor.done();
                }

                // CLOSE mode only closes issues matched by the input; it performs no inserts or
                // updates.
                if (mode == ImportMode.CLOSE) {
                    IProgressMonitor closeMonitor = progress.createSubProgress(10);
                    try {
                        closeIssues(storage, dataProvider, type, ret, closeMonitor);
                        ok = true;
                        return ret;
                    } finally {
                        closeMonitor.done();
                    }
                } else {
                    IProgressMonitor upsertMonitor = progress.createSubProgress(60);
                    createOrUpdateIssues(storage, issueCreator, dataProvider, type, ret, upsertMonitor);
                    IProgressMonitor closeMonitor = progress.createSubProgress(10);
                    try {
                        // Only FULL mode closes the issues reported as non-existent; other
                        // non-CLOSE modes stop after the upsert phase.
                        if (mode == ImportMode.FULL) {
                            closeNonExistentIssues(storage, dataProvider, type, ret, closeMonitor);
                        }
                        ok = true;
                        return ret;
                    } finally {
                        closeMonitor.done();
                    }
                }
            } catch (ImportException e) {
                throw e;
            } catch (Throwable t) {
                throw new ImportRuntimeException(t);
            } finally {
                try {
                    // storage cannot be null here, because a failure in its constructor happens
                    // before this try block is entered.
                    storage.dispose();
                } catch (Throwable t) {
                    if(ok) {
                        throw new ImportRuntimeException(t);
                    }
                }
            }
        } finally {
            progress.done();
        }
    }

    /**
     * Names are matched case-insensitively by upper-casing both sides; for example, an input
     * column "Issue_Entity" satisfies "issue_entity". Every missing name is collected first, so a
     * single exception lists them all. CLOSE mode needs only the three identity columns.
     */
    private void checkColumns(Set<String> columns, Set<String> requiredColumns) throws ImportException {
        List<String> missingColumns = new ArrayList<>();

        Set<String> ucColumns = new HashSet<>();
        for(String name: columns) {
            ucColumns.add(name.toUpperCase());
        }

        checkColumn("issue_instance_id", ucColumns, missingColumns);
        checkColumn("issue_entity", ucColumns, missingColumns);
        checkColumn("issue_system", ucColumns, missingColumns);

        if(mode == ImportMode.CLOSE) {
            checkMissingColumns(missingColumns);
            return;
        }

        checkColumn("issue_severity", ucColumns, missingColumns);
        checkColumn("issue_label", ucColumns, missingColumns);
        checkColumn("issue_score", ucColumns, missingColumns);

        for(String name: requiredColumns) {
            checkColumn(name, ucColumns, missingColumns);
        }

        checkMissingColumns(missingColumns);
    }

    private void checkMissingColumns(List<String> missingColumns) throws ImportException {
        if(!missingColumns.isEmpty()) {
            throw new ImportCheckException("The following columns are not present in the input: " + StringUtil.join(missingColumns.toArray(new String[0]), ", "));
        }
    }

    /**
     * Adds the name in its original spelling to missingColumns when the upper-cased form is
     * absent, so the error message shows the expected names.
     */
    private boolean checkColumn(String name, Set<String> columns, List<String> missingColumns) {
        if(columns.contains(name.toUpperCase())) {
            return true;
        }

        missingColumns.add(name);
        return false;
    }

    /**
     * Replays the staged new rows in write order. Each row creates an issue from its system,
     * entity and instance id, receives all fields, attributes, messages and attachments, gets an
     * assignee, and is saved with INITIAL status. maybeCommit runs before each issue, so commits
     * happen between whole issues.
     */
    private void processInserts(CommitManager cm, ObjectStore<IIssueData> insertIssues, IIssueType type, IProgressMonitor monitor) throws Exception {
        insertIssues.rewind();
        IIssueData data = null;
        while((data = insertIssues.read()) != null) {
            cm.maybeCommit();

            IIssue iss = dataProvider.createIssue(type, data.getSystem(), data.getEntity(), data.getInstanceId(), user.getUsername());
            updateBasicFields(iss, data);
            copyCustomAttributes(iss, data);
            copyAttributes(iss, data);
            copyMessages(iss, data);
            mergeAttachments(iss, data);

            String assigneeName = data.getSuggestedAssignee();
            DqitUser assignee = EppUtil.findUser(authManager, assigneeName);
            // Unknown or deleted users fall back to defaultAssignee. A warning is logged only when
            // a name was actually suggested.
            if(assignee == null || assignee.isDeleted()) {
                logUnknownUser(iss.getLabel(), assigneeName);
                iss.setAssignee(defaultAssignee.getUsername());
            } else {
                iss.setAssignee(assignee.getUsername());
            }

            // The row's own comment takes precedence, and defaultComment is used only when the row
            // has none.
            String comment = StringUtil.nvl(data.getSuggestedComment(), defaultComment);

            iss.saveInternal(user.getUsername(), msgs.getMessage("create"), comment, IssueMasterStatus.INITIAL);
            monitor.worked(1);
        }
    }

    /**
     * Reloads each issue to update in ascending id order. Issues past INITIAL status are combined
     * with the row through issueCreator.merge. INITIAL issues instead have their attributes and
     * messages cleared and rebuilt from the row. The counters are one-element arrays so that
     * createOrUpdateIssues can read the totals afterwards.
     */
    private void processUpdates(CommitManager cm, SortableStore updateIssues, IIssueType type, IIssueCreationManager issueCreator, long[] updates, long[] reopens, IProgressMonitor monitor) throws Exception {
        IWfStep firstStep = type.associatedWorkflow().getFirstStep();
        updateIssues.rewindSort(IdIssueDataComparator.INSTANCE);
        IIssueData mergeData = null;
        while((mergeData = (IIssueData)updateIssues.read()) != null) {
            cm.maybeCommit();
            IIssue issue = dataProvider.getIssueById(mergeData.getId());

            updateBasicFields(issue, mergeData);
            copyCustomAttributes(issue, mergeData);
            mergeAttachments(issue, mergeData);

            // Clearing before copying matters for INITIAL issues, because copyAttributes and
            // copyMessages only overwrite the keys the row contains and would leave stale entries
            // behind.
            if(issue.getMasterStatus() != IssueMasterStatus.INITIAL) {
                issueCreator.merge(issue, mergeData);
            } else {
                clearAttributes(issue);
                clearMessages(issue);
                copyAttributes(issue, mergeData);
                copyMessages(issue, mergeData);
            }

            String comment = StringUtil.nvl(mergeData.getSuggestedComment(), defaultComment);

            // Any issue not at the first workflow step, such as a closed one, is moved back to
            // that step and saved as ACTIVE. It counts as a reopen rather than an update.
            if(issue.getCurrentWorkflowStep() != firstStep) {
                issue.internalSetStep(firstStep);

                String assigneeName = mergeData.getSuggestedAssignee();
                DqitUser assignee = EppUtil.findUser(authManager, assigneeName);
                if(assignee == null || assignee.isDeleted()) {
                    logUnknownUser(issue.getLabel(), assigneeName);
                    issue.setAssignee(defaultAssignee.getUsername());
                } else {
                    DqitUser curAssignee = issue.getAssignee();
                    // A different existing assignee is kept. The suggested user is applied only
                    // when the issue has no assignee or already has that same user.
                    if(curAssignee == null || Objects.equals(curAssignee.getUsername(), assignee.getUsername())) {
                        issue.setAssignee(assignee.getUsername());
                    }
                }

                issue.saveInternal(user.getUsername(), msgs.getMessage("reopen"), comment, IssueMasterStatus.ACTIVE);
                reopens[0]++;
            } else {
                // An issue already at the first step keeps INITIAL if it was INITIAL; any other
                // status is saved as ACTIVE.
                IssueMasterStatus ims = issue.getMasterStatus() == IssueMasterStatus.INITIAL ? IssueMasterStatus.INITIAL : IssueMasterStatus.ACTIVE;
                issue.saveInternal(user.getUsername(), msgs.getMessage("save"), comment, ims);
                updates[0]++;
            }

            monitor.worked(1);
        }
    }

    /**
     * A null name means that no assignee was suggested, so there is nothing to warn about.
     */
    private void logUnknownUser(String issueLabel, String assigneeName) {
        if(assigneeName == null) {
            return;
        }

        String text = MessageFormat.format("Cannot assign issue {0} to {1} since the user does not exists. Assigning to default user {2} instead.", issueLabel, assigneeName, defaultAssignee.getUsername());
        logger.warn(text);
    }

    /**
     * Makes one pass over the staged pairs. A pair without an existing issue goes to the insert
     * store, and an existing issue goes to the update store only when shouldUpdateIssue reports a
     * difference. All inserts are then applied before all updates, sharing one CommitManager. The
     * result counters are set only if the whole phase succeeds.
     */
    private void createOrUpdateIssues(TempIssueDataStorage storage, IIssueCreationManager issueCreator, IDataProvider dp, IIssueType type, ImportStatus ret, IProgressMonitor monitor) throws Exception {
        monitor.beginTask("Processing imported data", 60);
        long insertCount = 0;

        SortedSet<String> requiredUsers = new TreeSet<>();

        ITemporaryFileProvider tempProvider = DefaultTemporaryFileProvider.getInstance();

        IssueDataImpl.Serializer serializer = new IssueDataImpl.Serializer(type);

        IDisposableIterable<IssueDataPair> issues = storage.getIssueData();
        // One-element arrays act as out parameters that processUpdates increments.
        long[] updates = {0};
        long[] reopens = {0};
        try {
            // Clearing the list first ensures that the finally block closes only the stores opened
            // by this phase.
            disposable.clear();
            ObjectStore<IIssueData> insertIssues = new ObjectStore<>(DEF_STORE_INMEM, serializer, tempProvider);
            disposable.add(insertIssues);
            SortableStore updateIssues = new SortableStore(DEF_STORE_INMEM, serializer, tempProvider);
            disposable.add(updateIssues);

            IProgressMonitor preMonitor = monitor.createSubProgress(5);
            preMonitor.beginTask("Calculating inserts & updates", 1);
            try {
                for(IssueDataPair pair: issues) {
                    IIssueData data = pair.getData();
                    String sAsignee = StringUtil.trimToNull(data.getSuggestedAssignee());
                    if(sAsignee != null) {
                        requiredUsers.add(data.getSuggestedAssignee());
                    }

                    IIssue issue = pair.getIssue();

                    if(issue == null) {
                        insertIssues.write(data);
                        insertCount++;
                        continue;
                    }

                    if(shouldUpdateIssue(issue, data, issueCreator)) {
                        // The existing issue's id travels with the staged data so that
                        // processUpdates can sort by it and reload the issue.
                        data.setId(pair.getIssue().getId());
                        updateIssues.write(data);
                    }

                }
                preMonitor.worked(1);
            } finally {
                issues.dispose();
                preMonitor.done();
            }

            CommitManager cm = new CommitManager(dp);

            IProgressMonitor iuMonitor = monitor.createSubProgress(55);
            try {
                // One unit of work per insert and per update; each processing loop calls worked(1)
                // once per issue.
                iuMonitor.beginTask("Inserting and updating issues", insertIssues.size() + updateIssues.size());
                processInserts(cm, insertIssues, type, iuMonitor);
                processUpdates(cm, updateIssues, type, issueCreator, updates, reopens, iuMonitor);
            } finally {
                iuMonitor.done();
            }
        } finally {
            disposeDisposables();
        }

        ret.setCreatedIssues(insertCount);
        ret.setUpdatedIssues(updates[0]);
        ret.setReopenedIssues(reopens[0]);

        monitor.done();
    }

    /**
     * A failure while closing one store is ignored, so the remaining stores are still closed and
     * any exception already in flight is not replaced.
     */
    private void disposeDisposables() {
        for(IStore o: disposable) {
            try {
                o.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Matches attachment file names without regard to case. Each existing attachment whose name is
     * in the map is overwritten with that file's contents and removed from the lookup. The files
     * left over are added as new attachments in case-insensitive name order. For example, with
     * files "Report.csv" and "a.txt" and an existing attachment "report.CSV", the existing
     * attachment is overwritten and "a.txt" is added.
     */
    private void mergeAttachments(IIssue issue, IIssueData data) throws IOException {
        Map<String, File> attMap = data.getAttachmentMap();
        if(attMap.size() == 0) {
            return;
        }

        attMap = new CaseInsensitiveKeyMap<>(attMap);

        for(IIssueAttachment att: issue.getAttachments()) {
            File f = attMap.remove(att.getFileName());
            if(f != null) {
                FileInputStream fis = new FileInputStream(f);
                try {
                    att.overwriteWith(fis, f.length());
                } finally {
                    fis.close();
                }
            }
        }

        List<String> names = new ArrayList<>(attMap.keySet());
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        for(String attName: names) {
            File attFile = attMap.get(attName);
            AssertUtil.assertNotNull(attFile, "Could not get the actual file");
            FileInputStream fis = new FileInputStream(attFile);
            try {
                issue.addAttachment(attName, attFile.length(), fis);
            } finally {
                fis.close();
            }
        }
    }

    /**
     * Decides in order. A CLOSED issue always updates, so that processUpdates reopens it. Any
     * difference in basic or custom fields also updates. For an INITIAL issue, every attribute and
     * message group in the row is compared, and a key missing on either side counts as a
     * difference; keys present only on the issue are not examined. Any other status defers to
     * issueCreator.isSame.
     */
    private boolean shouldUpdateIssue(IIssue issue, IIssueData data, IIssueCreationManager issueCreator) {
        if(issue.getMasterStatus() == IssueMasterStatus.CLOSED) {
            return true;
        }
        if(!hasSameBasicAttributes(issue, data) || !hasSameCustomAttributes(issue, data)) {
            return true;
        }

        if(issue.getMasterStatus() == IssueMasterStatus.INITIAL) {
            /* Update only if something in messages or attributes is different */
            for(String key: data.getAttributeMap().keySet()) {
                IAttributeNode issueNode = issue.getAttribute(key);
                IAttributeNode dataNode = data.getAttribute(key);
                if(issueNode == null || dataNode == null || !issueNode.deepEquals(dataNode)) {
                    return true;
                }
            }
            for(String key: data.getMessageIds()) {
                Message[] issueMess = issue.getMessages(key);
                Message[] dataMess = data.getMessages(key);
                if(issueMess == null || dataMess == null || !Message.messagesEqual(issueMess, dataMess)) {
                    return true;
                }
            }
        } else {
            return !issueCreator.isSame(issue, data);
        }

        return false;
    }

    /**
     * Only the custom attributes defined on the issue's type are compared, so extra values carried
     * by the row are ignored.
     */
    private boolean hasSameCustomAttributes(IIssue issue, IIssueData data) {
        for(CustomAttributeMd md: issue.getType().getDefinedCustomAttributes()) {
            String v1 = issue.getCustomAttributeValue(md.getName());
            String v2 = data.getCustomAttributeValue(md.getName());
            if(!ObjectUtils.objectsEqual(v1, v2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each group is set to an empty array instead of being removed, so the group ids stay on the
     * issue.
     */
    private void clearMessages(IIssue issue) {
        for(String key: issue.getMessageGroupIds()) {
            issue.setMessages(key, new Message[0]);
        }
    }

    private void clearAttributes(IIssue issue) {
        // Iterates over a copied list of names, so that removing attributes cannot disturb the
        // iteration.
        List<String> attNames = new ArrayList<>(issue.getAttributeMap().keySet());
        for(String name: attNames) {
            issue.removeAttribute(name);
        }
    }

    /**
     * Overwrites only the message groups present in the row; groups found only on the issue are
     * left unchanged.
     */
    private void copyMessages(IIssue iss, IIssueData data) {
        for(String key: data.getMessageIds()) {
            iss.setMessages(key, data.getMessages(key));
        }
    }

    /**
     * Compares the same five fields that updateBasicFields writes, so an issue that has just been
     * updated compares as equal.
     */
    private boolean hasSameBasicAttributes(IIssue issue, IIssueData data) {
        return issue.getNumRecords() == data.getNumRecords() &&
               issue.getScore() == data.getScore() &&
               ObjectUtils.objectsEqual(issue.getLabel(), data.getLabel()) &&
               ObjectUtils.objectsEqual(issue.getProblem(), data.getProblem()) &&
               ObjectUtils.objectsEqual(issue.getSeverity(), data.getSeverity());
    }

    /**
     * Creates one attribute per row key and deep-copies the row's node into it.
     */
    private void copyAttributes(IIssue iss, IIssueData data) {
        for(Map.Entry<String, IAttributeNode> ent: data.getAttributeMap().entrySet()) {
            IAttributeNode node = iss.createAttribute(ent.getKey());
            node.deepCopyFrom(ent.getValue());
        }
    }

    /**
     * Every defined custom attribute is written, including those for which the row returns no
     * value.
     */
    private void copyCustomAttributes(IIssue iss, IIssueData data) {
        for(CustomAttributeMd md: iss.getType().getDefinedCustomAttributes()) {
            String name = md.getName();
            String value = data.getCustomAttributeValue(name);
            iss.setCustomAttributeValue(name, value);
        }
    }

    private void updateBasicFields(IIssue issue, IIssueData data) {
        issue.setNumRecords(data.getNumRecords());
        issue.setScore(data.getScore());

        issue.setSeverity(data.getSeverity());
        issue.setLabel(data.getLabel());
        issue.setProblem(data.getProblem());
    }

    /**
     * For CLOSE mode, records the id and row comment of each matched issue that still needs
     * closing. It then sorts these by id and moves each issue to the workflow's last step, saving
     * it as CLOSED. Here maybeCommit follows each save, whereas processInserts and processUpdates
     * call it before processing each issue.
     */
    private void closeIssues(TempIssueDataStorage storage, IDataProvider dp, IIssueType type, ImportStatus ret, IProgressMonitor monitor) throws Exception {
        IWfStep lastStep = type.associatedWorkflow().getLastStep();
        ITemporaryFileProvider tempProvider = DefaultTemporaryFileProvider.getInstance();

        IdCommentSerializer serializer = new IdCommentSerializer();

        disposable.clear();
        try {
            SortableStore<IdComment> store = new SortableStore<>(DEF_STORE_INMEM, serializer, tempProvider);
            disposable.add(store);

            long toClose = 0;
            IDisposableIterable<IssueDataPair> issues = storage.getIssueData();
            try {
                for(IssueDataPair pair: issues) {
                    IIssue issue = pair.getIssue();

                    // An issue is skipped only if it is both at the last step and CLOSED; for
                    // example, a CLOSED issue at another step is still moved and saved again.
                    if(issue != null && (issue.getCurrentWorkflowStep() != lastStep || issue.getMasterStatus() != IssueMasterStatus.CLOSED)) {
                        store.write(new IdComment(issue.getId(), pair.getData().getSuggestedComment()));
                        toClose++;
                    }
                }
            } finally {
                issues.dispose();
            }

            // Uses the number of recorded issues as the total, matching one worked(1) per closed
            // issue.
            monitor.beginTask("Closing issues", toClose);
            long closeCount = 0;
            store.rewindSort(new Comparator<IdComment>() {

                @Override
                public int compare(IdComment o1, IdComment o2) {
                    return o1.id.compareTo(o2.id);
                }
            });

            CommitManager cm = new CommitManager(dp);
            IdComment data = null;
            while((data = store.read()) != null) {
                IIssue issue = dataProvider.getIssueById(data.id);

                issue.internalSetStep(lastStep);

                // The comment from the input row wins, and defaultComment is used only when the
                // row has none.
                String comment = StringUtil.nvl(data.comment, defaultComment);

                issue.saveInternal(user.getUsername(), msgs.getMessage("close"), comment, IssueMasterStatus.CLOSED);

                cm.maybeCommit();
                closeCount++;
                monitor.worked(1);
            }

            ret.setClosedIssues(closeCount);
        } finally {
            disposeDisposables();
        }

    }

    /**
     * For FULL mode, closes the issues reported by getNonExistentIssues that are not already both
     * at the last step and CLOSED. Only ids are buffered, through a Long serializer, and the
     * issues are closed in ascending id order.
     */
    private void closeNonExistentIssues(TempIssueDataStorage storage, IDataProvider dp, IIssueType type, ImportStatus ret, IProgressMonitor monitor) throws Exception {
        IWfStep lastStep = type.associatedWorkflow().getLastStep();

        IDisposableIterable<IIssue> issues = storage.getNonExistentIssues();
        ITemporaryFileProvider tempProvider = DefaultTemporaryFileProvider.getInstance();

        ISerializer<Long> serializer = SerializerFactory.getSerializer(Long.class);

        disposable.clear();
        try {
            SortableStore store = new SortableStore(DEF_STORE_INMEM, serializer, tempProvider);
            disposable.add(store);

            long toClose = 0;
            try {
                for(IIssue issue: issues) {
                    if(issue.getCurrentWorkflowStep() != lastStep || issue.getMasterStatus() != IssueMasterStatus.CLOSED) {
                        store.write(issue.getId());
                        toClose++;
                    }
                }
            } finally {
                issues.dispose();
            }

            monitor.beginTask("Closing non-existent issues", toClose);
            long closeCount = 0;
            store.rewindSort(new Comparator<Object>() {

                @Override
                public int compare(Object o1, Object o2) {
                    return ((Long)o1).compareTo((Long)o2);
                }
            });

            CommitManager cm = new CommitManager(dp);
            Long id = null;
            while((id = (Long)store.read()) != null) {
                IIssue issue = dataProvider.getIssueById(id);

                issue.internalSetStep(lastStep);

                // These issues have no input row, so they are saved with an empty comment instead
                // of defaultComment.
                issue.saveInternal(user.getUsername(), msgs.getMessage("close"), "", IssueMasterStatus.CLOSED);

                cm.maybeCommit();
                closeCount++;
                monitor.worked(1);
            }

            ret.setClosedIssues(closeCount);
        } finally {
            disposeDisposables();
        }
    }

    /**
     * Orders staged issue data by ascending id. The difference of the two ids is reduced to its
     * sign; for example, ids 5 and 9 give -4 and therefore -1.
     */
    public static class IdIssueDataComparator implements Comparator<IIssueData> {

        public static final IdIssueDataComparator INSTANCE = new IdIssueDataComparator();

        private IdIssueDataComparator() {
        }

        @Override
        public int compare(IIssueData o1, IIssueData o2) {
            long result = o1.getId() - o2.getId();
            if(result == 0) {
                return 0;
            }

            return result < 0 ? -1 : 1;
        }
    }

    /**
     * Holds one buffered close request: the issue id together with its row comment, which may be
     * null.
     */
    private static class IdComment {
        private final Long id;
        private final String comment;

        public IdComment(Long id, String comment) {
            this.id = id;
            this.comment = comment;
        }
    }

    /**
     * Writes the id followed by the comment. deserialize reads them back in the same order, so the
     * two methods must change together.
     */
    private static class IdCommentSerializer implements ISerializer<IdComment> {

        @Override
        public void serialize(IdComment object, OutputStream output) throws IOException {
            Serialize.serializeLong(object.id, output);
            Serialize.serializeString(object.comment, output);
        }

        @Override
        public IdComment deserialize(InputStream input) throws IOException {
            return new IdComment(Serialize.deserializeLong(input), Serialize.deserializeString(input));
        }
    }
}
