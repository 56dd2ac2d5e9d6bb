/*
 * Holds a collection of issues together with an id seed that starts at 100; getIssues hands out a
 * fresh array, while setIssues replaces the contents.
 */
package com.garnolor.epp.internal.core.data.xml.beans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataBean
{
    private long idSeed = 100;
    private List<IssueBean> issues = new ArrayList<IssueBean>();

    public DataBean()
    {
    }

    public IssueBean[] getIssues()
    {
        return issues.toArray(new IssueBean[issues.size()]);
    }

    public void setIssues(IssueBean[] issues)
    {
        this.issues.clear();
        if(issues != null)
        {
            this.issues.addAll(Arrays.asList(issues));
        }
    }

    public long getIdSeed()
    {
        return idSeed;
    }

    public void setIdSeed(long idSeed)
    {
        this.idSeed = idSeed;
    }

    public void addIssue(IssueBean issueBean)
    {
        issues.add(issueBean);
    }

    public void deleteIssue(IssueBean issueBean)
    {
        // IssueBean does not override equals, so only the same instance is removed, and only its
        // first occurrence.
        issues.remove(issueBean);
    }
}
