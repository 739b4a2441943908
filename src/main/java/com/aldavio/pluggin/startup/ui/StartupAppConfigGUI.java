/*
 * Shows a Swing editor for the system startup configuration and lets the user save it to, or
 * import it from, XML files. A constructor stores the description and config, then initialize()
 * sets shared properties, the log level and, in standalone mode, the look and feel, and registers
 * a listener with the shared ConfigEventController. launchConfigGUI() registers the description
 * and its APPCONFIG child, then builds a ConfigViewer on the event dispatch thread with Save,
 * Import and Exit actions. The config field is shared state: Import replaces it, Save hands it to
 * the controller, and local delete events prune its children. main() reads the XML file, exports
 * database settings as system properties and starts the standalone editor, while close()
 * unregisters the listener.
 */
package com.aldavio.pluggin.startup.ui;

import com.indigo.utils.Log;
import com.indigo.utils.properties.PropertyFile;
import com.jidesoft.icons.IconsFactory;
import com.jidesoft.plaf.LookAndFeelFactory;
import com.aldavio.base.AldavioProcess;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.IConfigManagerFactory;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigDescriptionCollection;
import com.aldavio.configuration.event.AddConfigEvent;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.ui.ConfigViewer;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.util.JIDEUtil;
import com.aldavio.library.util.Util;
import com.aldavio.pluggin.startup.data.StartupAppConfigDescription;
import com.aldavio.pluggin.startup.data.SystemStartupConstants;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.BooleanUtils;

public class StartupAppConfigGUI {

    private ConfigDescription configDescription;

    /**
     * Current config shown in the viewer. It is never null after construction, because a null
     * argument is replaced by a default built from the description, so the delete handler can
     * dereference it without a check.
     */
    private Config config;

    /**
     * When true, initialize() installs the default look and feel plus the JIDE extension. main
     * passes true, and the two-argument constructor passes false.
     */
    private boolean standAlone;

    /**
     * Built in the field initializer, so the same listener instance exists before initialize()
     * registers it, and close() removes exactly that instance.
     */
    private ConfigEventController.ConfigUIListener configListener = createConfigListener();

    /**
     * Assigned only inside the invokeLater task of launchConfigGUI. The actions and their dialogs
     * use it as the parent component.
     */
    private ConfigViewer viewer;

    public StartupAppConfigGUI() throws Exception {
        // getConfig() returns null if the XML file is missing or fails to parse. The three-argument
        // constructor then substitutes a default.
        this(new StartupAppConfigDescription().getStartupConfigDescription(), getConfig());
    }

    public StartupAppConfigGUI(ConfigDescription configDescription, Config config) throws Exception {
        this(configDescription, config, false);
    }

    public StartupAppConfigGUI(ConfigDescription configDescription, Config config, boolean standAlone)
            throws Exception {
        this.configDescription = configDescription;
        // A null config is swapped for ConfigHelper's default for this description, so the rest of
        // the class works on a real config.
        this.config = (config == null) ? ConfigHelper.getDefaultConfig(null, configDescription) : config;
        this.standAlone = standAlone;
        // initialize() runs last because it reads standAlone and registers the listener whose
        // handlers use the config field.
        initialize();
    }

