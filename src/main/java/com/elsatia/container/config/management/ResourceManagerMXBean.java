/*
 * Exposes memory and open-file monitoring for the container. It provides read-only flags for low
 * memory, out of memory, high open files, too many open files, bad state and deadlock, plus the
 * times of the latest low-memory and high-open-files statuses. Thresholds and dump switches are
 * writable, and operations start, stop and force resource logging and the low-memory status. Each
 * getter and setter with a matching name and type forms one writable attribute, such as
 * MemoryUsageThreshold.
 */
package com.elsatia.container.config.management;

import com.elsatia.util.management.DisplayInfo;
import com.elsatia.util.management.OperationDisplayInfo;
import com.elsatia.util.management.ParameterDisplayInfo;
import com.elsatia.util.management.ServiceMXBean;

import java.util.Date;

import javax.management.MXBean;

@MXBean
@DisplayInfo("The resource manager for the container")
public interface ResourceManagerMXBean extends ServiceMXBean {


    @DisplayInfo("Whether or not the container is currently in a 'low memory' situation as defined by the currently configured memory threshold(s)")
    public boolean isLowMemory();

    @DisplayInfo("Whether or not an OutOfMemoryError has been thrown in the container")
    public boolean isOutOfMemory();

    @DisplayInfo("Whether or not an non recoverable error (i.e OutOfMemoryError or Too Many Open Files) has been thrown in the container")
    public boolean isAtomInBadState();

    /**
     * Read half of the writable MemoryUsageThreshold attribute, a percentage. Per the setter's
     * description, 0 or below and 100 or above disable it, so 85.0 arms the check and 100.0 turns
     * it off.
     */
    public double getMemoryUsageThreshold();

    @DisplayInfo("The currently defined memory usage threshold (as a percent) which triggers the 'low memory' status.  Setting to <= 0 or >= 100 disables this threshold")
    public void setMemoryUsageThreshold(@ParameterDisplayInfo(value="The new memory threshold", name="threshold")double threshold);

    @DisplayInfo("Whether or not low memory status should generate a heap dump.  Heap dumps will be generated in the current tmp directory of the atom process")
    public void setHeapDumpOnLowMemory(@ParameterDisplayInfo(value="Whether or not low memory status should generate a heap dump", name="heapDumpOnLowMemory")boolean heapDumpOnLowMemory);
    /**
     * Uses a get prefix on a boolean, and the MXBean rules still pair it with
     * setHeapDumpOnLowMemory as the attribute HeapDumpOnLowMemory.
     */
    public boolean getHeapDumpOnLowMemory();

    @DisplayInfo("Gets the latest time that the 'low memory' status was encountered")
    public Date getLastLowMemoryStatus();

    @DisplayInfo("Whether or not the container is currently in a 'high open files' situation as defined by the currently configured open files count threshold(s)")
    public boolean isHighOpenFiles();

    @DisplayInfo("Whether or not an Too-Many-Open-Files issue has been thrown in the container")
    public boolean isTooManyOpenFiles();

    /**
     * Read half of the OpenFilesCountThreshold attribute, a percentage of the maximum file
     * descriptor count. For a limit of 4096, a threshold of 75.0 corresponds to 3072 open files.
     */
    public double getOpenFilesCountThreshold();

    /**
     * Sets the threshold for the percentage of "Max File Descriptor count" reached.
     * @param threshold Threshold in %.
     */
    @DisplayInfo("The currently defined open files count threshold (as a percent) which triggers the 'high open files count' status.  Setting to <= 0 or >= 100 disables this threshold")
    public void setOpenFilesCountThreshold(@ParameterDisplayInfo(value="The new open files count threshold", name="threshold")double threshold);

    /**
     * Pairs with setGenerateOpenFileDump to form the writable GenerateOpenFileDump attribute.
     */
    public boolean isGenerateOpenFileDump();

    /**
     * Sets whether or not you want to generate open file dumps for Too-Many-Open-Files issues.
     */
    @DisplayInfo("Set whether or not too many open files status should generate a files usage dump.  Open files dumps will be generated in the working directory of the atom process")
    public void setGenerateOpenFileDump(@ParameterDisplayInfo(value="Whether or not too many open files status should generate a open files dump", name="generateOpenFileDump")boolean generateOpenFileDump);

    public boolean isMonitorOpenFileCount();

    /**
     * Set to true to monitor number of open files, else false.
     */
    @DisplayInfo("Set whether or not number of open files will be monitored")
    public void setMonitorOpenFileCount(@ParameterDisplayInfo(value="Whether or not too many open files will be monitored", name="monitorOpenFileCount")boolean monitorOpenFileCount);

    @DisplayInfo("Gets the latest time that the 'too many open files' status was encountered")
    public Date getLastHighOpenFileCountStatus();

    /**
     * Works together with getLogEndTime. Per the startLog parameter descriptions, startLog(60000,
     * 3600000) logs every minute and stops one hour after the call.
     */
    @DisplayInfo("The currently defined resource logging interval in milliseconds (output goes to resource<hostId>.log).  A value <= 0 indicates resource logging is disabled")
    public long getLogTimeInterval();

    @DisplayInfo("The end time for the current resource log.  Null if resource log is disabled or has no end time")
    public Date getLogEndTime();

    /**
     * Starts or updates resource logging if logInterval is greater than 0, else stops the resource logging.
     * Resource usage statistics are written to resource<hostId>.log.
     */
    @OperationDisplayInfo(value="Starts or updates the current resource log", impact=2)
    public void startLog(@ParameterDisplayInfo(value="The logging interval in milliseconds, <= 0 disables log", name="logInterval")long logInterval, @ParameterDisplayInfo(value="The length of time in milliseconds from the current time at which to stop logging, <= 0 means no end time", name="logLength")long logLength);

    /**
     * Per startLog's description, calling startLog with a logInterval of 0 or less also stops the
     * log.
     */
    @OperationDisplayInfo(value="Stops the current resource log", impact=2)
    public void stopLog();

    /**
     * Sets the value that isLowMemory reports, so low-memory handling can be switched on or off
     * without real memory pressure.
     */
    @OperationDisplayInfo(value="Forces the current 'low memory' status to the given value", impact=1)
    public void forceLowMemoryStatus(@ParameterDisplayInfo(value="The new 'low memory' status", name="isLowMemory")boolean isLowMemory);

    /**
     * A read-only flag, and no operation in this interface resets it.
     */
    @DisplayInfo("Whether or not a deadlock cycle has been detected in the container")
    public boolean isDeadlockDetected();
}
