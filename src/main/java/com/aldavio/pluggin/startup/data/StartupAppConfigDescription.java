/*
 * Builds the configuration description tree that a startup tool's settings editor works from: one
 * root description holding system, fix, database, email and app-server settings, an orderable list
 * of applications, and a repeatable per-application block. getStartupConfigDescription drives the
 * build by calling setSystemConfigDescription, whose helpers append the flat settings in a fixed
 * order, then filling the shared applicationConfig with setApplicationConfig. It also wires two
 * Swing dialog actions: Add on the root and Delete on each application instance. When a Config was
 * given to the constructor, the inner ApplicationsValueProvider reads it to fill the application
 * list, and may write the derived list back into it.
 */
package com.aldavio.pluggin.startup.data;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigDescriptionFactory;
import com.aldavio.configuration.IConfigAction;
import com.aldavio.configuration.ValueProvider;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.ui.editor.AddNodeEditor;
import com.aldavio.pluggin.startup.data.SystemStartupConstants.ApplicationConfigDescriptionKeys;
import com.aldavio.pluggin.startup.data.SystemStartupConstants.StartupConfigDescriptionKeys;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.commons.collections.CollectionUtils;

/**
 * The class keeps little state: the optional input Config and the application block description.
 * Both are used by callbacks created during getStartupConfigDescription, so they must stay in
 * place after that call returns.
 */
public class StartupAppConfigDescription {
    /**
     * Read only by ApplicationsValueProvider when the application list asks for its values. A null
     * here makes that list start empty.
     */
    private Config inputConfig;
    /**
     * Both action fields are assigned only inside getStartupConfigDescription. Until that method
     * runs they are null.
     */
    private IConfigAction customAddAction;
    private IConfigAction customDeleteAction;
    /**
     * One instance shared by the whole object. It becomes the repeatable APPCONFIG child, and the
     * Add action also hands it to addConfig as the description of each new instance. Calling
     * getStartupConfigDescription again reuses this same instance: it runs setApplicationConfig
     * and addCustomAction on it a second time and adds it under a new root.
     */
    ConfigDescription applicationConfig = new ConfigDescription();
    /**
     * Delegates with a null input Config, as main does. The resulting application list provider
     * then returns an empty list.
     */
    public StartupAppConfigDescription(){
       this(null);
    }