    /**
     * Returns as soon as the viewer task is queued. The frame appears later on the event dispatch
     * thread.
     */
    public void launchConfigGUI() throws Exception {
        IConfigManagerFactory factory = ConfigManagerFactory.getInstance();
        IConfigManager configManager = factory.getConfigManager();
        // Hands the factory's manager to the startup singleton, so later users of
        // ConfigManagerStartup share this manager.
        ConfigManagerStartup.getInstance().setConfigManager(configManager);
        ConfigDescriptionCollection cdCollection = ConfigCollectionManager.getInstance()
                .getConfigDescriptionCollection();
        // Both the top description and its APPCONFIG child are added to the shared collection
        // before the viewer is built.
        cdCollection.add(configDescription, null);
        ConfigDescription appConfigDescription = configDescription
                .getChild(SystemStartupConstants.StartupConfigDescriptionKeys.APPCONFIG.toString());
        cdCollection.add(appConfigDescription, null);
        // Swing components are created on the event dispatch thread, which is why the viewer is
        // built and shown inside invokeLater.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                viewer = new ConfigViewer(configDescription, config, getStartupActions(), null);
                ConfigEventController.getInstance().setOptionPaneMessage(" Exit System Startup Application");
                viewer.showInFrame("System Startup Configuration", true, false, new Dimension(800, 600));
            }
        });
    }

    private void initialize() throws Exception {
        // The shared property file is reset with an empty Properties object, so it holds only the
        // ADMIN permission group set next.
        PropertyFile.getInstance().init(new Properties());

        PropertyFile.getInstance().setProperty("CONFIG_PERMISSION_GROUP", "ADMIN");

        // -Ddebug=true gives log level 1. A missing property, or one that is not a true value,
        // gives level 5.
        boolean debug = BooleanUtils.toBoolean(System.getProperty("debug", "false"));
        if (debug) {
            Log.setLogLevel(1);
        } else {
            Log.setLogLevel(5);
        }

        Log.debug(ConfigViewer.class.getName(), "main", "Starting Config Viewer");
        // Embedded use leaves the host application's look and feel as it is.
        if (standAlone) {
            LookAndFeelFactory.installDefaultLookAndFeelAndExtension();
            LookAndFeelFactory.installJideExtension(5);
        }
        // Runs once per construction. close() is the only place the listener is removed, so each
        // instance must be closed to drop it from the singleton controller.
        ConfigEventController.getInstance().addConfigListener(configListener);
    }

    public void close() {
        try {
            // Any exception from removal is printed and swallowed, so close() never throws.
            ConfigEventController.getInstance().removeConfigListener(configListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the parsed config, or null when the file is missing or parsing throws. The
     * missing-file case is raised as an exception so both failures reach the same level 5 log
     * call.
     */
    private static Config getConfig() {
        Config config = null;

        try {
            File xmlFile = new File(SystemStartupConstants.xmlFileName);
            if (!xmlFile.exists()) {
                throw new Exception("XML File : " + SystemStartupConstants.xmlFileName + " not present");
            }
            config = ConfigHelper.getConfig(xmlFile);
        } catch (Exception e) {
            Log.logException(5, e);
        }

        return config;
    }

    /**
     * The list order is the order handed to ConfigViewer: Save, Import, Exit.
     */
    private List<Action> getStartupActions() {
        List<Action> actions = new ArrayList<Action>();
        actions.add(new ConfirmationAction());
        actions.add(new ImportAction());
        actions.add(new AbstractAction("Exit",IconsFactory.getImageIcon(ConfigUIUtil.class, ConfigConstants.ICON_NAME.EXIT.toString())) {

            @Override
            public void actionPerformed(ActionEvent e) {
                int retVal = JOptionPane.showConfirmDialog(viewer, "Are you sure you want to exit ? ", "Exit ?",
                        JOptionPane.YES_NO_OPTION);
                if (retVal == JOptionPane.YES_OPTION) {
                    // Ends the JVM with status -1 without calling close(). Answering No or
                    // dismissing the dialog does nothing.
                    System.exit(-1);
                }
            }
        });
        return actions;
    }

    /**
     * Extends the adapter, so only add and delete events are overridden, and each delegates to a
     * protected handler that a subclass can replace.
     */
    private ConfigEventController.ConfigUIListener createConfigListener() {
        return new ConfigEventController.ConfigUIListenerAdapter() {

            private static final long serialVersionUID = 1L;

            public void configAdded(AddConfigEvent addConfigEvent) {
                handleConfigAdded(addConfigEvent);
            }

            @Override
            public void configDeleted(DeleteConfigEvent deleteConfigEvent) {
                handleConfigDeleted(deleteConfigEvent);
            }

        };
    }

    protected void handleConfigAdded(AddConfigEvent addConfigEvent) {
        // Events that are not local are ignored. For a local add, validation errors on the new
        // config are cleared through the controller.
        if (addConfigEvent.isLocalEvent()) {
            Config newConfig = addConfigEvent.getNewConfig();
            ConfigEventController.getInstance().clearValidationError(newConfig, true);
        }
    }

    protected void handleConfigDeleted(DeleteConfigEvent deleteConfigEvent) {
        // Only local deletions are applied. A null or empty set of deleted configs is skipped.
        if (deleteConfigEvent.isLocalEvent()) {
            Set<Config> deletedConfigs = deleteConfigEvent.getConfigs();
            if (!CollectionUtils.isEmpty(deletedConfigs)) {
                for (Config deletedConfig : deletedConfigs) {
                    // First check if this matches the global config
                    if (deletedConfig.equals(config.getChildById(deletedConfig.getId()))) {
                        config.removeChild(deletedConfig);
                    }
                }
            }
        }
    }

    /**
     * Save action: asks the controller to save the current config and description, and on success
     * lets the user choose an XML file to write the result to.
     */
    private class ConfirmationAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        private JFileChooser fileChooser = new JFileChooser();

        private File currentDirectory;

        public ConfirmationAction() {
            super("Save", IconsFactory.getImageIcon(ConfigUIUtil.class, ConfigConstants.ICON_NAME.CONFIRM.toString()));

            fileChooser.setFileFilter(new XMLFileNameFilter());
        }

        public void actionPerformed(ActionEvent e) {
            // The listener's callbacks decide the outcome. succeeded writes a file, and failed
            // logs and shows the error.
            ConfigEventController.getInstance().saveConfig(config, configDescription,
                    new Util.AbstractStatusListener() {
                        @Override
                        public void succeeded(Object result) {
                            // This local config shadows the outer field. It is the controller's
                            // result, and it is what gets logged and written.
                            Config config = (Config) result;
                            try {
                                Log.info(this.getClass().getName(), "saveConfig", ConfigHelper.getXmlString(config));
                                if (currentDirectory != null) {
                                    fileChooser.setCurrentDirectory(currentDirectory);
                                }
                                // Cancelling the dialog writes nothing and shows no message.
                                int approval = fileChooser.showSaveDialog(viewer);
                                if (approval == JFileChooser.APPROVE_OPTION) {
                                    File savedFile = fileChooser.getSelectedFile();
                                    File parentDir = savedFile.getParentFile();
                                    // getParentFile is null for a bare file name, and the chooser
                                    // then keeps its current directory. Otherwise this chooser,
                                    // kept per action, reopens in the last used folder.
                                    if (parentDir != null) {
                                        fileChooser.setCurrentDirectory(parentDir);
                                    }
                                    // Writes to the path exactly as chosen, with no .xml extension
                                    // added.
                                    ConfigHelper.writeXML(config, savedFile.getPath());
                                    UIUtils.showMessage(savedFile.getPath() + " Saved", viewer);
                                }
                            } catch (Exception e) {
                                // Any failure in logging, the dialog or writing is logged at level
                                // 5 and shown as an error over the viewer.
                                Log.logException(5, e);
                                UIUtils.showError(e.getMessage(), viewer);
                            }

                        }

                        @Override
                        public void failed(Object message, Throwable e) {
                            Log.logException(5, e);
                            UIUtils.showError(e.getMessage(), viewer);
                        }
                    });

        }

    }

    /**
     * Chooser filter that shows directories so the user can navigate, and files whose extension
     * contains xml in any letter case, e.g. data.XML or a.xmlbak.
     */
    private static class XMLFileNameFilter extends FileFilter {

        @Override
        public boolean accept(File file) {
            if (file.isDirectory()) {
                return true;
            }
            String extension = FilenameUtils.getExtension(file.getName());
            if (null == extension) {
                return true;
            }
            // Lower-casing first means XML, Xml and xml all pass the substring test.
            if (extension.toLowerCase().indexOf("xml") == -1) {
                return false;
            }
            return true;
        }

        @Override
        public String getDescription() {
            return "XML File";
        }

    }

    /**
     * Import action: reads a config from a chosen XML file, makes it the current config and
     * refreshes the viewer with the unchanged description.
     */
    private class ImportAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        private JFileChooser fileChooser = new JFileChooser();

        private File currentDirectory;

        public ImportAction() {
            super("Import", IconsFactory.getImageIcon(ConfigUIUtil.class, "/images/replace.join_bid.png"));
            fileChooser.setFileFilter(new XMLFileNameFilter());
        }

        public void actionPerformed(ActionEvent e) {
            if (currentDirectory != null) {
                fileChooser.setCurrentDirectory(currentDirectory);
            }
            int approval = fileChooser.showOpenDialog(viewer);
            if (approval == JFileChooser.APPROVE_OPTION) {
                File importFile = fileChooser.getSelectedFile();
                File parentDir = importFile.getParentFile();
                // The parent directory is remembered in this action's own chooser, so the next
                // import starts there.
                if (parentDir != null) {
                    fileChooser.setCurrentDirectory(parentDir);
                }
                try {
                    // Parsing comes before the field is replaced, so a file that fails to parse
                    // leaves the current config and viewer untouched and only shows the error.
                    Config config = ConfigHelper.getConfig(importFile);
                    // Replacing the outer field means later saves and delete events work on the
                    // imported config, not the one loaded at startup.
                    StartupAppConfigGUI.this.config = config;
                    viewer.updateViewer(configDescription, config, false);
                } catch (Exception ex) {
                    UIUtils.showError(ex.getMessage(), viewer);
                }
            }
        }
    }

    /**
     * Order matters here. The description is built from the loaded config, database properties are
     * exported, and the process code is set before the editor is constructed.
     */
    public static void main(String[] args) throws Exception {
        File configFile = new File(SystemStartupConstants.xmlFileName);
        // If the XML file is absent, config is null here. The description below is then built from
        // that null config, no database settings are handed on, and the GUI starts from a default
        // config.
        Config config = (configFile.exists()) ? ConfigHelper.getConfig(configFile) : null;
        ConfigDescription configDescription = new StartupAppConfigDescription(config)
                .getStartupConfigDescription();
        JIDEUtil.verifyLicence();
        if (config != null) {
            String dbUrl = getDBURL(config);
            String user = config.getValue(
                    SystemStartupConstants.DBConfigDescriptionKeys.USER_NAME.toString()).toString();
            // The stored password is decrypted before it is exported as the DB_Password system
            // property.
            String password = ConfigHelper.decrypt(config.getValue(
                    SystemStartupConstants.DBConfigDescriptionKeys.PASSWORD.toString()).toString());
            System.out.println(ConfigHelper.getXmlString(config));
            System.setProperty("DB_URL", dbUrl);
            System.setProperty("DB_User", user);
            System.setProperty("DB_Password", password);
        }
        // The property pane editor is switched off through a system property named after the enum
        // constant.
        System.setProperty(ConfigConstants.SYSTEM_PROPERTY.CONFIG_USE_PROPERTY_PANE_EDITOR.name(), "false");

        AldavioProcess.getInstance().setProcessCode(AldavioProcess.ProcessCode.SYSTEM_STARTUP);
        // The true argument marks this as a standalone run, so initialize() installs the look and
        // feel.
        new StartupAppConfigGUI(configDescription, config, true).launchConfigGUI();
    }
    
    private static String getDBURL(Config config) {
        String host = config.getValue(SystemStartupConstants.DBConfigDescriptionKeys.DB_HOST.toString()).toString();
        String sid = config.getValue(SystemStartupConstants.DBConfigDescriptionKeys.SID.toString()).toString();
        String port = config.getValue(SystemStartupConstants.DBConfigDescriptionKeys.PORT_NO.toString()).toString();
        return "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid;
    }
}
