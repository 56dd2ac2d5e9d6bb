/*
 * Matches requested issue keys against stored issues of one type by querying the XML data provider
 * once for each key. Requests are kept twice. The list keeps their order, so a matched entry can
 * carry its request's index. The set gives fast membership tests when finding stored issues of the
 * configured system and entity that no request named. dispose empties both collections.
 */
package com.garnolor.epp.internal.core.data.xml;

import com.garnolor.dqc.commons.iterables.IDisposableIterable;
import com.garnolor.dqc.commons.iterables.SimpleDisposableIterable;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.data.IIssueInList;
import com.garnolor.epp.core.data.IssueSearchParameters;
import com.garnolor.epp.core.md.IIssueType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NaiveInList implements IIssueInList {

    private final XmlDataProvider dataProvider;
    
    private final IIssueType type;

    private final String system;

    private final String entity;

    private final List<IssueRequest> requests = new ArrayList<IssueRequest>();
    
    private final Set<IssueRequest> requestSet = new HashSet<IssueRequest>();
    
    public NaiveInList(XmlDataProvider dataProvider, IIssueType type, String system, String entity) {
        this.dataProvider = dataProvider;
        this.type = type;
        this.system = system;
        this.entity = entity;
    }

    @Override
    public void addIssueRequest(String system, String entity, String instanceId) {
        // A repeated key adds a second list entry but only one set element, so it is matched twice
        // yet checked once.
        final IssueRequest request = new IssueRequest(system, entity, instanceId);
        requests.add(request);
        requestSet.add(request);
    }

    @Override
    public void dispose() throws Exception {
        requests.clear();
        requestSet.clear();
    }

    @Override
    public IDisposableIterable<IssueEntry> getMatchedIssues() {
        final List<IssueEntry> ret = new ArrayList<IIssueInList.IssueEntry>();
        final int l = requests.size();
        // Runs one search per request and keeps only the first issue found. Requests with no hit
        // add no entry, so entry indexes may skip numbers. The numeric arguments are 0 and
        // Integer.MAX_VALUE >> 1, which is 1073741823.
        for (int i = 0; i < l; i++) {
            final IssueRequest req = requests.get(i);
            final IssueSearchParameters params = new IssueSearchParameters();
            params.put("type", type.getId());
            params.put("entity", req.getEntity());
            params.put("system", req.getSystem());
            params.put("instanceId", req.getInstanceId());
            final List<IIssue> issues = dataProvider.findIssues(params, 0, Integer.MAX_VALUE >> 1, true, null, false);
            if (issues.size() > 0) {
                ret.add(new IssueEntry(i, issues.get(0)));
            }
        }
        return new SimpleDisposableIterable<>(ret);
    }

    @Override
    public IDisposableIterable<IIssue> getUnmatchedIssues() {
        final IssueSearchParameters params = new IssueSearchParameters();
        params.put("type", type.getId());
        // This search uses the system and entity given to the constructor, not those of the
        // requests.
        params.put("entity", entity);
        params.put("system", system);
        final List<IIssue> issues = dataProvider.findIssues(params, 0, Integer.MAX_VALUE >> 1, true, null, false);
        final List<IIssue> ret = new ArrayList<IIssue>();
        for (final IIssue issue : issues) {
            final IssueRequest request = new IssueRequest(issue.getSystem(), issue.getEntity(), issue.getInstanceId());
            // Membership relies on IssueRequest's equals and hashCode, since a new request object
            // is built for each stored issue.
            if (!requestSet.contains(request)) {
                ret.add(issue);
            }
        }
        return new SimpleDisposableIterable<>(ret);
    }
}