    /**
     * The given Config is kept by reference and never copied. ApplicationsValueProvider reads its
     * children later, when the list asks for its values, and not here.
     */
    public StartupAppConfigDescription(Config inputConfig){
        this.inputConfig= inputConfig;
    }
    /**
     * The order of the steps fixes the order of the root's children. The flat settings come first,
     * then the APPCONFIG block. Going by the calls made here, the root gets 1 list + 10 system + 3
     * fix + 5 DB + 12 email + 5 app-server + 1 application block = 37 children, which is what main
     * prints.
     */
    public ConfigDescription getStartupConfigDescription(){
        ConfigDescription startupApp = new ConfigDescription();
        startupApp.setKey(SystemStartupConstants.StartupConfigDescriptionKeys.STARTUPAPP.toString());
        startupApp.setVersion("1.0");


        // Fills the root with the list and every settings group before the application block is
        // appended on the next lines.
        this.setSystemConfigDescription(startupApp);
        applicationConfig.setKey(StartupConfigDescriptionKeys.APPCONFIG.toString());
        applicationConfig.setMultipleInstances(true);
        // Marked as allowing multiple instances, so each configured application is a separate
        // instance of this block. The block gets its 12 field descriptions here, before it is
        // attached to the root.
        setApplicationConfig(applicationConfig);
        startupApp.addChild(applicationConfig);
        // The Add action is bound to the root, so parentConfig here is the config the user adds
        // under. The new instance is described by applicationConfig, which the anonymous class
        // captures from the enclosing object.
        customAddAction = new IConfigAction() {
            public void actionPerformed(ActionEvent actionEvent, Config parentConfig, Config currentConfig) {
              try{
                  AddNodeEditor addNodeEditor = new AddNodeEditor();
                  // A null parent component lets the dialog center on the screen. The editor
                  // component returned by AddNodeEditor is embedded as the dialog body, and the
                  // title is built from the parent's key.
                  int retVal =  JOptionPane.showConfirmDialog(null,addNodeEditor.getEditorComponent() ,"Add Instance for "+ parentConfig.getKey(),
                                                               JOptionPane.OK_CANCEL_OPTION);
                  // Cancel and closing the window both give a value other than OK_OPTION, so
                  // nothing is added in either case.
                  if(retVal != JOptionPane.OK_OPTION){
                      return;
                  }

                  // Reads the name typed in the editor. The cast expects get() to return an
                  // EditorInfo; anything else throws ClassCastException, which the catch below
                  // logs.
                  AddNodeEditor.EditorInfo info =  (AddNodeEditor.EditorInfo) addNodeEditor.get();
                  String nodeName = info.getValue();
                  // Passes the new node's name, the parent, the application block description and
                  // false. What addConfig does with these is up to ConfigEventController.
                  ConfigEventController.getInstance().addConfig(nodeName ,parentConfig,applicationConfig, false);
              }catch(Exception e){
                  // Only the exception message is logged, with no stack trace. The dialog closes
                  // without telling the user about the failure.
                  Log.error("StartupAppConfigDescription" ,"customAddAction" ,e.getMessage());
              }
            }

            public void actionPerformed(ActionEvent e) {

            }
        };
        // Registered under the label "Add" on the root description rather than on
        // applicationConfig. That is why the action receives the root-level config as
        // parentConfig.
        startupApp.addCustomAction(customAddAction , "Add");


        // Registered on applicationConfig, so it is offered on each application instance. It
        // passes parentConfig, not currentConfig, to deleteConfig.
        customDeleteAction = new IConfigAction() {
            public void actionPerformed(ActionEvent actionEvent, Config parentConfig, Config currentConfig) {
                    try{
                            // Any answer other than OK, including closing the dialog, leaves the
                            // config untouched.
                            int retVal =  JOptionPane.showConfirmDialog(null, "Are You sure, you want to delete the config" , "Delete",
                                                                                    JOptionPane.OK_CANCEL_OPTION);
                            if(retVal != JOptionPane.OK_OPTION){
                             return;
                            }
                        // Casts the event source to Component, so this expects the event to come
                        // from a Swing component. Any other source raises ClassCastException,
                        // which the catch below logs.
                        ConfigEventController.getInstance().deleteConfig(parentConfig , false,(Component)  actionEvent.getSource());
                    }catch(Exception e){
                        Log.error("StartupAppConfigDescription" ,"customDeleteAction" ,e.getMessage());
                    }
            }

            public void actionPerformed(ActionEvent e) {

            }
        };
        // Added only after applicationConfig has been attached to the root. The application block
        // therefore carries the Delete action while the root carries Add.
        applicationConfig.addCustomAction(customDeleteAction ,"Delete");

       // The root returned here is new on every call, but its APPCONFIG child is the shared field.
       return startupApp;
    }

    /**
     * Builds the flat part of the root. The application list comes first and its values come from
     * ApplicationsValueProvider. Each helper then appends its group and returns the same object it
     * was given, so the reassignments keep pointing at one description and only the call order
     * matters.
     */
    public void setSystemConfigDescription(ConfigDescription startupAppDsc){
           // add application list
           startupAppDsc.addChild(ConfigDescriptionFactory.createOrderableListConfigDescription(SystemStartupConstants.
                   StartupConfigDescriptionKeys.STARTUP_APP_LIST.toString(),new ApplicationsValueProvider(),"Applications",
                   "Configure list of applications", true, true, null));
           // Swapping these five calls changes the order of the children under the root, and so
           // the order main prints them in.
           startupAppDsc = getSystemConfig(startupAppDsc);
           startupAppDsc = getFixEngineConfig(startupAppDsc);
           startupAppDsc = getDBConfig(startupAppDsc) ;
           startupAppDsc = getEmailConfig(startupAppDsc);
           startupAppDsc = getAppServerConfig(startupAppDsc);


    }


