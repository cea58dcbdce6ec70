/*
 * Watches the JVM for heap pressure, open file descriptor pressure and deadlocks, and can write
 * periodic resource samples to a comma-separated log. Low memory is raised either by heap pool
 * threshold notifications arriving through a listener on the memory bean, or by a check that runs
 * every minute and also covers open files. Both statuses are cleared only after five minutes with
 * no new mark. Out-of-memory and too-many-open-files errors are caught by the static logging
 * handler, which sets static flags; the periodic check then turns each flag into one callback per
 * instance. The constructor reads settings, registerInstance runs initialize in the background,
 * and stop cancels the scheduled work.
 */
package com.elsatia.container.config;

import com.elsatia.container.config.deadlock.DeadlockHandler;
import com.elsatia.container.config.management.ManagementUtil;
import com.elsatia.container.config.management.ResourceManagerMXBean;
import com.elsatia.util.ByteUnit;
import com.elsatia.util.ExecutorUtil;
import com.elsatia.util.FileUtil;
import com.elsatia.util.IOUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.ProgramExecUtility;
import com.elsatia.util.StringUtil;
import com.elsatia.util.management.Service;
import com.elsatia.util.retry.PhasedRetry;
import com.elsatia.util.retry.RetryStrategy;
import com.elsatia.util.retry.Retryable;
import com.sun.management.UnixOperatingSystemMXBean;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.ErrorManager;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

public class ResourceManager implements ResourceManagerMXBean, Service {

  private static final Logger logger = Logger.getLogger("com.elsatia.container.config");

  public static final String SERVICE_NAME = "ResourceManager";

  /**
   * Container property keys: the thresholds and dump and monitoring flags are read in the
   * constructor, and the two log keys are read in initialize.
   */
  private static final String LOWMEM_THRESHOLD_KEY = "com.elsatia.container.resource.lowMemoryThreshold";

  private static final String LOW_OPEN_FILES_THRESHOLD_KEY = "com.elsatia.container.resource.lowOpenFilesThreshold";

  private static final String HEAP_DUMP_KEY = "com.elsatia.container.resource.heapDumpOnLowMemory";
  private static final String OPEN_FILES_DUMP_KEY = "com.elsatia.container.resource.dumpToFileOnLowOpenFiles";

  private static final String MONITOR_OPEN_FILES_KEY = "com.elsatia.container.resource.monitorOpenFileCount";

  private static final String LOG_INTERVAL_KEY = "com.elsatia.container.resource.logTimeInterval";

  private static final String LOG_LENGTH_KEY = "com.elsatia.container.resource.logTimeLength";

  /**
   * A threshold of 0 turns a check off, because both periodic checks act only when the computed
   * byte or descriptor threshold is above 0.
   */
  private static final double DISABLED_THRESHOLD = 0;

  /**
   * Default low mem threshold % usage if >= MAX_MEM_THRESHOLD
   */
  private static final double DEFAULT_LOWMEM_UPPER_THRESHOLD = 90;

  /**
   * Default low mem threshold % usage if <= MIN_MEM_THRESHOLD
   */
  private static final double DEFAULT_LOWMEM_LOWER_THRESHOLD = 60;

  /**
   * These heap size bounds are the end points for scaling the default threshold in
   * getDefaultLowMemoryThreshold.
   */
  private static final long MAX_MEM_THRESHOLD = ByteUnit.GB(4);
  private static final long MIN_MEM_THRESHOLD = ByteUnit.MB(512);

  /**
   * An interval of 0 or less creates no ResLogger, because updateLogImpl schedules one only when
   * the interval is above 0.
   */
  private static final long DISABLED_LOG_INTERVAL = 0;

  /**
   * The value MemoryUsage reports when a size is undefined.
   */
  private static final long UNDEFINED_MEMORY = -1;

  /**
   * A length of 0 or less means logging never ends on its own.
   */
  private static final long NO_LOG_LENGTH = 0;

  /**
   * With this end time, the check logTime > _logEndTime is never true, and getLogEndTime returns
   * null.
   */
  private static final long NO_LOG_END_TIME = Long.MAX_VALUE;

  /**
   * In minutes; used both as the first delay and as the delay between runs of the status check.
   */
  private static final long UPDATE_DELAY = 1L;

  /**
   * Amount of time after low mem/too many open files before turning off the problem status
   */
  private static final long BAD_STATE_DISABLE_DELAY = 300000L;

  /**
   * The HotSpot diagnostic MBean is invoked to dump the heap. ObjectName's constructor throws a
   * checked exception, so it is built in the static block, and any failure there makes class setup
   * fail.
   */
  private static final ObjectName HOTSPOT_BEAN_NAME;
  
  /**
   * The operation takes (String file, boolean live). generateHeapDump passes TRUE, so only live
   * objects are written.
   */
  private static final String HOTSPOT_DUMP_METHOD_NAME = "dumpHeap";
  
  private static final String[] HOTSPOT_DUMP_METHOD_PARAMS = new String[] { String.class.getName(), 
      boolean.class.getName() };

  /**
   * Prefix and suffix passed to File.createTempFile, which only supplies a unique dump file name.
   */
  private static final String HEAP_DUMP_PREFIX = "atom_";
  
  private static final String HEAP_DUMP_SUFFIX = ".hprof";

