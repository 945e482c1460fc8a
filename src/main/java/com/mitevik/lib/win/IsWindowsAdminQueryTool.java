/*
 * Exits with status 1 when ShellUtil.userIsAdmin reports an administrator, otherwise 0.
 */
package com.mitevik.lib.win;

public class IsWindowsAdminQueryTool {
	private IsWindowsAdminQueryTool() {
	}

	public static void main(String[] args) {
		if (ShellUtil.userIsAdmin()) {
			System.exit(1);
		} else {
			System.exit(0);
		}
	}
}
