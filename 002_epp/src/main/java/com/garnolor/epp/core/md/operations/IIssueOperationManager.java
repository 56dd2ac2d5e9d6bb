package com.garnolor.epp.core.md.operations;

import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.md.IMdProvider;

/**
 * Interface responsible for validating and updating {@link IIssue} and interpretation of edited custom attributes values from data modification view.
 */
public interface IIssueOperationManager {

    /**
     * Validates issue according to its MD definition. 
     * @param issue issue instance
     * @param mdProvider metadata provider for entity definitions
     */
    void validate(IIssue issue, IMdProvider mdProvider);
    
    /**
     * Fixes issue if condition stated in MD for issue is not satisfied.
     * 
     * @param issue issue instance
     * @param attributeProvider attribute provider to transform attribute of format entityName.attribute to value stored in variable
     */
    void updateIssue(IIssue issue, IAttributeProvider<String> attributeProvider);
    
    /**
     * Returns true if database record of DQIT issue have issue state FIXED
     * @param issue issue
     * @return is fixed
     */
    boolean isFixed(IIssue issue);

}