    /**
     * Adds five app-server settings in the Application_Server category. The defaults are
     * "localhost", port 1099 as an Integer, and a login of "admin".
     */
    private ConfigDescription getAppServerConfig(ConfigDescription startupAppDsc) {
        // Add App Server
        startupAppDsc.addChild(ConfigDescriptionFactory.createConfigDescription(SystemStartupConstants.
                AppServerConfigDescriptionKeys.NAMING_PROVIDER_HOST.toString(), String.class,SystemStartupConstants.Category.Application_Server.toString(),
                                            "localhost", "Enter the Server IP", true, null));

        // The default 1099 is boxed to match Integer.class. A default of another type would not
        // match the declared type.
        startupAppDsc.addChild(ConfigDescriptionFactory.createConfigDescription(SystemStartupConstants.
                AppServerConfigDescriptionKeys.NAMING_PROVIDER_PORT.toString(), Integer.class,SystemStartupConstants.Category.Application_Server.toString(),
                1099, "Enter the JBOSS connection port", true, null));


        startupAppDsc.addChild(ConfigDescriptionFactory.createConfigDescription(SystemStartupConstants.
                AppServerConfigDescriptionKeys.NAMING_PROVIDER_SECURITY_PRINCIPLE.toString(), String.class,SystemStartupConstants.Category.Application_Server.toString(),
                "admin", "Enter JBOSS login name", true, null));

        // Uses the password-field factory, whose call takes no trailing null argument, unlike
        // createConfigDescription.
        startupAppDsc.addChild(ConfigDescriptionFactory.createPassWordFieldConfigDescription(SystemStartupConstants.
                AppServerConfigDescriptionKeys.JAVA_NAMING_SECURITY_CREDENTIALS.toString(), String.class,SystemStartupConstants.Category.Application_Server.toString(),
                "CHANGE_ME", "Password", true));


        // Passes null as the value provider, so the user fills this list by hand. Compare the
        // application list, which gets ApplicationsValueProvider.
        startupAppDsc.addChild(ConfigDescriptionFactory.createOrderableListConfigDescription(SystemStartupConstants.
                AppServerConfigDescriptionKeys.USERS_NOT_TO_VALIDATE.toString(),null,SystemStartupConstants.Category.Application_Server.toString()
               ,"Add users which should not be validated before killing applications.", false, true, null));

        return startupAppDsc;
    }

