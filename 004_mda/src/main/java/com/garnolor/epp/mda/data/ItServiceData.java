/*
 * Service-side data layer for issues. It reads, searches, creates, edits and deletes issues
 * through the data provider, resolves users through the context's auth manager, and maps
 * issue-type constants to metadata. Each mutating method changes the issue in memory and then
 * calls commit, which saves the issue with the acting user, action and comment before committing
 * the provider; failures surface as MdaItException. createIssue relies on the visitor to turn an
 * entity id into the string stored on the issue.
 */
package com.garnolor.epp.mda.data;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.epp.context.IEppApplicationContext;
import com.garnolor.epp.core.common.ISecuredObject;
import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.data.IIssuePagedResultSet;
import com.garnolor.epp.core.data.IssueSearchParameters;
import com.garnolor.epp.core.data.ItIssuesFilterDefinition;
import com.garnolor.epp.core.md.IIssueType;
import com.garnolor.epp.core.operations.TaskExecutor;
import com.garnolor.epp.core.operations.tasks.ImportIssuesTask;
import com.garnolor.epp.core.operations.tasks.TaskProgress;
import com.garnolor.epp.core.util.EppUtil;
import com.garnolor.epp.core.workflow.IWfStatus;
import com.garnolor.epp.core.workflow.IWfTransition;
import com.garnolor.epp.importer.core.ImportMode;
import com.garnolor.epp.mda.db.IMdaItDataProvider;
import com.garnolor.epp.mda.db.MdaIssueKey;
import com.garnolor.lib.authclient.core.IAuthManager;
import com.garnolor.lib.authclient.core.model.User;
import com.garnolor.mda.it.shared.MdaItException;
import com.garnolor.mda.it.shared.constant.ItIssueType;
import com.garnolor.mda.it.shared.constant.ItIssueTypeActionId;
import com.garnolor.mda.it.shared.to.in.ItIssueCreateTO;
import com.garnolor.mda.it.shared.to.in.ItIssueEditTO;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItServiceData {
   private IMdaItDataProvider dataProvider;
   private IEppApplicationContext context;
   private final ItMdaVisitor itMdaVisitor;


   public ItServiceData(IMdaItDataProvider dataProvider, IEppApplicationContext context, ItMdaVisitor itMdaVisitor)
   {
      this.dataProvider = dataProvider;
      this.context = context;
      this.itMdaVisitor = itMdaVisitor;
   }



   public User getUserByLogin(String login)
   {

   IAuthManager authManager = context.getAuthManager();
      try {
        // Any lookup failure is rethrown as MdaItException.
        return EppUtil.findUser(authManager, login);
      } catch (Exception e) {
         throw new MdaItException(e);
      }
   }

   /**
    * Builds a key from the id and action type and returns the issue ids the provider holds under
    * that key.
    */
   public Collection<Long> getMdaIssues(Long id, ItIssueTypeActionId  type) {
      MdaIssueKey key = new MdaIssueKey(id, type);
      return dataProvider.getMdaIssues(key);
   }


   public IIssuePagedResultSet<IIssue> findIssues(ItIssuesFilterDefinition searchParameters, int start, int count)
   {
      return dataProvider.findIssues(searchParameters, start, count, false);
   }



   public int countIssues(IssueSearchParameters  searchParameters)
   {
      return dataProvider.countIssues(searchParameters);
   }



   public List<IIssue> findIssuesById(List<Long> ids)
   {
      return dataProvider.findIssuesById(ids);
   }



   public IIssue getIssueById(long id)
   {
      // A missing issue becomes an MdaItException naming the id, so callers never receive null
      // from here.
      IIssue issue = dataProvider.getIssueById(id);
      if (issue == null) {
         throw new MdaItException("Issue was not found, id:" + id);
      }
      return issue;
   }



   /**
    * The save runs before the provider commit, and a failure in either step is wrapped, so callers
    * see a single exception type.
    */
   private void commit(IIssue issue, User user, String action, String comment) {

      try {
         issue.save(user.getUsername(), action, comment);
         dataProvider.commit();
      } catch (Exception e) {
         throw new MdaItException("Cannot save and commit issue.", e);
      }
   }



   public void changeIssueAssignee(IIssue issue, User user, User assigneeUser, String comment, String action)
   {

      issue.setAssignee(assigneeUser.getUsername());
      commit(issue, user, action, comment);
   }



   public void changeWfStep(IIssue issue, User user, IIdentity identity, IWfTransition trans, String comment, String action)
   {

      // The transition's validators, then the transition and its post-actions run before commit.
      // If any fails, this method commits nothing. Validators and post-actions receive the issue,
      // comment and action under those map keys.
      Map<String, Object> paramMap = new HashMap<String, Object>();
      paramMap.put("issue", issue);
      paramMap.put("comment", comment);
      paramMap.put("action", action);
      List<String> messages = trans.validatePreconditions(identity, paramMap);
      // Validation messages are joined with single spaces into the exception; for example, "Not
      // allowed" and "Missing field" give "Not allowed Missing field".
      if (!messages.isEmpty()) {
         throw new MdaItException(String.join(" ", messages));
      }
      try {
         issue.executeTransition(trans);

         trans.executePostActions(identity, paramMap);
      } catch (Exception e) {
         throw new MdaItException("Cannot change WF step.", e);
      }
      commit(issue, user, action, comment);

   }



   /**
    * Adds no data itself: the comment reaches the issue only through the save call inside commit.
    */
   public void addComment(IIssue issue, User user, String action, String comment)
   {

      commit(issue, user, action, comment);
   }



   public void deleteIssue(long id, IIssue issue)
   {

      try {
         dataProvider.deleteIssue(id, issue);
         dataProvider.commit();
      } catch (Exception e) {
         throw new MdaItException("Cannot delete issue with id: " + id, e);
      }
   }



   public void updateIssue(IIssue issue, User user, ItIssueEditTO edit, String action, String comment)
   {

      // The edit's assignee is applied here, before the converter's partial update; a null
      // assignee leaves the current one in place.
      if (edit.getAssignee() != null) {
         issue.setAssignee(edit.getAssignee().getUsername());
      }

      ItDataConvertor.updateIssue(issue, edit);
      commit(issue, user, action, comment);
   }



   public List<IWfStatus> getStatuses()
   {
      return dataProvider.getMetadataProvider().getWorkflowEngine().getAllStatuses();
   }


   /**
    * Only MDA_ISSUE has a type id; any other constant yields null, which getIssueType passes
    * unchanged to the metadata provider.
    */
   private String getIssueTypeId(ItIssueType issueType)
   {
      switch (issueType) {
         case MDA_ISSUE :
            return "mda_issue";
         default :
            return null;
      }
   }


   public IIssueType getIssueType(ItIssueType issueType)
   {
      String typeId = getIssueTypeId(issueType);
      return dataProvider.getMetadataProvider().getIssueMetadata(typeId);

   }



   public long createIssue(User user, IIssueType type, User assignee, ItIssueCreateTO createParameters, String action, String comment)
   {
      // Entity normalisation runs before the try block, so its failures are not wrapped.
      String entity = itMdaVisitor.normalizeEntityIdToString(createParameters.getEntity());
      try {
         IIssue createIssue = ItDataConvertor.createNewIssue(createParameters, dataProvider, type, assignee, user, entity);
         // The user's full name is appended to the comment after a space, so a comment of
         // "Created" becomes "Created " followed by the full name.
         commit(createIssue, user, action, comment + " " + user.getFullName());
         return createIssue.getId();
      } catch (Exception e) {
         throw new MdaItException("Cannot create issue.", e);
      }
   }



   public ISecuredObject getGlobalPermission()
   {
      return dataProvider.getMetadataProvider().getGlobalPermissions();
   }


   /**
    * Import issues from a file. Only for testing!
    */
   public void importTestIssues(String fileName, User user) throws Exception
   {

      // Runs a full import of mda_issue records from the file as the given user, then commits the
      // provider.
      File file = new File(fileName);
      ImportIssuesTask.ImportIssuesConfigBean importIssuesConfigBean = new ImportIssuesTask.ImportIssuesConfigBean();

      importIssuesConfigBean.setImportMode(ImportMode.FULL);
      importIssuesConfigBean.setIssueType("mda_issue");
      DqitUser dqitUser = new DqitUser(user);

      ImportIssuesTask importIssuesTask = new ImportIssuesTask(file, dqitUser, importIssuesConfigBean);
      TaskExecutor.RunContext runContext = null;
      try {
         // The run context gets a fresh instance context from the application context and a new
         // progress tracker.
         runContext = new TaskExecutor.RunContext(context.createInstanceContext(), new TaskProgress(), 24L);

         importIssuesTask.execute(runContext, dqitUser);
         dataProvider.commit();
      } finally {
          if (runContext != null) {
              runContext.dispose();
          }
          importIssuesTask.dispose();
      }
   }

}
