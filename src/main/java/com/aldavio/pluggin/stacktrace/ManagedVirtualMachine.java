package com.aldavio.pluggin.stacktrace;

/**
 * Bean Class : acts as a holder for Managed Virtual Machines parameters
 */
public class ManagedVirtualMachine {
	/**
	 * From getManagedVirtualMachines vmName is null; from the jps listing address is null.
	 */
	private int vmid;
	private String address;
	private String cmdLine;
	private String vmName;
	
	/**
	 * Constructor
	 * @param vmid
	 * @param address
	 * @param cmdLine
	 */
	public ManagedVirtualMachine(int vmid, String address,String cmdLine) {
		this(vmid, address, cmdLine, null);
	}
	
	/**
	 * Constructor
	 * @param vmid
	 * @param address
	 * @param cmdLine
	 * @param vmName
	 */
	public ManagedVirtualMachine(int vmid, String address,String cmdLine, String vmName) {
		this.vmid = vmid;
		this.address = address;
		this.cmdLine = cmdLine;
		this.vmName = vmName;
	}
	
	public int getVmid() {
		return vmid;
	}
	
	public String getAddress() {
		return address;
	}
	
	public String getCmdLine() {
		return cmdLine;
	}
	
	public String getVmName() {
		return vmName;
	}
	
	/**
	 * to string method
	 */
	public String toString() {
		// address is left out of this text.
		return "Id : "+String.valueOf(vmid) +", vmName : "+vmName
			+", cmdLine : "
			+cmdLine;
	}
}