    /**
     * Adds 12 email settings. The first, SEND_MAIL, is a boolean that defaults to true. The other
     * 11 are collected in emailDependency and tied to that switch as its dependencies.
     */
    private ConfigDescription getEmailConfig(ConfigDescription startupAppDsc) {
        // Every email setting created after SEND_MAIL is added both to the root and to this list.
        // A new email field must be added to both, or it will not follow the switch.
        List<ConfigDescription> emailDependency = new ArrayList<ConfigDescription>();
        ConfigDescription sendEmailConfigDsc;
        ConfigDescription configDescription = null;

        //Add Send Mail
        sendEmailConfigDsc  = ConfigDescriptionFactory.createBooleanConfigDescription(SystemStartupConstants.
                EmailConfigDescriptionKeys.SEND_MAIL.toString(),SystemStartupConstants.Category.Email_Config.toString(),true, "Turn it on for mails to be sent", false);
        // Kept in a separate variable because configDescription is reused for every following
        // field, and the dependency map is attached to this description at the end.
        startupAppDsc.addChild(sendEmailConfigDsc);


        // Add Client Name
        configDescription = ConfigDescriptionFactory.createConfigDescription(SystemStartupConstants.
                 EmailConfigDescriptionKeys.CLIENT_NAME.toString(), String.class, SystemStartupConstants.Category.Email_Config.toString(),"Aldavio",
                "Enter the Client Name", false, null);
        startupAppDsc.addChild(configDescription);
        emailDependency.add(configDescription);
        // Add Host Name
        configDescription = ConfigDescriptionFactory.createConfigDescription(SystemStartupConstants.
                EmailConfigDescriptionKeys.SMTP_HOST.toString(), String.class,  SystemStartupConstants.Category.Email_Config.toString(), "localhost",
                "Enter SMTP Host", false ,null);
        startupAppDsc.addChild(configDescription);
        emailDependency.add(configDescription);
        // Add Port
        configDescription = ConfigDescriptionFactory.createConfigDescription(SystemStartupConstants.
                EmailConfigDescriptionKeys.SMTP_PORT.toString(), Integer.class, SystemStartupConstants.Category.Email_Config.toString(),
                null, "Enter SMTP Port", false, null);
        // SMTP port, user, password, sender and recipients have null defaults, unlike the client
        // name and host.
        startupAppDsc.addChild(configDescription);
        emailDependency.add(configDescription);
        // Add User Name
        configDescription = ConfigDescriptionFactory.createConfigDescription(SystemStartupConstants.
                EmailConfigDescriptionKeys.SMTP_USER.toString(), String.class,SystemStartupConstants.Category.Email_Config.toString(),
                null, "Enter SMTP User", false, null);
        startupAppDsc.addChild(configDescription);
        emailDependency.add(configDescription);
        // Add Password
        configDescription = ConfigDescriptionFactory.createPassWordFieldConfigDescription(SystemStartupConstants.
                EmailConfigDescriptionKeys.SMTP_PASSWORD.toString(), String.class, SystemStartupConstants.Category.Email_Config.toString(),
                null, "Enter Password", false);
        startupAppDsc.addChild(configDescription);
        emailDependency.add(configDescription);
        // Add Sender's address
        configDescription = ConfigDescriptionFactory.createConfigDescription(SystemStartupConstants.
                EmailConfigDescriptionKeys.FROM_ADDRESS.toString(), String.class, SystemStartupConstants.Category.Email_Config.toString(),
                null, "Enter Senders Address", false, null);
        startupAppDsc.addChild(configDescription);
        emailDependency.add(configDescription);
        // Add Recipient
        configDescription = ConfigDescriptionFactory.createConfigDescription(SystemStartupConstants.
                EmailConfigDescriptionKeys.Recipients.toString(), String.class,SystemStartupConstants.Category.Email_Config.toString(),
                null, "Enter comma seperated recipients", false, null);
        startupAppDsc.addChild(configDescription);
        emailDependency.add(configDescription);
        // add Subject
        StringBuilder subjectDescription = new StringBuilder();
        // The subject format uses three indexed placeholders: {0} is the result message, {1} the
        // client name and {2} the startup time. The text is HTML so the tooltip can break lines
        // with <br>.
        subjectDescription.append("<html>Format : Application {0} for {1} at {2} <br> ");
        subjectDescription.append("{0} is replaced with  Success or Failure Message");
        subjectDescription.append("{1} is replaced with Client Name <br>");
        subjectDescription.append("{2} is replaced with the startup Time</html>");
        configDescription = ConfigDescriptionFactory.createConfigDescription(SystemStartupConstants.
                EmailConfigDescriptionKeys.SUBJECT.toString(), String.class, SystemStartupConstants.Category.Email_Config.toString(),
                null, subjectDescription.toString(), false, null);
        startupAppDsc.addChild(configDescription);
        emailDependency.add(configDescription);
        // Declared as Boolean.class through the general factory with a null default, not through
        // createBooleanConfigDescription like SEND_MAIL.
        configDescription = ConfigDescriptionFactory.createConfigDescription(SystemStartupConstants.
                EmailConfigDescriptionKeys.SEND_RESULT_AS_ATTATCHMENT.toString(), Boolean.class,SystemStartupConstants.Category.Email_Config.toString(),
                null, "Turn it on if the success/failure notification should be sent in a mail", false, null);
        startupAppDsc.addChild(configDescription);
        emailDependency.add(configDescription);

        // Defaults the attachment name to Startup.txt and the date pattern to "yyyyMMdd HH:mm:ss".
        // That pattern is in SimpleDateFormat style; for example, 5 March at 14:07:09 renders as
        // 20xx0305 14:07:09.
        configDescription = ConfigDescriptionFactory.createConfigDescription(SystemStartupConstants.
                EmailConfigDescriptionKeys.ATTATCHMENT_FILE.toString(), String.class, SystemStartupConstants.Category.Email_Config.toString(),
                "Startup.txt", "Enter the attacthment file name", false, null);
        startupAppDsc.addChild(configDescription);
        emailDependency.add(configDescription);

        configDescription = ConfigDescriptionFactory.createConfigDescription(SystemStartupConstants.
                EmailConfigDescriptionKeys.EMAIL_DATE_PATTERN.toString() , String.class, SystemStartupConstants.Category.Email_Config.toString(),
                "yyyyMMdd HH:mm:ss", "Email Date Pattern", false, null);
        startupAppDsc.addChild(configDescription);
        emailDependency.add(configDescription);



        //add dependencies
        Map<String,List<ConfigDescription>> map = new LinkedHashMap<String,List<ConfigDescription>>();
        // The only key is SEND_MAIL, and it maps to all 11 dependent descriptions. Insertion order
        // does not matter with a single entry.
        map.put(SystemStartupConstants.EmailConfigDescriptionKeys.SEND_MAIL.toString() , emailDependency);
        // Attached to the SEND_MAIL description and not to the root, so the dependency belongs to
        // the boolean switch.
        sendEmailConfigDsc.setDependencies(map);
        return startupAppDsc;

    }

