/*
 * Mutable per-macro state for the tick handler: whether the binding was down on the previous tick
 * and when the macro last ran. A new instance and reset() both hold false and 0, so the next press
 * counts as a rising edge and passes the debounce check.
 */
package com.vallalor.macro;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class MacroRuntimeState {

    private boolean inputPressed;
    private long lastExecutionTimeMillis;

    public boolean isInputPressed() {
        return this.inputPressed;
    }

    public void setInputPressed(boolean inputPressed) {
        this.inputPressed = inputPressed;
    }

    public long getLastExecutionTimeMillis() {
        return this.lastExecutionTimeMillis;
    }

    public void setLastExecutionTimeMillis(long lastExecutionTimeMillis) {
        this.lastExecutionTimeMillis = lastExecutionTimeMillis;
    }

    public void reset() {
        this.inputPressed = false;
        this.lastExecutionTimeMillis = 0L;
    }
}
