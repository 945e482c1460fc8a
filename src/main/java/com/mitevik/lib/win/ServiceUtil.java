/*
 * Changes the logon account of a Windows service or uninstalls one through native code, and offers
 * a command-line entry point that dispatches to these two operations by its first argument.
 */
package com.mitevik.lib.win;

public class ServiceUtil {
	
	static {
		// Same swallowed library load as in RegistryUtil; a failure shows up only at the first
		// native call.
		try {
			System.loadLibrary("lsoftlib");
		} catch (Throwable e) {
		}
	}

	private ServiceUtil() {
	}

	public static void main(String[] args) {
		try {
			// Commands match case-insensitively and need an exact argument count; anything else
			// prints usage, and a ServiceException is printed to standard output rather than
			// reflected in the exit status.
			if (args.length == 4 && "setStartAccount".equalsIgnoreCase(args[0])) {
				setServiceStartAccount(args[1], args[2], args[3]);
				System.out.println("Run-Account for service " + args[1] + " set to " + args[2]);
				
			} else if (args.length == 2 && "uninstall".equalsIgnoreCase(args[0])) {
				uninstallService(args[1]);
				System.out.println("Service " + args[1] + " successfully uninstalled");
				
			} else {
				System.out.println("Usage:");
				System.out.println("ServiceUtil setStartAccount SERVICE_NAME ACCOUNT_NAME PASSWORD");
				System.out.println("ServiceUtil uninstall SERVICE_NAME");
			}
		} catch (ServiceException e) {
			System.out.println("Error: " + e);
		}
	}
	
	public static native void setServiceStartAccount(String serviceName, String account, String password) throws ServiceException;
	
	public static native void uninstallService(String serviceName) throws ServiceException;
	
}
