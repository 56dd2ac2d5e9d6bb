/*
 * Exports the issues of one issue type as CSV rows. Callers first set optional filters, which
 * collect in a search-parameter map owned by the instance. `run` then copies those filters, adds
 * the type id, and has the data provider walk the matching issues through a visitor that writes
 * and counts each one. The columns are the default issue columns followed by the columns the
 * type's export manager uses. Filters persist on the instance, so repeated runs for different
 * types share them.
 */
package com.garnolor.epp.exporter.core;

import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.data.IDataProvider;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.data.IIssueSearchParameters;
import com.garnolor.epp.core.data.IIssueVisitor;
import com.garnolor.epp.core.data.IssueSearchParameters;
import com.garnolor.epp.core.md.IIssueType;
import com.garnolor.epp.core.md.exporter.IIssueExportManager;
import com.garnolor.epp.core.util.EppUtil;
import com.garnolor.epp.importer.data.CsvDataOutput;
import com.garnolor.lib.authclient.core.IAuthManager;
import com.garnolor.lib.authclient.core.exceptions.AuthException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

public class ExportProcess {

  private final IAuthManager authManager;
  private final IDataProvider dataProv;
  /**
   * Filters set by the setters; `run` works on a copy, so the per-run type entry never lands in
   * this map.
   */
  private final IIssueSearchParameters searchParams = new IssueSearchParameters();

  public ExportProcess(IAuthManager authManager, IDataProvider dataProvider) {
    this.authManager = authManager;
    this.dataProv = dataProvider;
  }

  /**
   * A null argument leaves any earlier value for this key in place rather than clearing it; the
   * other setters behave the same way.
   */
  public void setStatusFilter(Long status) {
    if (status != null) {
      searchParams.put("status", status);
    }
  }

  public void setSystemFilter(String system) {
    if (system != null) {
      searchParams.put("system", system);
    }
  }

  public void setEntityFilter(String entity) {
    if (entity != null) {
      searchParams.put("entity", entity);
    }
  }

  /**
   * Looks the login up through the auth manager so the filter stores the user's username; lookup
   * failures propagate as `AuthException`.
   */
  public void setAssigneeFilter(String assignee) throws AuthException {
    if (assignee != null) {
      DqitUser user = EppUtil.findUser(authManager, assignee);
      // A deleted user is treated like an unknown one.
      String value = user != null && !user.isDeleted() ? user.getUsername() : "-1"; // non existing user -> empty result
      searchParams.put("assignee", value);
    }
  }

  public ExportStatus run(IIssueType type, OutputStream os) throws IOException {
    final IIssueExportManager mgr = type.getIssueExportManager();
    final CsvDataOutput out = new CsvDataOutput(os, makeColumnNames(mgr));
    try {
      final IssueExportVisitor visitor = new IssueExportVisitor(mgr, out, type);
      final IssueSearchParameters search = new IssueSearchParameters(searchParams);
      search.put("type", type.getId());
      // Offset 0 and a limit of `Integer.MAX_VALUE - 1` ask for matches without a practical cap;
      // the visitor writes each issue as it is visited.
      dataProv.visitIssues(visitor, search, 0, Integer.MAX_VALUE - 1, true, null, false);
      final ExportStatus ret = new ExportStatus();
      ret.setExportedIssues(visitor.issueCount);
      return ret;
    } finally {
      // Runs even when visiting throws, so the CSV output is disposed on both success and failure.
      out.dispose();
    }
  }

  private static String[] makeColumnNames(IIssueExportManager mgr) {
    // `LinkedHashSet` drops duplicates but keeps first-seen order: defaults `{id, status}` plus
    // used `{status, owner}` give `id, status, owner`.
    final Set<String> ret = new LinkedHashSet<String>();
    for (String name : IIssueExportManager.DEFAULT_ISSUE_COLUMNS) {
      ret.add(name);
    }
    for (String name : mgr.getUsedColumns()) {
      ret.add(name);
    }
    return ret.toArray(new String[ret.size()]);
  }

  private static class IssueExportVisitor implements IIssueVisitor {

    private final IIssueExportManager mgr;
    private final CsvDataOutput out;
    private final IIssueType type;
    /**
     * Count of issues actually written, which `run` reads after visiting completes.
     */
    private int issueCount;

    public IssueExportVisitor(IIssueExportManager mgr, CsvDataOutput out, IIssueType type) {
      this.mgr = mgr;
      this.out = out;
      this.type = type;
    }

    @Override
    public void visit(IIssue issue) {
      // Reference comparison: an issue whose type is a different instance is neither exported nor
      // counted, although the search already filters by type id.
      if (type == issue.getType()) {
        mgr.exportIssue(issue, out);
        issueCount++;
      }
    }
  }

}
