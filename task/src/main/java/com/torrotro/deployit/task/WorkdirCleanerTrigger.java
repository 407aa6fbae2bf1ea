/*
 * Listens to task execution events and, once a task reaches a final state, deletes every
 * registered work directory unless the keep flag has been set. Directories are collected at
 * construction, and step events are ignored. A failed deletion is logged and does not stop the
 * remaining directories from being deleted.
 */
package com.torrotro.deployit.task;

import com.torrotro.deployit.engine.spi.execution.NonRemotableExecutionStateListener;
import com.torrotro.deployit.engine.spi.execution.StepExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.TaskExecutionStateEvent;
import com.torrotro.deployit.repository.WorkDir;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkdirCleanerTrigger implements NonRemotableExecutionStateListener {

    /**
     * getWorkDirs returns this list itself, so any changes a caller makes to it alter which
     * directories get deleted.
     */
    private List<WorkDir> workDirs = new ArrayList<WorkDir>();
    /**
     * Defaults to false, so directories are deleted unless the setter is called before the final
     * task event arrives.
     */
    private boolean keepWorkdirsIntactOnTaskEnd;

    public WorkdirCleanerTrigger(WorkDir workDir) {
        workDirs.add(workDir);
    }

    /**
     * Unlike the single-directory constructor, this one logs each directory at debug level as it
     * is registered.
     */
    public WorkdirCleanerTrigger(List<WorkDir> workDir) {
        for(WorkDir aWorkDir : workDir) {
            logger.debug("Registering workdir [{}] for cleanup on task completion.", aWorkDir);
            workDirs.add(aWorkDir);
        }
    }

    public void stepStateChanged(StepExecutionStateEvent event) {
    }

    public void taskStateChanged(TaskExecutionStateEvent event) {
        // Only a transition into a final state triggers anything; intermediate state changes fall
        // through without effect.
        if (event.currentState().isFinal()) {
            if(!isKeepWorkdirsIntactOnTaskEnd()){
                logger.info("Cleaning Workdirs [{}] for task [{}]", workDirs, event.task().getId());   
                cleanWorkdirs();
            } else {
                logger.info("Workdirs [{}] are kept intact for task [{}]", workDirs, event.task().getId());
            }
        }
    }

    private void cleanWorkdirs() {
        for (WorkDir workDir : workDirs) {
            try {
                workDir.delete();
            } catch (RuntimeException re) {
                logger.error("Failed to clean WorkDir [{}]", workDir);
            }
        }
    }

    public List<WorkDir> getWorkDirs() {
        return workDirs;
    }

    public boolean isKeepWorkdirsIntactOnTaskEnd() {
        return keepWorkdirsIntactOnTaskEnd;
    }

    public void setKeepWorkdirsIntactOnTaskEnd(boolean keepWorkdirsIntactOnTaskEnd) {
        this.keepWorkdirsIntactOnTaskEnd = keepWorkdirsIntactOnTaskEnd;
    }
    
    private static final Logger logger = LoggerFactory.getLogger(WorkdirCleanerTrigger.class);

}
