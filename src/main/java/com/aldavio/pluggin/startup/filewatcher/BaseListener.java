/*
 * Abstract empty type with no members, usable only as a supertype.
 */
package com.aldavio.pluggin.startup.filewatcher;

public abstract class BaseListener 
{

}
