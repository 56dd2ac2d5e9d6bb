/*
 * Runs the issue reader. The constructor resolves the configured server to a URL resource, builds
 * an IssueDowloader with the optional filters, and prepares a record binding and a parse strategy
 * for each default column followed by each configured issue column. run downloads issues of the
 * configured type into a temporary file and reads it as UTF-8 CSV. It checks that the header names
 * every input column, then converts each line into a record that goes to the output queue through
 * a batcher. Download, header, line and value failures call abortExecution and stop reading. The
 * temporary file is truncated and released in a finally block whatever the outcome.
 */
package com.garnolor.epp.dqc.steps;

import com.garnolor.dqc.commons.error.RuntimeErrorSeverity;
import com.garnolor.dqc.commons.fs.ITemporaryFile;
import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.dqc.commons.util.CaseInsensitiveSet;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.dqc.io.line.CSVLineProvider;
import com.garnolor.dqc.io.line.ParsedLine;
import com.garnolor.dqc.io.parse.IParseStrategy;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.QueueBatcher;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.environment.contribution.IUrlResourceSupport;
import com.garnolor.dqc.tasks.common.column.ColumnDef;
import com.garnolor.dqc.tasks.common.config.ReaderBaseInstance;
import com.garnolor.dqc.tasks.common.parse.DataFormatParameters;
import com.garnolor.dqc.tasks.common.parse.DataFormatParametersUtils;
import com.garnolor.epp.internal.exporter.DownloaderException;
import com.garnolor.epp.internal.exporter.DownloaderResult;
import com.garnolor.epp.internal.exporter.IssueDowloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IssueReaderInstance extends ReaderBaseInstance {

    private final IssueDowloader downloader;
    private final ILogger logger;
    private final String issueType;
    private final IProcessContext processContext;
    private final ITemporaryFileProvider tempProvider;
    /**
     * inputColumns, inputBindings and parseStrategies are parallel arrays: index i of each refers
     * to the same column.
     */
    private final ColumnInfo[] inputColumns;
    private final Binding[] inputBindings;
    private final IParseStrategy[] parseStrategies;
    private final IRecordFormat recordFormat;
    private final QueueBatcher outBatcher;

    public IssueReaderInstance(IssueReader cfg, IQueueInputEndpoint qOut, IRecordFormat recordFormat, IAlgorithmContext context) throws Exception {
        super(cfg, context);
        this.recordFormat = recordFormat;

        // Records reach qOut only through this batcher, which is why run flushes it in a finally
        // block.
        outBatcher = new QueueBatcher(qOut, 25);

        this.issueType = cfg.getIssueType();
        logger = context.getLogger();

        // create downloader
        IUrlResourceSupport urlSupport = context.getProcessContext().getModelContext().getContributedSupport(IUrlResourceSupport.class);

        // Relies on the step's validation having resolved the server. A missing URL support or an
        // unknown server name fails construction here rather than during run.
        AssertUtil.assertNotNull(urlSupport, "CODE: No url support!");
        IUrlResource urlResource = urlSupport.getUrlByName(cfg.getServer());
        AssertUtil.assertNotNull(urlResource, "CODE: url resource must have been validated.");

        this.downloader = new IssueDowloader(urlResource);

        // Each text filter is applied only when it is not blank. Whitespace-only values are
        // ignored, and other values are passed untrimmed.
        if (StringUtil.trimToNull(cfg.getAssignee()) != null) {
            this.downloader.setAssignee(cfg.getAssignee());
        }

        if (StringUtil.trimToNull(cfg.getEntity()) != null) {
            this.downloader.setEntity(cfg.getEntity());
        }

        if (StringUtil.trimToNull(cfg.getSystem()) != null) {
            this.downloader.setSystem(cfg.getSystem());
        }

        if (cfg.getStatus() != null) {
            this.downloader.setStatus(cfg.getStatus());
        }

        processContext = context.getProcessContext();
        tempProvider = processContext.getFileSystem().getTemporaryFileProvider();

        // default columns first, then the configured issue columns
        List<ColumnInfo> cols = new ArrayList<>();
        // Columns are collected as the defaults in map order, then the issue columns. Shadow
        // columns are not in this list; evaluateShadowColumns fills them later. An issue column
        // that recalculateFormat skipped for a blank name or a missing type is not in the format,
        // so it fails this assertion.
        for (String colName : IssueReader.DEFAULT_COLUMNS.keySet()) {
            ColumnInfo ci = recordFormat.getColumnByName(colName);
            AssertUtil.assertNotNull(ci, "Column '" + colName + "' not defined!");
            cols.add(ci);
        }
        for (ColumnDef col : cfg.getIssueColumns()) {
            ColumnInfo ci = recordFormat.getColumnByName(col.getName());
            AssertUtil.assertNotNull(ci, "Column '" + col.getName() + "' not defined!");
            cols.add(ci);
        }
        this.inputColumns = cols.toArray(new ColumnInfo[cols.size()]);
        this.inputBindings = new Binding[inputColumns.length];
        this.parseStrategies = new IParseStrategy[inputColumns.length];
        // Every column shares the same default reading format parameters. Only the column's type
        // picks its strategy.
        DataFormatParameters dfp = DataFormatParameters.createDefaultReadingDFP();
        for (int i = 0; i < inputBindings.length; i++) {
            this.inputBindings[i] = recordFormat.createBinding(this.inputColumns[i].getName(), AccessMode.RW);
            this.parseStrategies[i] = createParseStrategy(inputColumns[i].getType(), dfp);
        }
    }

    /**
     * Date-time columns get the default strategy wrapped with a fallback to the US date parser.
     * Other types get the default strategy unchanged.
     */
    private IParseStrategy createParseStrategy(RuntimeDataType type, DataFormatParameters dfp) {
        IParseStrategy ps = DataFormatParametersUtils.getParseStrategy(type, dfp, false);
        if (type.isDateTime()) {
            return new FallBackParseStrategy(ps, new SoapDatetimeParseStrategy());
        } else {
            return ps;
        }
    }

    @Override
    public void run() throws Exception {
        ITemporaryFile t = tempProvider.createTemporaryFile();
        File f = t.getFile();
        try {
            try {
                DownloaderResult res = downloader.download(issueType, f);
                logger.info("Exported " + res.getIssueCount() + " issue(s).");
            } catch (DownloaderException e) {
                // Download errors end run before the file is opened. The return stops run if
                // abortExecution itself returns.
                processContext.getErrorProcessingSupport().abortExecution(RuntimeErrorSeverity.ERROR, "runtime.error.dqit.reader.downloadFailed", e.getMessage(), new Object[]{});
                return;
            }
            FileInputStream fis = new FileInputStream(f);
            try {
                // Parses lines ending in CRLF, with semicolon-separated fields and double-quote
                // quoting.
                CSVLineProvider lp = new CSVLineProvider(65536, "\r\n", ";", "\"", "\"");
                lp.open(fis, "UTF-8", false);
                // The first line is the header. null means the file has no lines at all.
                String[] hdr = lp.readLineAsStrings();
                if (hdr == null) {
                    processContext.getErrorProcessingSupport().abortExecution(RuntimeErrorSeverity.ERROR, "runtime.error.dqit.reader.downloadFailed", "Empty file received from server", new Object[]{});
                    return;
                }

                if (!checkHeader(hdr)) {
                    return;
                }
                readRecords(lp, hdr);
                // Reached only after every line has been read. The input stream is closed by the
                // finally block on every path.
                lp.close();
            } finally {
                FsUtil.safeClose(fis);
                // Flushes even after an abort, so records added before the failure are still sent.
                outBatcher.flush();
            }
        } finally {
            // Empties the downloaded file before handing the temporary file back to its provider.
            FsUtil.safeTruncateToZero(f);
            t.release();
        }
    }

    /**
     * Maps each header name, case-insensitively, to its field position, so offsetMap[i] is the
     * field that feeds input column i. Example: header "ISSUE_ID;issue_label" gives issue_id
     * offset 0. checkHeader has already confirmed each name exists, so map.get does not return
     * null here. If a header name repeats, its last position wins.
     */
    private void readRecords(CSVLineProvider lp, String[] hdr) throws IOException, InterruptedException {
        // create offset mapping
        Map<String, Integer> map = new CaseInsensitiveKeyMap<>();
        for (int i = 0; i < hdr.length; i++) {
            map.put(hdr[i], i);
        }
        final int[] offsetMap = new int[inputColumns.length];
        for (int i = 0; i < offsetMap.length; i++) {
            offsetMap[i] = map.get(inputColumns[i].getName());
        }

        ParsedLine pi;
        while ((pi = lp.readLine()) != null) {
            // A non-zero status marks a line the CSV reader could not parse. The whole run aborts
            // with the original line text and the status description.
            if (pi.getStatus() != 0) {
                processContext.getErrorProcessingSupport().abortExecution(RuntimeErrorSeverity.ERROR, "runtime.error.dqit.reader.invalidLine", pi.getOriginal(), new Object[]{pi.getStatusAsText()});
                return;
            }

            String[] data = pi.getData();
            // Every line must have exactly as many fields as the header. A line with 11 fields
            // under a 12-field header aborts with the values 11 and 12.
            if (data.length != hdr.length) {
                processContext.getErrorProcessingSupport().abortExecution(RuntimeErrorSeverity.ERROR, "runtime.error.dqit.reader.invalidLineSize", pi.getOriginal(), new Object[]{data.length, hdr.length});
                return;
            }

            // fill to record
            IRecord rec = recordFormat.createNewRecord();
            for (int i = 0; i < inputBindings.length; i++) {
                // Values are trimmed, and blank ones become null before parsing. A ParseException
                // aborts with the column name, its type and the trimmed text.
                String strVal = StringUtil.trimToNull(data[offsetMap[i]]);
                Object val;
                try {
                    val = parseStrategies[i].parseWithException(strVal);
                } catch (ParseException e) {
                    processContext.getErrorProcessingSupport().abortExecution(RuntimeErrorSeverity.ERROR, "runtime.error.dqit.reader.invalidColumnValue", pi.getOriginal(), new Object[]{inputColumns[i].getName(), inputColumns[i].getType(), strVal});
                    return;
                }
                inputBindings[i].set(rec, val);
            }
            // Runs only after every input column has been set on the record.
            evaluateShadowColumns(rec);

            // send to out
            outBatcher.addRecord(rec);
        }
    }

    /**
     * Collects every input column missing from the header, compared case-insensitively, so a
     * single message lists them all. If issue_label and issue_problem are missing, the text is
     * "issue_label, issue_problem". Returns false after the abort so run stops.
     */
    private boolean checkHeader(String[] hdr) {
        Set<String> set = new CaseInsensitiveSet(Arrays.asList(hdr));

        List<String> missingColumns = new ArrayList<>();
        for (ColumnInfo ci : inputColumns) {
            if (!set.contains(ci.getName())) {
                missingColumns.add(ci.getName());
            }
        }
        if (missingColumns.isEmpty()) {
            return true;
        }

        processContext.getErrorProcessingSupport().abortExecution(RuntimeErrorSeverity.ERROR, "runtime.error.dqit.reader.nonexistentColumns", "", new Object[]{StringUtil.join(missingColumns, ", ")});
        return false;
    }

    /**
     * Tries the primary strategy first and the secondary one second. parse falls back when primary
     * returns null, and null input returns null without calling either strategy.
     */
    private class FallBackParseStrategy implements IParseStrategy {
        private final IParseStrategy primary;
        private final IParseStrategy secondary;

        public FallBackParseStrategy(IParseStrategy primary, IParseStrategy secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }

        @Override
        public Object parse(String str) {
            if (str == null) {
                return null;
            }

            Object res;
            res = primary.parse(str);
            if (res == null) {
                res = secondary.parse(str);
            }
            return res;
        }

        @Override
        public Object parseWithException(String str) throws ParseException {
            ParseException primaryEx = null;

            try {
                return primary.parseWithException(str);
            } catch (ParseException e) {
                primaryEx = e;
            }

            try {
                return secondary.parseWithException(str);
            } catch (ParseException e) {
                // return primary exception
                throw primaryEx;
            }
        }

        @Override
        public String format(Object obj) {
            return primary.format(obj);
        }
    }

    /**
     * Parses and formats dates with DateUtil's US date helpers.
     */
    private class SoapDatetimeParseStrategy implements IParseStrategy {
        @Override
        public Object parse(String str) {
            return DateUtil.parseUsDateWithSeparator(str);
        }

        @Override
        public Object parseWithException(String str) throws ParseException {
            if (str == null) {
                return null;
            }
            Date d = DateUtil.parseUsDateWithSeparator(str);
            if (d == null) {
                throw new ParseException("Cannot parse '" + str + "'", 0);
            } else {
                return d;
            }
        }

        @Override
        public String format(Object obj) {
            return DateUtil.formatUsDate((Date) obj);
        }
    }
}
