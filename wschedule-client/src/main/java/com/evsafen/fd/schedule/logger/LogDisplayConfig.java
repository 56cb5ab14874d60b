/*
 * Holds ten boolean switches that decide which fields LogMessage.buildDisplayLog prints, plus two
 * shared presets built once in static initializers, one for the local log file and one for the
 * remote record. The presets match except that the local one prints jobId, taskId and sharding
 * item; neither prints the job name. The getters hand out the same static instances, so a setter
 * called on a returned preset changes formatting for every later caller.
 */
package com.evsafen.fd.schedule.logger;

public class LogDisplayConfig {
    // 显示日志时间
    private boolean showDateTime;
    // 显示线程
    private boolean showThreadName;
    // 日志级别是否显示在中括号中
    private boolean logLevelInBrackets;
    // 显示traceId
    private boolean showTrace;
    // 显示minimum logger name
    private boolean showShortLoggerName;
    // 显示detailed logger name
    private boolean showLoggerName;
    // 显示jobId
    private boolean showJobId;
    // 显示jobName
    private boolean showJobName;
    // 任务id
    private boolean showTaskId;
    // 分片项Id
    private boolean showShardingItem;

    /**
     * Created before the static block below runs, because static initializers execute in textual
     * order; the block then sets each switch of the local preset.
     */
    private static LogDisplayConfig localLogDisplayConfig = new LogDisplayConfig();

    static {
        // 写入本地日志文件配置
        localLogDisplayConfig.setShowDateTime(true);
        localLogDisplayConfig.setShowThreadName(true);
        // With false the level is printed bare, e.g. " INFO" rather than " [INFO]".
        localLogDisplayConfig.setLogLevelInBrackets(false);
        localLogDisplayConfig.setShowTrace(true);
        // Short and full logger names are separate switches; if both were true, both names would
        // be printed, each followed by " - ".
        localLogDisplayConfig.setShowShortLoggerName(false);
        localLogDisplayConfig.setShowLoggerName(true);
        // 本地日志写入jobId、taskId、分片项等信息，便于查找
        localLogDisplayConfig.setShowJobId(true);
        localLogDisplayConfig.setShowJobName(false);
        localLogDisplayConfig.setShowTaskId(true);
        localLogDisplayConfig.setShowShardingItem(true);
    }

    /**
     * Every switch is set explicitly in the block below, so neither preset relies on the false
     * default of a new instance.
     */
    private static LogDisplayConfig remoteLogDisplayConfig = new LogDisplayConfig();

    static {
        // 写入远程日志配置
        remoteLogDisplayConfig.setShowDateTime(true);
        remoteLogDisplayConfig.setShowThreadName(true);
        remoteLogDisplayConfig.setLogLevelInBrackets(false);
        remoteLogDisplayConfig.setShowTrace(true);
        remoteLogDisplayConfig.setShowShortLoggerName(false);
        remoteLogDisplayConfig.setShowLoggerName(true);
        // 远程日志不显示jobId、jobName、taskId等信息
        remoteLogDisplayConfig.setShowJobId(false);
        remoteLogDisplayConfig.setShowJobName(false);
        remoteLogDisplayConfig.setShowTaskId(false);
        remoteLogDisplayConfig.setShowShardingItem(false);
    }

    /**
     * Returns the shared instance itself, so mutating it changes local formatting for all callers.
     */
    public static LogDisplayConfig getLocalLogDisplayConfig() {
        return localLogDisplayConfig;
    }

    public static LogDisplayConfig getRemoteLogDisplayConfig() {
        return remoteLogDisplayConfig;
    }

    public boolean isShowDateTime() {
        return showDateTime;
    }

    public void setShowDateTime(boolean showDateTime) {
        this.showDateTime = showDateTime;
    }

    public boolean isShowThreadName() {
        return showThreadName;
    }

    public void setShowThreadName(boolean showThreadName) {
        this.showThreadName = showThreadName;
    }

    public boolean isLogLevelInBrackets() {
        return logLevelInBrackets;
    }

    public void setLogLevelInBrackets(boolean logLevelInBrackets) {
        this.logLevelInBrackets = logLevelInBrackets;
    }

    public boolean isShowTrace() {
        return showTrace;
    }

    public void setShowTrace(boolean showTrace) {
        this.showTrace = showTrace;
    }

    public boolean isShowShortLoggerName() {
        return showShortLoggerName;
    }

    public void setShowShortLoggerName(boolean showShortLoggerName) {
        this.showShortLoggerName = showShortLoggerName;
    }

    public boolean isShowLoggerName() {
        return showLoggerName;
    }

    public void setShowLoggerName(boolean showLoggerName) {
        this.showLoggerName = showLoggerName;
    }

    public boolean isShowJobId() {
        return showJobId;
    }

    public void setShowJobId(boolean showJobId) {
        this.showJobId = showJobId;
    }

    public boolean isShowJobName() {
        return showJobName;
    }

    public void setShowJobName(boolean showJobName) {
        this.showJobName = showJobName;
    }

    public boolean isShowTaskId() {
        return showTaskId;
    }

    public void setShowTaskId(boolean showTaskId) {
        this.showTaskId = showTaskId;
    }

    public boolean isShowShardingItem() {
        return showShardingItem;
    }

    public void setShowShardingItem(boolean showShardingItem) {
        this.showShardingItem = showShardingItem;
    }
}
