package com.garnolor.epp.internal.workflow.core;

import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.epp.core.workflow.IWfConfig;
import com.garnolor.epp.core.workflow.IWorkflowEngine;
import com.garnolor.epp.internal.workflow.beans.WorkflowConfigBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Workflow engine configured from config.xml with the name of the workflow file. The file name is
 * resolved against the folder that configure receives (the folder of config.xml), unless that is
 * already a file.
 */
public class WorkflowEngine implements IWorkflowEngine {
	private String file;

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	@Override
	public IWfConfig configure(File baseDir) {
		File f = baseDir.isFile() ? baseDir : FilesystemUtils.combineFileNames(baseDir, file);
		WorkflowConfigBean bean = new WorkflowConfigBean();
		try (InputStream in = new FileInputStream(f)) {
			BeanUtil.setUpBean(bean, XmlDomUtil.createRootElementFromStream(in));
		} catch (Exception e) {
			throw new IllegalStateException("Failed to read workflow file '" + f + "': " + e, e);
		}
		return new WfConfigImpl(bean);
	}
}