    /**
     * Adds five database settings in the Database_Config category. The defaults are no host, SID
     * "PTS", port 1521 and user "indigo".
     */
    private ConfigDescription getDBConfig(ConfigDescription startupAppDsc)
    {
        // Add DB Config
        ConfigDescription configDescription = ConfigDescriptionFactory.createConfigDescription(SystemStartupConstants.
                DBConfigDescriptionKeys.DB_HOST.toString(), String.class, SystemStartupConstants.Category.Database_Config.toString(),
                null, "Enter DB Host", true, null);
        startupAppDsc.addChild(configDescription);
        // Add SID
        configDescription = ConfigDescriptionFactory.createConfigDescription(SystemStartupConstants.
                DBConfigDescriptionKeys.SID.toString(), String.class, SystemStartupConstants.Category.Database_Config.toString(),
                "PTS", "Enter SID", true, null);
        startupAppDsc.addChild(configDescription);
        // Add Port
        configDescription = ConfigDescriptionFactory.createConfigDescription(SystemStartupConstants.
                DBConfigDescriptionKeys.PORT_NO.toString(), Integer.class, SystemStartupConstants.Category.Database_Config.toString(),
                1521, "Enter DB Port, default is 1521", true, null);
        startupAppDsc.addChild(configDescription);
        // Add user
        configDescription = ConfigDescriptionFactory.createConfigDescription(SystemStartupConstants.
                DBConfigDescriptionKeys.USER_NAME.toString(), String.class,SystemStartupConstants.Category.Database_Config.toString(),
                "indigo", "DB User name", true, null);
        startupAppDsc.addChild(configDescription);
        // Add Password
        configDescription = ConfigDescriptionFactory.createPassWordFieldConfigDescription(SystemStartupConstants.
                DBConfigDescriptionKeys.PASSWORD.toString(), String.class,SystemStartupConstants.Category.Database_Config.toString(),
                null, null, false);
        // The password has neither a default nor a description: both are passed as null.
        startupAppDsc.addChild(configDescription);
        return startupAppDsc;


    }

    /**
     * Adds the fix host and port, plus a boolean status switch that defaults to true. The host and
     * port are listed as dependencies of that switch.
     */
    private ConfigDescription getFixEngineConfig(ConfigDescription startupAppDsc)
    {
        // Holds only FIX_HOST and FIX_PORT. The status switch itself is added to the root but left
        // out of this list.
        List<ConfigDescription> fixDependency = new ArrayList<ConfigDescription>();
        // Add Fix Engine host
        ConfigDescription configDescription = ConfigDescriptionFactory.createConfigDescription(SystemStartupConstants.
                FIXConfigDescriptionKeys.FIX_HOST.toString(), String.class, SystemStartupConstants.Category.Fix_Config.toString(),
                "localhost", null, false, null);
        startupAppDsc.addChild(configDescription);
        fixDependency.add(configDescription);
        // Add Port
        configDescription = ConfigDescriptionFactory.createConfigDescription(SystemStartupConstants.
                FIXConfigDescriptionKeys.FIX_PORT.toString(), Integer.class, SystemStartupConstants.Category.Fix_Config.toString(),
                null, "Enter Fix port", false, null);
        startupAppDsc.addChild(configDescription);
        fixDependency.add(configDescription);
        // Reuses configDescription for the switch. From here on the variable points at
        // SHOW_FIX_ENGINE_STATUS, so setDependencies below lands on the switch and not on the
        // port. The switch's key text also serves as its description.
        configDescription = ConfigDescriptionFactory.createBooleanConfigDescription(SystemStartupConstants.
                FIXConfigDescriptionKeys.SHOW_FIX_ENGINE_STATUS.toString(), SystemStartupConstants.Category.Fix_Config.toString(),
                true, SystemStartupConstants.FIXConfigDescriptionKeys.SHOW_FIX_ENGINE_STATUS.toString(), false);
        startupAppDsc.addChild(configDescription);
        // Add Fix Dependency
        Map<String,List<ConfigDescription>> dependencyMap = new HashMap<String,List<ConfigDescription>>();
        // Keyed by the switch's own key, which is the same pattern the email group uses for
        // SEND_MAIL.
        dependencyMap.put(SystemStartupConstants.FIXConfigDescriptionKeys.SHOW_FIX_ENGINE_STATUS.toString() ,fixDependency);
        configDescription.setDependencies(dependencyMap);
        return startupAppDsc;
    }