  /**
   * The log file name is this prefix, then the host id suffix from ContainerUtil, then
   * LOG_FILE_SUFFIX, placed in _logDir.
   */
  private static final String LOG_FILE_PREFIX = "resource";

  private static final String LOG_FILE_SUFFIX = ".log";

  /**
   * Written only when the log file is new. It goes through Formatter.format, so %n becomes the
   * platform line separator.
   */
  private static final String LOG_HEADERS = "TIME_MS,VM_MEM_FREE,SYS_MEM_USED,CPU_TIME_NS%n";

  /**
   * Columns in order: wall-clock millis, Runtime.freeMemory, Runtime.totalMemory, and process CPU
   * nanoseconds (0 when not available).
   */
  private static final String LOG_LINE_FORMAT = "%d,%d,%d,%d%n";

  /**
   * OutOfMemoryError message that is not treated as a bad state.
   */
  private static final String ARRAY_SIZE_EXCEEDS_LIMIT = "Requested array size exceeds VM limit";

  /**
   * Matched case-insensitively inside IOException messages, and only on Unix-like systems.
   */
  private static final String TOO_MANY_OPEN_FILES = "Too many open files";

  /**
   * Base name of the script that generateOpenFilesDump resolves in the bin directory and runs.
   */
  private static final String DUMP_OPEN_FILES_SCRIPT_NAME = "dumpopenfiles";

  /**
   * Frequency of deadlock detector in minutes
   */
  private static final long DEADLOCK_DETECTOR_INTERVAL = 5;

  /**
   * A percentage of the maximum file descriptor count.
   */
  private static final double DEFAULT_OPEN_FILES_THRESHOLD = 90.0;

  /**
   * The problem message to display if an OOME or TMOF has been detected
   */
  public static final String MSG_ATOM_PERFORMANCE_WARNING = "the atom's performance may be degraded and/or erratic and should be restarted as soon as possible";

