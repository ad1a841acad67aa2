/*
 * Picks the sysprep subclass by content: text without a closing </unattend> tag is treated as an
 * XP answer file, and text containing it as Vista.
 */
package com.sun.vda.service.api;

public class SysprepFactory {
	
	public static Sysprep loadSysprep(String content, boolean isEncrypted, 
			Sysprep.SysprepPlatform targetPlatform) throws ServiceException {
		if (isXpSysprep(content)) {
			return new XpSysprep(content, isEncrypted, targetPlatform);
		} else {
			return new VistaSysprep(content, isEncrypted, targetPlatform);
		}
	}
	
	private static boolean isXpSysprep(String content) {
		return !content.contains("</unattend>");
	}
}
