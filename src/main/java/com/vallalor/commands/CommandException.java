package com.vallalor.commands;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Exception thrown when a command execution fails.
 * 
 * @see Command
 */
@Environment(EnvType.CLIENT)
public class CommandException extends Exception {

	/**
	 * Constructs a new command exception with the specified detail message.
	 * 
	 * @param message the detail message
	 */
	public CommandException(String message) {
		super(message);
	}

}