  static {
    // If the name cannot be built, the RuntimeException makes ResourceManager fail to initialize,
    // so HOTSPOT_BEAN_NAME is always set once the class is usable.
    try {
      HOTSPOT_BEAN_NAME = new ObjectName("com.sun.management:type=HotSpotDiagnostic");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * A shared logging handler. It writes nothing; publish only sets the static OOME and
   * too-many-files flags from the throwables in the records it receives.
   */
  public static final Handler BAD_STATE_DETECTOR = new IssueDetector();
  /**
   * The issue kind passed to BadStateCallback; toString gives the readable name.
   */
  public static enum IssueType {
    OOME("OutOfMemoryError"), TOO_MANY_OPEN_FILES("Too-Many-Open-Files");

    @Override
    public String toString() {
      return _issueName;
    };

    private final String _issueName;

    IssueType(String name) {
      _issueName = name;
    }

  }

  /**
   * Static, so it is shared by every instance. Only IssueDetector sets it, and no shown code
   * clears it. It is volatile because logging threads write it and the scheduler thread reads it.
   */
  private static volatile boolean OOME_DETECTED = false;

  /**
   * Works the same way as OOME_DETECTED, but for too-many-open-files IOExceptions.
   */
  private static volatile boolean TOO_MANY_FILES_DETECTED = false;
  /**
   * Computed once. Open file counts come only from UnixOperatingSystemMXBean, so this gates open
   * file monitoring and the too-many-open-files check.
   */
  private static final boolean IS_NIX_BASED_CONTAINER = ManagementFactory.getOperatingSystemMXBean() instanceof UnixOperatingSystemMXBean;

  /**
   * One detector shared by all instances; each instance's initialize schedules its runnable on the
   * shared executor.
   */
  private static final DeadlockHandler DEADLOCK_DETECTOR = new DeadlockHandler();
  /**
   * Created lazily by getResourceExecutor under the class lock; stop leaves it running.
   */
  private static ScheduledExecutorService RESOURCE_EXECUTOR;

  private final ContainerConfig _config;
  private final MemoryMXBean _memBean = ManagementFactory.getMemoryMXBean();
  private final OperatingSystemMXBean _operatingMXBean = ManagementFactory.getOperatingSystemMXBean();
  private final File _logDir;

  /**
   * May be null, in which case a detected bad state is logged at SEVERE.
   */
  private final BadStateCallback _badStateCallback;

  // updates occur on many different threads
  private volatile double _memUsageThreshold;
  /**
   * Millis of the most recent low memory mark. 0 means never, and getLastLowMemoryStatus then
   * returns null; the five-minute clearing delay is counted from here.
   */
  private volatile long _lastMemoryNotif;
  /**
   * Set by setLowMemoryStatus and cleared only by possiblyUnsetLowMemoryStatus, both synchronized.
   */
  private volatile boolean _lowMemory;
  private volatile boolean _heapDumpOnLowMemory;
  /**
   * Same role as _lastMemoryNotif, for the high open files status.
   */
  private volatile long _lastOpenFilesNotif;
  private volatile double _openFileCountUsageThreshold;
  private volatile boolean _highOpenFiles;
  private volatile boolean _generateOpenFileDump;
  /**
   * True only if the property allowed it, the caller allowed it and the system is Unix-like; this
   * keeps the cast in updateOpenFilesStatus valid.
   */
  private volatile boolean _monitorOpenFileCount;

  /**
   * Millis between log samples, where 0 means off. updateLogImpl compares it to the requested
   * interval to decide whether to replace the logger.
   */
  private volatile long _logInterval;
  /**
   * Wall-clock millis after which ResLogger.run closes the logger.
   */
  private volatile long _logEndTime = NO_LOG_END_TIME;

  /**
   * Read and written only inside the periodic status task, which never runs two at once. Once the
   * callback returns normally it is not called again; if it throws, the next run tries again.
   */
  private boolean _oomeHandled;
  private boolean _tooManyOpenFilesHandled;
  /**
   * Null when not scheduled; initialize schedules only when null, so calling it twice does not
   * schedule twice.
   */
  private ScheduledFuture<?> _containerStateWatcherFuture;
  /**
   * The active logger, or null. It is replaced only under the instance lock in updateLogImpl.
   */
  private ResLogger _resLogger;
  /**
   * Created once per instance, so repeated initialize calls do not register a second listener.
   */
  private NotificationListener _listener;
  private ScheduledFuture<?> _deadlockWatcherFuture;

  /**
   * Retry strategy that the Retryable in generateOpenFilesDump uses to run the script.
   */
  public final static RetryStrategy MEDIUM_RETRY = new PhasedRetry(10, new int[] {1,2});

  /**
   * Called on the status check thread, at most once per issue per instance unless it throws.
   */
  public interface BadStateCallback {
    void call(IssueType issue);
  }
  public ResourceManager(ContainerConfig config, BadStateCallback issueCallback, boolean allowOpenFileMonitoring,
                         boolean defaultMonitorOpenFileCount) {
    // Uses the container's logs directory as the resource log location.
    this(config, config.getLogsDirectory(), issueCallback, allowOpenFileMonitoring, defaultMonitorOpenFileCount);
  }

  /**
   * Only reads settings; no listener or task exists until initialize runs.
   * getDefaultLowMemoryThreshold can use _memBean here because field initializers run before the
   * constructor body.
   */
  public ResourceManager(ContainerConfig config, File logDir, BadStateCallback issueCallback,
                         boolean allowOpenFileMonitoring, boolean defaultMonitorOpenFileCount) {
    _config = config;
    _logDir = logDir;
    _badStateCallback = issueCallback;

    // Out-of-range values, including a default that falls out of range, become 0 and disable the
    // check.
    _memUsageThreshold = checkThresholdRange(_config.getDoubleContainerProperty(LOWMEM_THRESHOLD_KEY, getDefaultLowMemoryThreshold()));
    _openFileCountUsageThreshold = checkThresholdRange(_config.getDoubleContainerProperty(LOW_OPEN_FILES_THRESHOLD_KEY, DEFAULT_OPEN_FILES_THRESHOLD));
    _heapDumpOnLowMemory = _config.getBooleanContainerProperty(HEAP_DUMP_KEY, false);
    _generateOpenFileDump = _config.getBooleanContainerProperty(OPEN_FILES_DUMP_KEY, false);
    _monitorOpenFileCount = _config.getBooleanContainerProperty(MONITOR_OPEN_FILES_KEY, defaultMonitorOpenFileCount) &&
            allowOpenFileMonitoring && IS_NIX_BASED_CONTAINER;

  }

  /**
   * Returns the service registered under SERVICE_NAME, which registerInstance puts there.
   */
  public static ResourceManager getInstance(ContainerConfig config) {
    return (ResourceManager) config.getService(SERVICE_NAME);
  }

  /**
   * Registers the service right away but runs initialize on a background task, so the listener and
   * watchers may not exist yet when this returns.
   */
  public ResourceManager registerInstance() {
    ManagementUtil.checkControlPermission();
    getConfig().getServiceRegistry().register(this);

    // Startup in background thread.
    ContainerUtil.executeBackgroundTask(new Runnable() {
      @Override
      public void run() {
        initialize();
      }
    });
    return this;
  }

  /**
   * Figure out the low mem threshold based on the max heap size. If the max is bigger than 4 GB, use 90% usage. If
   * max is smaller than 512 MB, use 60% usage. In between, scale from 60% to 90%.
   * 
   * @return initial % usage threshold for low memory
   */
  private double getDefaultLowMemoryThreshold() {
    // getMax returns -1 when undefined, which falls into the <= MIN_MEM_THRESHOLD branch and gives
    // 60.
    long maxHeap = _memBean.getHeapMemoryUsage().getMax();
    if (maxHeap >= MAX_MEM_THRESHOLD) {
      return DEFAULT_LOWMEM_UPPER_THRESHOLD;
    }
    if (maxHeap <= MIN_MEM_THRESHOLD) {
      return DEFAULT_LOWMEM_LOWER_THRESHOLD;
    }
    // Linear interpolation. For a 2 GB max: (2048-512)/(4096-512) = 0.4286, times 30, plus 60
    // gives about 72.86 percent. The ratio is the same whatever byte unit ByteUnit uses.
    return ((double) (maxHeap - MIN_MEM_THRESHOLD) / (MAX_MEM_THRESHOLD - MIN_MEM_THRESHOLD))
        * (DEFAULT_LOWMEM_UPPER_THRESHOLD - DEFAULT_LOWMEM_LOWER_THRESHOLD) + DEFAULT_LOWMEM_LOWER_THRESHOLD;
  }

  /**
   * Synchronized and guarded by null checks, so running it again only re-applies pool thresholds
   * and the log settings.
   */
  private synchronized void initialize() {
    // Pool thresholds are set before the listener is added, so notifications use the configured
    // percentage.
    setPoolUsageThresholds();

    if (_listener == null) {
      // 1 per resource manager
      _listener = new NotificationListener() {
        @Override
        public void handleNotification(Notification notif, Object obj) {
          handleMemoryNotification(notif, obj);
        }
      };
      ((NotificationEmitter) _memBean).addNotificationListener(_listener, null, null);
    }

    // Task to actively check the memory status. Once low on memory, notification might be sent each time
    // a pool's collection a threshold is crossed. Can do this here to avoid many notif being sent.
    if (_containerStateWatcherFuture == null) {
      // scheduleWithFixedDelay never overlaps runs. The memory check runs before the open files
      // check, so a slow heap dump delays the open files check.
      _containerStateWatcherFuture = getResourceExecutor().scheduleWithFixedDelay(new Runnable() {
        @Override
        public void run() {
          updateMemoryStatus();
          updateOpenFilesStatus();
        }
      }, UPDATE_DELAY, UPDATE_DELAY, TimeUnit.MINUTES);
    }

    if (_deadlockWatcherFuture == null) {
      // The deadlock runnable first runs after five minutes, then every five minutes after each
      // run ends.
      _deadlockWatcherFuture = getResourceExecutor().scheduleWithFixedDelay(DEADLOCK_DETECTOR.getDeadlockDetectorThread(), DEADLOCK_DETECTOR_INTERVAL, DEADLOCK_DETECTOR_INTERVAL, TimeUnit.MINUTES);
    }

    // With the property defaults (interval 0, length 0), no resource log is started.
    updateLogImpl(_config.getLongContainerProperty(LOG_INTERVAL_KEY, DISABLED_LOG_INTERVAL),
        _config.getLongContainerProperty(LOG_LENGTH_KEY, NO_LOG_LENGTH));
  }

  protected ContainerConfig getConfig() {
    return _config;
  }

  public String getName() {
    return SERVICE_NAME;
  }

  @Override
  public double getMemoryUsageThreshold() {
    return _memUsageThreshold;
  }

  /**
   * Out-of-range values become 0. Pool thresholds are re-applied only on a change; the periodic
   * check reads the new value on its next run.
   */
  @Override
  public synchronized void setMemoryUsageThreshold(double threshold) {
    ManagementUtil.checkControlPermission();
    threshold = checkThresholdRange(threshold);
    if (threshold != _memUsageThreshold) {
      _memUsageThreshold = threshold;
      setPoolUsageThresholds();
    }
  }

  @Override
  public boolean getHeapDumpOnLowMemory() {
    return _heapDumpOnLowMemory;
  }

  @Override
  public void setHeapDumpOnLowMemory(boolean heapDumpOnLowMemory) {
    ManagementUtil.checkControlPermission();
    _heapDumpOnLowMemory = heapDumpOnLowMemory;
  }

  @Override
  public Date getLastLowMemoryStatus() {
    // Copied to a local so the test and the Date use the same value.
    long time = _lastMemoryNotif;
    return time > 0 ? new Date(time) : null;
  }

  @Override
  public double getOpenFilesCountThreshold() {
    return _openFileCountUsageThreshold;
  }

  /**
   * No pool update is needed; updateOpenFilesStatus reads the field each run.
   */
  @Override
  public synchronized void setOpenFilesCountThreshold(double threshold) {
    ManagementUtil.checkControlPermission();
    threshold = checkThresholdRange(threshold);
    if (threshold != _openFileCountUsageThreshold) {
      _openFileCountUsageThreshold = threshold;
    }
  }

  @Override
  public boolean isGenerateOpenFileDump() {
    return _generateOpenFileDump;
  }

  @Override
  public void setGenerateOpenFileDump(boolean generateOpenFileDump) {
    _generateOpenFileDump = generateOpenFileDump;
  }

  @Override
  public boolean isMonitorOpenFileCount() {
    return _monitorOpenFileCount;
  }

  /**
   * Forced to false on non-Unix systems, whatever is passed in.
   */
  @Override
  public void setMonitorOpenFileCount(boolean monitorOpenFileCount) {
    _monitorOpenFileCount = monitorOpenFileCount && IS_NIX_BASED_CONTAINER;
  }

  @Override
  public Date getLastHighOpenFileCountStatus() {
    long time = _lastOpenFilesNotif;
    return time > 0 ? new Date(time) : null;
  }

  @Override
  public long getLogTimeInterval() {
    return _logInterval;
  }

  @Override
  public Date getLogEndTime() {
    long endTime = _logEndTime;
    if (endTime == NO_LOG_END_TIME) {
      return null;
    }

    return new Date(endTime);
  }

  @Override
  public void startLog(long logInterval, long logLength) {
    ManagementUtil.checkControlPermission();
    updateLogImpl(logInterval, logLength);
  }

  @Override
  public void stopLog() {
    ManagementUtil.checkControlPermission();
    updateLogImpl(DISABLED_LOG_INTERVAL, NO_LOG_LENGTH);
  }

  @Override
  public void forceLowMemoryStatus(boolean isLowMemory) {
    ManagementUtil.checkControlPermission();
    if (isLowMemory) {
      if (setLowMemoryStatus()) {
        logger.warning("Forced low memory");

        if (_heapDumpOnLowMemory) {
          generateHeapDump();
        }
      }
    } else if (possiblyUnsetLowMemoryStatus(0L, true)) {
      logger.info("Forced returning to acceptable memory usage");
    }

  }

  @Override
  public boolean isDeadlockDetected() {
    return DEADLOCK_DETECTOR.isDeadlockDetected();
  }

  private synchronized void updateLogImpl(long logInterval, long logLength) {
    // update the log end time regardless of whether the interval changed.
    if (logLength <= 0) {
      _logEndTime = NO_LOG_END_TIME;
    } else {
      // don't bother checking for overflow, we want a 292 million year limit
      _logEndTime = System.currentTimeMillis() + logLength;
    }

    if (_logInterval == logInterval) {
      return;
    }
    // The old logger is closed, which also cancels its schedule, before a new one is made, so two
    // loggers never write the file at once.
    IOUtil.closeQuietly(_resLogger);
    _resLogger = null;
    _logInterval = logInterval;

    if (logInterval > 0) {
      try {
        // The constructor opens the file; an IOException goes to the catch, which resets all log
        // state to disabled.
        _resLogger = new ResLogger();
        // this is scheduled in a scheduler AtomResource
        _resLogger.setFuture(getResourceExecutor().scheduleAtFixedRate(_resLogger, 0, logInterval, TimeUnit.MILLISECONDS));
      } catch (Exception e) {
        logger.log(Level.WARNING, "Could not start the resource logger", e);
        _logInterval = DISABLED_LOG_INTERVAL;
        _logEndTime = NO_LOG_END_TIME;
        IOUtil.closeQuietly(_resLogger);
        _resLogger = null;
      }
    }
  }

  /**
   * Stops the timer task, but leaves the thread pool in case this instance is started again.
   */
  public synchronized void stop() {
    // The listener, pool thresholds and shared executor are left in place; since the futures
    // become null, initialize can schedule again.
    ManagementUtil.checkControlPermission();

    if (_containerStateWatcherFuture != null) {
      _containerStateWatcherFuture.cancel(true);
      _containerStateWatcherFuture = null;
    }

    if (_deadlockWatcherFuture != null) {
      _deadlockWatcherFuture.cancel(true);
      _deadlockWatcherFuture = null;
    }

    // Also stops the resource log and clears its end time.
    updateLogImpl(DISABLED_LOG_INTERVAL, NO_LOG_LENGTH);
  }

  @Override
  public boolean isLowMemory() {
    return _lowMemory;
  }

  @Override
  public boolean isOutOfMemory() {
    // when an OOM error is thrown, the VM may not recover,
    // so this flag shall never be reset back
    return OOME_DETECTED;
  }

  @Override
  public boolean isTooManyOpenFiles() {
    return TOO_MANY_FILES_DETECTED;
  }

  @Override
  public boolean isAtomInBadState() {
    // Either static flag counts, so an error seen by one instance's handler affects every
    // instance.
    return OOME_DETECTED || TOO_MANY_FILES_DETECTED;
  }

  @Override
  public boolean isHighOpenFiles() {
    return _highOpenFiles;
  }

  private void updateOpenFilesStatus() {

    // un-recoverable status
    if(!_tooManyOpenFilesHandled && TOO_MANY_FILES_DETECTED) {
      try {
        if(_generateOpenFileDump) {
          generateOpenFilesDump();
        }

        if (_badStateCallback != null) {
          _badStateCallback.call(IssueType.TOO_MANY_OPEN_FILES);
        } else {
          logger.log(Level.SEVERE, "Too Many Open Files detected: "
              + MSG_ATOM_PERFORMANCE_WARNING);
        }
        _tooManyOpenFilesHandled = true;
      } catch (Throwable t) {
        logger.log(Level.WARNING, "Failed handling Too Many Open Files error",
            t);
      }
    }

    // recoverable status. Monitor for current usage
    if(!_monitorOpenFileCount) {
      return;
    }

    // The cast holds because _monitorOpenFileCount can only be true on Unix-like systems.
    long currentNumberOfOpenFiles = ((UnixOperatingSystemMXBean) _operatingMXBean).getOpenFileDescriptorCount();
    long maxOpenFiles = ((UnixOperatingSystemMXBean) _operatingMXBean).getMaxFileDescriptorCount();

    // Example: a max of 4096 at 90 percent gives 3686, and a count of 3686 or more triggers (>=).
    // A 0 percent threshold gives 0, which skips the check.
    long threshold = (long) (maxOpenFiles * (_openFileCountUsageThreshold / 100));
    if(threshold > 0 && currentNumberOfOpenFiles >= threshold) {
      // Only the false-to-true change logs and dumps; later high readings just refresh the
      // timestamp, which pushes back the clearing.
      if (setHighOpenFilesStatus()) {
        logger.warning("High usage on open files: " + currentNumberOfOpenFiles
            + " of max " + maxOpenFiles);
        if(_generateOpenFileDump) {
          generateOpenFilesDump();
        }
      }

    } else if (_highOpenFiles) {
      // don't want to unset the high open files status immediately,
      // so wait for the delay to elapse before deciding.
      long now = System.currentTimeMillis();
      // This check is unlocked; the synchronized unset checks again under the lock in case a new
      // mark arrived in between.
      if(hasHighOpenFilesDelayElapsed(now)) {
        if(possiblyUnsetHighOpenFilesStatus(now, false)){
          logger.info("Returning to acceptable open files usage");
        }
      }
    }
  }

  /**
   * Sets the low memory flag if heap usage has exceeded the set threshold. If an OOME is thrown, that's a bad enough
   * state that a callback is invoked.
   */
  private void updateMemoryStatus() {

    // un-recoverable status
    if (!_oomeHandled && OOME_DETECTED) {
      try {
        if (_badStateCallback != null) {
          _badStateCallback.call(IssueType.OOME);
        } else {
          logger.log(Level.SEVERE, "OutOfMemoryError detected: "
              + MSG_ATOM_PERFORMANCE_WARNING);
        }
        _oomeHandled = true;
      } catch (Throwable t) {
        logger.log(Level.WARNING, "Failed handling OutOfMemoryError", t);
      }
    }

    // recoverable status. Monitor for current usage
    MemoryUsage usage = _memBean.getHeapMemoryUsage();
    long used = usage.getUsed();
    long max = usage.getMax();
    // Undefined sizes skip the recoverable check; the threshold math needs a real max.
    if (used == UNDEFINED_MEMORY || max == UNDEFINED_MEMORY) {
      return;
    }

    // Example: a max of 1,000,000,000 bytes at 72.86 percent gives 728,600,000. Usage must be
    // strictly above it, unlike the >= used for open files.
    long threshold = (long) (max * (_memUsageThreshold / 100));
    if (threshold > 0 && used > threshold) {
      if (setLowMemoryStatus()) {
        logger.warning("Low memory: " + usage);

        if (_heapDumpOnLowMemory) {
          // Runs on the scheduler thread, so the dump holds up this run and the open files check
          // after it.
          generateHeapDump();
        }
      }
    } else if (_lowMemory) {
      // _lowMemory might have been set asynchronously in the notification.
      // don't want to unset it immediately,
      // so wait for the delay to elapse before deciding.
      long now = System.currentTimeMillis();
      // A notification may have refreshed _lastMemoryNotif; the delay is checked again under the
      // lock in possiblyUnsetLowMemoryStatus.
      if (hasLowMemDelayElapsed(now)) {
        if (possiblyUnsetLowMemoryStatus(now, false)) {
          logger.info("Returning to acceptable memory usage");
        }
      }
    }
  }

  /**
   * Sets the low mem status on usage or collection usage threshold notifications.
   */
  private void handleMemoryNotification(Notification notif, Object obj) {
    // Runs on the notification thread. A null notification or any other type, for example a
    // non-threshold memory event, is ignored.
    String type = notif != null ? notif.getType() : null;
    if (!MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED.equals(type)
        && !MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED.equals(type)) {
      return;
    }

    if (setLowMemoryStatus()) {
      // For threshold notifications the user data is the CompositeData form of
      // MemoryNotificationInfo.
      MemoryNotificationInfo memInfo = MemoryNotificationInfo.from((CompositeData) notif.getUserData());
      logger.warning("Low memory in memory pool " + memInfo.getPoolName() + ": " + memInfo.getUsage());

      if (_heapDumpOnLowMemory) {
        // The dump is run on a background task so notification delivery is not blocked.
        ContainerUtil.executeBackgroundTask(new Runnable() {
          @Override
          public void run() {
            generateHeapDump();
          }
        });
      }
    }
  }

  // Must only be called to set the low mem status
  private synchronized boolean setLowMemoryStatus() {
    // set true to detect race
    boolean firstNotif = false;
    // Returns true only on the false-to-true change, so callers log and dump once per low memory
    // episode.
    if (!_lowMemory) {
      firstNotif = true;
    }
    long now = System.currentTimeMillis();
    // must update first
    if (now > _lastMemoryNotif) {
      _lastMemoryNotif = now;
    }
    _lowMemory = true;
    return firstNotif;
  }

  /**
   * Same rules as setLowMemoryStatus, for the high open files status and its timestamp.
   */
  private synchronized boolean setHighOpenFilesStatus() {
      // set true to detect race
      boolean firstNotif = false;
      if (!_highOpenFiles) {
          firstNotif = true;
      }
      long now = System.currentTimeMillis();
      // must update first
      if (now > _lastOpenFilesNotif) {
          _lastOpenFilesNotif = now;
      }
      _highOpenFiles = true;
      return firstNotif;

  }

  // Must only be called to clear the low mem status
  // @returns true if set from true -> false
  private synchronized boolean possiblyUnsetLowMemoryStatus(long now, boolean force) {
    // force skips the delay check; otherwise the delay is checked again under the lock. Returns
    // true only when the status actually changes from true to false.
    if (_lowMemory && (force || hasLowMemDelayElapsed(now))) {
      _lowMemory = false;
      return true;
    }
    return false;
  }

  private synchronized boolean possiblyUnsetHighOpenFilesStatus(long now, boolean force) {
      // Same rules as possiblyUnsetLowMemoryStatus, for open files.
      if (_highOpenFiles && (force || hasHighOpenFilesDelayElapsed(now))) {
          _highOpenFiles = false;
          return true;
      }
      return false;

  }

  private void setPoolUsageThresholds() {
    // Example: a heap pool with a 100 MB max at 90 percent gets both thresholds set to 94,371,840
    // bytes.
    double usageFraction = _memUsageThreshold / 100.0;
    for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
      // Only heap pools with a defined max that support both threshold kinds are changed; the rest
      // keep their current thresholds.
      if (pool.getType() != MemoryType.HEAP) {
        continue;
      }
      long max = pool.getUsage().getMax();
      if (max == UNDEFINED_MEMORY) {
        continue;
      }
      // Actually rely on the notification listener to set the low mem status.

      // Set the collection threshold as a backup
      if (!pool.isCollectionUsageThresholdSupported() || !pool.isUsageThresholdSupported()) {
        continue;
      }
      long threshold = (long) (max * usageFraction);
      // With a 0 percent setting this writes 0, which disables that pool's threshold checks.
      pool.setCollectionUsageThreshold(threshold);

      // set the usage threshold, which is really what we want, since
      // there is no way to lock the pool so the low mem status will go
      // out of sync.
      pool.setUsageThreshold(threshold);
    }

  }

  private boolean hasLowMemDelayElapsed(long now) {
    // Strictly more than five minutes: with a last mark at 0, a now of 300000 has not elapsed and
    // 300001 has.
    return now - _lastMemoryNotif > BAD_STATE_DISABLE_DELAY;
  }

  private boolean hasHighOpenFilesDelayElapsed(long now) {
    return now - _lastOpenFilesNotif > BAD_STATE_DISABLE_DELAY;
  }

  private static double checkThresholdRange(double threshold) {
    // Examples: 95.5 is kept, while 100, 0 and -5 all become 0 (disabled).
    if (threshold <= 0 || threshold >= 100) {
      threshold = DISABLED_THRESHOLD;
    }
    return threshold;
  }

  private void generateHeapDump() {
    try {
      // Failures of any kind, including a missing permission or a failed invoke, are caught below
      // and logged as warnings.
      AccessController.doPrivileged( new PrivilegedExceptionAction<Object>() {
        @Override
        public Object run() throws Exception {
          try {
            MBeanServer server = ManagementUtil.getMBeanServer();
            // The temp file only reserves a unique name in the container tmp directory. It is
            // deleted because dumpHeap refuses to write to an existing file.
            File file = File.createTempFile(HEAP_DUMP_PREFIX, HEAP_DUMP_SUFFIX, getConfig().getTmpDirectory());
            FileUtil.deleteQuietly(file);
            String fname = file.getAbsolutePath();
            logger.warning("Generating heap dump on low memory status in file "
                + fname);
            server.invoke(HOTSPOT_BEAN_NAME, HOTSPOT_DUMP_METHOD_NAME,
                new Object[] { fname, Boolean.TRUE }, HOTSPOT_DUMP_METHOD_PARAMS);
            logger.warning("Generated heap dump on low memory status in file "
                + fname);

          } catch (InstanceNotFoundException e) {
            // A JVM without the HotSpot diagnostic MBean only logs this and returns normally.
            logger.warning("Sun/Oracle hotspot diagnostic mbean does not exist in this jvm, cannot generate heap dump");
          }
          return null;
        }
      });
    } catch (Throwable t) {
      LogUtil.warning(logger, "Failed forcing heap dump on low memory status", t);
    }
  }

  private void generateOpenFilesDump() {
    try {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
        @Override
        public Object run() throws Exception {
          // Each try runs the dumpopenfiles script through the container's OS script engine. A
          // non-zero exit throws, so MEDIUM_RETRY controls the retries; a final failure is logged
          // below.
          new Retryable<Object>(MEDIUM_RETRY) {
            @Override
            protected Object execute() throws Exception {
              logger.warning("Generating open files dump on Too-Many-Open-Files to file.");
              File binDir = _config.getBinDirectory();
              String scriptName = ContainerUtil.getScriptBaseName(_config, binDir, DUMP_OPEN_FILES_SCRIPT_NAME);

              ProgramExecUtility execUtil = new ProgramExecUtility()
                      .setScriptCommand(_config.getOsScriptEngine(), binDir, scriptName, false);
              int exitValue = execUtil.execute();
              if (exitValue != 0) {
                throw new IllegalStateException(
                        "Script execution failed with exit code: ." + exitValue);
              }
              logger.warning("Generated open files dump on Too-Many-Open-Files to file.");
              return null;
            }
          }.call();
          return null;
        }
      });
    } catch (Throwable t) {
      LogUtil.warning(logger, "Failed generating open files dump on Too-Many-Open-Files status", t);
    }
  }

  /**
   * Returns the shared scheduler for resource tasks, creating it on first use.
   */
  public synchronized static ScheduledExecutorService getResourceExecutor() {
    // Static and synchronized, so one scheduler is shared by all instances and every status,
    // deadlock and log task.
    if (RESOURCE_EXECUTOR == null) {
      RESOURCE_EXECUTOR = ExecutorUtil.newScheduler("AtomResource", true);
    }
    return RESOURCE_EXECUTOR;
  }

  /**
   Returns true if this exception could a resource exception
  **/
  public static boolean mayBeResourceException(Throwable t) {
    // Any Error counts, not only OutOfMemoryError, as does a Unix IOException whose message
    // mentions too many open files.
    return (t instanceof Error || isTooManyOpenFiles(t));
  }

  private static boolean isTooManyOpenFiles(Throwable t) {
    // Always false on non-Unix systems, matching the case where open file monitoring cannot be
    // enabled.
    return IS_NIX_BASED_CONTAINER && (t instanceof IOException) && StringUtil.containsIgnoreCase(t.getMessage(), TOO_MANY_OPEN_FILES);
  }

  /**
   * Resource logger to periodically dump resource state to a file.
   */
  private final class ResLogger implements Runnable, Closeable {
    /**
     * Supplies the free and total memory columns.
     */
    private final Runtime _runtime = Runtime.getRuntime();
    /**
     * Null when process CPU time is unavailable or negative; run then writes 0 for CPU time.
     */
    private final com.sun.management.OperatingSystemMXBean _osMBean;
    private final java.util.Formatter _log;
    /**
     * Volatile because updateLogImpl sets it after scheduling, while the scheduler thread may
     * already be running run.
     */
    private volatile ScheduledFuture<?> _future;

    /**
     * Lines written since the last flush; only run touches it, and fixed-rate runs never overlap.
     */
    private int _logCount;

    /**
     * Opens the file for appending, so restarts add to the same log, and the header is written
     * only for a new file.
     */
    private ResLogger() throws IOException {

      // use the cpu time only if the MBean supports it
      OperatingSystemMXBean osMbean = ManagementFactory.getOperatingSystemMXBean();
      if (osMbean instanceof com.sun.management.OperatingSystemMXBean
          && ((com.sun.management.OperatingSystemMXBean) osMbean).getProcessCpuTime() >= 0) {
        _osMBean = (com.sun.management.OperatingSystemMXBean) osMbean;
      } else {
        _osMBean = null;
      }

      File resLog = new File(_logDir, LOG_FILE_PREFIX
          + ContainerUtil.getLocalHostIdSuffix(_config) + LOG_FILE_SUFFIX);
      logger.info("Starting resource log: " + resLog);

      // add and write the headers only if did not exist to begin with
      boolean exists = resLog.exists();
      // The file stream is in append mode and the Formatter writes buffered UTF-8 text.
      _log = new java.util.Formatter(new BufferedWriter(
          new OutputStreamWriter(new FileOutputStream(resLog, true),
              StringUtil.UTF8_CHARSET)));
      if (!exists) {
        _log.format(LOG_HEADERS);
        _log.flush();
      }
    }

    public void setFuture(ScheduledFuture<?> future) {
      _future = future;
    }

    @Override
    public void run() {
      long freeMem = _runtime.freeMemory();
      long totalMem = _runtime.totalMemory();
      long cpuTime = 0;
      if (_osMBean != null) {
        cpuTime = _osMBean.getProcessCpuTime();

      }
      long logTime = System.currentTimeMillis();
      _log.format(LOG_LINE_FORMAT, logTime, freeMem, totalMem, cpuTime);
      // Flushed every 10 lines; with a 1000 ms interval, data reaches the file about every 10
      // seconds, and close flushes the rest.
      if (++_logCount % 10 == 0) {
        _log.flush();
        _logCount = 0;
      }
      // close the log when we have passed the end time
      if (logTime > _logEndTime) {
        close();
      }
    }

    @Override
    public synchronized void close() {
      ScheduledFuture<?> future = _future;
      if (future != null) {
        future.cancel(true);
        _future = null;
      }
      IOUtil.closeQuietly(_log);
      logger.info("Stopping resource log");
    }
  }

  /**
   * once an issue is detected, there is no need to continue
   */
  private static class IssueDetector extends Handler {
    @Override
      public Level getLevel() {
              return Level.ALL;
            }

    @Override
      public boolean isLoggable(LogRecord rec) {
              return true;
      }

    @Override
      public void publish(LogRecord record) {
              // Walks the cause chain and stops at the first match. Example: a RuntimeException
              // caused by an IOException saying "Too many open files" sets the too-many-files
              // flag. An OutOfMemoryError starting with the array-size message is skipped, and the
              // walk goes on to its cause.
              if (record == null) {
                        return;
                      }

              for (Throwable t = record.getThrown(); t != null;
                          t = t.getCause()) {
                        if (t instanceof OutOfMemoryError
                                    && !StringUtil.startsWith(
                                          t.getMessage(), ARRAY_SIZE_EXCEEDS_LIMIT)) {
                                  OOME_DETECTED = true;
                                  break;
                                }  else if (isTooManyOpenFiles(t)) {
                                          TOO_MANY_FILES_DETECTED = true;
                                          break;
                                        }
                      }
            }
    @Override
      public void close() {
            }

    @Override
      public void flush() {
            }

    @Override
      public void setEncoding(String encoding) {
            }

    @Override
      public void setErrorManager(ErrorManager mgr) {
      }

    @Override
      public void setFilter(Filter filter) {
      }

    @Override
      public void setFormatter(Formatter fmt) {
      }

    @Override
      public void setLevel(Level lvl) {
      }
  }
}
