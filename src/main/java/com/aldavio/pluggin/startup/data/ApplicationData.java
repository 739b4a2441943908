/*
 * Holds one application's settings as strings, flags, an array and a list, set once through the
 * constructor and read through getters. The keywords array and the logSearchKeywords list are
 * stored and returned as passed, without copying, so a caller that changes them changes what every
 * holder of the object sees. getKey lets the object serve as a KeyedObject, and toString gives a
 * compact dump for logging.
 */
package com.aldavio.pluggin.startup.data;

import com.aldavio.library.object.KeyedObject;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class ApplicationData implements Serializable, KeyedObject {

    private String name;
    private String appdir;
    private String[] keywords;
    private String description;
    private String command;
    private String commandTitle;
    private String logDirPath;
    private String logfilepattern;
    private String logTimePattern;
    private String startupkeyword;
    private boolean searchExceptions;
    private List<String> logSearchKeywords;


    public ApplicationData(String name, String appdir, String[] keywords, String description,
                           String command, String commandTitle, String logDirPath, String logfilepattern,
                           String logTimePattern,  String startupkeyword, boolean searchExceptions,
                           List<String> logSearchKeywords) {
        this.name = name;
        this.appdir = appdir;
        this.keywords = keywords;
        this.description = description;
        this.command = command;
        this.commandTitle = commandTitle;
        this.logDirPath = logDirPath;
        this.logfilepattern = logfilepattern;
        this.logTimePattern = logTimePattern;
        this.startupkeyword = startupkeyword;
        this.searchExceptions = searchExceptions;
        this.logSearchKeywords = logSearchKeywords;
    }

    public String getName() {
        return name;
    }

    public String getAppdir() {
        return appdir;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public String getDescription() {
        return description;
    }

    public String getCommand() {
        return command;
    }

    public String getCommandTitle() {
        return commandTitle;
    }

    public String getLogDirPath() {
        return logDirPath;
    }

    public String getLogfilepattern() {
        return logfilepattern;
    }

    public String getLogTimePattern() {
        return logTimePattern;
    }

    public String getStartupkeyword() {
        return startupkeyword;
    }

    public boolean isSearchExceptions() {
        return searchExceptions;
    }

    public List<String> getLogSearchKeywords() {
        return logSearchKeywords;
    }


    /**
     * The key is a reflection hash over every field, boxed as an Integer. Arrays and the list
     * contribute their contents, so two objects with equal field values get equal keys.
     */
    @Override
    public Object getKey() {
        return HashCodeBuilder.reflectionHashCode( this );
    }

    /**
     * SIMPLE_STYLE prints only the field values, separated by commas, with no class or field
     * names.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString( this, ToStringStyle.SIMPLE_STYLE );
    }
}
