/*
 * Reads a startup configuration, named by an XML file name, into StartupData. A lazily created
 * singleton factory picks one of two reader implementations from a boolean flag.
 */
package com.aldavio.pluggin.startup;

import com.aldavio.pluggin.startup.data.StartupData;

public interface IStartupConfigReader {

    StartupData getStartupConfiguration(String xmlFileName) throws Exception;

    public static class StartupConfigReaderFactory {

        private static StartupConfigReaderFactory instance;

        private StartupConfigReaderFactory() {
        }

        public static StartupConfigReaderFactory getInstance() {
            if (instance == null) {
                instance = new StartupConfigReaderFactory();
            }
            return instance;
        }

        /**
         * Builds a new reader on each call: true gives StartupAppConfigDescriptionReader and false
         * gives StartupConfigReader.
         */
        public IStartupConfigReader getConfigReader(boolean useConfigDescription) {
            if (useConfigDescription)
                return new StartupAppConfigDescriptionReader();
            else
                return new StartupConfigReader();
        }

    }

}