    /**
     * Adds 10 system settings in the System_config category. They include the root path, debug
     * flag, timeouts, log scanning, popup and kill switches, and the log retention in days.
     */
    private ConfigDescription getSystemConfig(ConfigDescription startupAppDsc)
    {
        String systemConfigCategory = SystemStartupConstants.Category.System_config.toString();
        // The first two fields are created with true as the sixth argument and the rest with
        // false. What that argument means is up to ConfigDescriptionFactory.
        startupAppDsc.addChild(ConfigDescriptionFactory.createConfigDescription(SystemStartupConstants.
                StartupConfigDescriptionKeys.ROOT.toString(), String.class, systemConfigCategory,
                "/Aldavio", "Enter Aldavio Root", true, null));
        // The timeout is in seconds (default 60) and the scan period in milliseconds (default
        // 1000), going by their description text. Both are declared Long but are given int
        // literals.
        startupAppDsc.addChild(ConfigDescriptionFactory.createConfigDescription(SystemStartupConstants.
                StartupConfigDescriptionKeys.ENABLE_DEBUG_LEVEL.toString(), Boolean.class,systemConfigCategory,
                true, "Turn it on enable debug messages is system startup", false, null));
        // Add Time OutInterval
        startupAppDsc.addChild(ConfigDescriptionFactory.createConfigDescription(SystemStartupConstants.
                StartupConfigDescriptionKeys.TIME_OUT_INTERVAL.toString(),Long.class, systemConfigCategory,
                60, "Enter the time out interval in secs", false, null));

        // Add Scan Period
        startupAppDsc.addChild(ConfigDescriptionFactory.createConfigDescription(SystemStartupConstants.
                StartupConfigDescriptionKeys.LOG_SCAN_PERIOD.toString(), Long.class, systemConfigCategory
                ,1000, "Log Scan Period is miliseconds", false, null));
        // add no of lines to parse
        startupAppDsc.addChild(ConfigDescriptionFactory.createConfigDescription(SystemStartupConstants.
                StartupConfigDescriptionKeys.NO_OF_LOGLINES.toString(), Integer.class,systemConfigCategory,
                10, "The no of lines the log parser to fetch", false, null));
        // add Log Location

        StringBuilder desc = new StringBuilder();
        // The HTML description documents the {0} placeholder in the default log path, which stands
        // for a timestamp. For example, the path becomes startupApp followed by that timestamp and
        // .log.
        desc.append("<html>Format : with complete path, e.g /Aldavio/data/logs/startup/startupApp{0}.log <br>");
        desc.append("{0} will be replaced with time stamp</html>");
        startupAppDsc.addChild(ConfigDescriptionFactory.createConfigDescription(SystemStartupConstants.
                StartupConfigDescriptionKeys.START_UP_LOG_FILE_LOCATION.toString(), String.class,systemConfigCategory,
                "/Aldavio/data/logs/startup/startupApp{0}.log",
                desc.toString(), false, null));
        // add pop up property

        startupAppDsc.addChild(ConfigDescriptionFactory.createBooleanConfigDescription(SystemStartupConstants.
                StartupConfigDescriptionKeys.POP_UP_STARTUP_STATUS.toString(),systemConfigCategory,
                true, "If turned on system displays the result in notepad", false));

        // add kill application property

        startupAppDsc.addChild(ConfigDescriptionFactory.createBooleanConfigDescription(SystemStartupConstants.
                StartupConfigDescriptionKeys.KILL_APPLICATION.toString(), systemConfigCategory,
                false, "Turn it on if the system should be able to kill a running application", false));

        // add Time Out interval for flat file monitor
        startupAppDsc.addChild(ConfigDescriptionFactory.createConfigDescription(SystemStartupConstants.
                StartupConfigDescriptionKeys.FLAT_FILE_MONITOR_TIME_OUT.toString(), Integer.class, systemConfigCategory,
                120, "<html>Time out Interval for Monitoring Flat File Status <br> Enter Time out interval in Seconds </html>",
                false, null));
        // add log purge interval
        startupAppDsc.addChild(ConfigDescriptionFactory.createConfigDescription(SystemStartupConstants.
                StartupConfigDescriptionKeys.LOG_DAYS_TO_LIVE.toString(), Integer.class, systemConfigCategory,
                14, "Log purge period in days", false, null));
        // Returns the same object it was given. The caller's reassignment changes nothing.
        return startupAppDsc;


    }

