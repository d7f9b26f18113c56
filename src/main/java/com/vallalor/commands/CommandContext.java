/*
 * Lets a command print lines to the local chat. String messages become class_2561 text through
 * method_43470, success and error lines are coloured with SUCCESS_COLOR or ERROR_COLOR through
 * method_54663, and every overload ends in sendInfo(class_2561).
 */
package com.vallalor.commands;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * What a running command can reach: the client, and the chat where it answers with client-side lines.
 */
@Environment(EnvType.CLIENT)
public final class CommandContext {
    private static final int SUCCESS_COLOR = 0x55FF55;
    private static final int ERROR_COLOR = 0xFF5555;

    private final class_310 client;

    public CommandContext(class_310 client) {
        this.client = client;
    }

    public class_310 client() {
        return client;
    }

    public void sendInfo(String message) {
        sendInfo(class_2561.method_43470(message));
    }

    public void sendInfo(class_2561 text) {
        // When the client or its field_1705 is null, the line is dropped quietly instead of
        // throwing, so commands need no check of their own.
        if (client != null && client.field_1705 != null) {
            client.field_1705.method_1743().method_1812(text);
        }
    }

    public void sendSuccess(String message) {
        sendInfo(class_2561.method_43470(message).method_54663(SUCCESS_COLOR));
    }

    public void sendError(String message) {
        sendInfo(class_2561.method_43470(message).method_54663(ERROR_COLOR));
    }
}
