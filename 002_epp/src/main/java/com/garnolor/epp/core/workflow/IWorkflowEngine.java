package com.garnolor.epp.core.workflow;

import java.io.File;

/**
 * The workflow engine has one public method which serves as the initialisation routine. It is provided with the
 * appropriate workflow configuration file, processes this configuration and turns it into a set of
 * {@link IWfStatus}es, {@link IWfStep}s and {@link IWfTransition}s.
 *
 */
public interface IWorkflowEngine {

  /**
   * Configures the workflow engine with the given file which contains the initial configuration data.
   *
   * @param workflowFile The file containing all required information to configure the workflow engine.
   * @return The result of the configuration process.
   */
  public IWfConfig configure(File workflowFile);

}