    /**
     * Static and driven only by its argument, so it can fill any description with the 12
     * per-application fields. Six are in the General category and six in Log_details. KEYWORD,
     * SEARCH_EXCEPTIONS and SEARCH_KEYWORDS are not marked required; the other nine are.
     */
    public static void setApplicationConfig(ConfigDescription applicationConfig) {
        ConfigDescription  configDescription = new ConfigDescription();
        // add name
        configDescription.setKey(ApplicationConfigDescriptionKeys.NAME.toString());
        configDescription.setType(String.class);
        configDescription.setRequired(true);
        StringBuilder desc = new StringBuilder();
        desc.append("<html>Enter the Application Name <br>");
        desc.append("AppServer : org.jboss.Main <br>");
        desc.append("TradeMonitor : TradeMonitor <br>");
        desc.append("Basket Server : ServerStartupProcess <br>");
        desc.append("Fix Engine : com.javtech.appia.Appia, Add keyword Buy/Sell as keyword<br>");
        desc.append("Please check the name of the application by running 'jps -mvl'</html>");
        configDescription.setCategory("General");
        configDescription.setDescription(desc.toString());
        // Each field is built by calling setters on a fresh ConfigDescription and then added. The
        // variable is reassigned to a new object before the next field, so earlier children are
        // never changed afterwards.
        applicationConfig.addChild(configDescription);
        // add key word

        configDescription = new ConfigDescription();
        configDescription.setKey(ApplicationConfigDescriptionKeys.KEYWORD.toString());
        configDescription.setType(String.class);
        configDescription.setDescription("Enter keyword for the application if required, Enter comma seperated values for multiple keywords");
        configDescription.setCategory("General");
        applicationConfig.addChild(configDescription);


        // The setter order differs from field to field, but each field still gets a key, a type, a
        // category and a description before addChild.
        configDescription = new ConfigDescription();
        configDescription.setRequired(true);
        configDescription.setKey(ApplicationConfigDescriptionKeys.DESCRIPTION.toString());
        configDescription.setType(String.class);
        configDescription.setCategory("General");
        configDescription.setDescription("Enter the description for the application, Used for reporting");
        applicationConfig.addChild(configDescription);
     // add Application Directory
        configDescription = new ConfigDescription();
        configDescription.setKey(ApplicationConfigDescriptionKeys.APPLICATION_DIRECTORY.toString());
        configDescription.setRequired(true);
        configDescription.setType(String.class);
        configDescription.setCategory("General");
        configDescription.setDescription("Directory where the application script resides");
        applicationConfig.addChild(configDescription);

        // Add Application Title
        configDescription = new ConfigDescription();
        configDescription.setKey(ApplicationConfigDescriptionKeys.APPLICATION_TITLE.toString());
        configDescription.setType(String.class);
        configDescription.setRequired(true);
        configDescription.setCategory("General");
        configDescription.setDescription("Name of the Application which appears on the command window");
        applicationConfig.addChild(configDescription);

        // Batch Script Name
        configDescription = new ConfigDescription();
        configDescription.setKey(ApplicationConfigDescriptionKeys.BATCH_SCRIPT_NAME.toString());
        configDescription.setType(String.class);
        configDescription.setRequired(true);
        configDescription.setCategory("General");
        configDescription.setDescription("Name of the Batch Script");
        applicationConfig.addChild(configDescription);

        // log directory path
        configDescription = new ConfigDescription();
        // From here on the fields use the Log_details category. They describe where an application
        // writes its log and what to look for in it.
        configDescription.setKey(ApplicationConfigDescriptionKeys.LOG_DIRECTORY_PATH.toString());
        configDescription.setCategory(SystemStartupConstants.Category.Log_details.toString());
        configDescription.setRequired(true);
        configDescription.setType(String.class);
        configDescription.setDescription("Path of the Log Diretctory");
        applicationConfig.addChild(configDescription);

        // log file pattern
        configDescription = new ConfigDescription();
        configDescription.setKey(ApplicationConfigDescriptionKeys.LOG_FILE_PATTERN.toString());
        configDescription.setCategory(SystemStartupConstants.Category.Log_details.toString());
        configDescription.setType(String.class);
        configDescription.setRequired(true);
        configDescription.setDescription("<html>Enter the Log File Name pattern e.g _time_<br>keyword _time_ would be replaced by time pattern</html>");
        applicationConfig.addChild(configDescription);

        // time pattern

        configDescription = new ConfigDescription();
        configDescription.setKey(ApplicationConfigDescriptionKeys.TIME_PATTERN.toString());
        configDescription.setCategory(SystemStartupConstants.Category.Log_details.toString());
        configDescription.setType(String.class);
        configDescription.setRequired(true);
        configDescription.setDescription("Enter the Log time pattern e.g yyyyMMdd");
        applicationConfig.addChild(configDescription);

        configDescription = new ConfigDescription();
        configDescription.setKey(ApplicationConfigDescriptionKeys.STARTUP_KEYWORD.toString());
        configDescription.setCategory(SystemStartupConstants.Category.Log_details.toString());
        configDescription.setType(String.class);
        configDescription.setRequired(true);
        configDescription.setDescription("Startup Keyword to be searched in the log file");
        applicationConfig.addChild(configDescription);

        // SEARCH_EXCEPTIONS is the only Boolean field in this block. Like SEARCH_KEYWORDS below,
        // it has no required flag set.
        configDescription = new ConfigDescription();
        configDescription.setKey(ApplicationConfigDescriptionKeys.SEARCH_EXCEPTIONS.toString());
        configDescription.setCategory(SystemStartupConstants.Category.Log_details.toString());
        configDescription.setType(Boolean.class);
        configDescription.setDescription("true : if startup app should search for exceptions.");
        applicationConfig.addChild(configDescription);

        configDescription = new ConfigDescription();
        configDescription.setKey(ApplicationConfigDescriptionKeys.SEARCH_KEYWORDS.toString());
        configDescription.setCategory(SystemStartupConstants.Category.Log_details.toString());
        configDescription.setType(String.class);
        configDescription.setDescription("Enter the keywords (comma seperated) look for while starting up");
        applicationConfig.addChild(configDescription);



    }
    /**
     * Non-static inner class, so it reads the enclosing object's inputConfig each time getValue
     * runs, not a copy taken when it was built.
     */
    private class ApplicationsValueProvider implements ValueProvider {
        public ApplicationsValueProvider(){
        }
        /**
         * Derives the application list from the ids of the input config's children. A non-empty
         * list already stored under STARTUP_APP_LIST wins over the derived one, so an order the
         * user has set is kept.
         */
        public List<?> getValue() {
            // With no input config, for example through the no-arg constructor used by main, the
            // list starts empty.
            if(inputConfig ==null){
                return new ArrayList<Object>();
            }
            List<String> applications = new ArrayList<String>();
            // Children whose id is null are skipped. For example, children with ids A, null and B
            // give the list [A, B].
            List<Config> children = inputConfig.getChildren();
            for(Config c: children){
                if (c.getId() != null)
                    applications.add(c.getId());
            }

            // Expects inputConfig to hold a child under the STARTUP_APP_LIST key. The code does
            // not guard against that lookup finding nothing.
            Config appListConfig = inputConfig.getChild(StartupConfigDescriptionKeys.STARTUP_APP_LIST.toString());
            // A value that is null or not a List fails instanceof, so the derived list is returned
            // without being stored.
            if(appListConfig.getValue() instanceof List){
                List<String> existingAppList =(List<String>) appListConfig.getValue();
                // CollectionUtils.isEmpty treats a null or empty list alike. In that case the
                // derived list is written into the config and returned. For example, an empty
                // stored list with children A and B becomes [A, B].
                if(CollectionUtils.isEmpty(existingAppList)){
                    appListConfig.setValue(applications);
                    return applications;
                }else{
                    // A stored non-empty list is returned as is. Children added later, and not yet
                    // in it, do not show up here.
                    return existingAppList;
                }
            }

            // Reached only when the stored value is not a List. The derived ids are then returned
            // without being saved.
            return applications;

        }

        /**
         * Returns false, so the list's entries are not sortable.
         */
        public boolean isSortable() {
            return false;
        }
    }

    /**
     * Builds the description with no input config and prints the key of each top-level child of
     * the root, in insertion order, after a separator line.
     */
    public static void main(String[] args) {
        // The no-arg constructor leaves inputConfig null, so nothing here depends on existing
        // configuration.
        ConfigDescription  cd = (new StartupAppConfigDescription()).getStartupConfigDescription();
        System.out.println("*****");
        // Walks the children by index up to getChildCount, so only the root's direct children are
        // printed and not the nested application fields.
        for(int i=0;i< cd.getChildCount();i++){
            System.out.println(cd.getChild(i).getKey());
        }
    }
}
