/*
 * Groups the configuration for one startup run: a set of ApplicationData entries plus email,
 * system, database, FIX and application-server settings, each held in a nested Serializable class.
 * Every class here is filled once through its constructor and offers only getters besides
 * toString. Inside this file the simple name EmailConfig refers to the nested class, which shadows
 * the top-level EmailConfig of the same package, so the emailConfig field and constructor
 * parameter are of the nested type. The toString methods print through reflection, except in
 * DBConfig and AppServerConfig, which limit what is shown.
 */
package com.aldavio.pluggin.startup.data;

import com.aldavio.library.mail.SmtpInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class StartupData implements Serializable {
    /**
     * ApplicationData keeps Object's equals and hashCode, so a hash-based set holds two entries
     * with identical fields as separate members.
     */
    private Set <ApplicationData> applications;
    private EmailConfig emailConfig;
    private SystemConfig systemConfigData;
    private DBConfig dbConfig;
    private FixConfig fixConfig;
    private AppServerConfig appServerConfig;


    /**
     * The collections and sub-configurations are stored as passed, without copying or null checks.
     */
    public StartupData(Set<ApplicationData> applications, EmailConfig emailConfig, SystemConfig systemConfigData,
                       DBConfig dbConfig, FixConfig fixConfig, AppServerConfig appServerConfig) {
        this.applications = applications;
        this.emailConfig = emailConfig;
        this.systemConfigData = systemConfigData;
        this.dbConfig = dbConfig;
        this.fixConfig = fixConfig;
        this.appServerConfig = appServerConfig;
    }

    public Set<ApplicationData> getApplications() {
        return applications;
    }

    public EmailConfig getEmailConfig() {
        return emailConfig;
    }

    public SystemConfig getSystemConfigData() {
        return systemConfigData;
    }

    public DBConfig getDbConfig() {
        return dbConfig;
    }

    public FixConfig getFixConfig() {
        return fixConfig;
    }

    public AppServerConfig getAppServerConfig() {
        return appServerConfig;
    }

    @Override
    public String toString() {
        // SHORT_PREFIX_STYLE gives the short class name and name=value pairs, such as
        // "StartupData[applications=[...],emailConfig=...]", with each nested object printed by
        // its own toString.
        return ToStringBuilder.reflectionToString( this, ToStringStyle.SHORT_PREFIX_STYLE );
    }

    /**
     * Values are stored exactly as given; the units of the periods and intervals are not fixed by
     * this class.
     */
    public static class SystemConfig implements Serializable {
        private boolean debug;
        private long nextAppWaitTime;
        private long logscanperiod;
        private int maxLogLineToFetch;
        private String logfile;
        private boolean popupStartupStatus;
        private boolean killApplication;
        private int flatFileMonitorTimeoutInterval;
        private int logDaysToLive;
        
        /**
         * Both constructors end in the nine-argument one, so every field is assigned in a single
         * place.
         */
        public SystemConfig(boolean debug, long nextAppWaitTime, long logscanperiod, int maxLogLineToFetch,
                String logfile, boolean popupStartupStatus, boolean killApplication, int flatFileMonitorTimeoutInterval ) {
            // Defaulting to live for 14 days.
            this( debug, nextAppWaitTime, logscanperiod, maxLogLineToFetch,
                    logfile, popupStartupStatus, killApplication, flatFileMonitorTimeoutInterval, 14 );
        }
        
        public SystemConfig(boolean debug, long nextAppWaitTime, long logscanperiod, int maxLogLineToFetch,
                                String logfile, boolean popupStartupStatus, boolean killApplication,
                                int flatFileMonitorTimeoutInterval, int logDaysToLive) {
            this.debug = debug;
            this.nextAppWaitTime = nextAppWaitTime;
            this.logscanperiod = logscanperiod;
            this.maxLogLineToFetch = maxLogLineToFetch;
            this.logfile = logfile;
            this.popupStartupStatus = popupStartupStatus;
            this.killApplication = killApplication;
            this.flatFileMonitorTimeoutInterval = flatFileMonitorTimeoutInterval;
            this.logDaysToLive = logDaysToLive;
        }
        public boolean isDebug() {
            return debug;
        }

        public long getNextAppWaitTime() {
            return nextAppWaitTime;
        }

        public long getLogscanperiod() {
            return logscanperiod;
        }

        public int getMaxLogLineToFetch() {
            return maxLogLineToFetch;
        }

        public String getLogfile() {
            return logfile;
        }

        public boolean isPopupStartupStatus() {
            return popupStartupStatus;
        }

        public boolean isKillApplication() {
            return killApplication;
        }

        public int getFlatFileMonitorTimeoutInterval() {
            return flatFileMonitorTimeoutInterval;
        }

        public int getLogDaysToLive() {
            return logDaysToLive;
        }

        /**
         * Prints every field including logDaysToLive, which reads 14 in the output when the
         * eight-argument constructor was used, as in
         * "StartupData.SystemConfig[debug=false,...,logDaysToLive=14]".
         */
        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString( this, ToStringStyle.SHORT_PREFIX_STYLE );
        }
    }

    /**
     * Has the same fields and constructor order as the top-level EmailConfig in this package, but
     * is a separate type. It prints with SHORT_PREFIX_STYLE, as in
     * "StartupData.EmailConfig[smtpInfo=...,fromaddress=...]".
     */
    public static class EmailConfig implements Serializable {
        private SmtpInfo smtpInfo;
        private String fromaddress;
        /**
         * Stored and returned without copying, like the array in the top-level EmailConfig.
         */
        private String[] recipients;
        private String subject;
        private boolean sendMail;
        private boolean sendAttachment;
        private boolean useSSL;
        private String clientName;
        private String emailDatePattern;
        private String attachmentFileName;


        public EmailConfig(SmtpInfo smtpInfo, String fromaddress, String[] recipients, String subject,
                           boolean sendMail, boolean sendAttachment, boolean useSSL, String clientName,
                           String emailDatePattern, String attachmentFileName) {
            this.smtpInfo = smtpInfo;
            this.fromaddress = fromaddress;
            this.recipients = recipients;
            this.subject = subject;
            this.sendMail = sendMail;
            this.sendAttachment = sendAttachment;
            this.useSSL = useSSL;
            this.clientName = clientName;
            this.emailDatePattern = emailDatePattern;
            this.attachmentFileName = attachmentFileName;
        }

        public SmtpInfo getSmtpInfo() {
            return smtpInfo;
        }

        public String getFromaddress() {
            return fromaddress;
        }

        public String[] getRecipients() {
            return recipients;
        }

        public String getSubject() {
            return subject;
        }

        public boolean isSendMail() {
            return sendMail;
        }

        public boolean isSendAttachment() {
            return sendAttachment;
        }

        public boolean isUseSSL() {
            return useSSL;
        }

        public String getClientName() {
            return clientName;
        }

        public String getEmailDatePattern() {
            return emailDatePattern;
        }

        public String getAttachmentFileName() {
            return attachmentFileName;
        }

        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString( this, ToStringStyle.SHORT_PREFIX_STYLE );
        }
    }

    /**
     * Database connection settings. Every field but password is printed by the reflection-based
     * toString.
     */
    public static class DBConfig implements Serializable {
        private String dbHost;
        private String sid;
        private int port;
        private String userName;
        private String password;

        public DBConfig(String dbHost, String sid, int port, String userName, String password) {
            this.dbHost = dbHost;
            this.sid = sid;
            this.port = port;
            this.userName = userName;
            this.password = password;
        }

        public String getDbHost() {
            return dbHost;
        }

        public String getSid() {
            return sid;
        }

        public int getPort() {
            return port;
        }

        public String getUserName() {
            return userName;
        }

        /**
         * Returns the stored password as is; only toString leaves it out.
         */
        public String getPassword() {
            return password;
        }

        @Override
        public String toString() {
            // The exclusion matches the field name exactly, so it must follow any rename of
            // password. Output looks like
            // "StartupData.DBConfig[dbHost=h,sid=s,port=1234,userName=u]".
            return new ReflectionToStringBuilder( this, ToStringStyle.SHORT_PREFIX_STYLE ).setExcludeFieldNames( new String[] { "password" } ).toString();
        }
    }

    /**
     * Holds host, port and a display flag, and its toString prints all three.
     */
    public static class FixConfig implements Serializable {
        private boolean showFixEngineStatus;
        private String fixHost;
        private int port;

        public FixConfig(boolean showFixEngineStatus, String fixHost, int port) {
            this.showFixEngineStatus = showFixEngineStatus;
            this.fixHost = fixHost;
            this.port = port;
        }

        public boolean isShowFixEngineStatus() {
            return showFixEngineStatus;
        }

        public String getFixHost() {
            return fixHost;
        }

        public int getPort() {
            return port;
        }

        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString( this, ToStringStyle.SHORT_PREFIX_STYLE );
        }
    }


    /**
     * Its toString is written by hand, so a field added here is not printed unless it is also
     * added there.
     */
    public static class AppServerConfig implements Serializable {
        private String namingHost;
        private int namingPort;
        private String login;
        private String password;
        /**
         * The list is kept as passed, so changes made through the caller's reference show up here.
         */
        private List <String> usersList;

        public AppServerConfig(String namingHost, int namingPort, String login, String password, List <String> usersList) {
            this.namingHost = namingHost;
            this.namingPort = namingPort;
            this.login = login;
            this.password = password;
            this.usersList = usersList;
        }

        public String getNamingHost() {
            return namingHost;
        }

        public int getNamingPort() {
            return namingPort;
        }

        public String getLogin() {
            return login;
        }

        /**
         * Returns the stored password as is; toString never includes it.
         */
        public String getPassword() {
            return password;
        }

        public List <String> getUsersList() {
            return usersList;
        }

        @Override
        public String toString() {
            // Host "h", port 1234 and login "u" give "AppServerConfig : Host : h, port : 1234,
            // login : u".
            return "AppServerConfig : Host : "+namingHost +", port : "+ namingPort +", login : "+ login;
        }

    }

}
