/*
 * Sends every profile warning through one logger with the file as prefix, so messages from loading
 * and parsing share one format.
 */
package com.galvevo.extragore.json;

import com.mojang.logging.LogUtils;

import java.io.File;

import org.slf4j.Logger;

/** Warnings about blood profile files, each naming the file it concerns. */
public final class BloodEntityLog {
	private static final Logger LOGGER = LogUtils.getLogger();

	private BloodEntityLog() {
	}

	public static void warn(File file, String message) {
		LOGGER.warn("Blood profile {}: {}", file, message);
	}
}
