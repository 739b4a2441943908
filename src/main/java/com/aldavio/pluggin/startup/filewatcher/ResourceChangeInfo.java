/*
 * Carries a changed file with its size before the change; toString shows only the file when set,
 * and the previous size only when the file is null.
 */
package com.aldavio.pluggin.startup.filewatcher;

import java.io.File;

public class ResourceChangeInfo {
	private File file;
	private long previousFileSize;
	
	public File getFile() {
		return file;
	}
	public void setFile(File file) {
		this.file = file;
	}
	public long getPreviousFileSize() {
		return previousFileSize;
	}
	public void setPreviousFileSize(long previousFileSize) {
		this.previousFileSize = previousFileSize;
	}
	
	public String toString(){
		return (file !=null ? file.toString() : " Previous File Size: "+previousFileSize);
	}	
}
